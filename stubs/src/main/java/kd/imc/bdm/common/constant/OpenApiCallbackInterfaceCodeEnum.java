/*
 * Replacement for the sibling base-data module's open-API callback interface codes (not available here): which
 * callback an invoice result is sent as.
 */
package kd.imc.bdm.common.constant;

/**
 * Callback interface codes.
 */
public enum OpenApiCallbackInterfaceCodeEnum {

    /**
     * An invoice was issued.
     */
    INVOICE_OPEN("invoice.open"),

    /**
     * An invoice was filled in on a bill by hand.
     */
    INVOICE_FILL_IN("invoice.fillin");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
