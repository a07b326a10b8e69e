/*
 * Replacement for the sibling base-data module's invoice helper (not available here).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
     * Copies the bill's special-business rows (freights, estate rows) onto the invoice.
     */
    public static void setSpecialItemToInvoiceByBill(DynamicObject bill, DynamicObject invoice) {
        for (String entry : new String[] {"freights", "estatesales"}) {
            if (bill.getValueMap().get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    DynamicObjectUtil.copyDynamicObject(row, invoice.getDynamicObjectCollection(entry).addNew());
                }
            }
        }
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
