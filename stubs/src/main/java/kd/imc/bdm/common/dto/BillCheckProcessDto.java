/*
 * Replacement for the sibling base-data module's check options (not available here): what a check of a bill
 * covers.
 */
package kd.imc.bdm.common.dto;

/**
 * Options of a bill check.
 */
public class BillCheckProcessDto {

    /** Check all-electronic special fields, as an automatic merge or issue does */
    private boolean checkAllESpecialFields;

    /** The bill is issued as soon as it is pushed */
    private boolean autoIssue;

    public BillCheckProcessDto() {
    }

    public BillCheckProcessDto(boolean checkAllESpecialFields, boolean autoIssue) {
        this.checkAllESpecialFields = checkAllESpecialFields;
        this.autoIssue = autoIssue;
    }

    public boolean isCheckAllESpecialFields() {
        return checkAllESpecialFields;
    }
}
