/*
 * Replacement for the sibling base-data module's drawer-strategy DTO (not available here): for each of drawer,
 * payee and reviewer, where the name comes from (a source code, see DrawerStrategyHelper) and the fixed name
 * of the strategy.
 */
package kd.imc.bdm.common.model;

/**
 * A drawer strategy read from its record.
 */
public class DrawerStrategyDTO {

    private String drawerType;

    private String drawer;

    private String payeeType;

    private String payee;

    private String reviewerType;

    private String reviewer;

    public String getDrawerType() {
        return drawerType;
    }

    public void setDrawerType(String drawerType) {
        this.drawerType = drawerType;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayeeType() {
        return payeeType;
    }

    public void setPayeeType(String payeeType) {
        this.payeeType = payeeType;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewerType() {
        return reviewerType;
    }

    public void setReviewerType(String reviewerType) {
        this.reviewerType = reviewerType;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
