/*
 * Replacement for the sibling base-data module's tax helper (not available here).
 */
package kd.imc.bdm.common.util;

/**
 * Tests on special invoice types.
 */
public class TaxUtils {

    /** Special type "02": an agricultural-products purchase invoice, issued by the buyer. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }
}
