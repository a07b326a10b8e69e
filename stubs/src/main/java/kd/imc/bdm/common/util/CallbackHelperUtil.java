/*
 * Stand-in for the callbacks to the source systems, reached through the sibling module (neither is available
 * here): each callback sent lands in the store entity "callback_log" with what it carried.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CallbackHelperUtil {

    /** The source system of invoices issued from receivable issue bills. */
    private static final String AR_ISSUE_BILL = "ar_invoice";

    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("callback_log");
        log.set("systemsource", systemSource);
        log.set("businesstype", businessType);
        log.set("invoiceid", invoice.getPkValue());
        log.set("orderno", invoice.getString("orderno"));
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("issuestatus", invoice.getString("issuestatus"));
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_BILL.equals(systemSource);
    }
}
