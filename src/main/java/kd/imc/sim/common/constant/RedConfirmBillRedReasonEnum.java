package kd.imc.sim.common.constant;

/**
 * 红冲原因。单据（原始单据、匹配单）上的红冲原因编码为：1 销货退回、2 开票有误、3 服务中止、4 销售折让；
 * 开票有误的单据不匹配蓝票，只按原蓝票全额红冲。
 */
public enum RedConfirmBillRedReasonEnum {

    /**
     * 开票有误
     */
    INVOICE_ERR("2");

    /**
     * 单据上的红冲原因编码
     */
    private final String billCode;

    RedConfirmBillRedReasonEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
