/*
 * Replacement for the sibling base-data module's issue-status codes (not available here): the values of the
 * invoices' "issuestatus" field.
 */
package kd.imc.bdm.common.enums;

/**
 * Issue status of an invoice, by its "issuestatus" code.
 */
public enum IssueStatusEnum {

    ok("0", "开票成功"),
    failed("1", "开票失败"),
    underway("2", "开票中"),
    none("3", "未开票"),
    submit("4", "已提交"),
    timeout("5", "开票超时");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The status name of a code; "" for an unknown one. */
    public static String getName(String code) {
        for (IssueStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }
}
