package kd.imc.sim.common.constant;

/**
 * 红字确认单确认状态（confirmstatus）：01 无需确认、02 销方录入待购方确认、03 购方录入待销方确认、04 购销双方已确认、
 * 05 至 10 作废。
 */
public enum RedConfirmStatusEnum {

    /**
     * 待购方确认
     */
    BUYER_CONFIRM("02"),

    /**
     * 待销方确认
     */
    SELLER_CONFIRM("03");

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
