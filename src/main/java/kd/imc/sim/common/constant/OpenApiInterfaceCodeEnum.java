package kd.imc.sim.common.constant;

/**
 * 开放接口的接口编码（单据上的 interfacecode）
 */
public enum OpenApiInterfaceCodeEnum {

    /**
     * 数电发票红冲
     */
    ALLE_INVOICE_RED("ALLE_INVOICE_RED");

    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
