/*
 * Replacement for the sibling base-data module's drawer model (not available here): the drawer, payee and
 * reviewer chosen for a bill.
 */
package kd.imc.bdm.common.model;

/**
 * Drawer, payee and reviewer of an invoice.
 */
public class DrawerInfo {

    private String drawer;

    private String payee;

    private String reviewer;

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
