/*
 * Maps each red-reversal reason between the code stored on bills and the code used by the tax
 * bureau. getCodeByBillCode converts bill codes into bureau codes, and getDesc returns the
 * localized reason name.
 */
package kd.imc.sim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 红冲原因。单据（原始单据、匹配单）上的红冲原因编码为：1 销货退回、2 开票有误、3 服务中止、4 销售折让；
 * 开票有误的单据不匹配蓝票，只按原蓝票全额红冲。税局（红字确认单）上的编码为：01 开票有误、02 销货退回、
 * 03 服务中止、04 销售折让。
 */
public enum RedConfirmBillRedReasonEnum {

    /**
     * 开票有误
     */
    INVOICE_ERR("01", "2", "开票有误"),

    /**
     * 销货退回
     */
    SALES_RETURN("02", "1", "销货退回"),

    /**
     * 服务中止
     */
    SERVICE_STOP("03", "3", "服务中止"),

    /**
     * 销售折让
     */
    SALES_DISCOUNTS("04", "4", "销售折让");

    /**
     * 税局（红字确认单）上的红冲原因编码
     */
    private final String code;

    /**
     * 单据上的红冲原因编码
     */
    private final String billCode;

    /**
     * 红冲原因名称
     */
    private final String desc;

    /**
     * Takes the bureau code first, then the bill code; the two orders differ, for example
     * INVOICE_ERR is "01" at the bureau but "2" on bills.
     */
    RedConfirmBillRedReasonEnum(String code, String billCode, String desc) {
        this.code = code;
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * Looks up the localized name under a key built from the constant name, for example
     * "RedConfirmBillRedReasonEnum_INVOICE_ERR", and falls back to desc.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, "RedConfirmBillRedReasonEnum_" + name(), "imc-sim-service");
    }

    /**
     * 单据上的红冲原因编码对应的税局编码，未知编码返回null
     */
    public static String getCodeByBillCode(String billCode) {
        // Example: bill code "1" matches SALES_RETURN and returns "02"; "5" matches nothing and
        // returns null.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            // Calls equals on the enum's own code, so a null billCode does not throw and simply
            // finds no match.
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }
}
