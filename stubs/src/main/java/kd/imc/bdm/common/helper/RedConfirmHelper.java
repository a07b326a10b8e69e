/* Replacement for the sibling base-data module's red confirmation helper (not available here). */
package kd.imc.bdm.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * Red confirmations (sim_red_confirm_bill) of invoices.
 */
public class RedConfirmHelper {

    /** The tax platform's red reasons (01 invoicing error, 02 return, 03 service stopped, 04 discount) as bill codes. */
    private static final Map<String, String> BILL_RED_REASONS = Map.of("01", "2", "02", "1", "03", "3", "04", "4");

    /** The org's red confirmation of the number. */
    public static QFilter getFilter(String infoCode, Long orgId) {
        return new QFilter("number", "=", infoCode).and("org", "=", orgId);
    }

    /** A negative all-electronic (or electronic paper) bill, which is issued against a red confirmation. */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        return bill.getBigDecimal("totalamount").signum() < 0 && (InvoiceUtils.isAllEInvoice(
                bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.get("iselepaper")));
    }

    /** The bill's red reason of a red confirmation's reason; null for an unknown one. */
    public static String matchBillRedReason(Object redReason) {
        return redReason == null ? null : BILL_RED_REASONS.get(redReason.toString());
    }

    /**
     * A red invoice of the preview that names a red confirmation (infocode) takes the confirmation's blue invoice
     * where it names none.
     */
    public static void dealRedConfirmBillItem(JSONObject invoice) {
        String infoCode = invoice.getString("infocode");
        if (!"1".equals(invoice.getString("issuetype")) || StringUtils.isBlank(infoCode)
                || StringUtils.isNotBlank(invoice.getString("originalinvoiceno"))) {
            return;
        }
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                "originalinvoicecode,originalinvoiceno,originalinvoicetype,originalissuetime",
                new QFilter("number", "=", infoCode).toArray());
        if (redConfirm != null) {
            for (String field : new String[]{"originalinvoicecode", "originalinvoiceno", "originalinvoicetype", "originalissuetime"}) {
                invoice.put(field, redConfirm.get(field));
            }
        }
    }

    /** The red confirmation's lines become the red invoice's lines (new ids, the other fields by name). */
    public static void replaceItems(DynamicObject redConfirm, DynamicObject invoice) {
        if (redConfirm == null) {
            return;
        }
        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        confirmItems.clear();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            DynamicObject confirmItem = confirmItems.addNew();
            DynamicObjectUtil.copyDynamicObject(item, confirmItem);
            confirmItem.set("id", DBServiceHelper.genGlobalLongId());
        }
    }
}
