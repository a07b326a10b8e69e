/*
 * Stand-in for the callbacks to the source systems, reached through the sibling module (neither is available
 * here): each callback sent lands in the store entity "callback_log" with what it carried.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;

public class CallbackHelperUtil {

    /** System source of bills pushed by the receivables (AR) issuing of the finance cloud. */
    public static final String AR_ISSUE_SYSTEM_SOURCE = "AR";

    /** True for a bill pushed by receivables issuing, whose amounts the receivables system has settled. */
    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_SYSTEM_SOURCE.equalsIgnoreCase(systemSource);
    }

    /** True for a bill pushed by the finance cloud: its receivables (AR) and the systems whose code ends in "FI". */
    public static boolean isSystemSourceFi(String systemSource) {
        return isFromArIssueBill(systemSource) || systemSource != null && systemSource.toUpperCase().endsWith("FI");
    }

    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        send(invoice, systemSource, businessType, null, null);
    }

    /** Tells the invoice's source system that issuing failed, with the message. */
    public static void sendErrorCallbackMessage(String errorMsg, DynamicObject invoice, String businessType) {
        send(invoice, invoice.getString("systemsource"), businessType, CallBackLogTypeEnum.invoiceError.getValue(), errorMsg);
    }

    /** Tells the source system the result of a vehicle invoice, of the log type given. */
    public static void sendVehicleCallbackMessage(DynamicObject invoice, String systemSource, String businessType, String logType) {
        send(invoice, systemSource, businessType, logType, invoice.getString("result"));
    }

    private static void send(DynamicObject invoice, String systemSource, String businessType, String logType, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("callback_log");
        log.set("systemsource", systemSource);
        log.set("businesstype", businessType);
        log.set("invoiceid", invoice.getPkValue());
        log.set("orderno", invoice.getString("orderno"));
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("issuestatus", invoice.getString("issuestatus"));
        log.set("logtype", logType);
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
