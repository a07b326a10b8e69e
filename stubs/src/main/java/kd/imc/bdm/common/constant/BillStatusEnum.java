/*
 * Replacement for the sibling base-data module's document-status codes (not available here): the platform's
 * "billstatus" values (A saved, B submitted, C audited, D no approval required).
 */
package kd.imc.bdm.common.constant;

/**
 * Document status codes of the "billstatus" field.
 */
public enum BillStatusEnum {

    AUDIT_SUCCESS("C"),
    NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
