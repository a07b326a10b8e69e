/*
 * Replacement for the sibling base-data module's helper of the finance receivables linked to invoices (not
 * available here): the receivable bills are records of ar_finarbill (invoiceid, cancelredmark "1" written off
 * by a cancel or red invoice).
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;

public class BotpHelper {

    /** Whether the receivable of the invoice was already written off. */
    public static boolean isSrcCancelRedMarked(DynamicObject invoice) {
        return QueryServiceHelper.exists("ar_finarbill", new QFilter("invoiceid", "=", invoice.getPkValue())
                .and("cancelredmark", "=", "1").toArray());
    }

    /** The receivables of the invoices still to write off: {billPksSize, billPks, type}. */
    public static JSONObject cancelOrRedArInvoice(DynamicObject[] invoices, CancelRedEum type) {
        Object[] invoiceIds = Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray();
        DynamicObjectCollection bills = QueryServiceHelper.query("ar_finarbill", "id", new QFilter("invoiceid", "in", invoiceIds)
                .and("cancelredmark", "!=", "1").toArray());
        JSONObject result = new JSONObject();
        result.put("billPks", bills.stream().map(bill -> bill.get("id")).toArray());
        result.put("billPksSize", bills.size());
        result.put("type", type.name());
        return result;
    }
}
