/*
 * Routes the positive-processing tab's front-end events by event name and answers each one through
 * the page cache and the custom control. nextStep takes invoices and split relations keyed by bill
 * id and caches them under "<id>invoice", "<id>count" and "<id>relation". It then totals the
 * counts over every cached merge bill id. queryInvoiceByBillList later reads those same keys back
 * for a single bill. queryPositiveOrNegativeBill rebuilds bill entities from per-id JSON already
 * in the cache. The dialog and confirm handlers first stash their parameter in the cache, then
 * show a form or confirm tagged with the event key.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @description: 工作台正数处理Tab标签的CustomEvent事件
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // The event name selects the handler and the event arguments are passed through unparsed;
        // names that match no case fall to default and do nothing.
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "process/positive/queryPositiveBill":
                queryPositiveOrNegativeBill(that, param, "positive", "process/positive/queryPositiveBill");
                break;
            case "process/positive/queryInvoiceByBillId":
                queryInvoiceByBillList(that, param, "process/positive/queryInvoiceByBillId");
                break;
            case "process/positive/changeSplitRule":
                // Split-rule and merge-deviation events are delegated to a new
                // BillProcessTabCustomEvent instance, keeping this tab's event key so the reply
                // goes back under it.
                new BillProcessTabCustomEvent().changeSplitRule(that, param, "process/positive/changeSplitRule");
                break;
            case "process/positive/queryMergeDeviation":
                new BillProcessTabCustomEvent().queryMergeDeviation(that, param, "process/positive/queryMergeDeviation");
                break;
            case "process/positive/openFixedQuantity":
                // Opens the fixed-quantity dialog with no parameters; no cache entry is written
                // for it.
                ViewUtil.openDialog(that, null, "sim_bill_fixed_quantity",
                        "process/positive/openFixedQuantity");
                break;
            case "process/positive/nextStep":
                nextStep(that, param);

                break;
            case "process/positive/queryBuyer":
                queryBuyer(that, param);
                break;
            case "process/positive/queryPlace":
                queryPlace(that, param);

                break;
            case "process/positive/changeSpecification":
                changeSpecification(that, param);
                break;
            default:
                break;
        }

    }

    private void changeSpecification(AbstractFormPlugin that, String param) {
        // The parameter is cached under page id + "changeSpecification" before the confirm is
        // shown, because the confirm itself carries only the event key.
        that.getPageCache().put(that.getView().getPageId() + "changeSpecification", param);

        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("是否应用于本发票其它项目名称相同的明细？", "AllEBillProcessPositiveTabCustomEvent_0", "imc-sim-service", new Object[0]), "process/positive/changeSpecification");
    }

    private void queryPlace(AbstractFormPlugin that, String param) {
        // The place lookup caches its parameter under page id + "queryPlace", while queryBuyer
        // goes through putPageCache with the event key, so the two use different key schemes.
        ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
        showParameter.setCloseCallBack(new CloseCallBack(that, "process/positive/queryPlace"));
        that.getPageCache().put(that.getView().getPageId() + "queryPlace", param);
        that.getView().showForm(showParameter);

    }

    private void queryBuyer(AbstractFormPlugin that, String param) {
        putPageCache(that, "process/positive/queryBuyer", param);
        // The buyer list is filtered for the current organisation; getCurrentOrg parses the cached
        // "currentOrg", so that entry must already hold a number.
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
        ViewUtil.openListPage(that, filter, "bdm_invice_title_strate","process/positive/queryBuyer");
    }

    private void nextStep(AbstractFormPlugin that, String param) {
        // The request must carry "invoices" as an object mapping bill id to an invoice array;
        // "invRealtion" is read under that exact key.
        JSONObject json = JSONObject.parseObject(param);
        JSONObject invoiceMap = json.getJSONObject("invoices");
        if (invoiceMap != null) {
            Set<Map.Entry<String, Object>> invoiceEntries = invoiceMap.entrySet();
            for (Map.Entry<String, Object> entry : invoiceEntries) {
                JSONArray invoiceList = (JSONArray)entry.getValue();
                // Prices in the whole array are converted to strings before the array is cached.
                PriceHelper.convertPrice2Str(invoiceList);
                for (Object o : invoiceList) {
                    JSONObject invJson = (JSONObject)o;
                    String issueType = invJson.getString("issuetype");
                    JSONArray extra = invJson.getJSONArray("extra");
                    // The remark starts with a space and each extra item adds "name:value ", so
                    // items A=1 and B=2 give " A:1 B:2 ". Only blue invoices with a non-empty
                    // extra array get "extraRemark".
                    StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                    if (IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)){
                        if (null != extra && extra.size() > 0){
                            for (Object extraItem : extra) {
                                JSONObject extraItemJson = (JSONObject)extraItem;
                                extraRemarkBuilder.append(extraItemJson.get("extrainfoname")).append(":")
                                        .append(extraItemJson.get("extrainfovalue")).append(" ");
                            }
                            invJson.put("extraRemark",extraRemarkBuilder.toString());
                        }
                    }
                }
                // An empty array is not cached, so whatever an earlier call stored for that bill
                // id stays in place.
                if (invoiceList.size() != 0) {
                    this.putPageCache(that, entry.getKey() + "invoice", invoiceList.toJSONString());
                    //蓝票数量
                    this.putPageCache(that, entry.getKey() + "count", String.valueOf(invoiceList.size()));
                }

            }
        }
        JSONObject invRealtionMap = json.getJSONObject("invRealtion");
        if (invRealtionMap != null) {
            Set<Map.Entry<String, Object>> relationEntries = invRealtionMap.entrySet();
            for (Map.Entry<String, Object> entry : relationEntries) {
                JSONArray invRelationList = (JSONArray)entry.getValue();
                if (invRelationList != null && invRelationList.size() != 0) {
                    this.putPageCache(that, entry.getKey() + "relation", invRelationList.toJSONString());
                }
            }
        }

        // The sum covers every id in "mergebillPks", not just the bills in this request, so counts
        // cached by earlier calls are included. Blank counts are skipped, and a non-numeric count
        // throws NumberFormatException.
        List<String> mergeBillId = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);

        int invoiceCount = 0;
        for (String billId : mergeBillId) {
            String billInvoiceCount = getPageCacheVal(that, billId + "count");
            if (StringUtils.isNotBlank(billInvoiceCount)) {
                invoiceCount += Integer.parseInt(billInvoiceCount);
            }
        }
        setCurrentDisplay(that, Boolean.TRUE, 2, false);
        Map<String,Object> params = getCurrentPageParams(getPageCacheVal(that, "currentTab"), 2);
        params.put("invoicecount", invoiceCount);

        // The same total is cached as "blueInvoiceCount" and sent to the page as "invoicecount".
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceCount));

        updateCustomControl(that,params, "process/positive/nextStepReturn");
    }


    /**
     * 查询待处理负数发票/正数合并清单的逻辑
     *
     * @param that
     * @param param
     */
    void queryPositiveOrNegativeBill(AbstractFormPlugin that, String param, String tab, String eventKey) {
        // Defaults to the positive merge-bill entity and id key; any tab value other than
        // "negative" keeps them.
        String tableId = "sim_merge_bill";
        String idCacheKey = "mergebillPks";

        boolean isNegative = "negative".equals(tab);
        if (isNegative) {
            tableId = "sim_match_bill";
            idCacheKey = "matchbillPks";
        }

        JSONObject json = JSONObject.parseObject(param);
        // The id key must hold a comma-separated string. It is split without trimming, so
        // pkList.size(), used later as the total, counts every piece.
        String mergePkksStr = getPageCacheVal(that, idCacheKey);
        List<String> pkList = Arrays.stream(mergePkksStr.split(",")).collect(Collectors.toList());

        Map<String, Object> returnMap = new HashMap<>(4);

        try {
            // A copy of the request JSON becomes the response body for this tab, with the bill
            // list added to it.
            Map<String, Object> map = new HashMap<>(json);

            List<String> subIdList = getSubIdList(pkList, json);

            List<DynamicObject> mergeOrMatchBills = new ArrayList<>(subIdList.size());
            for (String mergeOrMatchId : subIdList) {
                // Each selected id must have its bill cached as a JSON map under the bare id; the
                // map is copied into a new, empty entity of the chosen type.
                Map<String, Object> billMap = SerializationUtils.fromJsonString(getPageCacheVal(that, mergeOrMatchId), Map.class);
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(tableId);
                DynamicObjectUtil.map2DynamicObject(billMap, bill);
                mergeOrMatchBills.add(bill);
            }

            if (isNegative) {

                AllEBillTabCustomEvent tabCustomEvent = new AllEBillTabCustomEvent();

                List<Map<String, Object>> matchBillMaps = new ArrayList<>(subIdList.size());
                // One match bill can expand into several row maps, so the row list can end up
                // longer than subIdList.
                mergeOrMatchBills.forEach(bill -> matchBillMaps.addAll(tabCustomEvent.handleMatchBill(bill, true)));

                // 负数可匹配金额
                BigDecimal totalAmount = BigDecimal.ZERO;
                // 负数已匹配金额
                BigDecimal matchAmount = BigDecimal.ZERO;
                for (DynamicObject matchBill : mergeOrMatchBills) {
                    // Both amounts are rounded to 2 places HALF_UP before summing, and the matched
                    // amount is taken as absolute. For applyamount -100.00 and matchamount -30.00:
                    // total -100.00, match 30.00, matched label "-30.00", unmatched label
                    // "-70.00".
                    totalAmount = totalAmount.add(matchBill.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP));
                    matchAmount = matchAmount.add(matchBill.getBigDecimal("matchamount").setScale(2, RoundingMode.HALF_UP).abs());
                }
                putPageCache(that, "matchamountlabel", matchAmount.negate().toString());
                putPageCache(that, "unmatchamountlabel", totalAmount.add(matchAmount).setScale(2, RoundingMode.HALF_UP).toString());

                // These run only after both labels are written to the cache.
                setMatchBillMatchAmount(that);
                setMatchBillUnMatchAmount(that);

                map.put("negativeBillList", matchBillMaps);

                map.put("pks", AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
                // Pages hold 10 ids, so the count is a ceiling division: 25 ids gives 24/10+1 = 3,
                // and 10 ids gives 1.
                map.put("totalPage", (pkList.size() - 1) / 10 + 1);
                map.put("total", pkList.size());
            } else {
                map.put("positiveBillList", getHandlerList(mergeOrMatchBills));
            }
            returnMap.put(tab, map);
            updateCustomControl(that, returnMap, eventKey);

        } catch (Exception e) {
            // Any failure is shown as a notification and an error reply is sent. returnMap is
            // still empty unless the failure came from the final update.
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, eventKey);
        }
    }

    /**
     * pk is a bill id; its invoices come from the cache first. Only when the cache is blank and
     * "repeatInit" is set are they loaded through the merge relation table.
     */
    void queryInvoiceByBillList(AbstractFormPlugin that, String pk, String eventKey) {
        Map<String, Object> curInvoiceMap = new HashMap<>(4);
        String cacheBillInvoiceStr = AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that, pk);
        List<Map<String,Object>> list = new ArrayList<>(1);
        if(StringUtils.isNotBlank(cacheBillInvoiceStr)){
            list = SerializationUtils.fromJsonString(cacheBillInvoiceStr, List.class);
        }else if(StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))){
            //重新进入时缓存中没有蓝票，通过合并关系查询
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_merge_inv_relation", "tbillid", new QFilter("sbillid", "=", Long.parseLong(pk)).toArray());
            if(CollectionUtils.isNotEmpty(relations)){
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("id", "in", relations.stream().map(curr -> curr.getLong("tbillid")).toArray()).toArray());
                if(invoices != null && invoices.length != 0){
                    list = DynamicObjectUtil.dynamicObjects2ListMap(invoices, true);
                    // Loaded invoices are cached under "<pk>invoice", so the next call for this
                    // bill is served from the cache. If no invoices are found, the list stays
                    // empty.
                    this.putPageCache(that, pk + "invoice", SerializationUtils.toJsonString(list));
                }
            }
        }
        // Unlike nextStep, every invoice with a non-null extra list gets "extraRemark", whatever
        // its issue type; an empty list gives " ".
        for (Map<String, Object> map : list) {
            List<Map<String, Object>> extra = (List<Map<String, Object>>) map.get("extra");
            if (null != extra){
                StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                for (Map<String, Object> extraItem : extra) {
                    extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":")
                            .append(extraItem.get("extrainfovalue")).append(" ");

                }
                map.put("extraRemark",extraRemarkBuilder.toString());
            }
        }
        curInvoiceMap.put(pk, list);

        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("curInvoiceList", curInvoiceMap);

        String cacheBillInvoiceRelations = AllEBillWorkbenchCacheHelper.getCacheBillInvoiceRelations(that, pk);

        JSONObject invoiceRelationMap = new JSONObject();
        if (StringUtils.isNotBlank(cacheBillInvoiceRelations)) {
            // Relations stored as BillRelationDTO JSON contain the field "sBillId" and are
            // converted with relations2ListMap. Any other cached array is passed through as plain
            // JSON objects.
            if(cacheBillInvoiceRelations.contains("sBillId")){
                List<BillRelationDTO> relations = JSONArray.parseArray(cacheBillInvoiceRelations,BillRelationDTO.class);
                invoiceRelationMap.put(pk,relations2ListMap(relations));
            }else {

            JSONArray invRelationArr = JSONArray.parseArray(cacheBillInvoiceRelations);
            List<Map<String, Object>> relationList = new ArrayList<>(invRelationArr.size());
                for (int i = 0; i < invRelationArr.size(); i++) {
                    relationList.add(invRelationArr.getJSONObject(i));
                }
            invoiceRelationMap.put(pk, relationList);
        }
        } else {
            invoiceRelationMap.put(pk, new ArrayList(1));
        }
        returnMap.put("curInvoiceRelationMap", invoiceRelationMap);
        // The bill id is echoed back so the page can match the reply to the bill it asked about.
        returnMap.put("billId", pk);
        updateCustomControl(that, returnMap, eventKey);

    }

}
