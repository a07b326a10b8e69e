/*
 * Replacement for the sibling base-data module's invoice helper (not available here).
 */
package kd.imc.bdm.common.util;

import kd.imc.bdm.common.constant.InvoiceType;

/**
 * Invoice-type tests and remark cuts.
 */
public class InvoiceUtils {

    /**
     * True for the all-electronic invoice types.
     */
    public static boolean isAllEInvoice(String invoiceType) {
        return InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /**
     * The remark cut to at most maxLength characters (an all-electronic remark is limited in characters, not
     * bytes); no character is split.
     */
    public static String cutRemarkChar(String remark, int maxLength) {
        if (remark == null || remark.length() <= maxLength) {
            return remark;
        }
        int end = maxLength;
        if (end > 0 && Character.isHighSurrogate(remark.charAt(end - 1))) {
            end--;
        }
        return remark.substring(0, end);
    }
}
