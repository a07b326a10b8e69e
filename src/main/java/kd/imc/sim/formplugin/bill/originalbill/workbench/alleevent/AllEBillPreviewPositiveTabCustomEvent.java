/*
 * Handles the custom events and buttons of the positive (blue) invoice preview step in the
 * all-electronic invoicing workbench. customEvent routes two front-end events: queryPositiveBill
 * answers from persisted merge bills when the page cache holds repeatInit, and the other cases
 * delegate to AllEBillProcessPositiveTabCustomEvent. positiveIssue takes the unsaved merge bills,
 * their invoice JSON and their relations from the page cache. Under original-bill locks and one
 * transaction it saves invoices, merge bills, original-bill changes and three relation sets, then
 * can push the invoices to MQ. The page cache keys being_open_issue, invoiceIdPks and
 * save_mergebillPks are the state shared by positiveIssue, repeatIssue and positivePreStep.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 全电开票工作台预览正票页签事件处理
 *
 */
public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * 处理预览正票页签的自定义事件
     *
     * @param that       表单插件
     * @param customArgs 事件参数
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs customArgs) {
        String busiType = customArgs.getEventName();
        String param = customArgs.getEventArgs();
        switch (busiType) {
            case "preview/positive/queryPositiveBill":
                // With repeatInit set, the bills are read back from saved sim_merge_bill records;
                // otherwise the shared positive/negative query runs in the positive direction and
                // answers under this same event name.
                if (StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))) {
                    queryPositiveBill(that, param);
                } else {
                    new AllEBillProcessPositiveTabCustomEvent().queryPositiveOrNegativeBill(that, param, "positive", "preview/positive/queryPositiveBill");
                }

                break;
            case "preview/positive/queryInvoiceByBillId":
                // The event name is passed through so the delegated query replies to the same
                // front-end event.
                new AllEBillProcessPositiveTabCustomEvent().queryInvoiceByBillList(that, param, "preview/positive/queryInvoiceByBillId");
                break;
            default : break;
        }

    }

    private void queryPositiveBill(AbstractFormPlugin that, String param) {
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            JSONObject json = JSONObject.parseObject(param);
            // Each id in subIdList must parse as a long on the next line; a bad id throws
            // NumberFormatException, which the catch below turns into an error notification.
            List<String> subIdList = getSubIdList(mergeBillIdList, json);
            DynamicObject[] mergeBills = BusinessDataServiceHelper.load("sim_merge_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_merge_bill", true), new QFilter("id", "in", subIdList.stream().map(Long::parseLong).toArray()).toArray());
            // The reply echoes every request field and adds positiveBillList, all wrapped under
            // the "positive" key.
            Map<String, Object> map = new HashMap<>(json);
            map.put("positiveBillList", getHandlerList(Arrays.stream(mergeBills).collect(Collectors.toList())));
            returnMap.put("positive", map);
            updateCustomControl(that, returnMap, "preview/positive/queryPositiveBill");
        } catch (Exception e) {
            // On any failure the user sees the message and the control still gets an error update,
            // so the front end is not left waiting.
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, "preview/positive/queryPositiveBill");
        }
    }
    /**
     * 开始提交蓝票开票
     *
     * @param that
     */
    public void positiveIssue(AbstractFormPlugin that, boolean submit2Issue) {
        //防止重复提交
        if (StringUtils.isNotBlank(getPageCacheVal(that, "being_open_issue"))) {
            that.getView().showTipNotification(ResManager.loadKDString("开票申请单正在提交开票操作，请稍后重试。","AllEBillPreviewPositiveTabCustomEvent_0","imc-sim-service",new Object[0]));
            return;
        }

        // Re-entry guard for double clicks; the two early returns below and the finally block
        // clear it again.
        putPageCache(that, "being_open_issue", "being_open_issue");

        // In repeat mode nothing new is saved; the invoices cached earlier are only resent to MQ
        // when submit2Issue is true.
        if (StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))) {
            if (submit2Issue) {
                repeatIssue(that);
            }
            that.getPageCache().remove("being_open_issue");
            return;
        }
        List<String> savedMergeBillIdList = AllEBillWorkbenchCacheHelper.getSavedMergeBillIdList(that);
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        // Equal sizes mean every cached merge bill was already saved, so a second submission is
        // refused. Example: 3 cached and 3 saved gives the tip and a return.
        if (savedMergeBillIdList.size() == mergeBillIdList.size()) {
            that.getPageCache().remove("being_open_issue");
            that.getView().showTipNotification(ResManager.loadKDString("开票申请单已提交开票，不允许再次提交开票。","AllEBillPreviewPositiveTabCustomEvent_1","imc-sim-service",new Object[0]));
            return;
        }
        // Leaves only the unsaved merge bills. Example: cached [a, b, c] and saved [a] gives [b,
        // c], and only b and c are processed below.
        mergeBillIdList.removeAll(savedMergeBillIdList);
        // Keeps the source-to-merge relations whose target is one of the unsaved merge bills;
        // their distinct source bill numbers are what gets locked and later unlocked.
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMergeBillRelations(that).stream().filter(relation -> mergeBillIdList.contains(relation.gettBillId().toString())).collect(Collectors.toList());
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        List<DynamicObject> invoiceList = new ArrayList<>(8);

        // Every save below shares this transaction, so markRollback in the catch undoes invoices,
        // merge bills and relations together.
        try ( TXHandle tx = TX.required()) {
            try {

                // 原始单据加锁
                BillOperationLockUtil.getBillsLock(billNos, false, AllEBillWorkbenchCacheHelper.getCurrentOrg(that));

                List<BillRelationDTO> splitRelations = new ArrayList<>(mergeBillIdList.size());
                String currentAccount = getPageCacheVal(that, "currentAccount");
                // 得到源单取的对应关系
                JSONObject billNoMap = AllEBillWorkbenchCacheHelper.getCacheBillNoMap(that);
                JSONArray mergeBillArr = new JSONArray();
                JSONObject allInvoiceJson = new JSONObject();
                for (String mergeBillId : mergeBillIdList) {
                    // Each merge bill's JSON is read from the page cache under its own id and
                    // collected for saveMergeBill and the deviation step.
                    mergeBillArr.add(JSONObject.parseObject(getPageCacheVal(that, mergeBillId)));
                    JSONArray invoices = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that, mergeBillId));
                    JSONArray invRelationArr = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceRelations(that, mergeBillId));
                    for (int i = 0; i < invoices.size(); i++) {
                        JSONObject invoiceJson = invoices.getJSONObject(i);

                        // The first field over its length limit aborts the whole submission,
                        // because the thrown KDBizException reaches the rollback catch.
                        String errorMsg = dealCheckBuyerSellerInfoMethod(invoiceJson);
                        if(StringUtils.isNotBlank(errorMsg)){
                            throw new KDBizException(errorMsg);
                        }

                        // 填充运费行id
                        BillProcessTabUtil.setFreightsItemId(invoiceJson);
                        // 设置开票账号
                        invoiceJson.put("account",currentAccount);
                        // 根据明细拆分处理关系
                        BillProcessTabUtil.handleSplitByDetail(invoiceJson, invRelationArr, billNoMap, i+1);
                        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(invoiceJson, invoice);
                        invoiceList.add(invoice);
                    }
                    allInvoiceJson.put(mergeBillId, invoices);
                    // The relation array is copied into DTOs only after the invoice loop, so the
                    // DTOs include any changes the loop made to invRelationArr.
                    splitRelations.addAll(JSONArray.parseArray(invRelationArr.toJSONString(), BillRelationDTO.class));
                }
                // Extra entries with the same primary key in several invoices would clash on save,
                // so later copies get new ids first.
                dealDumplicateEntry(invoiceList);
                ImcSaveServiceHelper.save(invoiceList);

                // 处理原始单的偏差部分
                Object[] billIds = mergeRelations.stream().map(BillRelationDTO::getsBillId).toArray();
                DynamicObject[] originalBills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
                List<DynamicObject> originalBillList = Arrays.stream(originalBills).collect(Collectors.toList());
                // 偏差处理会同时修改传入的合并单和发票数据
                BillProcessTabUtil.doOriginalTaxDeviation(originalBillList ,mergeBillArr,allInvoiceJson,mergeRelations,splitRelations);
                // 非乐企渠道时更新开票账号和开票人
                if (!EnterpriseHelper.isLqptChannel(getPageCacheVal(that, "currentSalerTaxNo"))) {
                    // The drawer is looked up once from the first original bill's seller tax
                    // number and the current account, and then set on every original bill. This
                    // needs at least one loaded original bill.
                    String drawer = AllEleAuthHelper.getDrawerByAccount(originalBillList.get(0).getString("salertaxno"),currentAccount);
                    for (DynamicObject bill : originalBillList) {
                        bill.set("account", currentAccount);
                        bill.set("drawer",drawer);
                    }
                }

                // 把原始单的操作批次设置为蓝票批次
                String operateBatch = getPageCacheVal(that, "operatebatch") + "blue";
                for (DynamicObject originalBill : originalBills) {
                    originalBill.set("operatebatch", operateBatch);
                    // 综合状态为空、小于02或等于22时重置为02
                    String comprehensiveStatus = originalBill.getString("comprehensivestatus");
                    // Integer.parseInt("02") is 2, so blank, "00", "01" and "22" are reset to
                    // "02", while a value such as "05" stays as it is. A non-numeric status throws
                    // and rolls back.
                    if (StringUtils.isBlank(comprehensiveStatus) || Integer.parseInt(comprehensiveStatus) < Integer.parseInt("02") || Integer.parseInt(comprehensiveStatus) == Integer.parseInt("22")) {
                        originalBill.set("comprehensivestatus", "02");
                    }
                }
                // 保存合并单
                Map<Long, String> mergeBillId2BillNoMap = saveMergeBill(mergeBillArr);
                // 保存合并单-源单关系
                for (BillRelationDTO mergeRelation : mergeRelations) {
                    // In merge relations the merge bill is the target, so its number goes into the
                    // target bill number.
                    mergeRelation.settBillNo(mergeBillId2BillNoMap.get(mergeRelation.gettBillId()));
                }
                IssueInvoiceControlHelper.saveInvRelation(mergeRelations, "sim_mergebill_relation");
                // 保存合并单发票-发票明细关系
                for (BillRelationDTO splitRelation : splitRelations) {
                    // In split relations the merge bill is the source, so its number goes into the
                    // source bill number.
                    splitRelation.setsBillNo(mergeBillId2BillNoMap.get(splitRelation.getsBillId()));
                }
                IssueInvoiceControlHelper.saveInvRelation(splitRelations, "sim_merge_inv_relation");
                // 把源单-发票的关系转换成原始单-蓝票的关系
                List<BillRelationDTO> finallyRelation = BillInvoiceRelationHelper.mergeRelation(mergeRelations, splitRelations);
                // 根据最终关系设置原始单数据
                IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBillList,finallyRelation);
                // 保存最后的发票关系
                IssueInvoiceControlHelper.saveInvRelation(finallyRelation);

                // Storing invoice ids marks the step as done: positivePreStep then refuses to go
                // back, and repeatIssue reloads these invoices.
                putPageCache(that, "invoiceIdPks", invoiceList.stream().map(invoice -> String.valueOf(invoice.getLong("id"))).collect(Collectors.joining(",")));
                // Adding the new ids to the saved list makes the size check at the start of this
                // method reject a second click.
                savedMergeBillIdList.addAll(mergeBillId2BillNoMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet()));
                putPageCache(that, "save_mergebillPks", savedMergeBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));
                // Also disables the issue button so the same bills cannot be submitted again from
                // this view.
                that.getView().setEnable(Boolean.FALSE, "issue_positive");
            } catch (Throwable e) {
                // Throwable also catches lock and save failures; the return skips MQ submission,
                // so nothing is sent for rolled-back data.
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                return;
            } finally {
                that.getPageCache().remove("being_open_issue");
                // The source bill locks are released in finally, on success and on failure alike.
                BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(that).toString(),billNos);
            }
        }
        // MQ submission runs after the transaction block has closed. With submit2Issue false the
        // invoices are only saved and stay on this page.
        if (submit2Issue) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList.toArray(new DynamicObject[0]));
            // After submission the view moves to page index 3 and the result tab is filled for the
            // invoices just saved.
            setCurrentDisplay(that, Boolean.TRUE, 3, false);
            AllEBillIssueResultTabCustomEvent.getIssueResultMap(that, invoiceList.toArray(new DynamicObject[0]), true, "result/positive/showDetail", new HashMap<>(4));
        }
    }

    private String dealCheckBuyerSellerInfoMethod(JSONObject invoiceJson) {
        String invoiceType = invoiceJson.getString("invoicetype");
        // Length limits apply only to all-electronic invoice types; for any other type, null is
        // returned and no field is checked. Example: a 21-character buyer tax number returns the
        // message formatted with 20.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            String buyerName = invoiceJson.getString("buyername");
            if(StringUtils.isNotBlank(buyerName) && buyerName.length() > 100){
                String errorMsg = String.format(ResManager.loadKDString("购方名称的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_6", "imc-sim-service", new Object[0]), 100);
                return errorMsg;
            }
            String buyerTaxNo = invoiceJson.getString("buyertaxno");
            if(StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20){
                String errorMsg = String.format(ResManager.loadKDString("购方税号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_7", "imc-sim-service", new Object[0]), 20);
                return errorMsg;
            }
            String buyerBank = invoiceJson.getString("buyerbank");
            if(StringUtils.isNotBlank(buyerBank) && buyerBank.length() > 150){
                String errorMsg = String.format(ResManager.loadKDString("购方银行名称和账号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_8", "imc-sim-service", new Object[0]), 150);
                return errorMsg;
            }
            String buyerAccountNo = invoiceJson.getString("buyerbankacc");
            if(StringUtils.isNotBlank(buyerAccountNo) && buyerAccountNo.length() > 50){
                String errorMsg = String.format(ResManager.loadKDString("购方银行账号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_9", "imc-sim-service", new Object[0]), 50);
                return errorMsg;
            }
            String buyerAddress = invoiceJson.getString("buyeraddr");
            if(StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 120){
                String errorMsg = String.format(ResManager.loadKDString("购方地址和电话的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_10", "imc-sim-service", new Object[0]), 120);
                return errorMsg;
            }
            String buyerTel = invoiceJson.getString("buyertelno");
            if(StringUtils.isNotBlank(buyerTel) && buyerTel.length() > 20){
                String errorMsg = String.format(ResManager.loadKDString("购方电话的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_11", "imc-sim-service", new Object[0]), 20);
                return errorMsg;
            }
            String sellerName = invoiceJson.getString("salername");
            if(StringUtils.isNotBlank(sellerName) && sellerName.length() > 100){
                String errorMsg = String.format(ResManager.loadKDString("销方名称的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_12", "imc-sim-service", new Object[0]), 100);
                return errorMsg;
            }
            String sellerTaxNo = invoiceJson.getString("salertaxno");
            if(StringUtils.isNotBlank(sellerTaxNo) && sellerTaxNo.length() > 20){
                String errorMsg = String.format(ResManager.loadKDString("销方税号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_13", "imc-sim-service", new Object[0]), 20);
                return errorMsg;
            }
            String sellerBank = invoiceJson.getString("salerbank");
            if(StringUtils.isNotBlank(sellerBank) && sellerBank.length() > 150){
                String errorMsg = String.format(ResManager.loadKDString("销方银行名称和账号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_14", "imc-sim-service", new Object[0]), 150);
                return errorMsg;
            }
            String sellerAccountNo = invoiceJson.getString("salerbankacc");
            if(StringUtils.isNotBlank(sellerAccountNo) && sellerAccountNo.length() > 50){
                String errorMsg = String.format(ResManager.loadKDString("销方银行账号的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_15", "imc-sim-service", new Object[0]), 50);
                return errorMsg;
            }
            String sellerAddress = invoiceJson.getString("saleraddr");
            if(StringUtils.isNotBlank(sellerAddress) && sellerAddress.length() > 120){
                String errorMsg = String.format(ResManager.loadKDString("销方购方地址和电话的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_16", "imc-sim-service", new Object[0]), 120);
                return errorMsg;
            }
            String sellerTel = invoiceJson.getString("salertelno");
            if(StringUtils.isNotBlank(sellerTel) && sellerTel.length() > 20){
                String errorMsg = String.format(ResManager.loadKDString("销方电话的长度超过了:%s个字符", "AllEBillProcessNegativeTabCustomEvent_17", "imc-sim-service", new Object[0]), 20);
                return errorMsg;
            }
        }
        // Null means every checked field is within its limit.
        return null;
    }


    /**
     * Across all invoices the first extra entry with a given primary key keeps it, and each later
     * duplicate gets a fresh global id. Example: pks [5, 5, 7] become [5, new, 7].
     */
    private void dealDumplicateEntry(List<DynamicObject> invoiceList) {
        HashSet<Object> extraPks = new HashSet<>();
        for (DynamicObject invoice : invoiceList) {
            DynamicObjectCollection extraItems = invoice.getDynamicObjectCollection("extra");
            for (DynamicObject extraItem : extraItems) {
                if (extraPks.contains(extraItem.getPkValue())) {
                    extraItem.set("id", DBServiceHelper.genGlobalLongId());
                } else {
                    extraPks.add(extraItem.getPkValue());
                }
            }
        }

    }

    private void repeatIssue(AbstractFormPlugin that) {
        String invoiceIds = getPageCacheVal(that, "invoiceIdPks");
        // No cached invoice ids means nothing was saved yet, so there is nothing to resend.
        if (StringUtils.isBlank(invoiceIds)) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("id", "in", Splitter.on(",").splitToStream(invoiceIds).map(Long::parseLong).toArray()).toArray());
        // Only invoices whose issue status still equals the none code are resent, so invoices that
        // already moved on are not queued twice.
        DynamicObject[] issueInvoice = Arrays.stream(invoices).filter(invoice -> IssueStatusEnum.none.getCode().equals(invoice.getString("issuestatus"))).toArray(DynamicObject[]::new);
        IssueInvoiceMqHelper.submitInvoice2MQ(issueInvoice);
        setCurrentDisplay(that, Boolean.TRUE, 3, false);
        // The result tab is built from all cached invoices, not just the resent ones.
        AllEBillIssueResultTabCustomEvent.getIssueResultMap(that, invoices, true, "result/positive/showDetail", new HashMap<>(4));
    }

    /**
     * 保存合并单
     *
     * @param mergeBillArr 合并单数据
     * @return 合并单id与单据编号的映射
     */
    private Map<Long, String> saveMergeBill(JSONArray mergeBillArr) {
        // Both collections are sized to the number of merge bills, since there is one entry per
        // bill.
        Map<Long, String> mergeBill2BillNoMap = new HashMap<>(mergeBillArr.size());
        List<DynamicObject> mergeBillList = new ArrayList<>(mergeBillArr.size());
        for (int i = 0; i < mergeBillArr.size(); i++) {
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            // The merge bill, including its entry rows, is filled from the cached JSON, so its id
            // comes from that JSON and not from a new key.
            DynamicObjectUtil.json2DynamicObjectContainItems(mergeBillArr.getJSONObject(i), mergeBill, true);
            // The billno from the JSON is passed through MinusBillMatchHelper.getMergeBillNoFirst
            // before saving, and the map records that stored value.
            mergeBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
            mergeBillList.add(mergeBill);
            mergeBill2BillNoMap.put(mergeBill.getLong("id"), mergeBill.getString("billno"));
        }
        // All merge bills are saved in one call after they are built; the map is returned for the
        // relation bill numbers.
        ImcSaveServiceHelper.save(mergeBillList);
        return mergeBill2BillNoMap;
    }

    public void positivePreStep(AbstractFormPlugin that, String itemKey) {
        String invoiceIds = getPageCacheVal(that, "invoiceIdPks");
        // Once invoices were saved, going back is blocked, since edits on earlier steps could no
        // longer reach the saved invoices.
        if (StringUtils.isNotBlank(invoiceIds)) {
            that.getView().showTipNotification(ResManager.loadKDString("开票申请单已生成待开，无法返回上一步修改数据。","AllEBillPreviewPositiveTabCustomEvent_2","imc-sim-service",new Object[0]));
            return;
        }
        // The step index comes from the key's last character minus one. Example: a key ending in
        // "3" gives index 2. Only one trailing digit is read.
        int curIndex = Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1;
        setCurrentDisplay(that, itemKey.contains("positive"), curIndex, false);
        // The front end gets the parameters of the target page under the current tab through the
        // preStep event.
        updateCustomControl(that, getCurrentPageParams(getPageCacheVal(that, "currentTab"), curIndex), "preview/positive/preStep");
    }

}
