/*
 * Replacement for the sibling base-data module's conversion (BOTP) helper (not available here). A source system
 * may push bills to be checked only, not issued: the setting "only_submit_check" with the bill's system source
 * as key, "1" meaning check only.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.enums.CancelRedEum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import org.apache.commons.lang3.StringUtils;

/**
 * Conversion settings of bills.
 */
public class BotpHelper {

    /** Refuses bills with a line whose goods are not completed (no tax class code, goodscode). */
    public static void checkBillsComplete(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if (StringUtils.isBlank(item.getString("goodscode"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据[%1$s]的明细[%2$s]未补全商品信息，请补全后再开票",
                            "BotpHelper_0", "imc-bdm-common"), bill.getString("billno"), item.getString("goodsname")));
                }
            }
        }
    }

    /** True for a bill pushed by the receivables (AR) of the finance cloud. */
    public static boolean isFromAr(String systemSource) {
        return CallbackHelperUtil.isFromArIssueBill(systemSource);
    }

    /** True when the bill's source system pushes bills to be checked only. */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        return "1".equals(ImcConfigUtil.getValue("only_submit_check", bill.getString("systemsource")));
    }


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
