/*
 * Base class for workbench custom-control events, offering static helpers that subclasses and
 * other event classes share. Replies reach the page through sendToCustomControl as an {eventKey,
 * success, data} map bound to customcontrolap. Intermediate state lives in the form's page cache,
 * written by putPageCache and read back by getPageCacheVal. splitCacheBill splits each merge bill,
 * caches the bill, its invoices and its relations under the merge bill id, and returns the data
 * the page needs, including tax deviations from handleSplitTaxDeviation. The remaining helpers
 * format data for the page and build notices about bills held by other users or removed by merge
 * rules.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票工作台自定义控件事件的父类：页面缓存的读写、向自定义控件回传数据、拆票及合并、占用的公共处理。
 * 工作台页面的自定义控件（customcontrolap）收到的数据为 {eventKey, success, data}。
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    /**
     * 工作台自定义控件标识
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * 处理自定义控件的事件
     */
    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs e);

    /**
     * 读页面缓存（值按原文存放，见 encodeVal）
     */
    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        return plugin.getPageCache().get(key);
    }

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        // Every write goes through encodeVal so values written here and read by getPageCacheVal
        // stay in one form.
        plugin.getPageCache().put(key, encodeVal(value));
    }

    /**
     * 页面缓存值的编码：按原文存放，直接读取页面缓存的地方也能得到原值
     */
    public static String encodeVal(String value) {
        // Returns the value unchanged, which is why getPageCacheVal reads with no decoding step;
        // any change here must be matched there and wherever the page cache is read directly.
        return value;
    }

    /**
     * 把事件的处理结果回传给工作台自定义控件
     */
    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        sendToCustomControl(plugin, data, eventKey, true);
    }

    /**
     * 告诉工作台自定义控件事件处理失败，页面退出处理中的状态
     */
    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        sendToCustomControl(plugin, data, eventKey, false);
    }

    /**
     * Success and failure share one envelope, so the page can match the reply to its request by
     * eventKey and branch on success.
     */
    private static void sendToCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey, boolean success) {
        Map<String, Object> message = new HashMap<>(4);
        message.put("eventKey", eventKey);
        message.put("success", success);
        message.put("data", data);
        ViewUtil.bindDataToHtml(plugin, message, CUSTOM_CONTROL);
    }

    /**
     * 提示处理异常的信息
     */
    public static void handleExcepiton(AbstractFormPlugin plugin, Exception e) {
        // MsgException carries its text in getErrorMsg and other exceptions in getMessage; if that
        // text is blank, toString at least shows the exception class.
        String message = e instanceof MsgException ? ((MsgException) e).getErrorMsg() : e.getMessage();
        plugin.getView().showErrorNotification(StringUtils.isBlank(message) ? e.toString() : message);
    }

    /**
     * 按机器编号拆分合并单据，缓存合并单据（id）、拆出的发票（id+invoice）、拆分关系（id+relation），
     * 返回按合并单据id的发票、拆分关系和税差单据
     *
     * @param splitRequest 拆分请求，为空时每张合并单据拆一次
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin plugin, MergeResponseDTO mergeResponse,
                                                     String jqbh, SplitRequestDTO splitRequest) {
        // One request object is reused for every merge bill, so a caller-supplied request has its
        // bill, bill-number map and rule overwritten on each pass.
        SplitRequestDTO request = splitRequest == null ? new SplitRequestDTO() : splitRequest;
        Map<String, Object> invoiceMap = new HashMap<>(4);
        Map<String, Object> invoiceRelationMap = new HashMap<>(4);
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>(4);
        Map<String, String> cacheMap = new HashMap<>(8);
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            request.setBill(mergeBill);
            request.setBillNoMap(mergeResponse.getBillNoMap());
            String ruleCode = mergeBill.getString("splitrule");
            // Blank codes and codes in SplitByRuleServiceImpl.DEFAULT_RULE run with no rule
            // object; only other codes are looked up for the bill's org. The rule is reset to null
            // explicitly because the request is shared, and otherwise a previous bill's rule would
            // carry over.
            if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                request.setRuleObj(SplitRuleHelper.getRuleByCode(DynamicObjectUtil.getDynamicObjectLongValue(mergeBill.get("orgid")), ruleCode));
            } else {
                request.setRuleObj(null);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(request, jqbh);
            // All result and cache maps key on the merge bill id as text.
            String mergeBillId = String.valueOf(mergeBill.getLong("id"));
            List<Map<String, Object>> invoices = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());
            invoiceMap.put(mergeBillId, invoices);
            invoiceRelationMap.put(mergeBillId, relations2ListMap(splitResponse.getRelations()));
            JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(), mergeBill, mergeResponse.getRelations());
            // Only bills with a non-zero deviation appear in taxDeviationBillMap, so a missing key
            // means no deviation.
            if (!taxDeviationBill.isEmpty()) {
                taxDeviationBillMap.put(mergeBillId, taxDeviationBill);
            }
            // Each merge bill gets three page-cache entries: the bill under its id, the invoices
            // under id+"invoice" and the relations under id+"relation". For id 123 the keys are
            // 123, 123invoice and 123relation, and getCacheMergeBill in BillProcessTabCustomEvent
            // reads back the first one.
            cacheMap.put(mergeBillId, encodeVal(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill))));
            cacheMap.put(mergeBillId + "invoice", encodeVal(SerializationUtils.toJsonString(invoices)));
            cacheMap.put(mergeBillId + "relation", encodeVal(JSON.toJSONString(splitResponse.getRelations())));
        }
        // Everything is written in one batch after the loop, so an exception while splitting any
        // bill leaves none of this call's entries cached.
        plugin.getPageCache().put(cacheMap);
        Map<String, Object> result = new HashMap<>(4);
        result.put("invoiceList", invoiceMap);
        result.put("invoiceRelationMap", invoiceRelationMap);
        result.put("taxDeviationBillMap", taxDeviationBillMap);
        return result;
    }

    /**
     * 拆出的发票都打上合并标识
     */
    public static void setMergeLabel(SplitResponseDTO splitResponse, String mergeLabel) {
        // Overwrites any mergelable value each invoice already had.
        for (DynamicObject invoice : splitResponse.getInvoices()) {
            invoice.set("mergelable", mergeLabel);
        }
    }

    /**
     * 合并单据的税差：原始单据明细的税额合计与拆出发票明细的税额合计之差；没有差额时返回空对象，
     * 有差额时为 {id: 合并单据id, taxdeviation: 差额}
     *
     * @param splitRelations 合并单据到发票的关系
     * @param mergeBill      合并单据
     * @param mergeRelations 原始单据到合并单据的关系
     */
    public static JSONObject handleSplitTaxDeviation(List<BillRelationDTO> splitRelations, DynamicObject mergeBill,
                                                     List<BillRelationDTO> mergeRelations) {
        Long mergeBillId = mergeBill.getLong("id");
        // Only merge relations whose target bill id is this bill are summed, while all split
        // relations are summed because they all belong to this bill. For example, bill tax 13.00
        // and 6.50 against invoice tax 19.49 gives a taxdeviation of 0.01.
        BigDecimal billTax = mergeRelations.stream().filter(relation -> mergeBillId.equals(relation.gettBillId()))
                .map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal invoiceTax = splitRelations.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add);
        JSONObject taxDeviationBill = new JSONObject();
        // compareTo is used instead of equals so that 19.50 and 19.5 count as equal despite their
        // different scales.
        if (billTax.compareTo(invoiceTax) != 0) {
            taxDeviationBill.put("id", String.valueOf(mergeBillId));
            taxDeviationBill.put("taxdeviation", billTax.subtract(invoiceTax));
        }
        return taxDeviationBill;
    }

    /**
     * 数电发票的附加信息：拆出的发票没有附加信息（extra）时取合并单据的
     */
    public static void allEleSpecialData(DynamicObject mergeBill, List<Map<String, Object>> invoices) {
        // Invoices of any other type are returned untouched.
        if (!InvoiceUtils.isAllEInvoice(mergeBill.getString("invoicetype"))) {
            return;
        }
        Object extra = DynamicObjectUtil.dynamicObject2Map(mergeBill).get("extra");
        for (Map<String, Object> invoice : invoices) {
            // An invoice keeps its own extra only when that value is a non-empty List; a null, an
            // empty list or any non-list value is replaced by the merge bill's extra. If the merge
            // bill has no extra, nothing changes.
            if (extra != null && !(invoice.get("extra") instanceof List && !((List<?>) invoice.get("extra")).isEmpty())) {
                invoice.put("extra", extra);
            }
        }
    }

    /**
     * 关系转为页面使用的对象：字段名为关系表的字段名（小写），id 为文本
     */
    public static List<Map<String, Object>> relations2ListMap(List<BillRelationDTO> relations) {
        List<Map<String, Object>> list = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            // Each relation goes through fastjson to a map with lower-cased keys, and Long values
            // become text, so a Long 1234567890123 is sent as "1234567890123".
            Map<String, Object> map = new HashMap<>(16);
            ((JSONObject) JSON.toJSON(relation)).forEach((key, value) ->
                    map.put(key.toLowerCase(), value instanceof Long ? String.valueOf(value) : value));
            list.add(map);
        }
        return list;
    }

    /**
     * 合并开票时加载开票申请单的字段
     */
    protected String getMergeBillQueryField() {
        // Returns every property of sim_original_bill as one comma-separated list; subclasses can
        // override it to query fewer fields.
        return PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
    }

    /**
     * 单据已被其他用户在工作台中打开时，按用户名记下单据编号
     *
     * @param usedMap       用户名到被占用的单据编号
     * @param userPkNameMap 已查询的用户id到用户名
     */
    protected void checkBillUsed(HashMap<String, StringBuilder> usedMap, HashMap<Long, String> userPkNameMap, DynamicObject bill) {
        // The hold is a cache entry keyed by the bill's pk plus "workbench" that holds a user id.
        // No entry, or the current user's own id, means the bill is free for this user and nothing
        // is recorded.
        String userId = CacheHelper.get(bill.getPkValue() + "workbench");
        if (StringUtils.isBlank(userId) || userId.equals(RequestContext.get().getUserId())) {
            return;
        }
        // userPkNameMap keeps names across calls so each user is queried at most once. An id with
        // no user row falls back to the id as text.
        String userName = userPkNameMap.computeIfAbsent(Long.parseLong(userId), id -> {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", id).toArray());
            return user == null ? String.valueOf(id) : user.getString("name");
        });
        StringBuilder billNos = usedMap.computeIfAbsent(userName, name -> new StringBuilder());
        // One user's bill numbers are joined with "、", giving for example B001、B002.
        billNos.append(billNos.length() == 0 ? "" : "、").append(bill.getString("billno"));
    }

    /**
     * 单据被占用的提示，每个用户一行
     */
    protected String generateTips(HashMap<String, StringBuilder> usedMap) {
        // Produces one line per user, joined with the system line separator; an empty map gives an
        // empty string.
        return usedMap.entrySet().stream().map(entry -> String.format(ResManager.loadKDString(
                "单据%1$s已被用户%2$s在开票工作台中打开，请稍后再试。", "AbstractBillWorkbenchCustomEvent_0", "imc-sim-service"),
                entry.getValue(), entry.getKey())).collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * 单据转为页面显示的数据
     */
    public List<Map<String, Object>> getHandlerList(List<DynamicObject> bills) {
        return DynamicObjectUtil.dynamicObjectslist2ListMap(bills);
    }

    /**
     * 合并单据转为页面显示的数据，明细的单价、数量为文本
     */
    protected List<Map<String, Object>> dealMergeBill(List<DynamicObject> mergeBills) {
        List<Map<String, Object>> bills = getHandlerList(mergeBills);
        // PriceHelper turns price and quantity values into text in place, after the generic
        // conversion.
        PriceHelper.convertMapPrice2Str(bills);
        return bills;
    }

    /**
     * 把拆票结果中税差单据（taxDeviationBillMap）的税差写到页面的合并单据（mergeBill）上
     */
    @SuppressWarnings("unchecked")
    protected void handleTaxDeviation(Map<String, Object> returnMap) {
        // Expects returnMap to hold mergeBill as a list of maps and taxDeviationBillMap in the
        // shape splitCacheBill returns; the unchecked casts fail at first use if either has
        // another type.
        handleTaxDeviation((List<Map<String, Object>>) returnMap.get("mergeBill"),
                (Map<String, JSONObject>) returnMap.get("taxDeviationBillMap"));
    }

    /**
     * 把税差单据的税差写到页面的合并单据数据上
     */
    protected void handleTaxDeviation(List<Map<String, Object>> bills, Map<String, JSONObject> taxDeviationBillMap) {
        for (Map<String, Object> bill : bills) {
            // Ids are looked up as text to match the string keys splitCacheBill used; bills with
            // no entry keep whatever taxdeviation they had.
            JSONObject taxDeviationBill = taxDeviationBillMap.get(String.valueOf(bill.get("id")));
            if (taxDeviationBill != null) {
                bill.put("taxdeviation", taxDeviationBill.get("taxdeviation"));
            }
        }
    }

    /**
     * 合并开票时提示所选单据的张数
     */
    protected void showMergeTips(AbstractFormPlugin plugin, boolean isMergeBill, DynamicObject[] bills) {
        // The notice appears only for a merge of more than one bill.
        if (isMergeBill && bills.length > 1) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已按合并规则合并%s张开票申请单。",
                    "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"), bills.length));
        }
    }

    /**
     * 合并时有单据按“仅开正数”的合并规则被移出：其余单据的结果缓存在 onlypositive 中，移出的单据不再处理，
     * 请用户确认后继续（确认回调 onlypositive）
     */
    protected void onlyPositiveConfirm(AbstractFormPlugin plugin, DynamicObject[] bills, List<MergeRemoveBillDTO> removeBills,
                                       List<String> pks, Map<String, Object> returnMap) {
        // The result built so far is kept under onlypositive for the confirm callback of the same
        // name.
        putPageCache(plugin, "onlypositive", SerializationUtils.toJsonString(returnMap));
        List<String> removeIds = removeBills.stream().map(removeBill -> String.valueOf(removeBill.getBillId())).collect(Collectors.toList());
        // pks is rewritten as the comma-joined ids minus the removed ones, so 1,2,3 with 2 removed
        // becomes 1,3. Matching compares the text of getBillId, so the pk strings must use the
        // same form.
        putPageCache(plugin, "pks", pks.stream().filter(pk -> !removeIds.contains(pk)).collect(Collectors.joining(",")));
        String billNos = removeBills.stream().map(MergeRemoveBillDTO::getBillNo).collect(Collectors.joining("、"));
        // The count shown covers all selected bills, removed ones included.
        ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("共%1$s张开票申请单，其中%2$s不开票，是否继续？",
                "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"), bills.length, billNos), "onlypositive");
    }
}
