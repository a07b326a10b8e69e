/*
 * Chooses which set of bill checks applies, either on push or save (BILL) or at invoicing
 * (INVOICE), based on a pushed bill's auto-invoice flag.
 */
package kd.imc.sim.common.constant;

/**
 * 单据校验类型：单据推送保存时校验（BILL）、开票时校验（INVOICE）
 */
public enum ValidTypeEnum {

    /**
     * 单据推送、保存
     */
    BILL,

    /**
     * 开票
     */
    INVOICE;

    /**
     * 按推送单据的自动开票标志取校验类型：1 推送即开票，按开票校验；其余按单据校验
     */
    public static ValidTypeEnum getValidTypeByCode(Integer autoInvoice) {
        // Integer.valueOf(1).equals avoids unboxing, so null gives BILL without throwing; example:
        // 1 gives INVOICE, and 0 or 2 give BILL.
        return Integer.valueOf(1).equals(autoInvoice) ? INVOICE : BILL;
    }
}
