/*
 * Handles the custom events raised by the invoicing workbench's bill tab, dispatching each event
 * name to merging, opening, removing or querying the bills whose ids sit in the page cache.
 * Merging loads those original bills, checks they are free, merges them through BillMergeHelper
 * and splits the result by the sign of totalamount. Positive results become sim_merge_bill copies
 * shown on the positive tab; negative results become match bills shown on the negative tab. A
 * negative bill that carries a red-confirm number or a blue invoice number is checked against that
 * document, marked matched and, when submitting, saved in one transaction together with its
 * original bills and relation records. The steps share state through the page cache, and mergeBill
 * must write "operatebatch" before the negative list is built, because the match-bill batch is
 * read back from it.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 全电工作台单据菜单按钮操作方法
 *
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Entry point for the bill tab's custom events. The event name chooses the handler, and the
     * event args string is passed on unparsed. Names not listed are ignored without any message.
     */
    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/changeMergeRule":
                // A merge-rule change only stores the raw argument string under the event-name
                // key. Nothing is merged until a later "bill/mergebill" event.
                putPageCache(plugin, "bill/changeMergeRule", param);
                break;
            case "bill/mergebill":
                mergeBill(plugin, param);
                break;
            case "bill/showOriginalBill":
                openOriginalBill(plugin, param);
                break;
            case "bill/removeBill":
                removeBill(plugin, param);
                break;
            case "bill/queryBill":
                queryBill(plugin, param);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the workbench to its next page. With no cached bill ids it shows a tip and stops.
     * Otherwise it resets both tabs to page 1, keeps the tab that was open or falls back to
     * "positive", and sends page 1 of that tab to the custom control under the event name
     * "bill/nextSetp".
     */
    public void nextStep(AbstractFormPlugin plugin) {
        List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin);
        if (CollectionUtils.isEmpty(cacheBillIdList)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据",
                    "BillTabCustomEvent_5", "imc-sim-service"));
            return;
        }
        // Both tabs restart at page 1, so a page index left over from an earlier visit cannot
        // point past the data that is now shown.
        setNegativeMaxIndex(plugin, 1);
        setPositiveMaxIndex(plugin, 1);

        // A blank cached tab means no tab has been chosen yet, so the positive tab is used and
        // written back to the cache for the following events.
        String currentTab = getPageCacheVal(plugin, "currentTab");
        if (StringUtils.isBlank(currentTab)) {
            currentTab = "positive";
        }
        putPageCache(plugin, "currentTab", currentTab);
        setCurrentDisplay(plugin, "positive".equals(currentTab), 1, false);
        updateCustomControl(plugin, getCurrentPageParams(currentTab, 1), "bill/nextSetp");
    }

    /**
     * 执行合并开票
     *
     * @param plugin
     * @param param
     */
    public void mergeBill(AbstractFormPlugin plugin, String param) {
        // Any exception not handled below falls to the outer catch. That catch logs it, passes it
        // to handleExcepiton and returns the display to the first page.
        try {
            // 回退时不再执行合并后写入缓存操作
            String onlyPositive = plugin.getPageCache().getBigObject("onlypositive");
            // A stored "onlypositive" result is replayed to the control as it is, so no second
            // merge runs and none of the merge caches are written again.
            if (StringUtils.isNotBlank(onlyPositive)) {
                Map<String, Object> returnMap = SerializationUtils.fromJsonString(onlyPositive, Map.class);
                updateCustomControl(plugin, returnMap, "bill/mergebill");
                return;
            }
            // The cached ids must be numeric strings because they are parsed to Long. Bills are
            // returned newest first by originbillseq, and the merge receives them in that order.
            List<String> pks = AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin);
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(
                    pks.stream().map(Long::parseLong).toArray(), getMergeBillQueryField(), "originbillseq desc");

            // Preview is on only when the cache holds exactly "1". A blank or missing value means
            // a normal merge with the availability check.
            boolean tempSavePriview = "1".equals(getPageCacheVal(plugin, "tempSavePreview"));
            // 非暂存预览时需要校验单据状态是否处于可用状态，暂存预览单据是处于暂存状态中的单据，绕过此校验
            if (!tempSavePriview) {
                // 校验单据是否可用
                HashMap<String, StringBuilder> usedMap = new HashMap<>(bills.length);
                HashMap<Long, String> userPkNameMap = new HashMap<>(bills.length);
                for (DynamicObject bill : bills) {
                    checkBillUsed(usedMap, userPkNameMap, bill);
                }
                if (usedMap.size() > 0) {
                    setCurrentDisplay(plugin, true, 0);
                    showErrMsgAndJumpFirstPage(plugin, generateTips(usedMap));
                    return;
                }
            }
            // The argument must carry the boolean "mergeBill". A missing key gives null, unboxing
            // it throws, and the outer catch handles that.
            JSONObject json = JSONObject.parseObject(param);
            boolean isMergeBill = json.getBoolean("mergeBill");
            // 判断单据是否已经补录商品信息
            if (isMergeBill) {
                // Commodity details are required only when bills are merged into one. Without
                // merging, each bill is processed as it is.
                BotpHelper.checkBillsComplete(bills);
            }
            // A non-zero mergeRuleId replaces the mergerule on every loaded bill, and only in
            // memory; nothing is saved here. If no rule exists with that id, each bill keeps the
            // rule it already had.
            if (DynamicObjectUtil.getDynamicObjectLongValue(json.get("mergeRuleId")) != 0L) {
                DynamicObject mergeRule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy"), new QFilter("id", "=", json.getLong("mergeRuleId")).toArray());
                if(mergeRule != null){
                    for (DynamicObject bill : bills){
                        bill.set("mergerule", mergeRule);
                    }
                }
            }
            MergeResponseDTO mergeResponse;
            try {
                // mergeBillDetail controls whether detail lines are also merged. A missing key
                // fails unboxing the same way as mergeBill.
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .mergeBill(isMergeBill).mergeBillDetail(json.getBoolean("mergeBillDetail"))
                        .bills(bills).build();
                mergeResponse = new BillMergeHelper().mergeBill(request);
                // The account, the source-to-target relations and the bill-number map are cached
                // for later steps. Saving a specified match bill reads these relations back from
                // the cache.
                putPageCache(plugin, "currentAccount", json.getString("currentAccount"));
                putPageCache(plugin, "mergeRelations", SerializationUtils.toJsonString(mergeResponse.getRelations()));
                putPageCache(plugin, "billNoMap", SerializationUtils.toJsonString(mergeResponse.getBillNoMap()));
            } catch (MsgException e) {
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。",
                        "AllEBillTabCustomEvent_0", "imc-sim-service");
                // The error code chooses the message: a tail difference that arises only after
                // merging gets its own text. Every other MsgException gets the general
                // tail-difference text, and getErrorMsg is shown as the detail.
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                            "AllEBillTabCustomEvent_1", "imc-sim-service");
                }
                plugin.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                setCurrentDisplay(plugin, true, 0);
                return;
            } catch (KDBizException e) {
                // 合并失败时提示错误并返回首页
                showErrMsgAndJumpFirstPage(plugin, e.getMessage());
                return;
            }
            // The batch is cached before the split because getNegativeList reads "operatebatch"
            // back from the cache and appends "red". The positive copies get the same batch with
            // "blue".
            String operateBatch = getOperateBatch();
            putPageCache(plugin, "operatebatch", operateBatch);

            List<DynamicObject> mergeBillList = mergeResponse.getBills();

            // 按单据的正负数进行拆分，分别复制正数单据和负数单据到合并后未开票单据中
            List<DynamicObject> negativeBillList = new ArrayList<>(mergeBillList.size());
            List<DynamicObject> positiveBillList = new ArrayList<>(mergeBillList.size());

            Map<String, Object> returnMap = new HashMap<>(4);
            // Only a strictly positive totalamount counts as positive. A bill totalling exactly 0
            // goes to the negative list together with the real red bills.
            for (DynamicObject mergeBill : mergeBillList) {
                if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                    positiveBillList.add(mergeBill);
                } else {
                    negativeBillList.add(mergeBill);
                }
            }
            if (CollectionUtils.isNotEmpty(positiveBillList)) {
                Map<String, Object> positiveBill = new HashMap<>(4);
                returnMap.put("positive", positiveBill);

                // positiveBills only sizes the new list. The response's bill list is then replaced
                // with sim_merge_bill copies of the positive bills only, so splitCacheAllEBill
                // never sees the negative ones.
                List<DynamicObject> positiveBills = mergeResponse.getBills();
                List<DynamicObject> mergeBills = new ArrayList<DynamicObject>(positiveBills.size());
                for (DynamicObject bill : positiveBillList) {
                    // 重新设置
                    DynamicObject mergeBill = createMergeBill(bill, operateBatch);
                    mergeBills.add(mergeBill);
                }
                mergeResponse.setBills(mergeBills);
                // Whatever splitCacheAllEBill returns is merged in first. The keys removed next
                // are deleted so the positive entry has the same shape as the negative one.
                positiveBill.putAll(splitCacheAllEBill(plugin, mergeResponse));
                // 保持和负数单据返回格式一致
                positiveBill.remove("invoiceList");
                positiveBill.remove("invoiceRelationMap");
                positiveBill.put("pageIndex", 1);
                positiveBill.put("pageSize", 10);
                positiveBill.put("total", positiveBillList.size());
                // totalPage rounds up without floating point. With 29 bills, (29 - 1) / 10 + 1 =
                // 3; with 10 bills it is 1; with 11 bills it is 2. The list cannot be empty here.
                positiveBill.put("totalPage", (positiveBillList.size() - 1) / 10 + 1);
                // 分页参数示例：pageSize：10，pageIndex：1，total：29，totalPage：3
                List<Map<String, Object>> positiveBillMapList = this.getHandlerList(
                        positiveBillList.stream().limit(10).collect(Collectors.toList()));
                PriceHelper.convertMapPrice2Str(positiveBillMapList);
                positiveBill.put("positiveBillList", positiveBillMapList);
                // remove both returns the tax-deviation map for handleTaxDeviation and drops it
                // from what the control receives.
                handleTaxDeviation((List) positiveBill.get("positiveBillList"),
                        (Map) positiveBill.remove("taxDeviationBillMap"));
                // 在缓存中记录合并后单据数量和金额
                putPageCache(plugin, "mergebillcountlabel", String.valueOf(positiveBillList.size()));
                putPageCache(plugin, "mergetotalamountlabel", positiveBillList.stream()
                        .map(s -> s.getBigDecimal("invoiceamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                setMergeBillAmountLabel(plugin);
                setMergeBillCountLabel(plugin);
                // The comma-joined ids come from the merge result objects, in the same order as
                // the positive list.
                putPageCache(plugin, "mergebillPks", positiveBillList.stream()
                        .map(k -> String.valueOf(k.getLong("id"))).collect(Collectors.joining(",")));
            }
            if (CollectionUtils.isNotEmpty(negativeBillList)) {
                // With no positive bill at all, the workbench opens on the negative tab at page 1
                // instead of an empty positive page.
                if (CollectionUtils.isEmpty(positiveBillList)) {
                    putPageCache(plugin, "currentTab", "negative");
                    setCurrentDisplay(plugin, false, 1);
                }
                createNegativeReturn(plugin, returnMap, negativeBillList);
            }
            // Only the at most 10 rows already on the positive page get an extraRemark. For extra
            // items {A, 1} and {B, 2} the text is " A:1 B:2 ", with a leading space. A row with no
            // extra items gets no key at all.
            Map<String, Object> positiveMap = (Map<String, Object>) returnMap.get("positive");
            if (null != positiveMap) {
                // 额外信息拼接字符串
                List<Map<String, Object>> positiveBillList1 = (List<Map<String, Object>>) positiveMap.get("positiveBillList");
                for (Map<String, Object> billMap : positiveBillList1){
                    StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                    List<Map<String, Object>> extra = (List<Map<String, Object>>) billMap.get("extra");
                    if (null != extra && extra.size() > 0){
                        for (Map<String, Object> extraItem : extra)
                            extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":")
                                    .append(extraItem.get("extrainfovalue")).append(" ");
                        billMap.put("extraRemark", extraRemarkBuilder.toString());
                    }
                }
            }
            // Each original bill id is tagged in the shared cache as key id + "workbench" with the
            // current user. Preview runs skip this because they work on temporarily saved bills.
            if (!tempSavePriview) {
                // 记录单据当前操作人
                String currentUserId = RequestContext.get().getUserId();
                for (String pk : pks) {
                    CacheHelper.put(pk + "workbench", currentUserId);
                }
            }
            // The merge tips are shown before the removed-bills branch, so they appear on both
            // paths below.
            showMergeTips(plugin, isMergeBill, bills);
            List<MergeRemoveBillDTO> removeBills = mergeResponse.getRemoveBills();
            // If the merge dropped any bills, onlyPositiveConfirm receives the prepared return map
            // and the display goes back to the first page. The control is not updated here in that
            // case.
            if(CollectionUtils.isNotEmpty(removeBills)){
                onlyPositiveConfirm(plugin, bills, removeBills, pks, returnMap);
                setCurrentDisplay(plugin, true, 0);
                return;
            }
            updateCustomControl(plugin, returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(plugin, e);
            setCurrentDisplay(plugin, true, 0);
        }
    }

    // 合并弹出错误提示并跳转首页方法
    private void showErrMsgAndJumpFirstPage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showErrorNotification(message);
        setCurrentDisplay(plugin, true, 0);
    }

    /**
     * Copies a list of bills into sim_merge_bill objects. All copies share one freshly generated
     * operate batch.
     */
    public List<DynamicObject> createMergeBill(List<DynamicObject> billList) {
        String operateBatch = getOperateBatch();
        List<DynamicObject> mergeBills = new ArrayList<>(billList.size());
        for (DynamicObject bill : billList) {
            mergeBills.add(createMergeBill(bill, operateBatch));
        }
        return mergeBills;
    }

    /**
     * Builds an unsaved sim_merge_bill copy whose amounts are reset to what can still be invoiced.
     * The header's surplus amount and tax start equal to its invoice amount and tax. Each line
     * takes its tax, tax-inclusive amount and quantity from the remaining-valid fields, and its
     * issued fields are zeroed. For example, remainvalidamount 113 and remainvalidtax 13 give
     * taxamount 113, tax 13 and amount 113 - 13 = 100.
     */
    public DynamicObject createMergeBill(DynamicObject bill, String operateBatch) {
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.copyDynamicObject(bill, mergeBill, true, true, true);
        // 重新设置
        mergeBill.set("originbillseq", operateBatch + "blue");
        mergeBill.set("surplusamount", mergeBill.get("invoiceamount"));
        mergeBill.set("surplustax", mergeBill.get("totaltax"));

        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("tax", item.get("remainvalidtax"));
            item.set("taxamount", item.get("remainvalidamount"));
            // This line must follow the two sets above it, because it reads back the taxamount and
            // tax that were just overwritten.
            item.set("amount", item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax")));
            item.set("num", item.getBigDecimal("remainvalidnum"));
            item.set("issuedamount", BigDecimal.ZERO);
            item.set("issuedtax", BigDecimal.ZERO);
            item.set("issuedtotaltaxamount", BigDecimal.ZERO);
            item.set("issuednum", BigDecimal.ZERO);
        }
        // 复制附加信息信息
        AbstractBillSplitServiceImpl.copyOtherEntry(bill, mergeBill, new HashSet<>(Collections.singletonList("sim_original_bill_item")));
        return mergeBill;
    }

    /**
     * 创建负数合并单
     *
     * @param plugin          插件对象
     * @param returnMap       待组装的返回结果
     * @param negativeBillList 负数合并后单据
     */
    public void createNegativeReturn(AbstractFormPlugin plugin, Map<String, Object> returnMap,
                                     List<DynamicObject> negativeBillList) {
        // 将负数匹配单转为map返回给单据
        Map<String, Object> negativeBill = new HashMap<>(4);
        // 单据列表所需页面数据
        returnMap.put("negative", negativeBill);

        // 分页参数示例：pageSize：10，pageIndex：1，total：29，totalPage：3
        negativeBill.put("pageIndex", 1);
        // Page 1 of the negative tab always uses a page size of 10. totalPage is computed the same
        // way as on the positive tab, for example 29 bills give 3 pages.
        negativeBill.put("pageSize", 10);
        negativeBill.put("total", negativeBillList.size());
        negativeBill.put("totalPage", (negativeBillList.size() - 1) / 10 + 1);

        // Every negative bill is converted, and for non-match bills this may save, but only the
        // first 10 rows go to the page. getNegativeList also caches each match bill under its id.
        List<Map<String, Object>> allNegativeMap = getNegativeList(plugin, negativeBillList);
        List<Map<String, Object>> negativeBillListMap = allNegativeMap.stream()
                .limit(10).collect(Collectors.toList());
        negativeBill.put("negativeBillList", negativeBillListMap);
        // 负数界面总金额和数量
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0).getDataEntityType().getName());
        if (isMatchBill) {
            // Bills that are already match bills only update the total label, summed from
            // applyamount. The matched and unmatched labels keep their cached values.
            putPageCache(plugin, "matchbillamountlabel", negativeBillList.stream().map(s -> s.getBigDecimal("applyamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        } else {
            BigDecimal totalAmount = negativeBillList.stream().map(s -> s.getBigDecimal("invoiceamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP);
            putPageCache(plugin, "matchbillamountlabel", totalAmount.toString());
            // 匹配金额置0，未匹配金额和合计金额一致
            putPageCache(plugin, "matchamountlabel", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            putPageCache(plugin, "unmatchamountlabel", totalAmount.toString());
        }
        setMatchBillTotalAmount(plugin);
        setMatchBillMatchAmount(plugin);
        setMatchBillUnMatchAmount(plugin);
        // The ids are de-duplicated before joining, and this replaces any earlier "matchbillPks".
        // The same list goes to the page as "pks".
        List<String> matchIds = negativeBillList.stream().map(s -> String.valueOf(s.getLong("id")))
                .distinct().collect(Collectors.toList());
        putPageCache(plugin, "matchbillPks", String.join(",", matchIds));
        negativeBill.put("pks", matchIds);
    }

    /**
     * 获取负数界面展示列表
     *
     * @param plugin 插件属性
     * @param negativeBillList 负数单据列表
     * @return
     */
    private List<Map<String, Object>> getNegativeList(AbstractFormPlugin plugin, List<DynamicObject> negativeBillList) {
        // Turns each negative bill into a match bill and then into the rows for the second page. A
        // bill that is already a sim_match_bill is used as it is. Any other bill is turned into a
        // new match bill with batch operatebatch + "red" and run through autoSpecifyMatchBill with
        // submit set, which may validate and save it or throw.
        List<Map<String, Object>> matchBillList = new ArrayList<>(negativeBillList.size());
        boolean isMatchBill = "sim_match_bill".equals(
                negativeBillList.get(0).getDataEntityType().getName());
        // 红冲匹配单的操作批次
        String operateBatch = getPageCacheVal(plugin, "operatebatch") + "red";
        Map<String, String> mergeCacheMap = new HashMap<>(negativeBillList.size());
        for (DynamicObject mergeBill : negativeBillList) {
            DynamicObject matchBill;
            if (isMatchBill) {
                matchBill = mergeBill;
            } else {
                matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, operateBatch);
                // 开票申请单带出开票方式和指定红票
                autoSpecifyMatchBill(plugin, mergeBill, matchBill);
            }
            // handleMatchBill with true goes through secondPageReturn, which returns a single map
            // per match bill.
            matchBillList.addAll(this.handleMatchBill(matchBill, true));
            // 按匹配单id缓存匹配单
            mergeCacheMap.put(String.valueOf(matchBill.getLong("id")),
                    encodeVal(SerializationUtils.toJsonString(matchBill)));
        }
        plugin.getPageCache().put(mergeCacheMap);
        return matchBillList;
    }

    /**
     * 如果原单据上带出的的开票方式为指定红票或按确认单,且上面有蓝票/红字确认单号,则开票申请单自动带出保存
     * @param plugin 插件对象
     * @param mergeBill 红冲单据
     * @param matchBill 匹配单
     */
    public void autoSpecifyMatchBill(AbstractFormPlugin plugin, DynamicObject mergeBill, DynamicObject matchBill) {
        // Validates and saves: this overload always passes submit = true.
        autoSpecifyMatchBill(plugin, mergeBill, matchBill, true);
    }

    /**
     * 如果原单据上带出的的开票方式为指定红票或按确认单,且上面有蓝票/红字确认单号,则开票申请单自动带出保存
     *
     * @param plugin    插件对象
     * @param mergeBill 红冲单据
     * @param matchBill 匹配单
     * @param submit true 则走保存逻辑，false 直接加进对象不保存
     */
    public void autoSpecifyMatchBill(AbstractFormPlugin plugin, DynamicObject mergeBill, DynamicObject matchBill, boolean submit) {
        // The red-confirm number has priority. When infocode is set, the blue invoice fields are
        // ignored. When neither is set, the match bill is returned unchanged.
        String redConfirmBillNo = mergeBill.getString("infocode");
        if (StringUtils.isNotBlank(redConfirmBillNo)) {
            specifyRedConfirm(plugin, redConfirmBillNo, matchBill, submit);
            return;
        }
        if (StringUtils.isNotBlank(mergeBill.getString("blueinvoiceno"))) {
            specifyOriInvoice(plugin, mergeBill, matchBill, submit);
        }
    }

    /**
     * 按红字确认单红冲
     *
     * @param plugin          插件
     * @param redConfirmBillNo 红字确认单号
     * @param matchBill       匹配单
     */
    private void specifyRedConfirm(AbstractFormPlugin plugin, String redConfirmBillNo, DynamicObject matchBill, boolean submit) {
        // Binds the match bill to the red confirm bill with the given number, after comparing
        // amounts. Amounts are rounded HALF_UP to 2 places before comparing. A missing red confirm
        // bill throws KDBizException.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",",
                        "originalinvoicecode", "originalinvoiceno", "occupystatus",
                        "invoiceamount", "totaltax", "totalamount"),
                new QFilter("number", "=", redConfirmBillNo).toArray());
        if (redConfirm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "单据编号:[%1$s]，对应的红字确认单不存在，红字确认单编号[%2$s]",
                    "AllEBillTabCustomEvent_4", "imc-sim-service"),
                    matchBill.getString("billno"), redConfirmBillNo));
        }
        // 校验单据和红字确认单金额
        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal redConfirmAmount = redConfirm.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        // The org's negativebilldiff tolerance decides the checks. When it is zero, amount and tax
        // must match exactly. When it is non-zero, the amount is not compared and only the tax is
        // checked against the tolerance.
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(
                DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")), "negativebilldiff");
        if (MathUtils.isZero(negativeBillDiff) && applyAmount.compareTo(redConfirmAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "开票申请单和红字确认单金额不一致，单据编号:[%1$s]，单据金额:[%2$s]，红字确认单编号[%3$s]，红字确认单金额:[%4$s]",
                    "AllEBillTabCustomEvent_5", "imc-sim-service"),
                    matchBill.getString("billno"), applyAmount,
                    redConfirmBillNo, redConfirmAmount));
        }
        // 校验单据和红字确认单税额
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal redConfirmTax = redConfirm.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP);
        if (MathUtils.isZero(negativeBillDiff)) {
            if (applyTax.compareTo(redConfirmTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "开票申请单和红字确认单税额不一致，单据编号:[%1$s]，单据税额:[%2$s]，红字确认单编号[%3$s]，红字确认单税额:[%4$s]",
                        "AllEBillTabCustomEvent_6", "imc-sim-service"),
                        matchBill.getString("billno"), applyTax,
                        redConfirmBillNo, redConfirmTax));
            }
        } else {
            // Signs are dropped before comparing. With tolerance 0.06 and red-confirm tax -13.00:
            // a bill tax of -12.95 differs by 0.05 and passes; -12.90 differs by 0.10, and 0.06 -
            // 0.10 < 0 throws.
            BigDecimal configDiff = negativeBillDiff.abs();
            BigDecimal redConfirmDiff = redConfirmTax.abs().subtract(applyTax.abs()).abs();
            if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "单据：%1$s，合计税额与红字确认单存在税额差异为：%2$s，允许容差范围±%3$s",
                        "AllEBillTabCustomEvent_17", "imc-sim-service"),
                        matchBill.getString("billno"), redConfirmDiff, configDiff));
            }
        }

        // 校验合计金额
        BigDecimal applyTotalAmount = matchBill.getBigDecimal("applytotalamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal redConfirmTotalAmount = redConfirm.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        // The tax-inclusive total always has to be equal, whatever the tolerance is set to.
        if (applyTotalAmount.compareTo(redConfirmTotalAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "开票申请单和红字确认单价税合计不一致，单据编号:[%1$s]，单据价税合计:[%2$s]，红字确认单编号[%3$s]，红字确认单价税合计:[%4$s]",
                    "AllEBillTabCustomEvent_7", "imc-sim-service"),
                    matchBill.getString("billno"), applyTotalAmount,
                    redConfirmBillNo, redConfirmTotalAmount));
        }

        // Matchtarget "2" marks a match against a red confirm bill, and secondPageReturn only sums
        // blue-invoice amounts for "0" and "3". Every line gets one confirm sub-entry that points
        // to the same red confirm bill.
        matchBill.set("matchtarget", "2");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObjectCollection redConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            DynamicObject redConfirmItem = redConfirmItems.addNew();
            redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
            redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        }
        // 保存红字确认单金额
        matchBill.set("matchamount",redConfirm.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax",redConfirm.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount",redConfirm.getBigDecimal("totalamount"));

        // Saving runs in one required transaction. Any failure is logged, shown, marked for
        // rollback and rethrown, so the caller stops. The match bill in memory keeps the
        // status set above.
        if (submit) {
            try (TXHandle tx = TX.required()) {
                try {
                    // A rethrown exception ends the call chain, so the remaining negative bills in
                    // getNegativeList are not processed.
                    saveSpecifyRedConfirm(plugin, matchBill, redConfirm);
                } catch (Throwable e) {
                    LOGGER.error("提交开票异常", e);
                    plugin.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 保存红字确认单指定开具匹配单
     *
     * @param plugin 插件
     * @param matchBill 匹配单
     */
    private void saveSpecifyRedConfirm(AbstractFormPlugin plugin, DynamicObject matchBill, DynamicObject redConfirm) {
        // 修改红字确认单占用状态并保存匹配单
        redConfirm.set("occupystatus", "1");
        // The red confirm bill is marked occupied before the match bill is saved, and both writes
        // run inside the caller's transaction. The id is read after saving and added to
        // "save_matchbillPks", which is de-duplicated when stored.
        ImcSaveServiceHelper.update(redConfirm);
        ImcSaveServiceHelper.save(matchBill);
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(plugin);
        saveIdList.add(String.valueOf(matchBill.getLong("id")));
        // 存储匹配单
        putPageCache(plugin, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
        // 更新原始单据状态并保存关联关系
        setBillComprehensiveStatusByManually(plugin, matchBill, true);
    }

    /**
     * 手动设置综合状态为已开票
     *
     * @param plugin 插件
     * @param isRedConfirm 是否红字确认单
     */
    private void setBillComprehensiveStatusByManually(AbstractFormPlugin plugin, DynamicObject matchBill, boolean isRedConfirm) {
        // 匹配单id不在缓存中时加入缓存
        List<String> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(plugin);
        // The id is added to the cached match-bill list only if it is not already there, so the
        // list stays free of duplicates.
        if (!matchBillIdList.contains(String.valueOf(matchBill.getLong("id")))) {
            matchBillIdList.add(String.valueOf(matchBill.getLong("id")));
            putPageCache(plugin, "matchbillPks", String.join(",", matchBillIdList));
        }

        // 取当前匹配单的关联关系
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(plugin);
        // Only the cached relations whose target bill id equals this match bill's id are used.
        // distinct depends on BillRelationDTO's equals.
        List<BillRelationDTO> relations = mergeRelations.stream().filter(s -> s.gettBillId().equals(matchBill.getLong("id")))
                .distinct().collect(Collectors.toList());
        saveRelationAndUpdateOriginalBill(matchBill, relations, isRedConfirm);
    }

    /**
     * 保存关联关系信息并更新原始单据
     *
     * @param matchBill     匹配单
     * @param relations     关联关系信息
     * @param isRedConfirm  是否红字确认单
     */
    public void saveRelationAndUpdateOriginalBill(DynamicObject matchBill, List<BillRelationDTO> relations, boolean isRedConfirm) {
        // 更新原始单据的操作批次信息
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : originalBills) {
            bill.set("operatebatch", matchBill.getString("matchbatch"));
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            // 单据红字确认单综合状态
            bill.set("comprehensivestatus", isRedConfirm ? "41" : "33");
            bill.set("confirmstate", "2");
            // hsbz "1" takes the confirmed amount from totalamount; any other value takes it from
            // invoiceamount.
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            // 将单据剩余可开票金额、剩余可开票税额置0
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        }
        // The original bills are saved before handleRelationZero and before the relation rows are
        // written, and all of it runs inside the caller's transaction.
        ImcSaveServiceHelper.save(originalBills);
        new MinusBillMatchHelper().handleRelationZero(Collections.singletonList(matchBill), relations);
        // 保存关联关系信息
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            // Each relation takes the match bill's number before it is copied into a new
            // sim_matchbill_relation object.
            relation.settBillNo(matchBill.getString("billno"));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
        }
        ImcSaveServiceHelper.save(relationList);
    }

    /**
     * 按原始蓝票红冲
     *
     * @param plugin         插件
     * @param mergeBill      合并单
     * @param matchBill      匹配单
     */
    private void specifyOriInvoice(AbstractFormPlugin plugin, DynamicObject mergeBill, DynamicObject matchBill, boolean submit) {
        // Binds the match bill to the original blue invoice found by blueinvoicecode and
        // blueinvoiceno. It checks limits, then records either a full reversal or a reversal line
        // by line. A missing invoice throws KDBizException.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",",
                        "invoicecode", "invoiceno", "occupystatus", "invoiceamount", "totaltax", "totalamount",
                        "remainredamount", "canredtaxamount", "items.id", "items.seq","items.itemremainredamount","items.itemremainredtax","items.goodsname","items.specification","items.unit"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")).toArray());
        if (invoice == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "单据编号:[%1$s]，对应的原蓝票不存在，原蓝票代码[%2$s]，原蓝票号码[%3$s]",
                    "AllEBillTabCustomEvent_8", "imc-sim-service"),
                    matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
        }

        // 校验单据和蓝票
        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal totalTax = invoice.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal canRedTax = invoice.getBigDecimal("canredtaxamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        // 单据开票申请单金额不能大于蓝票可红冲金额
        if (applyAmount.abs().compareTo(remainRedAmount) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "暂不支持开票申请单金额大于蓝票金额，请重新选择蓝票，单据编号:[%1$s]，单据金额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票金额:[%5$s]",
                    "AllEBillTabCustomEvent_9", "imc-sim-service"),
                    matchBill.getString("billno"), applyAmount,
                    mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"),
                    remainRedAmount));
        }
        // 开票申请单税额不能大于蓝票可红冲税额
        if (applyTax.abs().compareTo(canRedTax) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "暂不支持开票申请单税额大于蓝票税额，请重新选择蓝票，单据编号:[%1$s]，单据税额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票税额:[%5$s]",
                    "AllEBillTabCustomEvent_10", "imc-sim-service"),
                    matchBill.getString("billno"), applyTax,
                    mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), canRedTax));
        }
        // 发票金额、税额校验，仅仅在开票申请单的红冲原因为发票有误时，进行校验
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(mergeBill.getString("redreason"))) {
            if (applyAmount.abs().compareTo(invoiceAmount) != 0 || applyAmount.abs().compareTo(remainRedAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "指定蓝票金额与开票申请单金额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票，单据编号:[%1$s]，单据金额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票金额:[%5$s]",
                        "AllEBillTabCustomEvent_11", "imc-sim-service"),
                        matchBill.getString("billno"), applyAmount,
                        mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"),
                        applyAmount.compareTo(invoiceAmount) != 0 ? invoiceAmount : remainRedAmount));
            }
            if (applyTax.abs().compareTo(totalTax) != 0 || applyTax.abs().compareTo(canRedTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "指定蓝票税额与开票申请单税额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票，单据编号:[%1$s]，单据税额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票税额:[%5$s]",
                        "AllEBillTabCustomEvent_12", "imc-sim-service"),
                        matchBill.getString("billno"), applyTax,
                        mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), applyTax.compareTo(totalTax) != 0 ? totalTax : canRedTax));
            }
        }

        DynamicObjectCollection matchBillItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");

        // 全额红冲
        if (applyAmount.abs().compareTo(invoiceAmount) == 0 && applyTax.abs().compareTo(totalTax) == 0) {
            matchBill.set("matchtarget", "3");

            // 更新单据明细状态为已匹配
            for (DynamicObject item : matchBillItems) {
                item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());

                DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                // Each line gets a sub-entry holding the whole invoice's amount and tax, with line
                // number -1. secondPageReturn keeps only the first such amount per invoice for
                // matchtarget "3", so it is not counted more than once.
                DynamicObject oriItem = oriItems.addNew();
                oriItem.set("oriinvoiceid", invoice.getPkValue());
                // 原始序号默认为-1
                oriItem.set("oriitemseq", -1);
                // 其他信息为全额红冲默认空着
                oriItem.set("oriinvoicecode", invoice.getString("invoicecode"));
                oriItem.set("oriinvoiceno", invoice.getString("invoiceno"));
                oriItem.set("pushstatus", "-1");
                oriItem.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
                oriItem.set("oriitemtax", invoice.getBigDecimal("totaltax"));
            }
        } else {
            DynamicObjectCollection billItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
            /* 部分红冲时按原蓝票序号指定明细
             * 特殊业务类型为空或00，并且所有原蓝票序号都是默认值0时，不指定蓝票
             */
            if (("".equals(mergeBill.getString("specialtype")) || "00".equals(mergeBill.getString("specialtype")))
                    && billItems.stream().allMatch(item -> item.getInt("originalseq") == 0)) {
                return;
            } else if (billItems.stream().anyMatch(item -> item.getInt("originalseq") == 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "部分红冲时，请填写原蓝票序号，原蓝票序号从1开始，单据编号:[%1$s]，原蓝票代码:[%2$s]，原蓝票号码:[%3$s]",
                        "AllEBillTabCustomEvent_14", "imc-sim-service"),
                        matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"),
                        mergeBill.getString("blueinvoiceno")));
            }

            // 序号重复
            Set<Integer> originSeqSet = billItems.stream().map(s -> s.getInt("originalseq")).collect(Collectors.toSet());
            if (billItems.size() != originSeqSet.size()) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "原蓝票明细序号重复，单据编号:[%1$s]，原蓝票代码:[%2$s]，原蓝票号码:[%3$s]",
                        "AllEBillTabCustomEvent_13", "imc-sim-service"),
                        matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"),
                        mergeBill.getString("blueinvoiceno")));
            }
            // 部分红冲需要校验蓝票是否存在指定序号明细，以及明细的匹配金额是否超过蓝票金额
            Map<Integer, DynamicObject> invoiceDetailSeqMap = RedConfirmBillHelper.getInvoiceDetailSeqMap(invoice);
            // The lines are paired by index. Both item lists must have the same order and at least
            // as many merge-bill lines as match-bill lines.
            for (int i = 0; i < matchBillItems.size(); i++) {
                // 依赖两边明细顺序一致
                DynamicObject matchBillItem = matchBillItems.get(i);
                DynamicObject billItem = billItems.get(i);
                int originalSeq = billItem.getInt("originalseq");
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (invoiceItem == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "原蓝票不存在序号为[%1$s]的明细行，单据编号:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]",
                            "AllEBillTabCustomEvent_15", "imc-sim-service"),
                            originalSeq, matchBill.getString("billno"),
                            mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
                }
                // 比较红冲金额和蓝票可红冲的的明细额
                if (matchBillItem.getBigDecimal("amount").abs().compareTo(invoiceItem.getBigDecimal("itemremainredamount")) > 0
                        || matchBillItem.getBigDecimal("tax").abs().compareTo(invoiceItem.getBigDecimal("itemremainredtax")) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "明细行[%1$s]的红冲金额大于原蓝票明细行金额，单据编号:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]",
                            "AllEBillTabCustomEvent_16", "imc-sim-service"),
                            originalSeq, matchBill.getString("billno"),
                            mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
                }

                matchBillItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());

                // 记录对应的原蓝票明细
                DynamicObjectCollection oriItems = matchBillItem.getDynamicObjectCollection("subentryentity");
                DynamicObject oriItem = oriItems.addNew();
                oriItem.set("oriinvoiceid", invoice.getPkValue());
                oriItem.set("oriitemid", invoiceItem.get("id"));
                oriItem.set("oriitemseq", originalSeq);
                oriItem.set("oriitemgoodsname", invoiceItem.get("goodsname"));
                oriItem.set("oriitemspecification", invoiceItem.get("specification"));
                oriItem.set("oriitemunit", invoiceItem.get("unit"));

                oriItem.set("oriinvoicecode", mergeBill.get("blueinvoicecode"));
                oriItem.set("oriinvoiceno", mergeBill.get("blueinvoiceno"));
                // The reversal amounts are negative on the match bill and stored here as positive
                // values for the blue side. For example, an amount of -50 is recorded as 50.
                oriItem.set("oriitemamount", matchBillItem.getBigDecimal("amount").negate());
                oriItem.set("oriitemtax", matchBillItem.getBigDecimal("tax").negate());
                oriItem.set("oriitemnum", matchBillItem.getBigDecimal("num").negate());
                // 原蓝票明细税率和单价
                oriItem.set("oritaxrate", matchBillItem.get("taxrate"));
                oriItem.set("oriitemunitprice", matchBillItem.get("unitprice"));
                oriItem.set("oriitemtaxunitprice", matchBillItem.get("taxunitprice"));

                oriItem.set("pushstatus", "-1");
            }
        }

        // 设置匹配状态及金额信息
        matchBill.set("matchtarget", "3");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);
        matchBill.set("redreason", mergeBill.getString("redreason"));
        matchBill.set("matchamount", mergeBill.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", mergeBill.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", mergeBill.getBigDecimal("totalamount"));
        if (submit) {
            // Saving works as it does for red confirm bills: one required transaction, and any
            // failure is logged, shown, rolled back and rethrown.
            try (TXHandle tx = TX.required()) {
                try {
                    saveSpecifyOriInvoice(plugin, matchBill, invoice);
                } catch (Throwable e) {
                    LOGGER.error("提交开票异常", e);
                    plugin.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 保存原始蓝票指定开具匹配单
     *
     * @param plugin 插件
     * @param matchBill 匹配单
     */
    private void saveSpecifyOriInvoice(AbstractFormPlugin plugin, DynamicObject matchBill, DynamicObject invoice) {
        // The invoice is marked occupied and updated first, and then the wide invoice's occupy
        // status is updated from it. The match bill is saved after both, and its comprehensive
        // status is set as a blue-invoice match.
        invoice.set("occupystatus", "1");
        ImcSaveServiceHelper.update(invoice);

        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);

        // 保存生成匹配单
        ImcSaveServiceHelper.save(matchBill);
        // 保存至缓存
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(plugin);
        saveIdList.add(String.valueOf(matchBill.getLong("id")));
        putPageCache(plugin, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
        // 更新原始单据状态并保存关联关系
        setBillComprehensiveStatusByManually(plugin, matchBill, false);
    }

    /**
     * Turns a match bill into display rows. The item entry is removed from the copied map. For the
     * second page, one summary map is returned. Otherwise one row is built for each distinct blue
     * invoice (code ●◆■ number) and each distinct red-confirm number. Each row is a copy of the
     * match bill's fields plus the details of that document.
     */
    public List<Map<String, Object>> handleMatchBill(DynamicObject matchBill, boolean isSecondPage) {
        Map<String, Object> matchBillMap = DynamicObjectUtil.dynamicObjectToMap(matchBill, true);
        matchBillMap.remove("sim_original_bill_item");
        if (isSecondPage) {
            return secondPageReturn(matchBill, matchBillMap);
        }
        // subentryentity为原蓝票明细，confirmsubentryentity为红字确认单明细
        Map<String, Map<String, Object>> redConfirmItemListMap = new HashMap<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Red confirm bills are looked up through this map, so a number used on several lines is
        // queried once when it is found.
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            // 按原蓝票汇总
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                String oriInvoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String oriInvoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                // Blue invoice keys and red-confirm numbers share redConfirmItemListMap, so a
                // later entry with a key already present is skipped and the first row stays.
                if (redConfirmItemListMap.containsKey(oriInvoiceCode + "●◆■" + oriInvoiceNo)) {
                    continue;
                }
                Map<String, Object> redconfirmMap = new HashMap<String, Object>(4);
                matchBillMap.forEach(redconfirmMap::put);
                redconfirmMap.put("originalinvoicecode", oriInvoiceItem.getString("oriinvoicecode"));
                redconfirmMap.put("originalinvoiceno", oriInvoiceItem.getString("oriinvoiceno"));
                redconfirmMap.put("invoicetype", InvoiceType.getDescription((String) redconfirmMap.get("invoicetype")));

                String number = oriInvoiceItem.getString("infocode");
                redconfirmMap.put("number", number);
                // In blue-invoice rows the red reason is the description whose bill code matches
                // the match bill's redreason. If no code matches, the raw code from the copied
                // fields stays.
                Arrays.stream(RedConfirmBillRedReasonEnum.values())
                        .filter(e -> e.getBillCode().equals(matchBill.getString("redreason")))
                        .findFirst().ifPresent(k -> redconfirmMap.put("redreason", k.getDesc()));
                // 取红字确认单的的属性
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    redconfirmMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    redconfirmMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    redconfirmMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    redconfirmMap.put("failreason", redConfirm.getString("failreason"));
                }
                redConfirmItemListMap.put(oriInvoiceCode + "●◆■" + oriInvoiceNo, redconfirmMap);
            }
            // 按红字确认单编号汇总
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String number = matchConfirmItem.getString("confirminfocode");
                if (redConfirmItemListMap.containsKey(number)) {
                    continue;
                }
                Map<String, Object> redconfirmMap = new HashMap<String, Object>(4);
                matchBillMap.forEach(redconfirmMap::put);
                redconfirmMap.put("invoicetype", InvoiceType.getDescription((String) redconfirmMap.get("invoicetype")));
                redconfirmMap.put("number", number);

                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    redconfirmMap.put("originalinvoicecode", redConfirm.getString("originalinvoicecode"));
                    redconfirmMap.put("originalinvoiceno", redConfirm.getString("originalinvoiceno"));
                    // In red-confirm rows the reason comes from the red confirm bill's own code
                    // instead of from the match bill.
                    redconfirmMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                    redconfirmMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    redconfirmMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    redconfirmMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    redconfirmMap.put("failreason", redConfirm.getString("failreason"));
                }
                redConfirmItemListMap.put(number, redconfirmMap);
            }
        }
        return new ArrayList<>(redConfirmItemListMap.values());
    }

    // 第二个页面返回，仅仅填充和红冲绑定的蓝票或红确，不填充红冲单里的内容
    private List<Map<String, Object>> secondPageReturn(DynamicObject matchBill, Map<String, Object> matchBillMap) {
        // 匹配百分比，保留两位小数，舍去尾数
        matchBillMap.put("matchpercent", matchBill.getBigDecimal("matchamount").abs()
                .multiply(new BigDecimal("100"))
                .divide(matchBill.getBigDecimal("applyamount").abs(), 2, 1).toString() + "%");
        // Adds the absolute matched amount to the signed applyamount. For example, applyamount
        // -100 and matchamount -40 give "-60.00".
        matchBillMap.put("unmatchamount", matchBill.getBigDecimal("applyamount")
                .add(matchBill.getBigDecimal("matchamount").abs()).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        List<Map<String, Object>> invoiceOrRedConfirmList = new ArrayList<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // 缓存已查询的蓝票和红字确认单
        Map<String, DynamicObject> blueInvoiceMap = new HashMap<String, DynamicObject>(items.size());
        Map<String, DynamicObject> redConfirmMap = new HashMap<String, DynamicObject>(items.size());
        String matchTarget = matchBill.getString("matchtarget");
        // 按蓝票汇总冲抵金额
        Map<String, BigDecimal> invoice2AmountMap = new HashMap<String, BigDecimal>(4);
        // Amounts are summed per invoice only for matchtarget "0". For "3" each line holds the
        // whole invoice's amount, so only the first entry is kept. Any other target leaves the map
        // empty, and the matched amount becomes 0.
        if ("0".equals(matchTarget) || "3".equals(matchTarget)) {
            for (DynamicObject item : items) {
                DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                    String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                    String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                    BigDecimal amount = invoice2AmountMap.get(invoiceCode + "●◆■" + invoiceNo);
                    if (amount == null) {
                        invoice2AmountMap.put(invoiceCode + "●◆■" + invoiceNo, oriInvoiceItem.getBigDecimal("oriitemamount"));
                    } else {
                        if ("0".equals(matchTarget)) {
                            invoice2AmountMap.put(invoiceCode + "●◆■" + invoiceNo,
                                    amount.add(oriInvoiceItem.getBigDecimal("oriitemamount")));
                        }
                    }
                }
            }
        }
        // 外循环，为subentryentity中取发票/红字确认单
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                if (blueInvoiceMap.containsKey(invoiceCode + "●◆■" + invoiceNo)) {
                    continue;
                }
                Map<String, Object> oriInvoiceItemMap = new HashMap<String, Object>(4);
                oriInvoiceItemMap.put("originalinvoicecode", invoiceCode);
                oriInvoiceItemMap.put("originalinvoiceno", invoiceNo);

                oriInvoiceItemMap.put("number", oriInvoiceItem.getString("infocode"));
                oriInvoiceItemMap.put("buyername", matchBill.getString("buyername"));

                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    BigDecimal matchAmount = invoice2AmountMap.get(invoiceCode + "●◆■" + invoiceNo);
                    matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
                    oriInvoiceItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    oriInvoiceItemMap.put("matchamount", matchAmount);
                    oriInvoiceItemMap.put("totalamount", "");
                    // 是否全额冲抵
                    oriInvoiceItemMap.put("isallred", invoice.getBigDecimal("invoiceamount").compareTo(matchAmount) == 0);
                }
                // Looking up the sub-entry's infocode also fills redConfirmMap, so the same number
                // met in the confirm loop below is skipped.
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, oriInvoiceItem.getString("infocode"));
                if (redConfirm != null) {
                    oriInvoiceItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                }
                invoiceOrRedConfirmList.add(oriInvoiceItemMap);
            }
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String infoCode = matchConfirmItem.getString("confirminfocode");
                // One row is built per distinct red-confirm number. The key is stored even when
                // the red confirm bill is not found, so that number gives only one row.
                if (redConfirmMap.containsKey(infoCode)) {
                    continue;
                }
                Map<String, Object> matchConfirmItemMap = new HashMap<String, Object>(4);
                String invoiceCode = matchConfirmItem.getString("confirmoriinvoicecode");
                String invoiceNo = matchConfirmItem.getString("confirmoriinvoiceno");
                matchConfirmItemMap.put("originalinvoicecode", invoiceCode);
                matchConfirmItemMap.put("originalinvoiceno", invoiceNo);
                matchConfirmItemMap.put("number", matchConfirmItem.getString("confirminfocode"));

                matchConfirmItemMap.put("buyername", matchBill.getString("buyername"));

                DynamicObject redConfirm = getRedConfirm(redConfirmMap, matchConfirmItem.getString("confirminfocode"));
                if (redConfirm != null) {
                    matchConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    // 冲抵金额
                    matchConfirmItemMap.put("matchamount", redConfirm.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP));
                    // 是否全额冲抵, (都进行取绝对值，都是负数，简化判断逻辑)
                    boolean isAllRed = redConfirm.getBigDecimal("invoiceamount").abs().compareTo(
                            redConfirm.getBigDecimal("originalinvoiceamount")) == 0;
                    matchConfirmItemMap.put("isallred", isAllRed);
                }
                redConfirmMap.put(infoCode, redConfirm);
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    matchConfirmItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    matchConfirmItemMap.put("totalamount", "");
                }
                invoiceOrRedConfirmList.add(matchConfirmItemMap);
            }
        }
        matchBillMap.put("invoiceOrRedConfirm", invoiceOrRedConfirmList);
        // The second page gets one map per match bill, with the blue-invoice and red-confirm rows
        // nested under "invoiceOrRedConfirm".
        return Collections.singletonList(matchBillMap);
    }

    // 按发票代码和号码查询蓝票，并缓存结果
    private DynamicObject getInvoice(String invoiceCode, String invoiceNo, Map<String, DynamicObject> blueInvoiccMap) {
        DynamicObject invoice = null;
        if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)) {
            invoice = blueInvoiccMap.get(invoiceCode + "●◆■" + invoiceNo);
            if (invoice == null) {
                invoice = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",",
                        "invoicetype", "remainredamount", "invoicestatus", "invoiceamount"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
            }
            blueInvoiccMap.put(invoiceCode + "●◆■" + invoiceNo, invoice);
        }

        return invoice;
    }

    // 红冲确认单
    private DynamicObject getRedConfirm(Map<String, DynamicObject> redConfirmMap, String number) {
        // Returns the red confirm bill with this number, using the map before querying. A blank
        // number returns null and nothing is stored. The query reads only the fields that the rows
        // use.
        DynamicObject redConfirm = null;
        if (StringUtils.isNotBlank(number)) {
            redConfirm = redConfirmMap.get(number);
            if (redConfirm == null) {
                redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", String.join(",", "redreason",
                        "invoiceamount", "originalinvoiceamount", "confirmstatus", "enteridentity",
                        "failreason", "originalinvoicecode", "originalinvoiceno"), new QFilter("number", "=", number).toArray());
            }
            redConfirmMap.put(number, redConfirm);
        }
        return redConfirm;
    }

    /**
     * 清除单据，重新计算显示金额
     *
     * @param plugin
     * @param param
     */
    private void removeBill(AbstractFormPlugin plugin, String param) {
        // Removes one bill from the cached selection and refreshes the labels. The last remaining
        // bill cannot be removed. Any exception only sends an error update to the control, with no
        // message to the user.
        try {
            JSONObject json = JSONObject.parseObject(param);
            // 检查是否只保留一张开票申请单
            List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin);
            if (cacheBillIdList.size() == 1) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请至少保留一个开票申请单！",
                        "AllEBillTabCustomEvent_2", "imc-sim-service"));
                updateCustomControlError(plugin, null, "bill/removeBill");
                return;
            }
            removeBillCalcAmount(plugin, json, cacheBillIdList);
            updateCustomControl(plugin, null, "bill/removeBill");
        } catch (Exception e) {
            updateCustomControlError(plugin, null, "bill/removeBill");
        }
    }

    /**
     * 去除单据后重新计算金额
     *
     * @param plugin
     * @param json
     * @param cacheBillIdList
     */
    private void removeBillCalcAmount(AbstractFormPlugin plugin, JSONObject json, List<String> cacheBillIdList) {
        // 更新缓存
        putPageCache(plugin, "pks", cacheBillIdList.stream().filter(s -> !s.equals(json.getString("id")))
                .collect(Collectors.joining(",")));
        // 刷新单据数量
        setBillCountLabel(plugin);
        // 刷新合计标签
        BigDecimal totalAmount = new BigDecimal(getPageCacheVal(plugin, "totalamountlabel"))
                .subtract(json.getBigDecimal("totalamount")).setScale(2, BigDecimal.ROUND_HALF_UP);
        putPageCache(plugin, "totalamountlabel", totalAmount.toString());
        setTotalAmountLabel(plugin);
        // 刷新商品数量
        int itemCount = json.getInteger("itemcount");
        // Subtracts the removed bill's item count. For example, 12 - 3 is cached as "9". Both
        // values must parse as integers.
        putPageCache(plugin, "itemcountlabel",
                String.valueOf(Integer.parseInt(getPageCacheVal(plugin, "itemcountlabel")) - itemCount));
        setItemCountLabel(plugin);
    }

    /**
     * Returns one page of the cached bills to the control. getSubIdList picks the ids for the
     * requested page, and the response echoes the request fields. total counts every cached id,
     * not only the ids that match the billno or buyername filters. With 25 ids and pageSize 10,
     * totalPage is 24 / 10 + 1 = 3.
     */
    private void queryBill(AbstractFormPlugin plugin, String param) {
        JSONObject json = JSONObject.parseObject(param);
        // 缓存中的单据id
        List<Long> pkList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin)
                .stream().map(Long::parseLong).collect(Collectors.toList());
        List<Long> subIdList = getSubIdList(pkList, json);
        Map<String, Object> map = new HashMap<>(json);

        // try-with-resources closes the DataSet, and any failure, including a zero pageSize, is
        // shown and reported as an error update.
        try (DataSet ds = queryBillDataSet(json, subIdList)) {
            DynamicObjectCollection bills = ORMUtil.toDynamicObjectCollection(ds, "sim_original_bill");
            map.put("total", pkList.size());
            map.put("totalPage", (pkList.size() - 1) / json.getInteger("pageSize") + 1);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
            updateCustomControl(plugin, map, "bill/queryBill");
        } catch (Exception e) {
            plugin.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(plugin, map, "bill/queryBill");
        }
    }

    /**
     * Restricts the query to the page's ids and adds a contains-match filter for each non-blank
     * bill number or buyer name. The result also carries the merge rule name and is ordered newest
     * first by originbillseq.
     */
    private DataSet queryBillDataSet(JSONObject json, List<Long> subIdList) {
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id", "in", subIdList);
        // 单据编号
        String billNo = json.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            qFilter.and("billno", "like", "%" + billNo + "%");
        }

        // 购方名称
        String buyerName = json.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            qFilter.and("buyername", "like", "%" + buyerName + "%");
        }

        return orm.queryDataSet("AllEBillTabCustomEvent.queryBill", "sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"),
                qFilter.toArray(), "originbillseq desc");
    }

    /**
     * Opens the original bill in view mode in a new main tab, with "source" = "workbench" as a
     * custom parameter. A blank id or an id with no matching bill only shows a tip. A non-numeric
     * id throws when it is parsed to Long.
     */
    private void openOriginalBill(AbstractFormPlugin plugin, String pk) {
        if (StringUtils.isBlank(pk)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_original_bill");
        listParam.setCustomParam("source", "workbench");
        plugin.getView().showForm(listParam);
    }
}
