/*
 * Replacement for the sibling base-data module's constants of the invoices added to bills (not available here):
 * the "iscancel" values of sim_bill_add_invoice.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoices linked to original bills by hand.
 */
public class BillRelateInvoicesConstant {

    /**
     * Whether the link was cancelled.
     */
    public interface IsCancelEnum {

        String YES = "1";
    }
}
