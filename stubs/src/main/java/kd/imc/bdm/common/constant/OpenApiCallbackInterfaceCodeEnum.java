/* Replacement for the sibling base-data module's callback interface codes (not available here). */
package kd.imc.bdm.common.constant;

public enum OpenApiCallbackInterfaceCodeEnum {

    INVOICE_OPEN("INVOICE_OPEN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
