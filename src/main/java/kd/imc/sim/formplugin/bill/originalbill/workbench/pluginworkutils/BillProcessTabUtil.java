/*
 * Backs the processing tab of the bill-to-invoice workbench with static helpers. They answer list
 * and confirm dialog callbacks, check the previewed invoices before the next step, turn the
 * preview JSON into invoice, red-info, merge or match records with their relations, and save them.
 * Shared state lives in the calling form's page cache, read and written through
 * AbstractBillWorkbenchCustomEvent under keys such as workbenchIssueContent,
 * hasChooseBlueInvoiceMap, selectedInfoCodes, resetJson and resetRelation. Saving needs json2Array
 * first, which builds the record lists and relations into one map, then saveInvoiceData, which
 * consumes that map; results reach the front end through updateCustomControl under an event key.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.WorkbenchIssueContentDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every method is static, and anything that must survive between calls is
 * kept in the page cache of the plugin passed in, so two workbench pages never share data through
 * this class.
 */
public class BillProcessTabUtil {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(BillProcessTabUtil.class);

    /***
     * @desc  获取默认规则配置
     */
    public static Map<String,String> getDefaultRuleMap(){
        // Returns whatever ImcConfigUtil holds under the sim_default_rule_map key, typed as a
        // string-to-string map; no caching is done here, so each call asks ImcConfigUtil again.
        return ImcConfigUtil.getValue("sim_default_rule_map");
    }

    /**
     * @Description: 显示蓝票选择回调弹窗
     * @Param:
     */
    public static void handleCustomEventBlueCode(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Applies the blue invoice picked in a list dialog to the first invoice of the current
        // merge bill: the pick is reserved in the page cache, the blue code, number, issue time
        // and type are copied, an old blue reference is cut from the remark, and the invoice map
        // is resent. With no return data, no selected rows, or no stored invoice for the picked
        // id, it returns and nothing changes.
        if (null == event.getReturnData()) {
            return;
        }
        // The return data is cast to a list selection, so this handler must only be wired to a
        // list dialog's close callback.
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (list.size() == 0) {
            return;
        }
        // Only the first selected row is used, even if several rows were ticked.
        Object objId = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", objId);
        // Loads just the five fields copied onto the red invoice below, not the full invoice.
        DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "id", "invoicecode", "invoiceno", "issuetime", "invoicetype"),
                filter.toArray());
        if (vatObj == null) {
            return;
        }
        // The cached workbenchIssueContent JSON is parsed into a fresh DTO each time; the edits
        // below change that copy only, the cached string is not rewritten here, and the changed
        // map reaches the front end only through updateCustomControl.
        WorkbenchIssueContentDTO issueContent = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "workbenchIssueContent"), WorkbenchIssueContentDTO.class);

        // Takes the first invoice in the list stored under the merge bill id, so when a merge bill
        // was split into several invoices only the first one gets the blue data.
        JSONObject invoice = issueContent.getBillIdInvoiceMap().getJSONArray(issueContent.getMergeBillId()).getJSONObject(0);
        // Must run before the original* fields are overwritten, because it reads the invoice's
        // previous blue code and number to free that earlier choice; it throws when another
        // invoice already holds the picked blue invoice, which stops the callback before any field
        // is changed.
        setChooseBlueInvoiceCache(vatObj, invoice, plugin);
        invoice.put("originalinvoicecode", vatObj.getString("invoicecode"));
        invoice.put("originalinvoiceno", vatObj.getString("invoiceno"));
        invoice.put("originalissuetime", vatObj.getString("issuetime"));
        invoice.put("originalinvoicetype", vatObj.getString("invoicetype"));
        // The red reason is set to the fixed code 2 every time a blue invoice is chosen here,
        // replacing whatever the invoice had.
        invoice.put("redreason", "2");
        String remark =invoice.getString("remark");
        if(StringUtils.isNotBlank(remark)){
            // Matches the phrase naming a blue invoice code of 10 or 12 digits and an 8-digit
            // number, so a reference to an earlier blue invoice does not linger in the remark;
            // text before and after the phrase is kept, and every occurrence is removed.
            String regex = "对应正数发票代码:(\\d{10}|\\d{12}) 号码:\\d{8}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(remark);
            remark  = matcher.replaceAll("");
        }
        // A blank or missing remark skips the regex and is written back as it was.
        invoice.put("remark",remark);

        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", issueContent.getBillIdInvoiceMap());
        // Sends the whole bill-id-to-invoice map rather than the single edited invoice, so the
        // front end receives every invoice of the tab in one update.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, customMap, "process/blueinvoice");

    }

    /**
     * Keeps a page-cache JSON object of blue invoices already picked on this page, using
     * "code_number" as both key and value, so one blue invoice can back only one red invoice at a
     * time. It reads the invoice's current blue pair before the caller overwrites it.
     */
    private static void setChooseBlueInvoiceCache(DynamicObject vatObj, JSONObject invoice, AbstractFormPlugin that){
        String originalInvoiceCode = invoice.getString("originalinvoicecode");
        String originalInvoiceNo = invoice.getString("originalinvoiceno");
        String hasChooseInvoiceStr  = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "hasChooseBlueInvoiceMap");
        JSONObject cacheJson;
        // A missing or blank cache entry starts an empty object instead of failing to parse.
        if(StringUtils.isBlank(hasChooseInvoiceStr)){
             cacheJson = new JSONObject();
        } else {
             cacheJson = JSONObject.parseObject(hasChooseInvoiceStr);
        }
        // Picking the blue invoice the red invoice already holds returns here, before the scan
        // below, which would otherwise find that invoice's own entry and reject the pick.
        if(vatObj.getString("invoicecode").equals(originalInvoiceCode) &&
                vatObj.getString("invoiceno").equals(originalInvoiceNo) ){
            return;
        }
        Set<Map.Entry<String, Object>> entries  = cacheJson.entrySet();
        // Any cached value equal to the picked pair means another invoice holds it; the loop then
        // throws a KDBizException with a localized message, and the cache is left unchanged.
        for(Map.Entry<String, Object> entry : entries){
            Object codeAndNo =  entry.getValue();
            if (codeAndNo.equals(vatObj.getString("invoicecode")+'_'+vatObj.getString("invoiceno"))){
                throw new KDBizException(ResManager.loadKDString("该蓝票已被其他发票选取,请重新选择","BillProcessTabUtil_0",
                        "imc-sim-service"));
            }

        }
        // Adds the new pair and then removes the pair the invoice held before; for example
        // switching from 111_222 to 333_444 leaves 333_444 reserved and drops 111_222. Removing a
        // key that is not present does nothing, so a first pick simply adds.
        cacheJson.put(vatObj.getString("invoicecode")+'_'+vatObj.getString("invoiceno"), vatObj.getString("invoicecode")+'_'+vatObj.getString("invoiceno"));
        cacheJson.remove(originalInvoiceCode+'_'+originalInvoiceNo);
        // Writing the object back as a string lets the next callback on this page see the updated
        // reservations.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "hasChooseBlueInvoiceMap", cacheJson.toJSONString());

    }


    /**
     * @Description:
     * 显示红字选择回调弹窗
     * @Param:
     */
    public static void handleRedInfoCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Turns red-info rows picked in a list dialog into a comma-joined code string, re-splits
        // the current merge bill with those codes through dealWithInfoCodeByHand, and sends the
        // resulting map under process/openredinfolist. No return data or no rows returns quietly.
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (list.size() == 0) {
            return;
        }
        // More than 10 picked rows are refused with a tip and nothing changes; exactly 10 rows
        // pass.
        if(list.size()>10){
            plugin.getView().showTipNotification(ResManager.loadKDString("红字信息表编号最多不能超过10个","BillProcessTabUtil_1",
                    "imc-sim-service"));
            return;
        }
        // Loads the picked red-info records by id in one query; of the fields loaded, only
        // infocode is used below.
        DynamicObject[] vatObj = BusinessDataServiceHelper.load("sim_red_info",
                "infocode,originalissuetime,originalinvoicecode,originalinvoiceno",
                new QFilter("id", "in", list.getPrimaryKeyValues()).toArray());
        if (vatObj == null) {
            return;
        }
        // Joins the codes with commas, for example A and B give "A,B", the form that
        // dealWithInfoCodeByHand stores on the bill and that setSelectInfoCodes splits again.
        String infocodes = Arrays.stream(vatObj).map(row -> row.getString("infocode")).collect(Collectors.joining(","));
        Map<String, Object> map = dealWithInfoCodeByHand(plugin, infocodes);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, map, "process/openredinfolist");
    }

    /**
     * 红字确认单编号手工处理
     * @param plugin
     * @param infoCodes 逗号分隔的编号字符串
     * @return
     */
    public static Map<String,Object> dealWithInfoCodeByHand(AbstractFormPlugin plugin, String infoCodes){
        // Rebuilds the cached merge bill as an unsaved sim_original_bill object, puts the
        // comma-separated red-info codes on it with the imc_no_split rule, and runs splitCacheBill
        // on it so the codes attach to a single result. The front-end map it returns also carries
        // ruleCode, and the codes are recorded as workbench-filled in the selectedInfoCodes cache.
        WorkbenchIssueContentDTO issueContent = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "workbenchIssueContent"), WorkbenchIssueContentDTO.class);

        // Invoice content comes from the cached DTO first, then from the sim_redinfo_deal_bill
        // config for the current saler tax number, and falls back to "1" when both give null.
        String invoiceContent = issueContent.getInvoiceContent();
        if (StringUtils.isBlank(invoiceContent)) {
            invoiceContent = ImcConfigUtil.getValue("sim_redinfo_deal_bill", AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "currentSalerTaxNo"));
        }
        invoiceContent = null == invoiceContent ? "1":invoiceContent;
        MergeResponseDTO request = new MergeResponseDTO();
        // billNoMap and mergeRelations are read straight from the page cache, so both must have
        // been cached by earlier workbench steps before this method runs.
        request.setBillNoMap(SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "billNoMap"), Map.class));
        request.setInvoiceContent(invoiceContent);
        // The merge bill itself is cached as a JSON map under its own id and is copied field by
        // field into a new bill object that is never saved here.
        Map<String,Object> billMap = SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin,issueContent.getMergeBillId()), Map.class);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, bill);
        // 免税调整标志位
        if (issueContent.getTaxFreeAdjust() != null && issueContent.getTaxFreeAdjust()) {
            // With tax-free adjustment on, the bill item amounts are first replaced by the sums of
            // their linked invoice items, so the re-split starts from the adjusted figures rather
            // than the cached ones.
            dealInvoiceTaxAdjust2Bill(issueContent, bill);
        }
        // imc_no_split keeps the bill in one piece, and infocode receives the whole comma string,
        // for example "A,B".
        bill.set("splitrule", "imc_no_split");
        bill.set("infocode", infoCodes);
        request.setBills(Collections.singletonList(bill));
        request.setRelations(JSONObject.parseArray(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "mergeRelations"), BillRelationDTO.class));
        Map<String, Object> map = AbstractBillWorkbenchCustomEvent.splitCacheBill(plugin, request, issueContent.getJqbh(), null);
        map.put("ruleCode", "imc_no_split");
        // Runs after the split, so an exception from splitCacheBill leaves the codes unmarked in
        // the cache.
        setSelectInfoCodes(plugin,infoCodes, true);
        return map;
    }

    /**
     * 设置合并的选择的红字信息编号,对选取过红字信息表编号做缓存
     * @param that AbstractFormPlugin
     * @param infoCodes 红字信息表编号字符串
     */
    public static void setSelectInfoCodes(AbstractFormPlugin that, String infoCodes, boolean isWorkbenchFillIn){
        // Stores each code in a page-cache object with the flag as its value, and a code already
        // present has its flag overwritten. For example cache {"A":false} with codes "A,B" and
        // true becomes {"A":true,"B":true}. An empty codes string still adds one entry under the
        // empty key, since split returns a single empty element.
        String selectedInfoCodes  =  AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "selectedInfoCodes");
        JSONObject cacheJson;
        if(StringUtils.isBlank(selectedInfoCodes)) {
            cacheJson = new JSONObject();
        }else {
            cacheJson = JSONObject.parseObject(selectedInfoCodes);
        }
        String[] infoCodeArr = infoCodes.split(",");
        for(String infoCode: infoCodeArr) {
            cacheJson.put(infoCode,isWorkbenchFillIn);
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "selectedInfoCodes", cacheJson.toJSONString());
    }

    /**
     * 免税调整金额
     *
     * @param issueContent
     * @param bill
     */
    private static void dealInvoiceTaxAdjust2Bill(WorkbenchIssueContentDTO issueContent, DynamicObject bill) {
        // Replaces amount, tax and tax-inclusive amount of each bill item with the sums over the
        // invoice items linked to it, using the first invoice of the merge bill and the
        // bill-to-invoice relations cached for that merge bill id.
        JSONObject invoices = issueContent.getBillIdInvoiceMap().getJSONArray(issueContent.getMergeBillId()).getJSONObject(0);
        JSONArray items = invoices.getJSONArray("items");
        JSONArray relations = issueContent.getBillInvoiceRelationMap().getJSONArray(issueContent.getMergeBillId());
        // Groups relations by source detail id into sets of target detail ids, collapsing
        // duplicates; for example relations (s1,t1), (s1,t2), (s2,t3) give {s1:[t1,t2], s2:[t3]}.
        Map<String, Set<String>> relationMap = relations.stream()
                .collect(Collectors.groupingBy(relation -> ((JSONObject) relation).getString("sdetailid"),
                        TreeMap::new, Collectors.mapping(detail -> ((JSONObject) detail).getString("tdetailid"), Collectors.toSet())));
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject billItem : billItems) {
            // The bill item id is read as a string, matching the string keys built from the JSON
            // relations above.
            Set<String> tDetailIdSet = relationMap.get(billItem.getString("id"));
            // 发票两处存在相同明细的情况
            List<JSONObject> tItems = items.stream().map(item -> (JSONObject) item).filter(item -> tDetailIdSet.contains(item.getString("id"))).collect(Collectors.toList());
            // A bill item with no linked invoice item keeps its own amounts and remaining values.
            if (CollectionUtils.isEmpty(tItems)) {
                continue;
            }
            // Sums run over every linked invoice item; for example items with amounts 100 and 50
            // and tax 13 and 6.5 give the bill item amount 150 and tax 19.5.
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            BigDecimal taxAmountSum = BigDecimal.ZERO;
            for (JSONObject tItem : tItems) {
                amountSum = amountSum.add(tItem.getBigDecimal("amount"));
                taxSum = taxSum.add(tItem.getBigDecimal("tax"));
                taxAmountSum = taxAmountSum.add(tItem.getBigDecimal("taxamount"));
            }
            billItem.set("amount", amountSum);
            billItem.set("tax", taxSum);
            billItem.set("taxamount", taxAmountSum);
            // The remaining valid amount takes the tax-inclusive sum and the remaining valid tax
            // takes the tax sum, so both equal what the adjusted item now carries.
            billItem.set("remainvalidamount", taxAmountSum);
            billItem.set("remainvalidtax", taxSum);
        }
    }


    /**
     * @Description: 更新拆分规则的使用次数
     * @Param:
     */
    public static List<DynamicObject> updateSplitUseCount(String jsonStr, String splitrule, long orgId) {

        // 保存拆分规则的使用次数到新增的数据
        List<DynamicObject> result = Lists.newArrayList();
        // Builds, but does not save, the sim_split_use records that count how often each split
        // rule was used in the org: one increment per invoice whose splitrule matches a stored
        // record, or a new record with count 1 named from the splitrule JSON. Blank inputs or an
        // empty invoice array return an empty list, and the caller is left to save the result.
        if (StringUtils.isBlank(jsonStr) || StringUtils.isBlank(splitrule)) {
            return result;
        }
        JSONArray invoices = JSONArray.parseArray(jsonStr);
        if (invoices.size() == 0) {
            return result;
        }
        // 将所有的拆分规则信息取出来
        JSONArray splitJson = JSONArray.parseArray(splitrule);
        //查询出组织下所有的拆分规则使用次数信息
        DynamicObject[] splitRule = BusinessDataServiceHelper.load("sim_split_use", PropertieUtil.getAllPropertiesSplitByComma("sim_split_use"), new QFilter("orgid", "=", orgId).toArray());
        //遍历数组中的所有元素
        for (Object datum : invoices) {
            // Each element is re-parsed from its string form, so the array may hold either JSON
            // objects or JSON strings.
            JSONObject dyData = JSONObject.parseObject(datum.toString());
            //拿到对应的rulecode key: splitrule
            String rulecode = dyData.getString("splitrule");
            Boolean flag = Boolean.FALSE;
            // 判断sim_split_use的rulecode是否和发票的splitrule相同
            for (DynamicObject object : splitRule) {
                if (object.getString("rulecode").equals(rulecode)) {
                    object.set("usecount", object.getInt("usecount") + 1);
                    result.add(object);
                    flag = Boolean.TRUE;
                    break;
                }
            }
            // New records are not added to the loaded array, so two invoices sharing a rule with
            // no stored record each produce their own record with count 1.
            if (!flag) {
                String rulename = "";
                // The rule name is taken from the first splitrule entry whose ruleCode equals the
                // invoice's rule.
                for (Object splitItem : splitJson) {
                    JSONObject splityet = (JSONObject) splitItem;
                    if (splityet.get("ruleCode").equals(rulecode)) {
                        rulename = splityet.get("ruleName").toString();
                        break;
                    }

                }
                // An invoice with no rule, or with a rule absent from the JSON, is skipped and
                // creates no record.
                if (StringUtils.isBlank(rulecode) || StringUtils.isBlank(rulename)) {
                    continue;
                }
                // The new record is built for the given org id with the name found above, and is
                // only added to the result, not saved.
                DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("sim_split_use");
                newDy.set("usecount", 1);
                newDy.set("rulecode", rulecode);
                newDy.set("rulename", rulename);
                newDy.set("orgid", orgId);
                result.add(newDy);

            }
        }

        return result;
    }

    /**
     * @Description: 处理数据的保存确认
     * @Param:
     */
    public static void handleCustomEventSaveData(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // A "workout" answer ends the workbench: the parent view is told to refresh and this view
        // closes, with no data sent to the custom control.
        if ("workout".equals(event.getReturnData())) {
            plugin.getView().returnDataToParent("refresh");
            plugin.getView().close();
            return;
        }
        // Any other answer resends the invoice and relation snapshots that json2Array stored under
        // resetJson and resetRelation, marked with previewDataSave true, the same flag name
        // json2Array reads from its input.
        Map<String, Object> showDataMap = new HashMap<>(8);
        /**退出前回传数据到待处理界面标记**/
        showDataMap.put("previewDataSave", true);
        showDataMap.put("invoiceList", SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "resetJson"), Map.class));
        showDataMap.put("invoiceRelationMap", SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "resetRelation"), Map.class));

        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, showDataMap, "preview/save_data");
    }

    /**
     * @Description: 数据保存确认开关
     * @Param:
     */
    public static void confrimCheck(AbstractFormPlugin that, String tipMsg, String yesMsg, String noMsg, String callBackId) {
        // Shows a Yes/No confirm with custom button captions; the answer reaches the plugin's
        // confirm callback under callBackId, so the caller must handle that id there.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, that);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesMsg);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noMsg);
        that.getView().showConfirm(tipMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * @Description: 构造数据保存
     * @Param:
     */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> arrList) {
        // 数据进行保存操作  合并单及关联关系,发票表及子表   合并单的应用方式为1的情况下,因为开红子表的问题需要进行更新红字信息表
        List<DynamicObject> invoiceList = arrList.get("invoiceList");
        // Expects the map built by json2Array: invoiceList, redInfoList and relations must be
        // non-null, which json2Array always provides, while merge and match keys may be absent.
        // Invoices come first: their items are filled from source bills, merge records saved,
        // invoices saved, then red confirm bills updated from the invoices just handled. Red info
        // is saved afterwards with the same relations.
        List<DynamicObject> redInfoList = arrList.get("redInfoList");
        List<DynamicObject> relations = arrList.get("relations");
        if (invoiceList.size() > 0) {
            // No bills are passed, so fillInvoiceInfoFromBill loads the source bills itself
            // through the sbillid of the relations.
            fillInvoiceInfoFromBill(null,generateRelations(relations),invoiceList);
            saveMergeBillAndRelation(arrList);
            // The match lists exist only for all-e match bills; when they are null,
            // warpRedAllEInvoiceData ends up saving no match records.
            saveRedInfoOrInvoice(invoiceList, relations,arrList.get("sim_match_bill"),arrList.get("sim_matchbill_relation"),arrList.get("sim_match_inv_relation"), "sim_vatinvoice");
            updateRedConfirmBill(invoiceList,relations);
        }

        // Red-info records are saved with the same relations, so a relation pointing at a red info
        // already stored under another id is redirected to that stored id.
        if (redInfoList.size() > 0) {
            saveRedInfoOrInvoice(redInfoList, relations,arrList.get("sim_match_bill"),arrList.get("sim_matchbill_relation"),arrList.get("sim_match_inv_relation"), "sim_red_info");
        }
    }

    /**
     * Saves merge bills first and then their bill and invoice relations; with no merge bills it
     * returns at once and relations under the other two keys stay unsaved.
     */
    private static void saveMergeBillAndRelation(Map<String, List<DynamicObject>> arrList) {
        // 合并单保存
        List<DynamicObject> mergeList = arrList.get("sim_merge_bill");
        if (mergeList == null || mergeList.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(mergeList.toArray(new DynamicObject[0]));
        // 合并单关联保存
        List<DynamicObject> relationList = arrList.get("sim_mergebill_relation");
        if (relationList != null && !relationList.isEmpty()) {
            SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
        }
        // 合并单发关联保存
        List<DynamicObject> relationList1 = arrList.get("sim_merge_inv_relation");
        if (relationList1 != null && !relationList1.isEmpty()) {
            SaveServiceHelper.save(relationList1.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Copies only the four id fields of each saved relation into DTOs, which is all
     * fillInvoiceInfoFromBill needs to link invoice items to bill items.
     */
    private static List<BillRelationDTO> generateRelations(List<DynamicObject> relations) {
        ArrayList<BillRelationDTO> relationDtos =new ArrayList<>();
        for (DynamicObject relation : relations) {
            BillRelationDTO dto =new BillRelationDTO();
            dto.setsBillId(relation.getLong("sbillid"));
            dto.setsDetailId(relation.getLong("sdetailid"));
            dto.settBillId(relation.getLong("tbillid"));
            dto.settDetailId(relation.getLong("tdetailid"));
            relationDtos.add(dto);
        }
        return relationDtos;
    }



    /**
     * For a red all-e or ele-paper batch, writes each invoice's bill number onto its red confirm
     * bill, then copies blue invoice data from red confirms onto source bills that still lack an
     * info code. Only the first invoice decides whether the batch qualifies, so the list must not
     * be empty.
     */
    private static void updateRedConfirmBill(List<DynamicObject> invoiceList, List<DynamicObject> relations){

        DynamicObject invoice = invoiceList.get(0);
        String issueType= invoice.getString("issuetype");
        String elePaper= invoice.getString("iselepaper");
        String invoiceType= invoice.getString("invoicetype");
        boolean isElePaper = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(elePaper);
        if(IssueType.RED_INVOICE.getTypeCode().equals(issueType) && isElePaper){
            ArrayList<DynamicObject> updateRedConfirms = new ArrayList<>();
            for (DynamicObject oneInvoice : invoiceList) {
                String infoCode = oneInvoice.getString("infocode");
                Object org = oneInvoice.get("orgid");
                Long orgPk = getOrgPk(oneInvoice, org);
                // The red confirm is found by info code and the org id normalized by getOrgPk;
                // only the first match is updated, with source set to 5.
                QFilter redConfirmFilter = RedConfirmHelper.getFilter(infoCode,orgPk);
                DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill",PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                        redConfirmFilter.toArray());
                if(array.length>0){
                    array[0].set("billno",oneInvoice.get("billno"));
                    array[0].set("source","5");
                    updateRedConfirms.add(array[0]);
                }
            }
            // All updated red confirms are saved together in one call after the loop.
            if(updateRedConfirms.size()>0) SaveServiceHelper.save(updateRedConfirms.toArray(new DynamicObject[0]));
            // Each relation maps its source bill id to its target id, and a source bill with
            // several relations keeps the last one; for example b1→r1 followed by b1→r2 leaves
            // b1→r2.
            HashSet<Long> sbillIds= new HashSet<>();
            HashSet<Long> tbillIds= new HashSet<>();
            HashMap<Long, Long> billRedConfrimMap = new HashMap<>();
            HashMap<Object, DynamicObject> redConfirmMap = new HashMap<>();
            // 追溯原始单据进行更新
            for (DynamicObject relation : relations) {
                sbillIds.add(relation.getLong("sbillid"));
                tbillIds.add(relation.getLong("tbillid"));
                billRedConfrimMap.put(relation.getLong("sbillid"),relation.getLong("tbillid"));
            }
            // Target ids are looked up as red confirm ids, so only relations whose target is a red
            // confirm bill find one.
            QFilter redConfirmFilter = new QFilter("id", "in", tbillIds.toArray(new Long[0]));
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                    redConfirmFilter.toArray());
            for (DynamicObject redConfirm : redConfirms) {
                redConfirmMap.put(redConfirm.getPkValue(),redConfirm);
            }
            // Only the fields written below are loaded for the source bills, enough for the update
            // call at the end.
            DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill", "id,infocode,originaletaxinvoiceno,blueinvoicecode,blueinvoiceno,blueinvoicetype,originalissuetime,redreason",
                    new QFilter("id", "in", sbillIds.toArray(new Long[0])).toArray());
            HashSet<DynamicObject> updateBill = new HashSet<>();
            for (DynamicObject oriBill : oriBills) {
                // A source bill that already has an info code is left alone; the others get the
                // red confirm's blue code, number, type, issue time and e-tax number, its number
                // as info code, and its red reason mapped to the bill's value by RedConfirmHelper.
                if(StringUtils.isBlank(oriBill.getString("infocode"))){
                    Long redConfirmPk = billRedConfrimMap.get(oriBill.getLong("id"));
                    DynamicObject redConfirm = redConfirmMap.get(redConfirmPk);
                    if(null != redConfirm) {
                        oriBill.set("originaletaxinvoiceno",  redConfirm.get("originalEtaxInvoiceNo"));
                        oriBill.set("blueinvoicecode",  redConfirm.get("originalinvoicecode"));
                        oriBill.set("blueinvoiceno",  redConfirm.get("originalinvoiceno"));
                        oriBill.set("blueinvoicetype",  redConfirm.get("originalinvoicetype"));
                        oriBill.set("originalissuetime",  redConfirm.get("originalissuetime"));
                        oriBill.set("infocode",  redConfirm.get("number"));
                        Object redReason = redConfirm.get("redreason");
                        String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);
                        oriBill.set("redreason",  billRedReason);
                        updateBill.add(oriBill);
                    }
                }
            }
            if(updateBill.size()>0){
                // update is used because these source bills are already stored.
                SaveServiceHelper.update(updateBill.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Normalizes the org field, which may hold a String id, a DynamicObject or a Long, into a
     * Long; for example "123" gives 123. Any other type, or null, gives 0.
     */
    private static Long getOrgPk(DynamicObject oneInvoice, Object org) {
        Long orgPk =0L;
        if(org instanceof String){
             orgPk = Long.parseLong((String) org);
        }
        if(org instanceof DynamicObject){
            orgPk = (Long) oneInvoice.getDynamicObject("orgid").getPkValue();
        }
        if(org instanceof Long){
            orgPk = (Long) org;
        }
        return orgPk;
    }

    /***
     * 保存发票信息
     * @param objs          原始发票信息
     * @param relations 蓝字单据关系
     * @param tableName 表名称
     */
    private static void saveRedInfoOrInvoice(List<DynamicObject> objs, List<DynamicObject> relations,
                                            List<DynamicObject> matchBillList,List<DynamicObject> matchBillRelationList,List<DynamicObject> matchBillInvRelationList,
                                            String tableName) {
        // Splits records into those whose id is already stored, which are updated, and new ones,
        // which are saved. Invoices get their status fields reset, missing blue data filled from
        // their red confirm and, when red all-e, a red confirm built or linked through
        // warpRedAllEInvoiceData; red info is matched to stored records by info code or id.
        // Updated red info, and saved red info with an info code, each produce a wait-invoice
        // record.
        List<DynamicObject> updateList = new ArrayList<>(objs.size());
        List<DynamicObject> saveList = new ArrayList<>(objs.size());
        List<DynamicObject> updateRelationList = new ArrayList<>(objs.size());
        // Marks for the whole list are worked out once before the loop, with an empty map as the
        // first argument.
        InvoiceUtils.dealInvoicesListMark(new HashMap<>(), objs);
        for (DynamicObject obj : objs) {
            if (tableName.equals("sim_vatinvoice")) {
                obj.set("billstatus","");
                obj.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                // More than 8 items sets the inventory mark to 1: an invoice with 9 items gets it,
                // one with 8 does not.
                if (obj.getDynamicObjectCollection("items").size() > 8) {
                    obj.set("inventorymark", "1");
                }
                // One query per invoice checks whether its id is already stored, which decides
                // update versus save.
                QFilter filter = new QFilter("id", "=", obj.get("id"));
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(tableName, "id", filter.toArray());
                if (null != invoice) {
                    updateList.add(obj);
                } else {
                    saveList.add(obj);
                }

                // 先开红后蓝补充红字信息表编号生效
                String issueType = obj.getString("issuetype");
                String elePaper = obj.getString("iselepaper");
                String invoiceType= obj.getString("invoicetype");
                boolean isElePaper = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(elePaper);
                // For red all-e or ele-paper invoices with an info code, the blue fields are
                // copied from the matching red confirm only when no original invoice code is set
                // yet, so values already there are kept. After this block every invoice goes to
                // warpRedAllEInvoiceData, which returns at once for those that are not red ele.
                if(isElePaper && IssueType.RED_INVOICE.getTypeCode().equals(issueType)){
                    //查询出红字确认单而不是正式的红字发票
                    String infoCode = obj.getString("infocode");
                    if(StringUtils.isNotBlank(infoCode)){
                        QFilter redConfirmFilter = RedConfirmHelper.getFilter(infoCode,getOrgPk(obj, obj.get("orgid")));
                        DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill",PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                                redConfirmFilter.toArray());
                        if(array.length>0 && StringUtils.isBlank(obj.getString("originalinvoicecode"))){
                            obj.set("originalinvoicecode", array[0].get("originalinvoicecode"));
                            obj.set("originalinvoiceno", array[0].get("originalinvoiceno"));
                            obj.set("originalinvoicetype", array[0].get("originalinvoicetype"));
                            obj.set("originalissuetime", array[0].get("originalissuetime"));
                            obj.set("originalEtaxInvoiceNo", array[0].get("originalEtaxInvoiceNo"));
                        }

                    }
                }
                // 全电红票转红字确认单
                warpRedAllEInvoiceData(relations, obj, matchBillList, matchBillRelationList, matchBillInvRelationList, false);
            } else {
                DynamicObject redInfo = null;
                // Red info is found by info code within its org, or, with no code but some blue
                // code or number, by its own id; with neither it counts as new.
                if (StringUtils.isNotBlank(obj.getString("infocode"))) {
                    redInfo = BusinessDataServiceHelper.loadSingle(tableName, String.join(",", "originalinvoicecode", "originalinvoiceno", "originalissuetime"), new QFilter("infocode", "=", obj.get("infocode")).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"))).toArray());
                } else if (StringUtils.isNotBlank(obj.getString("originalinvoicecode")) || StringUtils.isNotBlank(obj.getString("originalinvoiceno"))) {
                    redInfo = BusinessDataServiceHelper.loadSingle(tableName, String.join(",", "originalinvoicecode", "originalinvoiceno", "originalissuetime"), new QFilter("id", "=", obj.get("id")).toArray());
                }

                if (redInfo != null) {
                    // When the stored match has another id, which a lookup by info code can yield,
                    // relations targeting this record's id are redirected to the stored one and
                    // collected for a final update.
                    if (!Objects.equals(obj.get("id"), redInfo.getPkValue())) {
                        List<DynamicObject> redInfoRelation = relations.stream()
                                .filter(relation -> Objects.equals(relation.get("tbillid"), obj.get("id")))
                                .collect(Collectors.toList());
                        for (DynamicObject object : redInfoRelation) {
                            object.set("tbillid", redInfo.getPkValue());
                            updateRelationList.add(object);
                        }
                    }

                    // The stored record's blue code, number and issue time replace the incoming
                    // ones before the update.
                    obj.set("originalinvoicecode", redInfo.get("originalinvoicecode"));
                    obj.set("originalinvoiceno", redInfo.get("originalinvoiceno"));
                    obj.set("originalissuetime", redInfo.get("originalissuetime"));
                    updateList.add(obj);
                } else {
                    saveList.add(obj);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            ImcSaveServiceHelper.update(updateList);
            for (DynamicObject redInfo : updateList) {
                // Only red info, recognized by its entity name, gets a wait-invoice record;
                // updated invoices do not.
                if ("sim_red_info".equals(redInfo.getDataEntityType().getName())) {
                    // 生成待开发票单据
                    DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                    ImcSaveServiceHelper.save(waitInvoice);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(saveList)) {
            // New red info goes through the entity's save operation rather than a direct save; a
            // failed result throws with its message, so no wait-invoice records or relation
            // updates follow.
            if ("sim_red_info".equals(tableName)) {
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", tableName, saveList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!operationResult.isSuccess()) {
                    throw new KDBizException(operationResult.getMessage());
                }
            } else {
                ImcSaveServiceHelper.save(saveList);
            }

            for (DynamicObject redInfo : saveList) {
                if ("sim_red_info".equals(redInfo.getDataEntityType().getName())) {
                    // New red info without an info code gets no wait-invoice record, unlike
                    // updated red info, which always gets one.
                    if(StringUtils.isEmpty(redInfo.getString("infocode"))){
                        continue;
                    }
                    // 生成待开发票单据
                    DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                    ImcSaveServiceHelper.save(waitInvoice);
                }
            }
        }
        //更新合并的关联关系
        if (CollectionUtils.isNotEmpty(updateRelationList)) {
            // Relations redirected in the red-info branch are saved last, after their target
            // records are in place.
            ImcSaveServiceHelper.update(updateRelationList);
        }
    }

    /**
     * Shortcut with issueInvoice false and no match lists.
     */
    public static DynamicObject warpRedAllEInvoiceData(List<DynamicObject> relations, DynamicObject redInvoiceDO) {
        return warpRedAllEInvoiceData(relations,redInvoiceDO,false);
    }

    /**
     * Passes null match lists, so no match bills or match relations are saved on this path.
     */
    public static DynamicObject warpRedAllEInvoiceData(List<DynamicObject> relations, DynamicObject redInvoiceDO, Boolean issueInvoice){
        return warpRedAllEInvoiceData(relations,redInvoiceDO, null, null, null,issueInvoice);
    }

    /***
     * 全电红票转红字确认单，并回写关联关系和原始单据
     *
     * @param relations
     * @param redInvoiceDO
     * @param issueInvoice
     */
    public static DynamicObject warpRedAllEInvoiceData(List<DynamicObject> relations, DynamicObject redInvoiceDO,
                                                       List<DynamicObject> matchBillList,List<DynamicObject> matchBillRelationList,
                                                       List<DynamicObject> matchBillInvRelationList,Boolean issueInvoice){
        // 只处理全电红票
        boolean isEle = InvoiceUtils.isAllEInvoice(redInvoiceDO.getString("invoicetype")) || AllEleAuthHelper.isElePaper(redInvoiceDO.getString("iselepaper"));
        // Links a red all-e or ele-paper invoice to a red confirm bill: one built from the blue
        // invoice when there is no info code, otherwise the stored one with that number. Matching
        // relations are pointed at it, the red confirm and source bill are updated, every relation
        // is saved, and match records are completed. Returns the red confirm, or null when the
        // invoice is not red ele, its blue invoice is missing, or no stored red confirm has the
        // number.
        boolean isRedEle = isEle && InvoiceUtils.isRed(redInvoiceDO.getString("issuetype"));
        if(!isRedEle){
            return null;
        }
        DynamicObject redConfirmBillObj;
        if(StringUtils.isEmpty(redInvoiceDO.getString("infocode"))){
            QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(redInvoiceDO.getString("originalinvoicecode"), redInvoiceDO.getString("originalinvoiceno"));
            DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoiceamount", blueFilter.toArray());
            // A blue invoice not found by code and number returns null before any relation is
            // touched.
            if (null == blueInvoiceObj) {
                return null;
            }
            redConfirmBillObj = createRedConfirmByBlue(redInvoiceDO, blueInvoiceObj, issueInvoice);
        }else {
            QFilter qFilter = new QFilter("number", "=", redInvoiceDO.get("infocode"));
            // With an info code the red confirm is loaded by number; it may be null, and matching
            // source bills are still updated below.
            redConfirmBillObj = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), qFilter.toArray());
        }
        // 从全电票补充备注、开票人以及收票人同样补充到红票信息中
        if(redConfirmBillObj != null){
            MatchBillRedHelper matchBillRedHelper = new MatchBillRedHelper();
            matchBillRedHelper.fillInNullValue(redInvoiceDO,redConfirmBillObj,"drawer");
            matchBillRedHelper.fillInNullValue(redInvoiceDO,redConfirmBillObj,"remark");
            matchBillRedHelper.fillInNullValue(redInvoiceDO,redConfirmBillObj,"buyeremail","buyerphone");
        }

        // 更新对应的红字确认单和发票的关联关系
        DynamicObject billDO = null;
        // A relation belongs to this invoice when its source bill number equals the invoice's
        // batchbelong and its target table is sim_red_confirm_bill; each such relation takes the
        // invoice bill number and reloads its source bill in full.
        for (DynamicObject relation : relations) {
            // 遍历到对应的全电红票,将红字确认单的ID更新到关联关系中去
            if (StringUtils.equals(relation.getString("sbillno"),redInvoiceDO.getString("batchbelong"))
                    && "sim_red_confirm_bill".equals(relation.getString("ttable"))) {
                relation.set("tbillno", redInvoiceDO.getString("billno"));
                billDO = BusinessDataServiceHelper.loadSingle(relation.get("sbillid"), "sim_original_bill");
                if(redConfirmBillObj != null){
                    // The red confirm id replaces the relation's target, and the red confirm is
                    // saved once per matching relation with the invoice bill number, source 5, the
                    // source bill's system source and, when the field exists, the source bill
                    // number as batchbelong.
                    relation.set("tbillid", redConfirmBillObj.getPkValue());
                    redConfirmBillObj.set("billno", redInvoiceDO.getString("billno"));
                    redConfirmBillObj.set("source","5");
                    redConfirmBillObj.set("systemsource", billDO.get("systemsource"));
                    if (DynamicObjectUtil.checkDynamicObjectHasField(redConfirmBillObj, "batchbelong")) {
                        redConfirmBillObj.set("batchbelong",billDO.get("billno"));
                    }
                    ImcSaveServiceHelper.update(redConfirmBillObj);
                }
                // 回写原始单据的红字确认单编号和蓝票信息
                billDO.set("infocode",redInvoiceDO.get("infocode"));
                // The source bill takes the invoice's info code, blue number, issue time, e-tax
                // number, type and red reason, with salerorbuyer set to 0, and is saved inside the
                // loop.
                billDO.set("salerorbuyer","0");
                billDO.set("blueinvoiceno",redInvoiceDO.get("originalinvoiceno"));
                billDO.set("originalissuetime",redInvoiceDO.get("originalissuetime"));
                billDO.set("originaletaxinvoiceno", redInvoiceDO.get("originalEtaxInvoiceNo"));
                billDO.set("blueinvoicetype", redInvoiceDO.get("originalinvoicetype"));
                billDO.set("redreason", redInvoiceDO.get("redreason"));
                ImcSaveServiceHelper.update(billDO);
            }
        }
        // Every relation in the list is saved here, including those the loop did not change.
        ImcSaveServiceHelper.update(relations);
        // 蓝字匹配单关联单据生成
        saveMatchBillAndRelation(relations,matchBillList,matchBillRelationList,matchBillInvRelationList,redConfirmBillObj);
        // billDO is the source bill of the last matching relation, or null when no relation
        // matched.
        ExtHelper.addExtFieldBillToRedConfirm(billDO, redConfirmBillObj, true);
        return redConfirmBillObj;
    }

    /**
     * Follows the chain from bill relation to match-bill relation to match-invoice relation:
     * relations targeting the red confirm give source bill ids, match-bill relations from those
     * bills give match bill ids and are saved, match-invoice relations from those match bills are
     * retargeted to the red confirm and saved, and the match bills found are marked fully pushed
     * down. Returns at once when there are no match bills.
     */
    private static void saveMatchBillAndRelation(List<DynamicObject> relations, List<DynamicObject> matchBillList, List<DynamicObject> matchBillRelationList, List<DynamicObject> matchBillInvRelationList,DynamicObject redConfirmBillObj) {
        List<Long> matchIdList = new ArrayList<>(8);
        if(matchBillList== null  ||  matchBillList.isEmpty()){
            return;
        }
        // invoiceId is the red confirm's id, the target that relations were pointed at earlier.
        Long invoiceId = redConfirmBillObj.getLong("id");
        List<Long> originalList = new ArrayList<>(relations.size());
        for (DynamicObject relaion : relations) {
            if(invoiceId.equals(relaion.getLong("tbillid"))){
                originalList.add(relaion.getLong("sbillid"));
            }
        }
        // 先生成matchBillRelationList,因为matchBillInvRelationList中需要
        if(matchBillRelationList!= null &&  !matchBillRelationList.isEmpty()){
            List<DynamicObject> saveRelation = new ArrayList<>(matchBillRelationList.size());
            for (DynamicObject relation : matchBillRelationList) {
                // Only match-bill relations whose source bill is linked to this red confirm are
                // saved, and their targets become the match bill ids used below.
                if(originalList.contains(relation.getLong("sbillid"))){
                    matchIdList.add(relation.getLong("tbillid"));
                    saveRelation.add(relation);
                }
            }
            if(!saveRelation.isEmpty()){
                ImcSaveServiceHelper.save(saveRelation);
            }

        }
        if(matchBillInvRelationList!= null &&  !matchBillInvRelationList.isEmpty()){
            List<DynamicObject> saveRelation = new ArrayList<>(matchBillInvRelationList.size());
            for (DynamicObject relation : matchBillInvRelationList) {
                // matchIdList also grows with each relation's target before that target is
                // replaced by the red confirm id.
                if(matchIdList.contains(relation.getLong("sbillid"))){
                    matchIdList.add(relation.getLong("tbillid"));
                    relation.set("tbillid",invoiceId);
                    saveRelation.add(relation);
                }
            }
            if(!saveRelation.isEmpty()){
                ImcSaveServiceHelper.save(saveRelation);
            }
        }

        List<DynamicObject> savematchBillList = new ArrayList<>(matchBillList.size());
        for (DynamicObject matchBill : matchBillList) {
            if(matchIdList.contains(matchBill.getLong("id"))){
                // Pushed amount and tax are set to the full applied values and the invoice count
                // to 1, so each match bill reads as fully issued.
                matchBill.set("pushdownstatus","2"); // 开票完成,申请单对应完成
                matchBill.set("pushdownamount", matchBill.get("applyamount"));
                matchBill.set("pushdowntax", matchBill.get("applytax"));
                matchBill.set("pushdowninvoicenum",1);
                savematchBillList.add(matchBill);
                // Every sub-entry of every item gets the red confirm number and push status 1
                // before the match bills are saved.
                DynamicObjectCollection collect = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                if(collect!=null){
                    for (DynamicObject billitem : collect) {
                        DynamicObjectCollection subentryentity = billitem.getDynamicObjectCollection("subentryentity");
                        if(subentryentity!=null){
                            for (DynamicObject subentry : subentryentity) {
                                subentry.set("infocode", redConfirmBillObj.getString("number"));
                                subentry.set("pushstatus","1"); // 更新红字确认单信息
                            }
                        }
                    }
                }

            }
        }
        if(!savematchBillList.isEmpty()){
            ImcSaveServiceHelper.save(savematchBillList);
        }

    }

    /***
     * 转全电红字确认单
     * @param redInvoiceDO 红票实体
     * @param blueInvoiceObj 蓝票实体
     */
    private static DynamicObject createRedConfirmByBlue(DynamicObject redInvoiceDO, DynamicObject blueInvoiceObj,
                                                        Boolean issueInvoice) {
        // Builds the red confirm data from the red invoice: when the red total's absolute value is
        // below the blue invoice amount it is a partial reversal carrying item details, otherwise
        // a full one with header totals only. For example -300 against a blue 1000 is partial, and
        // -1000 against 1000 is full.
        Boolean isPartRed = Boolean.FALSE;  // 默认全额红冲
        BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, redInvoiceDO);
        billVo.setBlueinvoiceCode(redInvoiceDO.getString("originalinvoicecode"));
        billVo.setBlueinvoiceNo(redInvoiceDO.getString("originalinvoiceno"));

        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) {
            // 部分红冲
            billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, redInvoiceDO);
            isPartRed = Boolean.TRUE;
            DynamicObjectCollection items = redInvoiceDO.getDynamicObjectCollection("items");
            List<BillDetailVo> billDetail = new ArrayList<>(items.size());
            for (DynamicObject item : items) {
                BillDetailVo billDetailVo = DynamicObjectUtil.dynamicObject2Bean(BillDetailVo.class, item);
                billDetailVo.setOriginalSeq(item.getInt("originseq"));
                String privilegeFlag = item.getString("taxpremark");
                String privilegeContent = item.getString("zzstsgl");
                if(StringUtils.isNotEmpty(privilegeFlag) && "1".equals(privilegeFlag)) {
                    billDetailVo.setPrivilegeFlag(1);
                    billDetailVo.setPrivilegeContent(privilegeContent);
                }
                billDetail.add(billDetailVo);
            }
            billVo.setBillDetail(billDetail);
        } else {
            billVo.setBillNo(redInvoiceDO.getString("billno"));
            billVo.setRedReason(redInvoiceDO.getString("redreason"));
            billVo.setAccount(redInvoiceDO.getString("account"));
            billVo.setTotalAmount(redInvoiceDO.getBigDecimal("invoiceamount"));
            billVo.setTotalTaxAmount(redInvoiceDO.getBigDecimal("totaltax"));
            // Tax-inclusive amount is invoice amount plus total tax; for example -1000 and -130
            // give -1130.
            billVo.setIncludeTaxAmount(redInvoiceDO.getBigDecimal("invoiceamount").add(redInvoiceDO.getBigDecimal("totaltax")));
        }
        // The blue invoice is reloaded in full, since the first load read only invoiceamount.
        blueInvoiceObj = BusinessDataServiceHelper.loadSingle(blueInvoiceObj.getPkValue(), "sim_vatinvoice");

        // RedConfirmBillHelper builds the red confirm from the bill data, the order number, the
        // full blue invoice and the partial flag.
        DynamicObject redConfirmBillObj = RedConfirmBillHelper.createRedConfirmByBlue(billVo, redInvoiceDO.getString("orderno"), blueInvoiceObj, isPartRed, issueInvoice);

        // The red confirm's items are then replaced from the red invoice's items.
        RedConfirmHelper.replaceItems(redConfirmBillObj, redInvoiceDO);
        return redConfirmBillObj;
    }


    /**
     * @Description: 转json
     * @Param:
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // Turns the front-end payload into unsaved invoice and red-info records, one per JSON
        // invoice, giving split invoices new ids and rewriting their relations in place. For all-e
        // bills it also builds merge or match records. Unless previewDataSave is true, it spreads
        // tax deviations, sets drawer and account, fills blue data on source bills and saves the
        // bill-invoice relations. It returns lists under invoiceList, redInfoList and relations,
        // plus any merge or match keys, for saveInvoiceData.
        JSONObject invoices = jsonArs.getJSONObject("invoices");
        JSONObject invRelations = jsonArs.getJSONObject("invRealtion");
        List<DynamicObject> invoiceList = Lists.newArrayListWithCapacity(8);
        List<DynamicObject> redInfoList = Lists.newArrayListWithCapacity(8);
        AllEBillTabCustomEvent customEvent= new AllEBillTabCustomEvent();
        // One operate batch serves every merge or match record built in this call.
        String operateBatch= customEvent.getOperateBatch();
        // The current org id must be cached as a number; a missing or non-numeric value makes
        // parseLong throw.
        long currentOrgId = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg"));
        boolean isAlle = false;
        List<DynamicObject> mergeList = new ArrayList<>(8);
        for (String mergeBillId : invoices.keySet()) {
            DynamicObject originalBillObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            String pageValue = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId);
            JSONArray invoiceOrRedInfos = invoices.getJSONArray(mergeBillId);
            JSONArray invRelationArr = invRelations.getJSONArray(mergeBillId);
            // Only merge bills cached as all-e get a merge or match record: a negative total gives
            // a match bill with the batch plus "red", otherwise a merge bill whose billno comes
            // from getMergeBillNoFirst.
            if(!StringUtils.isEmpty(pageValue)){
                JSONObject json = JSONObject.parseObject(pageValue);
                if(InvoiceUtils.isAllEInvoice(json.getString("invoicetype"))){
                    isAlle = true;
                    BigDecimal totalamount = json.getBigDecimal("totalamount");
                    DynamicObjectUtil.map2DynamicObject(JSONObject.parseObject(pageValue), originalBillObject);
                    if( BigDecimal.ZERO.compareTo(totalamount)>0){
                        AllEBillTabCustomEvent event = new AllEBillTabCustomEvent();
                        DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(originalBillObject, operateBatch+"red");
                        event.autoSpecifyMatchBill(that,originalBillObject,matchBill,false);
                        mergeList.add(matchBill);
                    }else {
                        DynamicObject object = customEvent.createMergeBill(originalBillObject, operateBatch);
                        object.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(originalBillObject.getString("billno")));
                        mergeList.add(object);
                    }
                }
            }
            // splitOrder restarts at 1 for each merge bill and rises for every invoice, so the
            // third invoice of a bill gets 3 when handleSplitByDetail assigns it.
            int splitOrder = 1;
            for (Object inoviceOrRedInfo : invoiceOrRedInfos) {
                JSONObject invoiceOrRedInfoJson = (JSONObject) inoviceOrRedInfo;
                // Freight rows get fresh global ids before conversion, so they are stored as new
                // rows.
                setFreightsItemId(invoiceOrRedInfoJson);
                // Machine number, terminal and account come from the payload and are written onto
                // each invoice.
                invoiceOrRedInfoJson.put("jqbh", jsonArs.getString("jqbh"));
                invoiceOrRedInfoJson.put("terminalno", jsonArs.getString("terminalNo"));
                invoiceOrRedInfoJson.put("account", jsonArs.getString("currentAccount"));
                // split by detail.
                handleSplitByDetail(invoiceOrRedInfoJson, invRelationArr, jsonArs.getJSONObject("billNoMap"), splitOrder);
                splitOrder++;
                Object elePaperInvoice = invoiceOrRedInfoJson.getString("iselepaper");
                boolean isElePaperInvoice = AllEleAuthHelper.isElePaper(elePaperInvoice);
                DynamicObject invoiceOrRedInfoDynamicObject;
                // Non-ele-paper red info becomes sim_red_info: an info code not found in the org
                // sets status 3 and source 6 and clears code and number, while no info code sets
                // source 5. All other JSON, including red all-e invoices, becomes sim_vatinvoice.
                if (InvoiceUtils.isRedInfo(invoiceOrRedInfoJson.getBigDecimal("invoiceamount"), invoiceOrRedInfoJson.getString("invoicetype")) && !isElePaperInvoice) {
                    if (StringUtils.isNotBlank(invoiceOrRedInfoJson.getString("infocode"))) {
                        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id", new QFilter("infocode", "=", invoiceOrRedInfoJson.getString("infocode")).and("org", "=", currentOrgId).toArray());
                        if (redInfo == null) {
                            invoiceOrRedInfoJson.put("status", "3");
                            invoiceOrRedInfoJson.put("infosource", "6");
                            invoiceOrRedInfoJson.put("invoicecode","");
                            invoiceOrRedInfoJson.put("invoiceno","");
                        }
                    } else {
                        invoiceOrRedInfoJson.put("infosource", "5");
                        invoiceOrRedInfoJson.put("invoicecode","");
                        invoiceOrRedInfoJson.put("invoiceno","");
                    }
                    invoiceOrRedInfoDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
                    redInfoList.add(invoiceOrRedInfoDynamicObject);
                } else {
                    invoiceOrRedInfoDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    invoiceList.add(invoiceOrRedInfoDynamicObject);
                }
                // The record is already in its list, so filling it afterwards fills the listed
                // object.
                convertJsonToInvoiceOrRedInfo(invoiceOrRedInfoJson, invoiceOrRedInfoDynamicObject);
            }

        }
        /** 同步拆分相关关系数据到pageCache**/
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetJson", invoices.toJSONString());
        // Both snapshots are written after handleSplitByDetail, so they hold the new ids;
        // handleCustomEventSaveData sends them back later.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetRelation", invRelations.toJSONString());

        JSONArray originalbillArr = jsonArs.getJSONArray("invBill");
        // Source bills are loaded by the ids listed in invBill, with their full entity type.
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(originalbillArr.stream().map(billJson -> ((JSONObject)billJson).getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        List<DynamicObject> originalBillList = Stream.of(originalBills).collect(Collectors.toList());
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(2);
        // With previewDataSave true, no deviation, source bill or relation work happens and
        // relations is an empty list.
        if (!jsonArs.getBoolean("previewDataSave")) {
            String mergeRelationStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
            List<BillRelationDTO> mergeRelations = JSONArray.parseArray(mergeRelationStr, BillRelationDTO.class);

            JSONArray mergeBillArr = jsonArs.getJSONArray("treatmentShowBillList");
            List<BillRelationDTO> invRelationDTOS =Lists.newArrayList();
            // Flattens the invoice relations of every merge bill; these arrays were rewritten in
            // place by handleSplitByDetail, so they carry the new ids.
            for (String mergeBillId : invRelations.keySet()) {
                JSONArray invRelation =  invRelations.getJSONArray(mergeBillId);
                invRelationDTOS.addAll(JSONArray.parseArray(invRelation.toJSONString(), BillRelationDTO.class));
            }
            // Runs before the relations are merged, because it changes tax and amount on the DTOs
            // that mergeRelation uses next.
            doOriginalTaxDeviation(originalBillList, mergeBillArr, invoices,
                    mergeRelations, invRelationDTOS);
            // 把开票人和账号设置到原始单上
            setDrawerAndAccount(originalBillList, jsonArs.getString("currentAccount"));
            // isAlle is set only where a merge or match record is added, so setMergeRelation
            // always gets a non-empty list.
            if(isAlle){
               setMergeRelation(resultMap,originalBillList,mergeList,mergeRelations,invRelationDTOS);
            }
            // finalRelationDTOS, built from both lists, is what doBlueInfoToOriginal filters by
            // source bill id and target invoice id.
            List<BillRelationDTO> finalRelationDTOS = BillInvoiceRelationHelper.mergeRelation(mergeRelations,invRelationDTOS);
            if(redInfoList.size() > 0){
                doBlueInfoToOriginal(redInfoList, finalRelationDTOS, originalBillList);
            }
            if (invoiceList.size() > 0) {
                doBlueInfoToOriginal(invoiceList, finalRelationDTOS, originalBillList);
            }
            IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBillList, finalRelationDTOS);
            // 合并单关联单据保存操作
            List<DynamicObject> relations = IssueInvoiceControlHelper.saveInvRelation(finalRelationDTOS);
            // The saved relation records feed saveInvoiceData and, through it, generateRelations.
            resultMap.put("relations", relations);
        }else {
            resultMap.put("relations", new ArrayList<>(1));
        }

        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", redInfoList);

        return resultMap;
    }

    /**
     * Puts the merge or match records into the result with their bill and invoice relation
     * records, and sets status and operate batch on each source bill. The kind comes from the
     * first record's entity type, so all records are assumed to share it.
     */
    private static void setMergeRelation(Map<String, List<DynamicObject>> resultMap,List<DynamicObject> originalBillList,List<DynamicObject> mergeList, List<BillRelationDTO> mergeRelations,List<BillRelationDTO> invRelationDTOS) {
        Map<Long, DynamicObject> mergeBillMap = new HashMap<>(mergeList.size());
        Map<Long, Long> originalBillMergeMap = new HashMap<>(mergeRelations.size());
        mergeList.stream().forEach(mergeBill->{
            mergeBillMap.put(mergeBill.getLong("id"),mergeBill);
        });
        boolean isMerge = "sim_merge_bill".equals(mergeList.get(0).getDynamicObjectType().getName());
        if(isMerge){
            // The key names are the ones saveMergeBillAndRelation and saveInvoiceData read.
            resultMap.put("sim_merge_bill",mergeList);
        }else {
            resultMap.put("sim_match_bill",mergeList);
        }

        List<DynamicObject> billList =new ArrayList<>(mergeRelations.size());
        List<DynamicObject> invRelationList =new ArrayList<>(invRelationDTOS.size());
        if(mergeRelations!=null && !mergeRelations.isEmpty()){
            mergeRelations.stream().forEach(relationDto->{
                // Source bill id maps to its merge or match id, used at the end to find each
                // bill's operate batch.
                originalBillMergeMap.put(relationDto.getsBillId(), relationDto.gettBillId());
                DynamicObject relationObj= null;
                if(isMerge){
                    relationObj = BusinessDataServiceHelper.newDynamicObject("sim_mergebill_relation");
                }else {
                    relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
                }
                // The target bill number is taken from the generated record, so every relation
                // names its merge or match bill.
                relationDto.settBillNo(mergeBillMap.get(relationDto.gettBillId()).getString("billno"));
                setRelationField(relationObj, relationDto);
                billList.add(relationObj);

            });
            // Stored under the relation records' entity name, sim_mergebill_relation or
            // sim_matchbill_relation.
            resultMap.put(billList.get(0).getDynamicObjectType().getName(),billList);
        }
        if(invRelationDTOS!=null && !invRelationDTOS.isEmpty()){
            invRelationDTOS.stream().forEach(invRelation->{
                DynamicObject relationObj= null;
                if(isMerge){
                    relationObj = BusinessDataServiceHelper.newDynamicObject("sim_merge_inv_relation");
                }else {
                    relationObj = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
                }
                setRelationField(relationObj, invRelation);
                invRelationList.add(relationObj);

            });
            resultMap.put(invRelationList.get(0).getDynamicObjectType().getName(),invRelationList);
        }
        originalBillList.forEach(originalBill->{
            if(isMerge){
                // For merge, bills in status 08 or 09 keep it and others get 02; operatebatch
                // takes the merge record's originbillseq.
                String status = originalBill.getString("comprehensivestatus");
                if(!"08".equals(status) && !"09".equals(status ) ){
                    originalBill.set("comprehensivestatus","02"); // 已合并
                }
                originalBill.set("operatebatch",mergeBillMap.get(originalBillMergeMap.get(originalBill.getLong("id"))).getString("originbillseq") );
            }else {
                // For match, bills with an info code get 41 and the others 37; operatebatch takes
                // the match record's matchbatch.
                String infocode = originalBill.getString("infocode");
                if(StringUtils.isNotEmpty(infocode)){
                    originalBill.set("comprehensivestatus","41");
                }else {
                    originalBill.set("comprehensivestatus","37");
                }
                originalBill.set("operatebatch",mergeBillMap.get(originalBillMergeMap.get(originalBill.getLong("id"))).getString("matchbatch") );
            }
        });
    }

    private static void setRelationField(DynamicObject relationObj, BillRelationDTO relation){
        relationObj.set("sbillid",relation.getsBillId());
        // The source bill number passes through getMergeBillNoFirst before it is stored.
        relationObj.set("sbillno", MinusBillMatchHelper.getMergeBillNoFirst(relation.getsBillNo()));
        relationObj.set("sdetailid",relation.getsDetailId());
        relationObj.set("tbillid",relation.gettBillId());
        relationObj.set("tbillno",relation.gettBillNo());
        relationObj.set("tdetailid",relation.gettDetailId());
        relationObj.set("amount", relation.getAmount());
        relationObj.set("tax", relation.getTax());
        relationObj.set("num", relation.getNum());
        relationObj.set("price", relation.getPrice());
    }

    /**
     * Gives every freight row a fresh global id; with no freights nothing changes.
     */
    public static void setFreightsItemId(JSONObject invoiceOrRedInfoJson) {
        JSONArray freightsItemArr = invoiceOrRedInfoJson.getJSONArray("freights");
        if(freightsItemArr==null || freightsItemArr.isEmpty()){
            return;
        }
        for (int i=0; i< freightsItemArr.size(); i++){
            JSONObject freightsItem = freightsItemArr.getJSONObject(i);
            freightsItem.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
        }

    }

    /**
     * Fills a new record from the JSON, items included, stamps the creation time, and sets the
     * zero-tax mark on each item.
     */
    public static void convertJsonToInvoiceOrRedInfo(JSONObject inoviceOrRedInfoJson, DynamicObject dynamicObject) {
        DynamicObjectUtil.json2DynamicObjectContainItems(inoviceOrRedInfoJson, dynamicObject, true);
        dynamicObject.set("createtime",new Date());
        // 处理零税率标识
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        items.forEach(ZeroTaxMarkUtil::handlerZeroTaxMark);
        // 红字专票：清空原抵扣税额并设置申请方税号
        if (dynamicObject.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(dynamicObject.getString("invoicetype")) && StringUtils.isNotBlank(dynamicObject.getString("applicant"))) {
            // For a negative special invoice with an applicant, the original deduction becomes
            // zero, and with an info code the blue code, number and issue time are cleared.
            dynamicObject.set("originaldeduction", BigDecimal.ZERO);
            if(StringUtils.isNotBlank(dynamicObject.getString("infocode"))){
                dynamicObject.set("originalinvoicecode", "");
                dynamicObject.set("originalinvoiceno", "");
                dynamicObject.set("originalissuetime", "");
            }
            // 放入申请所属纳税人；申请方为销售方则为销方识别号，否则为购方识别号
            if(dynamicObject.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())){
                // The applicant tax number is the saler's when the applicant is the saler,
                // otherwise the buyer's.
                dynamicObject.set("applytaxno",dynamicObject.getString("salertaxno"));
            }else {
                dynamicObject.set("applytaxno",dynamicObject.getString("buyertaxno"));
            }
        }
    }


    /**
     * Only invoices whose id starts with "items" are processed: they get a mapped bill number, a
     * new global id, a UUID order number, the split order, fixed write-back statuses and the
     * current user, and their items and matching relations get new ids. Other invoices return
     * unchanged.
     */
    public static void handleSplitByDetail(JSONObject invoiceOrRedInfoJson, JSONArray invRelationArr, JSONObject billNoMap, int splitOrder) {
        String invoiceId = invoiceOrRedInfoJson.getString("id");
        if(!invoiceId.trim().startsWith("items")){
            return;
        }
        String billno = invoiceOrRedInfoJson.getString("billno");
        // billno is replaced by its value in billNoMap, so a bill number missing from the map
        // becomes null.
        invoiceOrRedInfoJson.put("billno",  billNoMap.getString(billno));
        // 发票pk处理
        String newInvoiceId = String.valueOf(DBServiceHelper.genGlobalLongId());
        invoiceOrRedInfoJson.put("id", newInvoiceId);
        invoiceOrRedInfoJson.put("orderno", UUID.next());
        invoiceOrRedInfoJson.put("splitorder", splitOrder);
        invoiceOrRedInfoJson.put("issuewritebackstatus", "0");
        invoiceOrRedInfoJson.put("abolishwritebackstatus", "2");
        invoiceOrRedInfoJson.put("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        //行信息处理
        JSONArray items = invoiceOrRedInfoJson.getJSONArray("items");
        for (int i=0; i< items.size(); i++){
            JSONObject itemJSON = items.getJSONObject(i);
            // Items are renumbered from 0 in array order.
            itemJSON.put("seq", i);
            String rowType = itemJSON.getString("rowtype");
            // Row type 2 becomes 0, and a type 1 row turns the row before it to 2. For types
            // [0,2,1]: index 1 becomes 0, then index 2 sets index 1 back to 2, leaving [0,2,1].
            if("2".equals(rowType)){
                itemJSON.put("rowtype","0");
            } else if ("1".equals(rowType)){
                JSONObject beDiscountItem = items.getJSONObject(i-1);
                beDiscountItem.put("rowtype","2");
            }

            for (Object invRelation:invRelationArr){
                JSONObject relationJson = (JSONObject) invRelation;
                String detailId = itemJSON.getString("id");
                // A relation whose target is the old invoice id and this item's id gets the new
                // detail id, new invoice id and mapped bill number; the array is the one
                // json2Array later caches and parses, so the new ids flow on.
                if( relationJson.get("tbillid").equals(invoiceId) && relationJson.get("tdetailid").equals(detailId)){
                    // 更新明细
                    String newDetalID =String.valueOf(DBServiceHelper.genGlobalLongId());
                    itemJSON.put("id",newDetalID);
                    relationJson.put("tbillid",newInvoiceId);
                    relationJson.put("tdetailid",newDetalID);
                    relationJson.put("tbillno", billNoMap.get(relationJson.getString("tbillno")));
                }
            }
           }

    }


    /**
     * @Description: 进行DO的计算比对处理
     * @Param:
     */
    public static void doOriginalTaxDeviation(List<DynamicObject> originalBillList,
                                               JSONArray mergeBillArr,
                                               JSONObject invoices,
                                               List<BillRelationDTO> mergeRelations,
                                               List<BillRelationDTO> invRelations) {
        //把处理好的并且挂载着尾差调整的值写入到源数据，这时候原始单据对应明细将发生变化
        writeInvoiceDeviationToMergeBill(invRelations, invoices, mergeBillArr);

        //获取原始单据对应的合并单明细行对应
        Map<Long, List<BillRelationDTO>> mergeDetailIdMap = mergeRelations.stream()
                .collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        // Moves each merge item's tax deviation onto the relation of its largest-tax source item.
        // Invoice adjustments are first written into the merge items; then that relation's tax
        // gets the source deviation added and the merge deviation subtracted, and its amount the
        // reverse. For example tax 10.00, amount 100.00, source deviation 0.02 and merge deviation
        // 0.05 give 9.97 and 100.03, keeping the sum.
        Map<Long, DynamicObject> originalBillItemMap = getOriginalBillItemMap(originalBillList);

        //原始单据在合并单中的新税额直接对应情况
        for (Object mergeBillJson : mergeBillArr) {
            JSONObject mergeBill = (JSONObject) mergeBillJson;
            JSONArray mergeBillItems = mergeBill.getJSONArray("sim_original_bill_item");
            for (Object mergeBillItemJson : mergeBillItems) {
                JSONObject mergeBillItem = (JSONObject) mergeBillItemJson;
                // Relations are grouped by merge detail id, so each merge item finds the source
                // items merged into it.
                List<BillRelationDTO> relationList = mergeDetailIdMap.get(mergeBillItem.getLong("id"));
                List<DynamicObject> itemList = Lists.newArrayListWithCapacity(relationList.size());
                for (BillRelationDTO billRelationDTO : relationList) {
                    itemList.add(originalBillItemMap.get(billRelationDTO.getsDetailId()));
                }
                // Only the source item with the largest tax takes the adjustment; the others keep
                // their relation values.
                itemList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax")))
                        .ifPresent(detail -> {
                            BigDecimal adJusttaxdeviation =
                                    BigDecimalUtil.getJsonBigDecimalVal(mergeBillItem.getBigDecimal("taxdeviation"));
                            BillRelationDTO billRelationDTO = relationList.stream()
                                    .filter(relation -> detail.getLong("id") == relation.getsDetailId()).findFirst()
                                    .orElse(null);
                            if (billRelationDTO != null) {
                                BigDecimal taxDeviation = detail.getBigDecimal("taxdeviation");
                                //原税额+原尾差-当前行尾差
                                billRelationDTO.setTax(billRelationDTO.getTax().add(taxDeviation).subtract(adJusttaxdeviation));
                                //原不含税金额-原尾差+当前行尾差
                                billRelationDTO.setAmount(billRelationDTO.getAmount().subtract(taxDeviation).add(adJusttaxdeviation));
                            }
                        });
            }
        }
    }

    /**
     * @Description: 获取原始单据明细行数据
     * @Param:
     */
    private static Map<Long, DynamicObject> getOriginalBillItemMap(List<DynamicObject> originalBillList) {
        // Indexes every item of every source bill by id.
        Map<Long, DynamicObject> originalBillItemMap = Maps.newHashMap();
        for (DynamicObject originalBill : originalBillList) {
            DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject originalBillItem : originalBillItems) {
                originalBillItemMap.put(originalBillItem.getLong("id"), originalBillItem);
            }
        }
        return originalBillItemMap;
    }

    /**
     * @param
     * @return void
     * @description 将发票处理的尾差比对到合并单中
     */
    private static void writeInvoiceDeviationToMergeBill(List<BillRelationDTO> invRelations, JSONObject invoices,
                                                         JSONArray mergeBillArr) {
        //获取发票-合并单明细对应
        Map<Long, List<BillRelationDTO>> detailIdMap = invRelations.stream()
                .collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        // For each invoice item carrying adjustedData, finds the merge details linked to it and
        // subtracts that value from the taxdeviation of the one with the largest tax; for example
        // 0.03 minus 0.01 leaves 0.02. Items without it are skipped.
        Map<Long, JSONObject> mergeDetailMap = getMergeDetailMap(mergeBillArr);
        for (String mergeBillId : invoices.keySet()) {
            JSONArray invoiceOrRedInfos = invoices.getJSONArray(mergeBillId);
            for (Object inoviceOrRedInfo : invoiceOrRedInfos) {
                JSONObject invoiceOrRedInfoJson = (JSONObject) inoviceOrRedInfo;
                JSONArray items = invoiceOrRedInfoJson.getJSONArray("items");
                for (Object itemJson : items) {
                    JSONObject item = (JSONObject) itemJson;
                    //没有挂载尾差，更不会有差值
                    if (!item.containsKey("adjustedData")) {
                        continue;
                    }
                    // A failure on one item is logged and the loop moves on to the next item.
                    try {
                        List<BillRelationDTO> invRelationList = detailIdMap.get(item.getLong("id"));
                        List<JSONObject> mergeItemList = Lists.newArrayListWithCapacity(invRelationList.size());
                        for (BillRelationDTO billRelationDTO : invRelationList) {
                            JSONObject mergeDetail = mergeDetailMap.get(billRelationDTO.getsDetailId());
                            if (mergeDetail != null) {
                                mergeItemList.add(mergeDetail);
                            }
                        }
                        mergeItemList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax")))
                                .ifPresent(detail -> detail.put("taxdeviation",
                                        BigDecimalUtil.getJsonBigDecimalVal(detail.get("taxdeviation"))
                                                .subtract(BigDecimalUtil.getJsonBigDecimalVal(item.get(
                                                        "adjustedData")))));
                    } catch (Exception e) {
                        LOGGER.error("开票反写税额尾差到开票申请单报错：", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Indexes every item of every merge bill by id.
     */
    private static Map<Long, JSONObject> getMergeDetailMap(JSONArray mergeBillArr) {
        Map<Long, JSONObject> mergeDetailMap = Maps.newHashMap();
        for (Object mergeBillJson : mergeBillArr) {
            JSONObject mergeBill = (JSONObject) mergeBillJson;
            JSONArray mergeBillItems = mergeBill.getJSONArray("sim_original_bill_item");
            for (Object mergeBillItemJson : mergeBillItems) {
                JSONObject mergeBillItem = (JSONObject) mergeBillItemJson;
                mergeDetailMap.put(mergeBillItem.getLong("id"), mergeBillItem);
            }
        }
        return mergeDetailMap;
    }

    /**
     * @Description: 比较蓝票金额和拆分单金额
     * @Param:
     */
    public static boolean checkBlueInvoiceAmount(JSONObject dyJson) {
        // Returns true when the red total's absolute value exceeds the blue invoice's; for example
        // -1200 against 1000 is true, -1000 against 1000 false. A blue invoice not found returns
        // false.
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "totalamount",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(dyJson.getString("originalinvoicecode"), dyJson.getString("originalinvoiceno")).toArray());
        if (null == blueInvoice) {
            return false;
        }
        BigDecimal blueTotalAmount = blueInvoice.getBigDecimal("totalamount");
        BigDecimal redTotalAmount = dyJson.getBigDecimal("totalamount");
        return redTotalAmount.abs().compareTo(blueTotalAmount.abs())> 0;
    }

    /**
     * @description: 填充发票对应的蓝票信息到红字信息表、预览填充原始单对应蓝票信息。
     * @param redInfoOrInvoiceList
     * @param finalRelationDTOS
     * @param originalBillList
     * @return void
     */
    public static void doBlueInfoToOriginal(List<DynamicObject> redInfoOrInvoiceList, List<BillRelationDTO> finalRelationDTOS, List<DynamicObject> originalBillList) {
        // For each source bill, picks the records its relations target. A negative special bill
        // gets the joined info codes and applicant, or blue data from the first record when no
        // code is found; other bills take blue data from each negative record. Elapsed time is
        // logged.
        long dealOriginalBillStartTime = System.currentTimeMillis();
        LOGGER.info(String.format("workbench开始处理原始单据数据，开始时间:%s", dealOriginalBillStartTime + ""));
        for (DynamicObject originalBill : originalBillList) {
            List<Long> tRedInfoOrInvoiceIds = finalRelationDTOS.stream()
                    .filter(relation -> relation.getsBillId().equals(originalBill.getLong("id")))
                    .map(BillRelationDTO::gettBillId).distinct().collect(Collectors.toList());
            List<DynamicObject> redInfoOrInvoices = redInfoOrInvoiceList.stream()
                    .filter(redInfo -> tRedInfoOrInvoiceIds.contains(redInfo.getLong("id")))
                    .collect(Collectors.toList());
            // Bills with no matching record are left as they are.
            if (CollectionUtils.isEmpty(redInfoOrInvoices)) {
                continue;
            }
            if (originalBill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(originalBill.getString("invoicetype"))) {
                // Codes are joined with commas, for example A and B give "A,B".
                String infoCodes = redInfoOrInvoices.stream().map(redInfo -> redInfo.getString("infocode")).collect(Collectors.joining(","));
                if (StringUtils.isNotBlank(infoCodes)){
                    // 红字信息表编号
                    originalBill.set("applicant", redInfoOrInvoices.get(0).getString("applicant"));
                    originalBill.set("infocode", infoCodes);
                } else {
                    fillBlueInvoiceCode(originalBill, redInfoOrInvoices.get(0), true);
                }
            } else {
                fillNonRedInfoBlueInvoiceCode(originalBill, redInfoOrInvoices);
            }
        }
        long dealOriginalBillEndTime = System.currentTimeMillis();
        long dealOriginalBillUseTime = dealOriginalBillEndTime - dealOriginalBillStartTime;
        LOGGER.info(String.format("workbench结束处理原始单据数据，结束时间:%s 耗时(单位：ms):%s", dealOriginalBillEndTime + "", dealOriginalBillUseTime));
    }

    /**
     * Only negative records are applied, in list order.
     */
    private static void fillNonRedInfoBlueInvoiceCode(DynamicObject originalBill, List<DynamicObject> redInfoOrInvoices) {
        for (DynamicObject invoiceOrRedInfo : redInfoOrInvoices) {
            if (invoiceOrRedInfo.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                fillBlueInvoiceCode(originalBill, invoiceOrRedInfo, false);
            }
        }
    }

    /**
     * For red info, copies blue code, number and applicant. Otherwise only a bill with a negative
     * total collects codes and numbers, joined by ";" and skipped when already contained; for
     * example "111" plus "222" gives "111;222", and adding "111" again changes nothing. The issue
     * time is set on every call, so the last record's wins.
     */
    private static void fillBlueInvoiceCode(DynamicObject originalBill, DynamicObject invoiceOrRedInfo, boolean isRedInfo) {
        if (isRedInfo) {
            originalBill.set("blueinvoicecode", invoiceOrRedInfo.getString("originalinvoicecode"));
            originalBill.set("blueinvoiceno", invoiceOrRedInfo.getString("originalinvoiceno"));
            originalBill.set("applicant",invoiceOrRedInfo.getString("applicant"));
        } else if(originalBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO)<0){
            //红票对应多张蓝票时，拼接蓝票代码和号码并去重
            String oriBlueInvoiceCode = originalBill.getString("blueinvoicecode");
            String invoiceBlueInvoiceCode = invoiceOrRedInfo.getString("originalinvoicecode");
            String oriBlueInvoiceNo = originalBill.getString("blueinvoiceno");
            String invoiceBlueInvoiceNo = invoiceOrRedInfo.getString("originalinvoiceno");
            if(StringUtils.isNotBlank(oriBlueInvoiceCode)){
                if(!oriBlueInvoiceCode.contains(invoiceBlueInvoiceCode)){
                    originalBill.set("blueinvoicecode", oriBlueInvoiceCode + ";" + invoiceBlueInvoiceCode);
                }
            }else{
                originalBill.set("blueinvoicecode", invoiceBlueInvoiceCode);
            }
            if(StringUtils.isNotBlank(oriBlueInvoiceNo)){
                if(!oriBlueInvoiceNo.contains(invoiceBlueInvoiceNo)){
                    originalBill.set("blueinvoiceno", oriBlueInvoiceNo + ";" +invoiceBlueInvoiceNo);
                }
            }else{
                originalBill.set("blueinvoiceno", invoiceBlueInvoiceNo);
            }
            // Type and reason are overwritten on each call, so the last record's values remain.
            originalBill.set("blueinvoicetype", invoiceOrRedInfo.getString("originalinvoicetype"));
            originalBill.set("redreason", invoiceOrRedInfo.getString("redreason"));
        }
        originalBill.set("originalissuetime", invoiceOrRedInfo.getDate("originalissuetime"));
    }

    /**
     * @Description: 预览下一步前的校验
     * @Param:
     */
    public static Map<String, Object> processnextstep(AbstractFormPlugin that, JSONObject requestJson) {
        // Checks every previewed invoice before the next step and may rewrite its remark. Most
        // failures stop checking the rest of that merge bill's invoices. Duplicate red confirm
        // codes and rejected info codes throw, a missing SMS service returns an empty map with a
        // tip, and otherwise one tip or dialog is shown for the first non-empty error group. Only
        // when all pass does the result carry success, the invoices and the event key.
        Map<String, Object> result = new HashMap<>(8);
        JSONObject billInvoiceList = requestJson.getJSONObject("data");
        JSONArray errRedInfoJSON = new JSONArray();
        JSONArray errBlueInfoJSON = new JSONArray();
        JSONArray errBlueMsgJSON = new JSONArray();
        JSONArray errBlueAmountJSON = new JSONArray();
        JSONArray errBuyerInfoJOSN = new JSONArray();
        JSONArray errNormalRedJOSN = new JSONArray();
        Boolean flag = Boolean.TRUE;
        Boolean blueEtc =  Boolean.FALSE; // 蓝字电子票收票信息校验标记
        Boolean negativeNormalInvoice =  Boolean.FALSE;
        // A cached workbenchtype value makes the bill number come from each invoice; otherwise it
        // comes from the cached merge bill.
        boolean workbenchtype  = true;
        if(StringUtils.isNotBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchtype"))){
            workbenchtype  = false;
        }
        long currentOrgId = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg"));
        boolean msgSendFlag = MsgSendAuthHelper.msgSendAuthByOrgId(currentOrgId);
        String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(currentOrgId);
        // Red confirm codes seen so far across all merge bills in this call.
        HashSet<Object> redConfirmBillNoBillNoSet = Sets.newHashSetWithExpectedSize(32);
        for (String mergeBillId : billInvoiceList.keySet()) {
            JSONArray invoices = billInvoiceList.getJSONArray(mergeBillId);
            for (int i =0; i<invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // RedConfirmHelper prepares each invoice's red confirm items before any check.
                RedConfirmHelper.dealRedConfirmBillItem(invoice);
                // 同批次下全电红票的红字确认单编号不能重复
                boolean elePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
                boolean isEle = elePaper || InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"));
                if(isEle && IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype"))){
                    String redConfirmBillNo = (String) invoice.get("infocode");
                    // A second red all-e or ele-paper invoice with the same code throws; blank
                    // codes never throw.
                    if(StringUtils.isNotBlank(redConfirmBillNo) && redConfirmBillNoBillNoSet.contains(redConfirmBillNo)){
                        throw new KDBizException(String.format(ResManager.loadKDString("红字确认单单据编号%s在该批次中重复","BillProcessTabUtil_2",
                                "imc-sim-service"), redConfirmBillNo));
                    }
                    redConfirmBillNoBillNoSet.add(redConfirmBillNo);
                }
                String invoiceType = invoice.getString("invoicetype");
                String billno;
                if(!workbenchtype){
                    billno =invoice.getString("billno") ;
                }else {
                    JSONObject json =  JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId));
                    billno = json.getString("billno");
                }
                // 判断非全电发票的红字信息表编号是否符合
                if(!elePaper && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0 && !StringUtils.isEmpty(invoice.getString("infocode"))
                        && InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    // 判断同一批次原始单据红字信息表编号是否存在不同
                 String reuslt =   OriginalBillFormEditUtil.checkInfoCode(invoice.getString("infocode"),billno ,
                            invoice.getString("infocodefrombill"), DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
                    // checkInfoCode returns a message when the code conflicts, and any message
                    // throws.
                    if(StringUtils.isNotBlank(reuslt)){
                        throw new KDBizException(reuslt);
                    }
                }

                // Buyer property 1 needs a buyer name; a negative non-ele-paper normal invoice
                // also needs a blue code and number that pass the format checks and a red absolute
                // total not above the blue one.
                if (StringUtils.isNotBlank(invoice.getString("buyerproperty")) && invoice.getString("buyerproperty").equals("1")) {
                    negativeNormalInvoice = Boolean.TRUE;
                    if (StringUtils.isBlank(invoice.getString("buyername"))) {
                        errBuyerInfoJOSN.add(billno);
                        flag = Boolean.FALSE;
                        // break leaves only this merge bill's loop; other merge bills are still
                        // checked.
                        break;
                    }
                    // 判断是否填写整张发票金额小于 0的蓝票信息
                    if (!elePaper && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0
                            && InvoiceUtils.isNormalInvoice(invoiceType)) {
                        if (StringUtils.isBlank(invoice.getString("originalinvoicecode")) || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
                            errBlueInfoJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }
                        if (!(RegexUtil.isInvoiceCode(invoice.getString("originalinvoicecode")) && RegexUtil.isInvoiceNo(invoice.getString("originalinvoiceno")))) {
                            errBlueMsgJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }
                        // 判断蓝字发票小于拆分后的单子金额的需要进行提示
                        boolean isBiggerThanBlue = checkBlueInvoiceAmount(invoice);
                        if (isBiggerThanBlue) {
                            errBlueAmountJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }

                    }

                } else {
                    // 发票购方信息校验
                    if (StringUtils.isBlank(invoice.getString("buyername"))
                            || (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype")) && StringUtils.isBlank(invoice.getString("buyertaxno")))) {
                        // Every other invoice needs a buyer name, and a special invoice also a
                        // buyer tax number.
                        errBuyerInfoJOSN.add(billno);
                        flag = Boolean.FALSE;
                        break;
                    }
                    // 判断是否填写整张发票金额小于 0的蓝票信息
                    if (invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
                        // 普票的校验信息
                        if(InvoiceUtils.isNormalInvoice(invoiceType) && !isEle){
                            // A negative paper normal invoice runs the blue checks and then the
                            // red reason check on a bill built from it.
                            negativeNormalInvoice = Boolean.TRUE;
                            if (StringUtils.isBlank(invoice.getString("originalinvoicecode")) || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
                                errBlueInfoJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            if (!(RegexUtil.isInvoiceCode(invoice.getString("originalinvoicecode")) && RegexUtil.isInvoiceNo(invoice.getString("originalinvoiceno")))) {
                                errBlueMsgJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            if (checkBlueInvoiceAmount(invoice)) {
                                errBlueAmountJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            // 校验普票冲红原因信息
                            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                            DynamicObjectUtil.json2DynamicObjectContainItems(invoice, obj);
                            obj.set("blueinvoicecode", invoice.get("originalinvoicecode"));
                            obj.set("blueinvoiceno", invoice.get("originalinvoiceno"));
                            obj.set("blueinvoicetype", invoice.get("originalinvoicetype"));
                            CheckResult checkResult = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{obj}, false, false);
                            ArrayList<String> errMsgList = checkResult.getErrMsgList();
                            if(!errMsgList.isEmpty()) {
                                // The message is split at its first brackets and the bill number
                                // put between them, for example "X[a]Y" becomes "X[billno]Y".
                                String[] start = errMsgList.get(0).split("\\[");
                                String[] end = start[1].split("\\]");
                                errNormalRedJOSN.add(start[0] + "[" + billno + "]" + end[1]);
                                flag = Boolean.FALSE;
                                break;
                            }

                        } else if ((InvoiceUtils.isSpecialInvoice(invoiceType) || isEle) && StringUtils.isBlank(invoice.getString("infocode"))) {
                            // A negative special or all-e invoice without info code needs blue
                            // issue time, code and number when the applicant is the saler; any
                            // other applicant adds the invoice to the dialog list. Neither case
                            // breaks the loop.
                            if (invoice.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())){
                                if(StringUtils.isBlank(invoice.getString("originalissuetime")) || StringUtils.isBlank(invoice.getString("originalinvoicecode"))
                                || StringUtils.isBlank(invoice.getString("originalinvoiceno"))){
                                    errBlueInfoJSON.add(billno);
                                    flag = Boolean.FALSE;
                                }

                            }else if(!invoice.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())){
                                // 红字信息表说明
                                errRedInfoJSON.add(invoice);
                                flag = Boolean.FALSE;
                            }

                        }
                    }else if (InvoiceUtils.isEtcInvoice(invoiceType) && CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)){
                        // With the default check-phone setting, an ETC invoice needs an email or
                        // phone; emails are split by ";", at most 3, each valid.
                        blueEtc =  Boolean.TRUE;
                        if(StringUtils.isBlank(invoice.getString("buyeremail")) && StringUtils.isBlank(invoice.getString("buyerphone"))) {
                            errBlueInfoJSON.add(billno);
                            flag = Boolean.FALSE;
                        }else {
                            if(StringUtils.isNotBlank(invoice.getString("buyeremail"))){
                                String[] split = invoice.getString("buyeremail").split(";");
                                if(split.length<=3){
                                    for (String email : split) {
                                        if(!RegexUtil.isEmail(email)){
                                            errBlueInfoJSON.add(billno);
                                            flag = Boolean.FALSE;
                                            break;
                                        }
                                    }
                                }else {
                                    errBlueInfoJSON.add(billno);
                                    flag = Boolean.FALSE;
                                }
                            }
                            // The phone is checked only when there is no email; without SMS
                            // service enabled the method stops here.
                            if(flag && StringUtils.isNotBlank(invoice.getString("buyerphone")) && StringUtils.isBlank(invoice.getString("buyeremail"))){
                                if (!msgSendFlag) {
                                    that.getView().showTipNotification(String.format(ResManager.loadKDString("单据{%1$s}所属企业还未开通发票云短信服务，无法推送发票短信。请先在基础参数设置/短信权限控制/中开启短信服务参数", "BillProcessTabUtil_3", "imc-sim-service"), billno));
                                    return result;
                                }
                                if (!InvoiceValidHelper.isMobile(invoice.getString("buyerphone"))){
                                    errBlueInfoJSON.add(billno);
                                    flag = Boolean.FALSE;
                                }
                            }
                        }


                    }
                    // 重新生成备注信息
                    DynamicObject invDy = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    // The remark is regenerated from a record built from the invoice JSON.
                    DynamicObjectUtil.json2DynamicObjectContainItems(invoice, invDy, true);
                    //重新生成发票备注
                    String remark = RemarkTemplateHelper.generateRemark(invDy);
                    //判断是否显示全电红票信息
                    boolean isRedInfo = invDy.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0
                            && InvoiceUtils.isSpecialInvoice(invDy.getString("invoicetype"));
                    boolean isRedConfirm = invDy.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 &&
                            InvoiceUtils.isAllEInvoice(invDy.getString("invoicetype"));
                    // A negative all-e invoice gets the red confirm remark put in front of its
                    // current remark, and that remark is also kept under addPreviewApplyReason.
                    if (isRedConfirm) {
                        // 备注栏要显示红字确认单编号和蓝字信息编号
                        String redConfirmBillNo = invoice.getString("infocode");
                        String oriInvoiceNo = invoice.getString("originalinvoiceno");
                        String redConfirmRemark = RemarkTemplateHelper.generateRedAllEleRemark(redConfirmBillNo, oriInvoiceNo);
                        String oriRemark = invoice.getString("remark");
                        invoice.put("remark", redConfirmRemark + oriRemark);
                        invoice.put("addPreviewApplyReason",redConfirmRemark);
                    } else if (!isRedInfo ) {
                        String originalRemark = invoice.getString("remark");
                        // Other invoices, except negative special ones, get the generated remark
                        // unless the current remark already names the blue code or number.
                        if (StringUtils.isBlank(originalRemark) || (
                                !originalRemark.contains(invDy.getString("originalinvoicecode"))
                                        && !originalRemark.contains(invDy.getString("originalinvoiceno")))) {
                            invoice.put("remark", remark);
                        }
                    }
                }

            }

        }
        // 提醒信息处理
        Map<String, Object> tipsMap = Maps.newHashMap();
        // Only the first non-empty group in this order is reported.
        if (errBuyerInfoJOSN.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s请补购方信息", "BillProcessTabUtil_4",
                    "imc-sim-service"), errBuyerInfoJOSN.toJSONString()));
        } else if (errBlueInfoJSON.size() > 0){
            String message = ResManager.loadKDString("单据编号%s请补充原蓝票代码、原蓝票号码、原蓝票开票日期，或者红字信息表编号。", "BillProcessTabUtil_5", "imc-sim-service");
            // The wording depends on whether a normal negative or an ETC check ran.
            if (negativeNormalInvoice){
                message = ResManager.loadKDString("单据编号%s请补充原蓝票代码、原蓝票号码、原蓝票开票日期、原蓝票种类、冲红原因", "BillProcessTabUtil_6", "imc-sim-service");
            }else if (blueEtc){
             message = ResManager.loadKDString("单据编号%s请补充正确的收票邮箱或收票手机号，收票邮箱不能超过10个，用英文逗号隔开。", "BillProcessTabUtil_7", "imc-sim-service");
            }
            that.getView().showTipNotification(String.format(message, errBlueInfoJSON.toJSONString()));
        } else if (errBlueMsgJSON.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s的原蓝票代码、原蓝票号码不正确，请修正。", "BillProcessTabUtil_8", "imc-sim-service"), errBlueMsgJSON.toJSONString()));
        } else if (errBlueAmountJSON.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s的原蓝票代码、原蓝票号码对应发票的金额小于红字发票的金额，请重新选择。", "BillProcessTabUtil_9", "imc-sim-service"), errBlueAmountJSON.toJSONString()));
        } else if (errRedInfoJSON.size() > 0) {
           tipsMap.put("data",errRedInfoJSON);
           ViewUtil.openDialog(that, ResManager.loadKDString("以下单据无红字信息表，请先补充数据","BillProcessTabUtil_10","imc-sim-service"),
                    tipsMap, "sim_process_redinfo_check", "sim_process_redinfo_check");
        } else if (errNormalRedJOSN.size() > 0){
            that.getView().showTipNotification(String.join("\r\n", JSONArray.toJavaObject(errNormalRedJOSN, ArrayList.class)));
        }
        // Invoices are counted into the cache only on success.
        if (flag) {
            result.put("data", "success");
            result.put("treatmentInvoiceList", billInvoiceList);

            statisticsInvoice(that, billInvoiceList); // 统计发票
            result.put("eventKey", "process/nextstepcheck");
        }
        return result;
    }

    /**
     * 统计发票
     * @param that
     * @param billInvoiceList
     */
    private static void statisticsInvoice(AbstractFormPlugin that, JSONObject billInvoiceList) {
        // Groups invoices by type and stores a count and summed amount, tax and total per type in
        // the page cache under sim_preview_statistics; for example two type-A invoices of 100 and
        // 200 give count 2 and amount 300.
        Map<Object,BillPreviewStatisticsDTO> map = new HashMap<>(4);
        Set<Map.Entry<String,Object>> entries = billInvoiceList.entrySet();
        for (Map.Entry<String,Object> entry : entries) {
            JSONArray billInvoices = (JSONArray) entry.getValue();
            for (int i= 0;i<billInvoices.size(); i++) {
                JSONObject invoice =  billInvoices.getJSONObject(i);
                BillPreviewStatisticsDTO previewStatistics = map.computeIfAbsent(invoice.get("invoicetype"), (key) -> {
                    return new BillPreviewStatisticsDTO();
                });
                previewStatistics.setInvoiceType(invoice.getString("invoicetype"));
                previewStatistics.setInvoiceCount(previewStatistics.getInvoiceCount() + 1);
                previewStatistics.setInvoiceAmount(previewStatistics.getInvoiceAmount().add(invoice.getBigDecimal("invoiceamount")));
                previewStatistics.setTotalTax(previewStatistics.getTotalTax().add(invoice.getBigDecimal("totaltax")));
                previewStatistics.setTotalAmount(previewStatistics.getTotalAmount().add(invoice.getBigDecimal("totalamount")));
            }
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "sim_preview_statistics", JSONObject.toJSONString(map.values()));
    }

    /**
     * @Description: 显示销方地址弹框
     * @Param:
     */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Sends the address and bank of one picked invoice setting under
        // preview/change_saler_address; no selection does nothing, and more than one shows a tip.
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (list.size() > 1) {
            that.getView().showTipNotification(ResManager.loadKDString("只能选择单条记录","BillProcessTabUtil_11","imc-sim-service"));
            return;
        }
        Object primaryKeyValue = list.get(0).getPrimaryKeyValue();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
        JSONObject jsonData = new JSONObject();
        jsonData.put("invoiceaddr", object.getString("invoiceaddr"));
        jsonData.put("openuserbank", object.getString("openuserbank"));
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", jsonData);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "preview/change_saler_address");
    }


    /**
     * @Description: 最后两级地点处理
     * @Param:
     */
    public static void handleCustomEventopenQueryPlaceList(AbstractFormPlugin that, ClosedCallBackEvent event, String eventKey) {
        // Sets place to the picked division's name in the JSON cached under the page id plus
        // queryPlace, then sends it under the given event key.
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
        //由区域带出
        Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(that.getPageCache().get(that.getView().getPageId() + "queryPlace")));
        showDataMap.put("place", admindivision.getString("name"));
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", showDataMap);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, eventKey);
    }

    /**
     * @Description: 详情确认弹框
     * @Param:
     */
    public static void handleCustomEventShowConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Adds isOk from the answer to the cached confirm JSON, removes the cache entry so it is
        // used once, and sends the JSON back.
        String cacheValue = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "common/show_confirm");
        JSONObject json = JSONObject.parseObject(cacheValue);
        if (event.getResult() == MessageBoxResult.Yes){
            json.put("isOk", true);
        }else {
            json.put("isOk", false);
        }
        that.getPageCache().remove("common/show_confirm");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data",json);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "common/show_confirm");
    }

    /**
     * 按配置把原始单据明细字段补充到发票明细的空字段
     * @param bills
     * @param invRelation
     * @param invoiceList
     */
    public static void fillInvoiceInfoFromBill(DynamicObject[] bills,List<BillRelationDTO> invRelation,List<DynamicObject> invoiceList){
        // Fills blank invoice item fields from linked source bill items, using the config map of
        // bill field to invoice field. It returns early when the config is blank, the list is
        // empty, or no item has a blank mapped field; any exception is logged so saving goes on.
        try{
            String configValue = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_2_INV_ITEMS_MAPPING.getConfigType(), CacheKeyEnum.SIM_BILL_2_INV_ITEMS_MAPPING.getConfigKey());
            if (StringUtils.isBlank(configValue)) {
                return;
            }
            if(invoiceList.size() == 0) {
                return;
            }
            if(null == bills) {
                Set<Long> billPk = invRelation.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());
                // With no bills given, they are loaded by the source ids of the relations.
                bills = BusinessDataServiceHelper.load("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("id", "in", billPk.toArray()).toArray());

            }
            JSONObject convertJson = JSONObject.parseObject( configValue);
            Set<Object> invFieldSet = convertJson.values().stream().collect(Collectors.toSet());
            if(!isConvert(invoiceList,invFieldSet)) {
                return;
            }
            HashMap<Long, Set<Long>> invItem2BillMap = new HashMap<>();
            HashMap<Long, DynamicObject> itemPkMap = new HashMap<>();
            billItemsRelation(bills, invRelation, invItem2BillMap, itemPkMap);

            // 转换发票字段
            convertItemField(invoiceList, convertJson, invItem2BillMap, itemPkMap);
        }catch (Exception e){
            LOGGER.error("fillInvoiceInfoFromBillError:" + e.getMessage(),e);
        }

    }

    /**
     * For each item and mapping, a blank target takes the first non-blank source value; for
     * example an item linked to details holding blank and "X" gets "X".
     */
    private static void convertItemField(List<DynamicObject> invoiceList, JSONObject convertJson, HashMap<Long, Set<Long>> invItem2BillMap, HashMap<Long, DynamicObject> itemPkMap) {
        for (DynamicObject waitInv : invoiceList) {
            DynamicObjectCollection items = waitInv.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                long itemPk = item.getLong("id");
                Set<Long> billDetailPks = invItem2BillMap.get(itemPk);
                for (Map.Entry<String, Object> entry : convertJson.entrySet()) {
                    String fromField = entry.getKey();
                    String toField = (String) entry.getValue();
                    Object toValue = item.get(toField);
                    Object fromValue = getFromValue(billDetailPks, itemPkMap, fromField);
                    // 填充发票字段
                    if(isFieldBlank(toValue) && !isFieldBlank(fromValue)) {
                        item.set(toField, fromValue);
                    }
                }
            }
        }
    }

    /**
     * Returns the first non-blank value among the linked details, or null.
     */
    private static Object getFromValue(Set<Long> billDetailPks, HashMap<Long, DynamicObject> itemPkMap, String fromField) {
        // 取第一个非空的原始单据明细字段值
        for (Long billDetailPk : billDetailPks) {
            DynamicObject billDetail = itemPkMap.get(billDetailPk);
            if (null != billDetail) {
                Object value = billDetail.get(fromField);
                if (!isFieldBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * 数据是否为空值
     * @param value
     * @return
     */
    private static boolean isFieldBlank(Object value) {
        // Null and blank strings count as blank; BigDecimal and Long go through
        // BigDecimalUtil.compareZero; other types never count.
        if(null == value || value instanceof String) {
            return StringUtils.isBlank((String) value);
        } else if(value instanceof BigDecimal){
            return BigDecimalUtil.compareZero((BigDecimal) value);
        } else if(value instanceof Long){
            return BigDecimalUtil.compareZero(new BigDecimal((Long) value));
        }
        return false;
    }


    /**
     * 构造发票明细和原始单据明细之间关联关系
     * @param bills
     * @param invRelation
     * @param invItem2BillMap
     * @param itemPkMap
     */
    private static void billItemsRelation(DynamicObject[] bills, List<BillRelationDTO> invRelation, HashMap<Long, Set<Long>> invItem2BillMap, HashMap<Long, DynamicObject> itemPkMap) {
        // Maps each invoice detail id to the set of its source detail ids, and indexes every
        // source item by id.
        for (BillRelationDTO billRelationDTO : invRelation) {
            invItem2BillMap.computeIfAbsent(billRelationDTO.gettDetailId(), key->new HashSet<>());
            Set<Long> sDetailIds = invItem2BillMap.get(billRelationDTO.gettDetailId());
            sDetailIds.add(billRelationDTO.getsDetailId());
        }
        for(DynamicObject bill : bills){
            DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            for(DynamicObject billItem : billItems){
                itemPkMap.put((Long) billItem.getPkValue(), billItem);
            }
        }


    }

    /**
     * 配置里的发票明细字段是否有空值需要补充，有一个需要补充则返回true
     * @param invoiceList
     * @param invFieldSet
     * @return
     */
    private static boolean isConvert(List<DynamicObject> invoiceList, Set<Object> invFieldSet) {
        // Returns true at the first blank mapped field found, using the same test as isFieldBlank.
        boolean isConvert = false;
        for(DynamicObject invoice: invoiceList) {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items){
                for (Object invFieldObj : invFieldSet) {
                    String invItemFieldKey = (String) invFieldObj;
                    Object value = item.get(invItemFieldKey);
                    if (null == value || value instanceof String) {
                        if (StringUtils.isBlank((String) value)) {
                            isConvert = true;
                        }
                    } else if(value instanceof BigDecimal){
                        if (BigDecimalUtil.compareZero((BigDecimal) value)) {
                            isConvert = true;
                        }
                    } else if(value instanceof Long){
                        if (BigDecimalUtil.compareZero(new BigDecimal((Long) value))) {
                            isConvert = true;
                        }
                    }
                    if(isConvert){
                        break;
                    }
                }
                if(isConvert){
                    break;
                }
            }
            if(isConvert) {
                return isConvert;
            }
        }
        return isConvert;
    }

    /**
     * @Description: 把开票人和账号设置到原始单上
     * @Param: accountStr ，来自界面的账号，格式为“开票人|账号”或仅账号
     */
    public static void setDrawerAndAccount(List<DynamicObject> originalBillList, String accountStr) {
        // A "drawer|account" string is split with spaces removed, for example "a b|c d" gives
        // drawer "ab" and account "cd"; otherwise the drawer is looked up by the first bill's
        // saler tax number. All bills get the same values.
        if (StringUtils.isEmpty(accountStr) || CollectionUtils.isEmpty(originalBillList)) {
            return;
        }
        
        String drawer;
        String account;
        if (accountStr.contains("|")) {
            drawer = accountStr.split("\\|")[0].replaceAll(" ", "");
            account = accountStr.split("\\|")[1].replaceAll(" ", "");
        } else {
            account = accountStr;
            // 根据销方税号和账号获取开票人
            drawer =AllEleAuthHelper.getDrawerByAccount(originalBillList.get(0).getString("salertaxno"),accountStr);
        }
        
        for (DynamicObject bill : originalBillList) {
            // 账号
            bill.set("account", account);
            // 开票人
            bill.set("drawer", drawer);
        }
    }


}
