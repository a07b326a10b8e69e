/*
 * Holds the deal_type codes used on sim_bill_log rows; only one code exists.
 */
package kd.imc.sim.common.constant;

/**
 * deal_type codes of "sim_bill_log" rows.
 */
public enum BillCenterInvoiceEnum {

    /**
     * deal_type "1", read through getValue().
     */
    ACTIVE_DATA_TYPE("1");

    private final String value;

    BillCenterInvoiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
