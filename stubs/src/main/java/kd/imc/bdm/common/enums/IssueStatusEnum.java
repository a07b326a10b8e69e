/*
 * Replacement for the sibling base-data module's issue-status codes (not available here): the values of the
 * invoices' "issuestatus" field.
 */
package kd.imc.bdm.common.enums;

/**
 * Issue status of an invoice, by its "issuestatus" code.
 */
public enum IssueStatusEnum {

    ok("0"),
    failed("1"),
    none("3");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
