/*
 * Replacement for the sibling base-data module's issue-type codes (not available here): the values of the
 * invoices' "issuetype" field.
 */
package kd.imc.bdm.common.constant;

/**
 * Whether an invoice is a blue (positive) or a red (negative) one, by its "issuetype" code.
 */
public enum IssueType {

    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
