/*
 * Lists the open-API interface codes; each constant's code is the same text as its name.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口编码
 */
public enum OpenApiInterfaceCodeEnum {

    /**
     * 单据推送，报文为单据数组
     */
    BILL_PUSH("BILL_PUSH"),

    /**
     * 数电发票开具，报文为一张单据
     */
    ALLE_INVOICE_OPEN("ALLE_INVOICE_OPEN"),

    /**
     * 数电发票红冲
     */
    ALLE_INVOICE_RED("ALLE_INVOICE_RED");

    /**
     * Always equal to name(), so code lookups and name() give the same string.
     */
    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
