package kd.imc.sim.common.constant;

/**
 * Codes of "sim_bill_log" rows: billstatus of a received notice, and the operate_type of each kind of row.
 */
public enum BillCenterLogEnum {

    RECEIVE_DEAL_TYPE("1"),
    PROCESS_RESULT_OP_TYPE("processResult"),
    APPROVAL_RESULT_OP_TYPE("approvalResult"),
    INVOICE_FILL_IN_OP_TYPE("invoiceFillIn"),
    INVOICE_CANCEL_IN_OP_TYPE("invoiceCancelIn");

    private final String billStatus;

    BillCenterLogEnum(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
