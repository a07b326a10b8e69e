/*
 * Handles the custom events sent by the all-electronic invoice workbench front end: showing a tip,
 * initialising the page and switching between the blue (positive) and red (negative) tabs.
 * Initialising takes one of two paths. With a list of selected original bills it builds the first
 * page of bills plus the rule lists for the bills' organisation. With a single bill id it reopens
 * that bill's match bills (red flow) or merge bills (blue flow) and jumps straight to the step
 * they have reached. Steps share state only through page cache keys such as pks, currentOrg,
 * currentTab, mergebillPks and matchbillPks, which later events like changeTab read back. Each
 * result is pushed to the custom control under an event name, and failures go through
 * updateCustomControlError.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillComprehensiveStatusEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.bill.workbench.SplitOrMergeRuleDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Relies on the base class for page cache access (putPageCache, getPageCacheVal), display
 * switching (setCurrentDisplay) and the updates sent to the custom control.
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        // The argument is a raw string: the message text for common/tip and a JSON object for
        // common/changeTab.
        String param = e.getEventArgs();
        // Event names not listed here fall through to default and are ignored without any reply to
        // the front end.
        switch (event){
            case "common/tip":
                that.getView().showTipNotification(param);
                break;
            case "init":
                initData(that);
                break;
            case "common/changeTab":
                changeTab(that, param);
                break;
            default:
                break;
        }
    }

    private void initData(AbstractFormPlugin that) {
        try {
            // Both cache entries below are written before branching, so the reopen path and the
            // first-open path both see them.
            Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
            // 记录当前是原始票对应的 执行任务
            putPageCache(that, "workbenchtype", "invoicealleworkbench");
            tempSavePreview(that, customParams);
            // A pk parameter means reopening one bill, which returns early; otherwise pks must be
            // present, and a missing value throws a NullPointerException that is caught below.
            if (customParams.get("pk") != null) {
                // 重开初始化
                repeatInit(that, customParams);
                return;
            }
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            // Each id is parsed from its string form, so JSON numbers and numeric strings both
            // work, and any other value throws NumberFormatException into the catch block.
            List<Long> billIds = (List<Long>) pkValues.stream().map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());
            // totalamount must be a BigDecimal and itemcount an Integer; a null itemcount throws
            // when it is unboxed to the int parameter.
            DynamicObjectCollection bills = queryBill(that, billIds, (BigDecimal) customParams.get("totalamount"), (Integer) customParams.get("itemcount"));
            Map<String, Object> map = createBillProcessMap(that, bills);
            // Paging matches the 100-row limit in queryBill, so 250 ids give totalPage (249 / 100)
            // + 1 = 3, and 100 ids give 1.
            map.put("pageIndex", 1);
            map.put("pageSize", 100);
            map.put("total", pkValues.size());
            map.put("totalPage", (pkValues.size() - 1) / 100 + 1);
            updateCustomControl(that, map, "init");
        } catch (Exception e) {
            // Any failure is logged, reported through handleExcepiton, and answered with an init
            // error so the front end is not left waiting.
            LOGGER.error("进入工作台初始化失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "init");
        }
    }

    private void tempSavePreview(AbstractFormPlugin that, Map<String, Object> customParams) {
        // Only an explicit Boolean true enables the flag; an absent value caches "0".
        boolean tempSavePreview = customParams.get("tempSavePreview") != null && (Boolean) customParams.get("tempSavePreview");
        putPageCache(that, "tempSavePreview", tempSavePreview
                ? "1" : "0");
        if (tempSavePreview) {
            // In temp-save preview the issue_positive control is hidden.
            that.getView().setVisible(Boolean.FALSE, "issue_positive");
        }
    }

    private DynamicObjectCollection queryBill(AbstractFormPlugin that, List<Long> pkList, BigDecimal totalAmount, int itemCount) {
        // Only the first 100 ids are queried as the first page, newest originbillseq first, while
        // the full id list is cached below for later pages.
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill"
                , String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename")
                , new QFilter("id", "in", pkList.stream().limit(100).toArray()).toArray(), "originbillseq desc");
        // 需要缓存的原始票
        putPageCache(that, "pks", pkList.stream().map(Object::toString).collect(Collectors.joining(",")));
        setBillCountLabel(that);

        // The amount is rounded half-up to two decimals, so 12.345 is cached as "12.35".
        putPageCache(that, "totalamountlabel", totalAmount.setScale(2, RoundingMode.HALF_UP).toString());
        setTotalAmountLabel(that);

        putPageCache(that, "itemcountlabel", String.valueOf(itemCount));
        setItemCountLabel(that);
        return bills;
    }

    private void repeatInit(AbstractFormPlugin that, Map<String, Object> customParams) {
        // pk must arrive as a Long for this cast to succeed.
        Long pk = (Long) customParams.get("pk");
        DynamicObject originalBill = QueryServiceHelper.queryOne("sim_original_bill"
                , String.join(",", "comprehensivestatus"
                        , "orgid"
                        , "salertaxno"
                        , "operatebatch")
                , new QFilter("id", "=", pk).toArray());
        String operateBatch = (String) customParams.get("operatebatch");
        String billOperateBatch = originalBill.getString("operatebatch");
        // 原始票的操作批次号截取到最后一个_（含）为止的前半部分
        putPageCache(that, "operatebatch"
                , billOperateBatch.substring(0, billOperateBatch.lastIndexOf('_') + 1));
        // 判断当前查询的是合并票还是匹配票,true对应匹配单,false对应合并单
        boolean isMatchBill = true;
        DynamicObjectCollection positveOrNegativeBills;
        // A passed operatebatch decides the flow directly: a value ending in "red" looks up match
        // bills by matchbatch, and any other value looks up merge bills by originbillseq.
        if (StringUtils.isNotBlank(operateBatch)) {
            // 处理重开
            if (operateBatch.endsWith("red")) {
                // 通过红票流批次号查询
                positveOrNegativeBills = QueryServiceHelper.query("sim_match_bill"
                        , "id"
                        , new QFilter("matchbatch", "=", operateBatch).toArray());
            } else {
                // 通过正票流批次号查询
                isMatchBill = false;
                positveOrNegativeBills = QueryServiceHelper.query("sim_merge_bill"
                        , "id"
                        , new QFilter("originbillseq", "=", operateBatch).toArray());
            }
        } else {
            // 通过关联关系查询, 1.先通过原始票sbill查询匹配关系查询匹配单,如果存在则当作匹配,否者再查询合并关联,进行合并查询
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "tbillid"
                    , new QFilter("sbillid", "=", pk).toArray());
            // Match relations take precedence, and merge relations are queried only when this bill
            // has none; both lookups also require the bill's own operate batch.
            if (CollectionUtils.isNotEmpty(relations)) {
                positveOrNegativeBills = QueryServiceHelper.query("sim_match_bill"
                        , "id"
                        , new QFilter("matchbatch", "=", billOperateBatch)
                        .and("id", "in", relations.stream().map(relation -> relation.getLong("tbillid")).distinct().toArray()).toArray());
            } else {
                isMatchBill = false;
                relations = QueryServiceHelper.query("sim_mergebill_relation", "tbillid"
                        , new QFilter("sbillid", "=", pk).toArray());
                positveOrNegativeBills = QueryServiceHelper.query("sim_merge_bill"
                        , "id"
                        , new QFilter("originbillseq", "=", billOperateBatch)
                        .and("id", "in", relations.stream().map(relation -> relation.getLong("tbillid")).distinct().toArray()).toArray());
            }
        }

        // With no match or merge bill found, the front end gets a repeatInit error and nothing
        // else is cached.
        if (CollectionUtils.isEmpty(positveOrNegativeBills)) {
            that.getView().showTipNotification(ResManager.loadKDString("未查询到数据!", "AllEBillCommonCustomEvent_0", "imc-sim-service", new Object[0]));
            updateCustomControlError(that, null, "repeatInit");
            return;
        }
        // 对应的合并票或者匹配票id
        List<Long> mergeOrMatchPks = positveOrNegativeBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());

        // The reopened bill's organisation and seller tax number drive the rule queries and
        // account data below.
        long currentOrgId = originalBill.getLong("orgid");
        putPageCache(that, "currentOrg", String.valueOf(currentOrgId));
        putPageCache(that, "currentSalerTaxNo"
                , originalBill.getString("salertaxno"));

        Map<String, Object> map = new HashMap<>(5);
        // 标记重开标志位
        map.put("repeatInit", "repeatInit");
        putPageCache(that, "repeatInit", "repeatInit");

        // 初始化一些基础数据
        new BillCommonCustomEvent().initAccount(originalBill.getString("salertaxno"), map);
        // kp & 限额 等
        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));
        map.put("creditQuota", CacheHelper.get("creditQuota_" + originalBill.getString("salertaxno")));
        // Placeholder lists ensure each key is present in the reply; the branch below overwrites
        // the ones that apply to its flow.
        map.put("splitrule", new ArrayList<>(1));
        map.put("redConfirmmatchrule", new ArrayList<>(1));
        map.put("matchrule", new ArrayList<>(1));
        map.put("bills", new ArrayList<>(1));
        // 获取合并方案
        map.put("mergerule", getMergeRules(currentOrgId));

        // billTotal counts the match or merge bills found, not the original bills.
        map.put("billTotal", mergeOrMatchPks.size());

        // Match bills open the negative tab with red-confirm and match rules, and merge bills open
        // the positive tab with split rules.
        if (isMatchBill) {
            map.put("redConfirmmatchrule", getRedConfirmMatchRules(currentOrgId));
            map.put("matchrule", getMatchRules(currentOrgId));
            // 当做匹配票处理
            map.put("currentTab", "negative");
            createMatchBillRepeat(that, map, mergeOrMatchPks);
        } else {
            // 当做合并票处理
            map.put("currentTab", "positive");
            map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currentOrgId));
            createMergeBillBillRepeat(that, map, mergeOrMatchPks);
        }
    }

    /**
     * <p>创建匹配票的重开代码</p>
     *
     * @param that     插件
     * @param map      参数
     * @param pks      匹配票id
     */
    private void createMatchBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        // 1.首先查询关联prop字段
        DynamicObjectCollection mergeRelations = QueryServiceHelper.query("sim_matchbill_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                new QFilter("tbillid", "in", pks).toArray());

        // Collects the distinct original bill ids that sit behind these match bills.
        List<Long> billIds = mergeRelations.stream().map(relation -> relation.getLong("sbillid"))
                .distinct().collect(Collectors.toList());
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill"
                , String.join(",", "comprehensivestatus")
                , new QFilter("id", "in", billIds).toArray());
        // allMatch is true on an empty stream, so having no original bills also takes this
        // result-page path; otherwise every bill must have status "09".
        if (bills.stream().allMatch(bill1 -> "09"
                .equals(bill1.getString("comprehensivestatus")))) {
            // 1.1如果所有的都是开票成功的,直接进入结果页面,先查出对应的红票信息
            // 1.1.1 先查关联关系
            DynamicObjectCollection splitRelations = QueryServiceHelper.query("sim_match_inv_relation"
                    , "tbillid", new QFilter("sbillid", "in", pks).toArray());
            // The chain runs from match bill to red confirmation to invoice by order number, and
            // an empty result at any step returns without sending anything to the front end.
            if (CollectionUtils.isEmpty(splitRelations)) {
                return;
            }
            // 1.1.2查红字确认单
            DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill",
                    "orderno",
                    new QFilter("id", "in", splitRelations.stream().map(
                            relation -> relation.getLong("tbillid")).toArray()).toArray());
            if (CollectionUtils.isEmpty(redConfirms)) {
                return;
            }
            // 1.1.3查询红票信息
            DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice",
                    "id",
                    new QFilter("orderno", "in", redConfirms.stream().map(
                            redConfirm -> redConfirm.getString("orderno")).toArray()).toArray());
            if (CollectionUtils.isEmpty(invoices)) {
                return;
            }
            List<String> invoiceIds = invoices.stream().map(invoice -> String.valueOf(invoice.getLong("id")))
                    .distinct().collect(Collectors.toList());

            // The result page reads the red invoice ids and their count from these cache entries.
            putPageCache(that, "redInvoiceIdPks", String.join(",", invoiceIds));
            putPageCache(that, "redInvoiceCount", String.valueOf(invoiceIds.size()));

            // 进入结果页面并展示红票详情
            setCurrentDisplay(that, Boolean.FALSE, 3, false);
            // The result page is shown for the negative tab with the map built in repeatInit.
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/negative/showDetail", map);
        } else {
            // 2.1 查询原始票信息
            if (CollectionUtils.isNotEmpty(mergeRelations)) {
                // Sums the original bills' amount and item count for the header labels, then
                // queryBill loads the first page and caches the ids and labels.
                DynamicObjectCollection originalBillList = QueryServiceHelper.query("sim_original_bill"
                        , String.join(",", "invoiceamount"
                                , "itemcount")
                        , new QFilter("id", "in", billIds).toArray());
                // 2.1.1 统计发票金额以及itemcount
                BigDecimal invoiceAmount = BigDecimal.ZERO;
                int itemCount = 0;
                for (DynamicObject bill : originalBillList) {
                    invoiceAmount = invoiceAmount.add(bill.getBigDecimal("invoiceamount"));
                    itemCount += bill.getInt("itemcount");
                }

                DynamicObjectCollection originalBills = queryBill(that, billIds, invoiceAmount, itemCount);
                map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(originalBills, true));
            }

            // 2.2 加载匹配票并构建负数页返回数据
            Map<String, Object> returnMap = new HashMap<>(4);
            // The match bills are fully loaded so createNegativeReturn can build the negative page
            // data from them.
            DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(pks.toArray()
                    , EntityMetadataCache.getDataEntityType("sim_match_bill"));
            new AllEBillTabCustomEvent().createNegativeReturn(that, returnMap
                    , Arrays.stream(matchBillArr).collect(Collectors.toList()));

            String matchBillIds = Arrays.stream(matchBillArr)
                    .map(matchBill -> String.valueOf(matchBill.getLong("id"))).distinct().collect(Collectors.joining(","));
            // Each relation row is mapped to a BillRelationDTO and cached as JSON.
            List<BillRelationDTO> mergeRelationList = new ArrayList<>(mergeRelations.size());
            for (DynamicObject mergeRelation : mergeRelations) {
                mergeRelationList.add(DynamicObjectUtil.dynamicObject2Bean(BillRelationDTO.class, mergeRelation));
            }
            // 关联关系为json字符串形式，放入缓存
            putPageCache(that, "mergeRelations", SerializationUtils.toJsonString(mergeRelationList));
            // changeTab checks matchbillPks before it allows a switch to the negative tab.
            putPageCache(that, "matchbillPks", matchBillIds);
            // 同时赋值开票第二个页面
            putPageCache(that, "save_matchbillPks", matchBillIds);
            putPageCache(that, "currentTab", "negative");
            // If any original bill's status is in SECOND_NEGATIVE_PAGE_STATUS, the first negative
            // step (index 1) is shown, else step 2.
            int curIndex = bills.stream().anyMatch(bill1 -> BillComprehensiveStatusEnum.SECOND_NEGATIVE_PAGE_STATUS.contains(bill1.getString("comprehensivestatus")))
                    ? 1 : 2;
            setCurrentDisplay(that, Boolean.FALSE, curIndex, false);
            // currentTab was just cached as "negative", so this reads the negative tab's
            // parameters for curIndex.
            Map<String, Object> currenMap = getCurrentPageParams(getPageCacheVal(that, "currentTab")
                    , curIndex);
            map.putAll(currenMap);
            updateCustomControl(that, map, "setCurrentDisplay");
        }
    }

    /**
     * <p>创建合并票的重开代码</p>
     *
     * @param that     插件
     * @param map      参数
     * @param pks      合并票id
     */
    private void createMergeBillBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        // 需要到合并关联关系中过滤出sbillid 为合并票id的合并关系
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_merge_inv_relation"
                , String.join(",", "tbillid", "sbillid")
                , new QFilter("sbillid", "in", pks).toArray());

        // 1.1 缓存发票pks
        List<String> invoiceIds = relations.stream().map(relation -> String.valueOf(relation.getLong("tbillid")))
                .distinct().collect(Collectors.toList());
        // 需要缓存蓝票id
        putPageCache(that, "invoiceIdPks", String.join(",", invoiceIds));
        // Invoice ids come from merge-to-invoice relations whose source is one of the merge bills,
        // with duplicates removed.
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceIds.size()));
        putPageCache(that, "currentTab", "positive");
        // 1.2 查询蓝票中是否有未开状态的,如果没有,直接进入蓝票详情页面
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice"
                , "issuestatus"
                , new QFilter("id", "in", invoiceIds.stream().map(Long::parseLong).toArray()).toArray());
        // noneMatch is true on an empty result, so merge bills with no invoices also go straight
        // to the blue result page, as do invoices that are all past the unissued status.
        if (invoices.stream().noneMatch(invoice -> IssueStatusEnum.none.getCode().equals(invoice.getString("issuestatus")))) {
            // 1.2.1全部为非未开状态,直接进入蓝票详情页面
            setCurrentDisplay(that, Boolean.TRUE, 3, false);
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/positive/showDetail", map);
            return;
        }

        // 1.3 初始化一页数据，进入合并单第二个页面
        Map<String, Object> positiveBill = new HashMap<>(4);
        // Requests page 1 with 10 rows; the map is turned into a JSONObject by a serialization
        // round trip because getSubIdList takes JSON.
        positiveBill.put("pageIndex", 1);
        positiveBill.put("pageSize", 10);
        List<Long> subIdList = getSubIdList(pks, JSONObject.parseObject(SerializationUtils.toJsonString(positiveBill)));
        // Only the ids for the requested page are loaded in full.
        DynamicObject[] positiveBillArr = BusinessDataServiceHelper.load(subIdList.toArray()
                , EntityMetadataCache.getDataEntityType("sim_merge_bill"));
        positiveBill.put("total", pks.size());
        // Pages are counted over all merge bill ids at 10 per page, so 23 ids give 3 pages. total
        // holds the count of all merge bill ids.
        positiveBill.put("totalPage", (pks.size() - 1) / 10 + 1);
        // The page's merge bills are converted by getHandlerList before being sent.
        positiveBill.put("positiveBillList", getHandlerList(Arrays.stream(positiveBillArr).collect(Collectors.toList())));
        // 记录合并票pks
        putPageCache(that, "mergebillPks", pks.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // 直接进入合并单第二个页面
        setCurrentDisplay(that, Boolean.TRUE, 2, true);
        map.put("positive", positiveBill);
        map.put("invoicecount", String.valueOf(invoiceIds.size()));
        // The reply carries the paged merge bills and the invoice count under the positive key.
        updateCustomControl(that, map, "preview/positive/repeatInit");
    }

    /**
     * 构建原始票map
     * @param that 插件
     * @param bills 原始票
     * @return Map<String,Object>
     */
    private Map<String, Object> createBillProcessMap(AbstractFormPlugin that, DynamicObjectCollection bills) {
        // The first bill of the page (newest originbillseq) decides the organisation and seller
        // tax number used for every rule query below.
        Map<String, Object> map = new HashMap<>(5);
        // 原始票
        map.put("currentDisplay", 0);
        map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
        long currentDataOrgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        putPageCache(that, "currentOrg", String.valueOf(currentDataOrgId));
        putPageCache(that, "currentSalerTaxNo", bills.get(0).getString("salertaxno"));

        new BillCommonCustomEvent().initAccount(bills.get(0).getString("salertaxno"), map);
        // kp & 限额 等
        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));
        // Unlike the reopen path, the first-open path fills all four rule lists at once.
        map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currentDataOrgId));
        map.put("mergerule", getMergeRules(currentDataOrgId));
        map.put("redConfirmmatchrule", getRedConfirmMatchRules(currentDataOrgId));
        // 增加默认设置
        map.put("matchrule", getMatchRules(currentDataOrgId, true));
        // 当前操作数据的组织id
        map.put("currentDataOrgId", currentDataOrgId);
        // The credit quota is read from the cache under a key built from the seller tax number.
        map.put("creditQuota", CacheHelper.get("creditQuota_" + bills.get(0).getString("salertaxno")));
        return map;
    }

    public void changeTab(AbstractFormPlugin that, String param) {
        // param is JSON carrying the target tab and the step currently shown (currentDisplay).
        JSONObject json = JSONObject.parseObject(param);
        boolean isPositive = "positive".equals(json.getString("tab"));
        Tab tab = (Tab) that.getView().getControl("tabap");

        // 切换成蓝票 但是查询不到第一页数据,需要还原
        if (isPositive) {
            // A tab whose ids were never cached cannot be opened, so the original JSON is returned
            // as an error and the front end can restore the previous tab.
            if (StringUtils.isBlank(getPageCacheVal(that, "mergebillPks"))) {
                updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
                return;
            }
        } else {
            // 切换成红票 但是没有匹配票数据,需要还原
            if (StringUtils.isBlank(getPageCacheVal(that, "matchbillPks"))) {
                updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
                return;
            }
        }
        int curIndex = json.getInteger("currentDisplay");
        // On the result page (step 3) the completion flag of the tab being left is read, and "0"
        // blocks the switch.
        if (curIndex == 3) {
            // 结果页面数据未开具完成时不允许切换
            String isAllIssue = getPageCacheVal(that, isPositive ? "result/negative/showDetail" : "result/positive/showDetail");
            if ("0".equals(isAllIssue)) {
                that.getView().showTipNotification(ResManager.loadKDString("当前待开数据未开具完成，请稍后切换。", "OriginalBillAllEWorkbenchPlugin_11", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }
        // Reads the furthest step reached on the target tab, such as positiveMaxIndex; a missing
        // entry makes parseInt throw.
        int maxIndex = Integer.parseInt(getPageCacheVal(that, json.getString("tab") + "MaxIndex"));

        putPageCache(that, "currentTab", json.getString("tab"));
        // The target tab opens at its furthest step, not at the step requested; with maxIndex 2
        // and the positive tab, flex_positive_2 is shown, flex_negative_2 hidden and tab_2
        // activated.
        json.put("currentDisplay", maxIndex);
        that.getView().setVisible(!isPositive, "flex_negative_" + maxIndex);
        that.getView().setVisible(isPositive, "flex_positive_" + maxIndex);
        tab.activeTab("tab_" + maxIndex);
        updateCustomControl(that, new HashMap<>(json), "common/changeTab");
    }


    /**
     * 查询合并方案
     *
     * @param orgId 公司id
     * @return 方案
     */
    private List<SplitOrMergeRuleDTO> getMergeRules(long orgId) {
        // Merge rules use the common enabled-rule query for the organisation.
        return getRules("bdm_merge_rule_strategy", orgId);
    }

    /**
     * 匹配方案
     *
     * @param orgId 公司id
     * @return 匹配方案
     */
    private List<SplitOrMergeRuleDTO> getMatchRules(long orgId) {
        // This overload never adds the system default entry.
        return getMatchRules(orgId, false);
    }

    /**
     * 匹配方案
     *
     * @param orgId 公司id
     * @param addDefaultSetting 是否添加系统默认设置
     * @return 匹配方案
     */
    private List<SplitOrMergeRuleDTO> getMatchRules(long orgId, boolean addDefaultSetting) {
        // Match rules come from bdm_match_ori_inv_setting, which getRules filters further.
        return getRules("bdm_match_ori_inv_setting", orgId, addDefaultSetting);
    }

    /**
     * 冲红方案
     *
     * @param orgId 公司id
     * @return 冲红方案
     */
    private List<SplitOrMergeRuleDTO> getRedConfirmMatchRules(long orgId) {
        // Red-flush rules come from bdm_match_redconfirm without a default entry.
        return getRules("bdm_match_redconfirm", orgId);
    }

    private List<SplitOrMergeRuleDTO> getRules(String tableId, long orgId) {
        return getRules(tableId, orgId, false);
    }

    private List<SplitOrMergeRuleDTO> getRules(String tableId, long orgId, boolean addDefaultSetting) {
        // Starts from the base data visibility filter for the organisation and keeps only enabled
        // rules.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(tableId,
                DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        baseDataFilter.and("enable", "=", "1");
        // For match settings, rules with matchstandard "2" are excluded unless the
        // ignore_workbench_filter config value is "1".
        if ("bdm_match_ori_inv_setting".equals(tableId) && !"1".equals(ImcConfigUtil.getValue("bdm_match_ori_inv_setting", "ignore_workbench_filter"))){
            baseDataFilter.and("matchstandard", "!=", "2");
        }
        DynamicObjectCollection rules = QueryServiceHelper.query(tableId
                , String.join(",", "id", "name")
                , baseDataFilter.toArray());
        // Rule ids are sent as strings, and the optional default entry, when requested, always
        // comes first.
        List<SplitOrMergeRuleDTO> list = new ArrayList<>(rules.size());
        if (addDefaultSetting) {
            list.add(new SplitOrMergeRuleDTO("systemDefaultMatchByRedReasonCode"
                    , ResManager.loadKDString("按红冲原因自动匹配", "AllEBillCommonCustomEvent_1", "imc-sim-service", new Object[0])));
        }
        for (DynamicObject rule : rules) {
            list.add(new SplitOrMergeRuleDTO(String.valueOf(rule.getLong("id")), rule.getString("name")));
        }
        return list;
    }

}
