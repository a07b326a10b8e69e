/*
 * Replacement for the sibling base-data module's invoice-status codes (not available here). Values of the
 * invoices' "invoicestatus" field as the invoice sync writes them: "0" normal, "2" and "3" the red-flushed
 * states, "6" void.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoice status codes.
 */
public class InvoiceStatus {

    /**
     * Statuses of an invoice that is still in force: normal and red-flushed. A wholly flushed invoice has no
     * remaining red amount, which the callers filter on as well.
     */
    public static final String[] NormalStatusArray = {"0", "2", "3"};

    /**
     * True for an invoice that is normal ("0") or partly red-flushed ("2"), so that it can still be red-flushed.
     */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        return "0".equals(invoiceStatus) || "2".equals(invoiceStatus);
    }
}
