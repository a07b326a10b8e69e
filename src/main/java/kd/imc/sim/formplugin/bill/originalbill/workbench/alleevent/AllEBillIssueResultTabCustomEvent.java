/*
 * Handles the issue result page of the all-electronic workbench. On a show-detail event it loads
 * the blue or red invoices whose ids are cached, records whether all of them issued successfully,
 * and sends them to the custom control. showDetail does the lookup and passes the rows to
 * getIssueResultMap, which writes the page-cache flag and pushes the data through
 * updateCustomControl.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 全电工作台开票结果页（第四页）
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // Only the two showDetail event names are handled; any other event is ignored.
        if ("result/positive/showDetail".equals(e.getEventName()) || "result/negative/showDetail".equals(e.getEventName())) {
            showDetail(that, e.getEventName(), new HashMap<>(4));
        }
    }

    /**
     * 展示开出的发票：正数页（result/positive/showDetail）为缓存 invoiceIdPks 中的蓝票，负数页为 redInvoiceIdPks 中的红票。
     * 页面缓存中以事件名记下是否全部开具成功（"1"/"0"），未完成时不允许切换页签。
     */
    public void showDetail(AbstractFormPlugin that, String eventKey, Map<String, Object> map) {
        // Any event key not starting with result/positive is treated as the negative page and
        // reads redInvoiceIdPks.
        boolean isPositive = eventKey.startsWith("result/positive");
        List<Long> invoiceIds = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, isPositive ? "invoiceIdPks" : "redInvoiceIdPks");
        // Only the listed columns are loaded, so the result page receives just these fields.
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", String.join(",", "id", "billno",
                "invoicetype", "invoicecode", "invoiceno", "buyername", "invoiceamount", "totaltax", "totalamount", "issuestatus"),
                new QFilter("id", "in", invoiceIds).toArray());
        getIssueResultMap(that, invoices.toArray(new DynamicObject[0]), isPositive, eventKey, map);
    }

    /**
     * 把发票及其开具状态送到结果页，页面缓存中以事件名记下是否全部开具成功（"1"/"0"）
     */
    public static Map<String, Object> getIssueResultMap(AbstractFormPlugin that, DynamicObject[] invoices, boolean isPositive,
                                                        String eventKey, Map<String, Object> map) {
        // allMatch is true for an empty array, so a page with no invoices also records "1".
        boolean isAllIssue = Arrays.stream(invoices).allMatch(invoice -> IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")));
        // The flag is stored under the event name itself, so the positive and negative pages keep
        // separate flags.
        putPageCache(that, eventKey, isAllIssue ? "1" : "0");
        map.put("currentTab", isPositive ? "positive" : "negative");
        map.put("invoices", DynamicObjectUtil.dynamicObjects2ListMap(invoices, false));
        updateCustomControl(that, map, eventKey);
        return map;
    }
}
