/*
 * Shared base for the workbench's custom events: subclasses get helpers that copy page-cache
 * values into labels and send commands to the web custom control. setCurrentDisplay activates a
 * tab, shows either its positive or its negative panel, and records the highest index seen for
 * that side in the page cache. splitCacheAllEBill sends each merged bill through the split helper
 * and writes the merged bill, its invoices, its relations and the invoice count into the page
 * cache. It also returns invoice, relation and tax-deviation maps for the front end.
 * submitAndWriteInfoCode2MatchBill submits red confirmation bills, writes their info codes back to
 * matched bills, refreshes those cached bills and then assigns the bills whose submission
 * succeeded.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.OriginalBillAllEWorkbenchConstant;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * 全电发票工作台自定义事件父类
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent extends AbstractBillWorkbenchCustomEvent
        implements OriginalBillAllEWorkbenchConstant {

    protected static final Log LOGGER = LogFactory.getLog(AbstractAllEBillWorkbenchCustomEvent.class);

    /**
     * Public key name for the seller tax number, shared with other classes.
     */
    public static final String CURRENT_SALER_TAXNO = "currentSalerTaxNo";

    /**
     * Key under which getCurrentPageParams sends the active tab index to the front end.
     */
    public static final String CURRENT_DISPLAY = "currentDisplay";

    /**
     * Command name sent to the custom control when setCurrentDisplay dispatches to the web page.
     */
    protected static final String SET_CURRENT_DISPLAY = "setCurrentDisplay";

    /**
     * Keeps the highest positive tab index in the page cache under "positiveMaxIndex".
     */
    public static void setPositiveMaxIndex(AbstractFormPlugin that, int curIndex) {
        setMaxIndex(that, curIndex, "positiveMaxIndex");
    }

    public static void setNegativeMaxIndex(AbstractFormPlugin that, int curIndex) {
        setMaxIndex(that, curIndex, "negativeMaxIndex");
    }

    /**
     * Stores the larger of the cached value and curIndex. For example, cached "3" with curIndex 1
     * stores "3", and cached "1" with curIndex 4 stores "4". A blank cache value stores curIndex
     * as it is. A non-numeric cached value makes Integer.parseInt throw.
     */
    private static void setMaxIndex(AbstractFormPlugin that, int curIndex, String key) {
        String maxIndexStr = getPageCacheVal(that, key);
        if (StringUtils.isNotBlank(maxIndexStr)) {
            int maxIndex = Integer.parseInt(maxIndexStr);
            if (curIndex < maxIndex) {
                curIndex = maxIndex;
            }
        }
        putPageCache(that, key, String.valueOf(curIndex));
    }

    /**
     * 生成操作批次号
     *
     * @return 批次号
     */
    public String getOperateBatch() {
        // Result has the form "kppch_" + batch number + "_0001_", so a new batch number is fetched
        // on every call.
        return "kppch_" + UUID.getBatchNumber() + "_0001_";
    }

    /**
     * 正负票切换
     * @param isPositive
     * @param curIndex
     */
    public static void setCurrentDisplay(AbstractFormPlugin that, Boolean isPositive, int curIndex) {
        setCurrentDisplay(that, isPositive, curIndex, true);
    }

    /**
     * 正负票切换
     * @param isPositive
     * @param curIndex
     */
    public static void setCurrentDisplay(AbstractFormPlugin that, Boolean isPositive, int curIndex, boolean dispatchWeb) {
        // Tab keys are built from the index, so curIndex 2 activates "tab_2" and toggles
        // "flex_positive_2" and "flex_negative_2".
        Tab tab = that.getView().getControl("tabap");
        tab.activeTab("tab_" + curIndex);
        // isPositive is a boxed Boolean, so passing null throws when it is unboxed here.
        if (isPositive) {
            setPositiveMaxIndex(that, curIndex);
        } else {
            setNegativeMaxIndex(that, curIndex);
        }
        // The two setVisible calls get opposite flags, so exactly one of the two panels for this
        // index stays visible.
        that.getView().setVisible(isPositive, new String[]{"flex_positive_" + curIndex});
        that.getView().setVisible(!isPositive, new String[]{"flex_negative_" + curIndex});
        // With dispatchWeb false, only the server-side view and cache change, and no
        // SET_CURRENT_DISPLAY command reaches the custom control.
        if (dispatchWeb) {
            // The current tab value comes from the page cache key "currentTab", so it must have
            // been stored before this call.
            updateCustomControl(that, getCurrentPageParams(getPageCacheVal(that,"currentTab"), curIndex), SET_CURRENT_DISPLAY);
        }
    }

    public static Map<String, Object> getCurrentPageParams(String currentTab, int curIndex) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("currentTab", currentTab);
        param.put(CURRENT_DISPLAY, curIndex);
        return param;
    }

    /**
     * The count is the size of the cached bill id list. Unlike the other label setters, this one
     * does not check whether the control exists.
     */
    protected void setBillCountLabel(AbstractFormPlugin that) {
        Label billCountLabel = that.getControl("billcountlabel");
        billCountLabel.setText(String.valueOf(AllEBillWorkbenchCacheHelper.getCacheBillIdList(that).size()));
    }

    /**
     * Each label setter reads the page-cache entry whose key equals the control key, and does
     * nothing when the form lacks that control.
     */
    protected void setTotalAmountLabel(AbstractFormPlugin that) {
        Label totalAmountLabel = that.getControl("totalamountlabel");
        if (totalAmountLabel != null) {
            totalAmountLabel.setText(getPageCacheVal(that, "totalamountlabel"));
        }
    }

    protected void setItemCountLabel(AbstractFormPlugin that) {
        Label itemCountLabel = that.getControl("itemcountlabel");
        if (itemCountLabel != null) {
            itemCountLabel.setText(getPageCacheVal(that, "itemcountlabel"));
        }
    }

    protected void setMergeBillAmountLabel(AbstractFormPlugin that) {
        Label mergeBillAmountLabel = that.getControl("mergetotalamountlabel");
        if (mergeBillAmountLabel != null) {
            mergeBillAmountLabel.setText(getPageCacheVal(that, "mergetotalamountlabel"));
        }
    }

    protected void setMergeBillCountLabel(AbstractFormPlugin that) {
        Label mergeBillCountLabel = that.getControl("mergebillcountlabel");
        if (mergeBillCountLabel != null) {
            mergeBillCountLabel.setText(getPageCacheVal(that, "mergebillcountlabel"));
        }
    }

    protected void setMatchBillTotalAmount(AbstractFormPlugin that) {
        Label matchBillTotalAmountLabel = that.getControl("matchbillamountlabel");
        if (matchBillTotalAmountLabel != null) {
            matchBillTotalAmountLabel.setText(getPageCacheVal(that, "matchbillamountlabel"));
        }
    }

    protected void setMatchBillMatchAmount(AbstractFormPlugin that) {
        Label matchBillMatchAmountLabel = that.getControl("matchamountlabel");
        if (matchBillMatchAmountLabel != null) {
            matchBillMatchAmountLabel.setText(getPageCacheVal(that, "matchamountlabel"));
        }
    }

    protected void setMatchBillUnMatchAmount(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("unmatchamountlabel");
        if (matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "unmatchamountlabel"));
        }
    }

    protected void setProcessRelateRedconfirm(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("processrelateredconfirm");
        if (matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "processrelateredconfirm"));
        }
    }

    protected void setProcessRelateAmount(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("processrelateamount");
        if (matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "processrelateamount"));
        }
    }

    /**
     * 根据pageIndex和pageSize截取List
     *
     * @param pkList
     * @param json   pageIndex和pageSize
     * @param <T>
     * @return
     */
    protected <T> List<T> getSubIdList(List<T> pkList, JSONObject json) {
        // pageIndex is 1-based. With pageIndex 3 and pageSize 10, 20 items are skipped and items
        // 21–30 are returned. A page past the end yields an empty list, and a missing pageIndex or
        // pageSize throws on unboxing.
        int pageSize = json.getInteger("pageSize");
        return pkList.stream().skip((json.getInteger("pageIndex") - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
    }

    /**
     * 获取选择的进项发票信息
     *
     * @param param
     * @return
     */
    protected DynamicObjectCollection getMatchBillList(AbstractFormPlugin that, String param) {
        // An empty selection returns an empty collection without running a query.
        Set<Long> selectMatchBill = getSelectMatchBill(that, param);
        if (selectMatchBill.size() == 0) {
            return new DynamicObjectCollection();
        }
        // Only the id and matchtarget fields are loaded for the selected sim_match_bill records.
        return QueryServiceHelper.query("sim_match_bill", String.join(",", "id", "matchtarget"),
                new QFilter("id", "in", selectMatchBill).toArray());
    }

    /**
     * 获取选择的进项发票id集合
     *
     * @param param
     * @return
     */
    protected Set<Long> getSelectMatchBill(AbstractFormPlugin that, String param) {
        // When "all" is true, every cached match bill id is used; otherwise the "pks" array is
        // parsed. A missing "all" throws on unboxing. Because the result is a Set, duplicate ids
        // collapse into one.
        JSONObject jsonObject = JSONObject.parseObject(param);
        Boolean isAllSelect = jsonObject.getBoolean("all");
        Set<Long> matchBillIdSet;
        if (isAllSelect) {
            matchBillIdSet = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            matchBillIdSet = jsonObject.getJSONArray("pks").stream().map(billId -> Long.parseLong(billId.toString())).collect(Collectors.toSet());
        }
        return matchBillIdSet;
    }

    /**
     * 根据合并蓝票拆票，返回前端需要的发票List
     *
     * @param mergeResponse 合并蓝票Response
     * @return
     */
    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse) {
        // The default request asks for a split count of 1, with no other options set.
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        splitRequest.setNum(1);
        return splitCacheAllEBill(that, mergeResponse, splitRequest);
    }

    /**
     * 根据合并蓝票拆票，返回前端需要的发票List
     *
     * @param mergeResponse 合并蓝票Response
     * @param splitRequest  拆票请求
     * @return
     */
    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse,
                                                  SplitRequestDTO splitRequest) {
        long currentOrgId = AllEBillWorkbenchCacheHelper.getCurrentOrg(that);
        // for 返回的前端数据
        Map<String, List<Map<String, Object>>> invoiceMap = new HashMap<>(4);
        // 税差发票集合
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>(4);
        // limitAmountsDTO支持累加
        LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(true);
        // rule相同只用查询一次
        Map<String, DynamicObject> ruleMap = new HashMap<>(10);
        Map<String, List<Map<String, Object>>> invoiceRelationMap = new HashMap<>(4);
        // Sized to the number of merged bills. Each bill adds four entries, all flushed to the
        // page cache in one put after the loop.
        Map<String, String> mergeCacheMap = new HashMap<>(mergeResponse.getBills().size());
        // 一张合并蓝票，走一次拆票
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            mergeBill.set("orgid", currentOrgId);
            splitRequest.setBill(mergeBill);
            // 张数不等于1且固定张数时标签为1，否则用合并标签
            String mergeLabel = splitRequest.getNum() != 1 && splitRequest.getFixedNumber() ? "1" : mergeBill.getString("mergelable");
            // 传递限额情况
            splitRequest.setLimitAmounts(limitAmountsDTO);
            // 合并蓝票原票号
            splitRequest.setBillNoMap(mergeResponse.getBillNoMap());

            String ruleCode = splitRequest.getBill().getString("splitrule");
            // 非默认拆分规则时加载规则
            if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                DynamicObject rule = ruleMap.get(currentOrgId + ruleCode);
                if (rule == null) {
                    rule = SplitRuleHelper.getRuleByCode(currentOrgId, ruleCode);
                }
                ruleMap.put(currentOrgId + ruleCode, rule);
                splitRequest.setRuleObj(rule);
            } else {
                // splitRequest is reused across iterations, so the rule must be cleared here;
                // otherwise a default-rule bill would inherit the previous bill's rule.
                splitRequest.setRuleObj(null);
            }

            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(splitRequest);

            setMergeLabel(splitResponse, mergeLabel);
            List<Map<String, Object>> invoiceListMap = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());

            // 处理税差
            BigDecimal totalamount = mergeBill.getBigDecimal("totalamount");
            // Tax deviation is handled only for bills whose total amount is above zero. Bills with
            // a zero or negative total skip this step.
            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(), mergeBill,
                        mergeResponse.getRelations());
                // An empty JSON object means there is no deviation. Non-empty results are keyed by
                // their "id", so a repeated id overwrites the earlier entry.
                if (taxDeviationBill.size() != 0) {
                    taxDeviationBillMap.put(taxDeviationBill.getString("id"), taxDeviationBill);
                }
            }

            allEleSpecialData(mergeBill, invoiceListMap);
            // 设置组织id
            invoiceListMap.forEach(invoice -> invoice.put("orgid", currentOrgId + ""));
            invoiceMap.put(String.valueOf(mergeBill.getLong("id")), invoiceListMap);

            //存入缓存
            long mergeBillId = mergeBill.getLong("id");
            // Cache keys per merged bill are "<id>", "<id>invoice", "<id>relation" and
            // "<id>count". All values pass through encodeVal.
            mergeCacheMap.put(String.valueOf(mergeBillId), encodeVal(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill))));

            // 发票备注
            for (Map<String, Object> invMap : invoiceListMap) {
                List<Map<String, Object>> extra = (List<Map<String, Object>>) invMap.get("extra");
                if (null != extra && extra.size() > 0) {
                    StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                    for (Map<String, Object> extraItem : extra) {
                        extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":")
                                .append(extraItem.get("extrainfovalue")).append(" ");
                    }
                    invMap.put("extraRemark", extraRemarkBuilder.toString());
                }
            }
            // The relation list for the front end is keyed by the same merged-bill id string as
            // invoiceMap.
            invoiceRelationMap.put(String.valueOf(mergeBill.getLong("id")),
                    relations2ListMap(splitResponse.getRelations()));

            // Prices are converted after invoiceMap already holds this same list object. The
            // cached JSON is written afterwards, so the cache reflects the converted values.
            PriceHelper.convertInvoicePrice2Str(invoiceListMap);
            mergeCacheMap.put(mergeBillId + "invoice", encodeVal(SerializationUtils.toJsonString(invoiceListMap)));
            mergeCacheMap.put(mergeBillId + "relation", encodeVal(JSONObject.toJSONString(splitResponse.getRelations())));

            mergeCacheMap.put(mergeBillId + "count", encodeVal(String.valueOf(invoiceListMap.size())));
        }
        // Nothing reaches the page cache unless the loop finishes. An exception in any bill leaves
        // the cache unchanged.
        that.getPageCache().put(mergeCacheMap);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList", invoiceMap);
        returnMap.put("invoiceRelationMap", invoiceRelationMap);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }

    protected void negativeSelectAll(AbstractFormPlugin that, String param) {
        Map<String, Object> params = new HashMap<>(4);
        // Sends every cached match bill id under "pks"; the param argument is not read.
        params.put("pks", AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
        updateCustomControl(that, params, "process/negative/selectAll");
    }

    protected void submitAndWriteInfoCode2MatchBill(AbstractFormPlugin that, List<DynamicObject> redConfirms) {
        List<DynamicObject> successObj = new ArrayList<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            ApiResult submit = RedConfirmBillHelper.submit(redConfirm);
            // 空返回为成功
            if (submit == null) {
                successObj.add(redConfirm);
                // 推送邮箱
                RedConfirmBillMailHelper.sendEmailImm(redConfirm);
            }
        }
        // 将发票中的红字信息编号回写到进项发票；
        NegativeBillMatchHelper negativeBillMatchHelper = new NegativeBillMatchHelper();
        // Info codes are written back for every passed red confirmation, whether or not its submit
        // succeeded.
        DynamicObject[] bills = negativeBillMatchHelper.writeInfoCode2MatchBill(redConfirms);

        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : bills) {
            // 设置【发票综合状态】
            billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
            // 更新缓存
            putPageCache(that, String.valueOf(matchBill.getLong("id")), SerializationUtils.toJsonString(matchBill));
        }
        // 提交成功后进行红字发票分配
        if (successObj.size() > 0) {
            // The org and applicant of the first successful bill are used when assigning all
            // successful bills.
            new RedConfirmBillHelper().assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(successObj.get(0).get("org")), successObj.get(0).getString("applicant"), successObj);
        }
    }
}
