/*
 * Validates and saves the manual split/merge workbench for original bills. processNextStep checks
 * the proposed invoice layout from the page: positive totals, optional detail merging, zero and
 * negative lines, and a total with tax that matches the selected bills. It then either sends the
 * layout back to the custom control or asks the user whether negative rows should become discount
 * rows. On save, json2Array and dealWithSpiltInvoiceJson turn the page JSON into sim_vatinvoice
 * objects with fresh ids and relation records. Outside preview they also build merge bills and two
 * relation lists, update the original bills and write back the tax deviation. Page-cache keys such
 * as "treatmentHadEdit", "invRelations" and "sim_process_discount" carry state between the
 * next-step call and the later save.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitWorkBenchMergeHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

public class BillSplitWorkBenchUtil {
    private static final Log LOGGER = LogFactory.getLog(BillSplitWorkBenchUtil.class);

    /**
     * 拆分合并中的下一步
     */
    public static void processNextStep(AbstractFormPlugin that, String ars) {
        // Any exception below, including the KDBizException raised by the zero-amount and per-rate
        // checks, is logged, shown on the view and reported to the control as an error for
        // "process/nextstepcheck".
        try {
            JSONObject request = JSONObject.parseObject(ars);

            // Stops early with a message when the summed totals of all proposed invoices are not
            // positive; a blank result means the totals passed.
            String result = checkAmountBiggerThanZero(request);
            if (StringUtils.isNotBlank(result)) {
                that.getView().showErrorNotification(result);
                return;
            }

            // An empty map means the process-tab step produced nothing to continue with, so this
            // step ends quietly.
            Map<String, Object> processMap = BillProcessTabUtil.processnextstep(that, request);

            if (CollectionUtils.isEmpty(processMap)) {
                return;
            }

            // treatmentInvoiceList maps a merge-bill key to an array of invoices, each with an
            // "items" array; the request's relations are carried in processMap under the same
            // keys.
            JSONObject billInvoiceJson = (JSONObject) processMap.get("treatmentInvoiceList");
            processMap.put("invRealtion", request.get("invRealtion"));

            // 记录原始的拆分合并信息
            String originTreatmentInvoiceListStr = JSONObject.toJSONString(billInvoiceJson);
            //原始单据
            DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill"
                    , String.join(",", "invoiceamount", "totaltax", "totalamount", "systemsource", "splitormergeflag")
                    , new QFilter("id", "in", request.getJSONArray("billIds").stream().map(json -> Long.parseLong(String.valueOf(json))).toArray()).toArray());

            // 原始单价税合计总和
            BigDecimal allAmount = BigDecimal.ZERO;
            // Running sums over the selected original bills of amount, tax and total with tax; the
            // last one is compared with the merged invoice further down.
            BigDecimal allTax = BigDecimal.ZERO;
            BigDecimal allTaxAmount = BigDecimal.ZERO;
            for (DynamicObject originalBill : originalBills) {
                allAmount = allAmount.add(originalBill.getBigDecimal("invoiceamount"));
                allTax = allTax.add(originalBill.getBigDecimal("totaltax"));
                allTaxAmount = allTaxAmount.add(originalBill.getBigDecimal("totalamount"));
            }

            // Decides whether the bills' detail rows are merged, either from the user's choice or
            // from the first bill's split/merge flag.
            boolean mergeBillDetail = getMergeBillDetailFlag(request, originalBills);

            if (mergeBillDetail) {
                try {
                    // The merge helper recalculates the invoice JSON; a MsgException means the
                    // merged tail difference is too large, and the user gets a commit-style
                    // message instead of the generic error path.
                    billInvoiceJson = BillSplitWorkBenchMergeHelper.dynamicObjectCount(that, billInvoiceJson, request.getString("jqbh"), request, allAmount);
                    // Relation ids are remapped to merged item ids only while the treatment is
                    // unedited; after an edit, save-time handling rebuilds the relations per
                    // original bill.
                    if (StringUtils.isBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"))) {
                        dealInvRelation(processMap, billInvoiceJson);
                    }
                } catch (MsgException e) {
                    that.getView().showMessage(
                            ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "BillSplitWorkBenchUtil_0", "imc-sim-service", new Object[0]),
                            e.getErrorMsg(),
                            MessageTypes.Commit);
                    return;
                }
            }

            // Throws on any zero-amount row; otherwise false means at least one negative ordinary
            // row or an oversized discount row remains.
            boolean itemIsAllLargeZero = checkDetailItemIsLargeZero(billInvoiceJson);
            if (itemIsAllLargeZero) {
                // Success path: the relations are cached as "invRelations" for json2Array to read
                // on save, zero-tax display is applied, and the control is updated.
                AbstractBillWorkbenchCustomEvent.putPageCache(that, "invRelations", SerializationUtils.toJsonString(processMap.get("invRealtion")));
                ZeroTaxRateShowHelper.dealProcessInvoiceAndItem(processMap);
                AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/nextstepcheck");
                return;
            }

            // Without detail merging, negative rows cannot be offset, so the step is refused.
            if (!mergeBillDetail) {
                that.getView().showErrorNotification(
                        ResManager.loadKDString("当前所选的明细商品行存在未合并的非正数行，请调整明细后再操作", "BillSplitWorkBenchUtil_1", "imc-sim-service", new Object[0]));
                return;
            }

            // Only the first invoice under the first key is compared with the bills' total with
            // tax; compareTo ignores scale, so 100.0 and 100.00 match.
            JSONObject invoice = billInvoiceJson.getJSONArray(billInvoiceJson.keySet().toArray(new String[0])[0]).getJSONObject(0);

            if (allTaxAmount.compareTo(invoice.getBigDecimal("totalamount")) != 0) {
                that.getView().showErrorNotification(
                        ResManager.loadKDString("价税合计与原值不一致，请修改后提交。", "BillSplitWorkBenchUtil_2", "imc-sim-service", new Object[0]));
                return;
            }
            // Throws if any tax-rate group of the merged items sums to zero or below.
            checkMergeBillDetialIsLargeZero(billInvoiceJson);

            // Totals are rounded half-up to two decimals for display, e.g. 10.005 becomes "10.01".
            processMap.put("allAmount", allAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

            processMap.put("allTax", allTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

            processMap.put("allTaxAmount", allTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

            // 存储原始的拆分合并数据
            processMap.put("origin_treatmentInvoiceList", JSONObject.parseObject(originTreatmentInvoiceListStr));
            // The whole processMap, including the untouched pre-merge copy of the invoice list, is
            // cached for the discount flow that the confirmation callback
            // "sim_process_discounttip" continues.
            AbstractBillWorkbenchCustomEvent.putPageCache(that, "sim_process_discount", SerializationUtils.toJsonString(processMap));
            ViewUtil.openNormalConfirm(that,
                    String.format(ResManager.loadKDString("单据中的负数行无法被合并冲抵，是否手动指定负数行作为正数行的折扣行进行开票？%s如不指定，请重新调整单据后提交开票。", "BillSplitWorkBenchUtil_10", "imc-sim-service", new Object[0]), System.lineSeparator()),
                    "sim_process_discounttip");

        } catch (Exception e) {
            LOGGER.error("手工处理合并点击下一步失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(that, e);
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "process/nextstepcheck");
        }
    }

    //非KINGDEE_FI来源按用户勾选的头或明细合并，否则按单据的拆合标志
    private static boolean getMergeBillDetailFlag(JSONObject request, DynamicObject[] originalBills) {
        // Only the first loaded bill decides for the whole selection, both for its source and for
        // its flag.
        if (!"KINGDEE_FI".equals(originalBills[0].getString("systemsource"))) {
            return request.getBoolean("mergeBill");
        }
        // Flag values "2" and "3" select detail merging; any other value, null included, gives
        // false.
        String splitOrMergeFlag = originalBills[0].getString("splitormergeflag");
        return "2".equals(splitOrMergeFlag) || "3".equals(splitOrMergeFlag);
    }

    /**
     * 处理明细合并之后明细之间的映射关系
     * 因为单据之间的明细会合并，但是手工合并时保存的页面明细信息带有合并之前的明细id
     */
    private static void dealInvRelation(Map<String, Object> processMap, JSONObject billInvoiceJson) {
        // Mutates the relation objects inside processMap in place; a relation is retargeted when
        // its tdetailid is a substring of a merged item id, so a merged id such as "a_b" would
        // absorb relations with tdetailid "a" or "b".
        JSONObject relationJson = (JSONObject) processMap.get("invRealtion");
        Set<String> mergeBillIdSet = billInvoiceJson.keySet();
        for (String mergeBillId : mergeBillIdSet) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(mergeBillId);
            JSONArray relationArr = relationJson.getJSONArray(mergeBillId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    String itemId = item.getString("id");
                    for (int i = 0; i < relationArr.size(); i++) {
                        JSONObject relation = relationArr.getJSONObject(i);
                        if (itemId.contains(relation.getString("tdetailid"))) {
                            relation.put("tdetailid", itemId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 单据明细合并需要注意，如果合并后同税率的金额合计不大于0则不允许
     */
    private static void checkMergeBillDetialIsLargeZero(JSONObject billInvciceJson) {
        // Items of each invoice are grouped by the taxrate string and their amounts summed; e.g.
        // rate "0.13" with rows 100 and -100 sums to 0 and throws with "13.00%", since 0.13 × 100
        // keeps scale 2.
        Set<String> billIdSet = billInvciceJson.keySet();
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvciceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                JSONArray items = invoice.getJSONArray("items");
                Map<String, List<JSONObject>> groupItems = items.stream()
                        .map(item -> (JSONObject) item)
                        .collect(Collectors.groupingBy(item -> item.getString("taxrate")));
                Set<Map.Entry<String, List<JSONObject>>> entries = groupItems.entrySet();
                for (Map.Entry<String, List<JSONObject>> entry : entries) {
                    BigDecimal sumAmount = entry.getValue().stream().map(item -> item.getBigDecimal("amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sumAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("税率%s合并后同税率负数行大于正数行，请调整明细后再操作", "BillSplitWorkBenchUtil_5", "imc-sim-service", new Object[0]),
                                new BigDecimal(entry.getKey()).multiply(new BigDecimal("100")).toString() + "%"));
                    }
                }
            }
        }
    }

    /**
     * 手动拆分合并后保存：根据传进来的单据获取每个单据所对应的数据锁
     */
    public static boolean checkLookBillNos(JSONObject jsonArs) {
        // Gathers the billno of every invBill entry and locks them together under the org of the
        // first entry, so invBill must be non-empty; previewDataSave is passed through to the lock
        // call.
        JSONArray invBill = jsonArs.getJSONArray("invBill");
        List<String> billNos = Lists.newArrayListWithCapacity(invBill.size());
        long org = invBill.getJSONObject(0).getLong("orgid");
        for (int i = 0; i < invBill.size(); i++) {
            JSONObject inv = invBill.getJSONObject(i);
            billNos.add(inv.getString("billno"));
        }
        return BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), org);
    }

    /**
     * 为了保存，将页面传递的参数处理为发票和关系的结构，便于保存
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // The treatment counts as edited when the page cache holds any non-blank
        // "treatmentHadEdit" value.
        boolean treatmentHadEdit = StringUtils.isNotBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"));
        // "invRelations" is the relation JSON cached by processNextStep on its success path.
        Map<String, Object> dealMap = dealWithSpiltInvoiceJson(treatmentHadEdit, jsonArs, AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "invRelations"));
        // The invoices and relations as mutated by the save (new ids, numbers, retargeted
        // relations) are cached so the page can be reset from them.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetJson", ((JSONObject) dealMap.get("invoices")).toJSONString());
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetRelation", ((JSONObject) dealMap.get("invRealtion")).toJSONString());
        return (Map<String, List<DynamicObject>>) dealMap.get("resultMap");
    }


    /**
     * Builds one sim_vatinvoice per invoice in the page JSON, filling in terminal data and, for
     * new invoices, fresh ids. Outside preview it also loads the original bills, builds merge
     * bills and relation lists, marks the bills and saves the invoice relations. It returns the
     * mutated invoices, the relations and a result map of entity lists.
     */
    public static Map<String, Object> dealWithSpiltInvoiceJson(boolean treatmentHadEdit, JSONObject jsonArs, String invRelationStr) {

        Map<String, Object> reuslt = Maps.newHashMapWithExpectedSize(8);

        JSONObject invoices = jsonArs.getJSONObject("invoices");
        JSONArray originalBills = jsonArs.getJSONArray("invBill");

        JSONObject invRealtion = JSONObject.parseObject(invRelationStr);

        // Without edits, only bills referenced by some relation's sbillid are kept, so a selected
        // but unused bill gets no merge relation or status change here.
        if (!treatmentHadEdit) {
            originalBills = checkOriginalBillIsUse(originalBills, invRealtion);
        }

        List<DynamicObject> invoiceList = Lists.newArrayListWithCapacity(8);

        AllEBillTabCustomEvent customEvent = new AllEBillTabCustomEvent();
        // The operate batch becomes the prefix of each merge bill's originbillseq.
        String operateBatch = customEvent.getOperateBatch();
        BigDecimal invoiceTotalTax = BigDecimal.ZERO;
        for (String mergeBillId : invoices.keySet()) {
            JSONArray invoiceArr = invoices.getJSONArray(mergeBillId);
            // Each invoice JSON is mutated in place, so the changes also appear in the "invoices"
            // entry returned to the caller.
            for (Object invoiceObj : invoiceArr) {
                JSONObject invoice = (JSONObject) invoiceObj;
                invoice.put("jqbh", jsonArs.getString("jqbh"));
                invoice.put("terminalno", jsonArs.getString("terminalNo"));
                invoice.put("account", jsonArs.getString("currentAccount"));

                // 手动保存需要单独处理部分
                handleSplitByDetail(treatmentHadEdit, invoice, originalBills, invRealtion, mergeBillId);


                // Tax is summed after handleSplitByDetail has run and is used only for the
                // tax-deviation write-back of an edited treatment.
                invoiceTotalTax = invoiceTotalTax.add(invoice.getBigDecimal("totaltax"));

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");

                DynamicObjectUtil.json2DynamicObjectContainItems(invoice, dynamicObject, true);

                // Audit and issuance fields are cleared so every built invoice starts as not yet
                // issued, with the current time as createtime.
                dynamicObject.set("auditor", 0L);
                dynamicObject.set("auditdate", null);
                dynamicObject.set("invoicecode", "");
                dynamicObject.set("invoiceno", "");
                dynamicObject.set("issuetime", null);
                dynamicObject.set("invoicestatus", "");
                dynamicObject.set("createtime", new Date());
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");

                // Zero-tax marks and simplified goods names are applied per item after the JSON
                // has been copied in.
                for (DynamicObject item : items) {
                    ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                    SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
                }

                invoiceList.add(dynamicObject);
            }
        }

        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);

        List<DynamicObject> relations;

        // A real save loads the bills and builds merge data; a preview only returns an empty
        // relation list alongside the invoices.
        if (!jsonArs.getBoolean("previewDataSave")) {
            // Loads the full sim_original_bill objects, in the filtered invBill order, for status
            // and relation updates.
            DynamicObject[] originalBillArr = BusinessDataServiceHelper.load(originalBills.stream().map(billObj -> ((JSONObject) billObj).getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            List<DynamicObject> originalBillList = Stream.of(originalBillArr).collect(Collectors.toList());
            // 给发票上打上预制单号
            for (DynamicObject invoice : invoiceList) {
                // Every invoice takes the billno of the first loaded bill as batchbelong, and
                // merge bills later copy it as their billno, so this must run before
                // setMegerBillAndRelation.
                invoice.set("batchbelong", originalBillList.get(0).get("billno"));
            }

            List<BillRelationDTO> invRelationDTOS = Lists.newArrayList();
            // Flattens the relation arrays of all merge-bill keys into one DTO list.
            for (String invs : invRealtion.keySet()) {
                JSONArray invsArr = invRealtion.getJSONArray(invs);
                invRelationDTOS.addAll(JSONArray.parseArray(invsArr.toJSONString(), BillRelationDTO.class));
            }
            setMegerBillAndRelation(operateBatch, resultMap, invoiceList, originalBillList, invRelationDTOS);
            // After the merge data is built, the original bills are updated from the same relation
            // DTOs.
            IssueInvoiceControlHelper.setSplitOriginalBillByInvRelation(originalBillList, invRelationDTOS);

            // Only an edited treatment writes the tax difference back to the original bills.
            if (treatmentHadEdit) {
                writeBackTaxdeviation(originalBillList, invoiceTotalTax);
            }

            // The saved invoice relations are returned under "relations".
            relations = IssueInvoiceControlHelper.saveInvRelation(invRelationDTOS);
            resultMap.put("relations", relations);
        } else {
            resultMap.put("relations", new ArrayList<>(1));
        }

        // redInfoList is always empty here; the merge-bill lists exist in resultMap only outside
        // preview.
        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", new ArrayList<>(1));

        reuslt.put("invoices", invoices);
        reuslt.put("invRealtion", invRealtion);
        reuslt.put("resultMap", resultMap);
        return reuslt;
    }


    /**
     * Copies each invoice into a sim_merge_bill with pre-generated ids and links merge items to
     * invoice items in sim_merge_inv_relation. Original-to-invoice DTOs become
     * sim_mergebill_relation records retargeted to the merge bill, and the original bills are
     * marked pending with the batch.
     */
    private static void setMegerBillAndRelation(String operateBatch, Map<String, List<DynamicObject>> resultMap, List<DynamicObject> invoiceList, List<DynamicObject> originalBillList, List<BillRelationDTO> invRelationDTOS) {
        List<DynamicObject> mergeList = new ArrayList<>(invoiceList.size());
        List<DynamicObject> splitRelationList = Lists.newArrayList();
        List<DynamicObject> mergeRelationList = Lists.newArrayList();

        Map<String, List<BillRelationDTO>> invRelationMap = new HashMap<>(invRelationDTOS.size());

        // DTOs are indexed by target bill id concatenated with target detail id, e.g. bill 11 and
        // detail 22 give "1122"; several DTOs may share one key.
        for (BillRelationDTO dto : invRelationDTOS) {
            String mapKey = dto.gettBillId() + "" + dto.gettDetailId();
            List<BillRelationDTO> dtoList = invRelationMap.get(mapKey);
            if (dtoList == null) {
                dtoList = Lists.newArrayList();
            }
            dtoList.add(dto);
            invRelationMap.put(mapKey, dtoList);
        }
        // One merge-bill id is generated per invoice, indexed in the same order as invoiceList.
        long[] mergeBillIds = DBServiceHelper.genLongIds("sim_merge_bill", invoiceList.size());
        // 把发票转成合并单存入原始单据
        for (int invoiceIndex = 0; invoiceIndex < invoiceList.size(); invoiceIndex++) {
            DynamicObject invoice = invoiceList.get(invoiceIndex);
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.copyDynamicObject(invoice, mergeBill);
            // All merge bills of one save share originbillseq, the operate batch plus "blue",
            // which is later copied to the original bills.
            mergeBill.set("originbillseq", operateBatch + "blue");
            mergeBill.set("billno", invoice.get("batchbelong"));
            mergeBill.set("id", mergeBillIds[invoiceIndex]);

            DynamicObjectCollection mergeItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");

            DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
            // Item ids are drawn from the same sequence, one per invoice item.
            long[] mergeBillItemIds = DBServiceHelper.genLongIds("sim_merge_bill", invoiceItems.size());

            // 合并单明细拿到后要拼装关系表
            for (int itemIndex = 0; itemIndex < invoiceItems.size(); itemIndex++) {
                DynamicObject invoiceItem = invoiceItems.get(itemIndex);

                DynamicObject mergeItem = mergeItems.addNew();
                DynamicObjectUtil.copyDynamicObject(invoiceItem, mergeItem);
                mergeItem.set("id", mergeBillItemIds[itemIndex]);
                // 发票和合并单关系补齐
                DynamicObject splitRelation = BusinessDataServiceHelper.newDynamicObject("sim_merge_inv_relation");
                splitRelation.set("sbillid", mergeBill.getLong("id"));
                splitRelation.set("sbillno", mergeBill.getString("billno"));
                splitRelation.set("sdetailid", mergeItem.getLong("id"));
                splitRelation.set("tbillid", invoice.getLong("id"));
                splitRelation.set("tbillno", invoice.getString("billno"));
                splitRelation.set("tdetailid", invoiceItem.getLong("id"));

                splitRelation.set("amount", invoiceItem.getBigDecimal("amount"));
                splitRelation.set("tax", invoiceItem.getBigDecimal("tax"));
                splitRelation.set("num", invoiceItem.getBigDecimal("num"));
                splitRelation.set("price", invoiceItem.getBigDecimal("unitprice"));
                splitRelationList.add(splitRelation);

                // 原始单据和发票关系处理
                List<BillRelationDTO> invRelationList = invRelationMap.get(invoice.getLong("id") + "" + invoiceItem.getLong("id"));

                if (invRelationList != null) {
                    for (BillRelationDTO invRelation : invRelationList) {
                        // 原始表关系放到合并表
                        DynamicObject mergeRelation = BusinessDataServiceHelper.newDynamicObject("sim_mergebill_relation");
                        DynamicObjectUtil.bean2DynamicObject(invRelation, mergeRelation);
                        mergeRelation.set("tbillid", mergeBill.getLong("id"));
                        mergeRelation.set("tbillno", mergeBill.getString("billno"));
                        mergeRelation.set("tdetailid", mergeItem.getLong("id"));
                        mergeRelationList.add(mergeRelation);
                    }
                }
            }
            mergeList.add(mergeBill);
        }

        // 修改原始单据的状态为发票待开
        for (DynamicObject original : originalBillList) {
            String status = original.getString("comprehensivestatus");
            if (!"08".equals(status) && !"09".equals(status)) {
                original.set("comprehensivestatus", "02");
            }
            original.set("operatebatch", mergeList.get(0).getString("originbillseq"));
        }

        // The three lists are added to the caller's result map for saving.
        resultMap.put("sim_merge_bill", mergeList);
        resultMap.put("sim_merge_inv_relation", splitRelationList);
        resultMap.put("sim_mergebill_relation", mergeRelationList);
    }

    /**
     * 对原始单据的尾差进行处理
     *
     * @param originalBillList
     */
    public static void writeBackTaxdeviation(List<DynamicObject> originalBillList, BigDecimal invoiceTotalTax) {
        // Reloads the bills with only the fields needed.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "confirmstate", "totaltax", "maintaxdeviation"),
                new QFilter("id", "in", originalBillList.stream().map(bill -> bill.getLong("id")).toArray()).toArray());
        // e.g. bills with tax 13.00 and 6.01 give 19.01; invoices with tax 19.00 leave a deviation
        // of 0.01.
        BigDecimal billTotalTax = Stream.of(bills).map(billItem -> billItem.getBigDecimal("totaltax")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The whole deviation goes to the bill with the largest totaltax, 13.00 in that example;
        // the other bills keep their stored value.
        Stream.of(bills)
                .max(Comparator.comparing(o -> o.getBigDecimal("totaltax")))
                .ifPresent(maxTaxBill -> maxTaxBill.set("maintaxdeviation", billTotalTax.subtract(invoiceTotalTax)));
        for (DynamicObject bill : bills) {
            // Every reloaded bill is marked with confirm state "2" before the batch update.
            bill.set("confirmstate", "2");
        }
        ImcSaveServiceHelper.update(bills);
    }


    /**
     * 根据不同的合并方式处理
     */
    private static void handleSplitByDetail(boolean treatmentHadEdit, JSONObject invoice, JSONArray originalBill, JSONObject invRealtion, String mergeBillId) {
        // Only invoices whose page id starts with "items" are treated as new; others pass through
        // unchanged.
        String invoiceId = invoice.getString("id");
        if (!invoiceId.trim().startsWith("items")) {
            return;
        }
        // 新单赋值
        Object org = originalBill.getJSONObject(0).get("orgid");
        // A new invoice gets a generated billno, order number, global id, write-back statuses and
        // the current user as invoicing operator.
        invoice.put("billno", "200_" + UUID.getBatchNumber() + "_0001");
        invoice.put("orderno", UUID.next());
        invoice.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
        invoice.put("issuewritebackstatus", "0");
        invoice.put("abolishwritebackstatus", "2");
        invoice.put("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        JSONArray jsonArray = invoice.getJSONArray("items");
        Map<String, String> webId2DbId = new HashMap<>(jsonArray.size());

        // Items are renumbered from 0 and given new ids, keeping a map from page id to new id for
        // the relation rewrite.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject itemJSON = jsonArray.getJSONObject(i);
            itemJSON.put("seq", i);
            String newItemId = String.valueOf(DBServiceHelper.genGlobalLongId());
            webId2DbId.put(itemJSON.getString("id"), newItemId);
            itemJSON.put("id", newItemId);
        }

        if (treatmentHadEdit) {
            // 编辑过以后，直接把所有关系都建过去就行了 新增关系
            JSONArray newRelationArr = new JSONArray();
            for (Object invBillObj : originalBill) {
                JSONObject bill = (JSONObject) invBillObj;
                JSONObject newRelation = new JSONObject();
                newRelation.put("sbillid", bill.get("id"));
                newRelation.put("sbillno", bill.get("billno"));
                newRelation.put("tbillid", invoice.get("id"));
                newRelation.put("tbillno", invoice.getString("billno"));
                newRelation.put("ttable", "sim_vatinvoice");
                newRelation.put("orgid", org);
                newRelationArr.add(newRelation);
            }
            invRealtion.put(mergeBillId, newRelationArr);
        } else {
            // 没编辑过 拿原始的数据单据关联关系，保留引用可以获取到相同的
            JSONArray relationArr = invRealtion.getJSONArray(mergeBillId);
            for (Object relationObj : relationArr) {
                JSONObject relationJson = (JSONObject) relationObj;
                String tDetialId = webId2DbId.get(relationJson.getString("tdetailid"));
                // A relation is moved only when it targets this invoice's old page id and its
                // detail id was remapped above.
                if (relationJson.get("tbillid").equals(invoiceId) && StringUtils.isNotBlank(tDetialId)) {
                    relationJson.put("tbillid", invoice.get("id"));
                    // 没编辑过 明细关联详细关系要做分离
                    relationJson.put("tdetailid", tDetialId);
                    // 发票单各种属性的处理
                    relationJson.put("tbillno", invoice.getString("billno"));
                    relationJson.put("orgid", org);
                }
            }
        }
    }


    /**
     * 查找单据是否使用到了此关系
     *
     * @param billInv
     * @param invRealtion
     */
    public static JSONArray checkOriginalBillIsUse(JSONArray billInv, JSONObject invRealtion) {
        // Collects every sbillid across all relation arrays, as strings.
        List<JSONArray> relationList = invRealtion.values().stream().map(relation -> (JSONArray) relation).collect(Collectors.toList());
        Set<String> billIds = relationList.stream().flatMap(Collection::stream).map(relation -> ((JSONObject) relation).getString("sbillid")).collect(Collectors.toSet());
        JSONArray result = new JSONArray();
        for (int i = 0; i < billInv.size(); i++) {
            JSONObject inv = billInv.getJSONObject(i);
            // Ids are compared as strings, and the kept bills stay in their input order.
            if (billIds.contains(inv.getString("id"))) {
                result.add(inv);
            }
        }
        return result;
    }

    /**
     * 拆合明细大于0校验
     *
     * @param billInvciceJson
     */
    public static boolean checkDetailItemIsLargeZero(JSONObject billInvciceJson) {
        // Scans every item of every invoice; a zero amount throws at once, naming the goods.
        Set<String> billIdSet = billInvciceJson.keySet();
        boolean result = true;
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvciceJson.getJSONArray(billId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                        // 明细合并后金额不能为0，商品名称为[%s]
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("明细合并后金额不能为0，商品名称为[%s]", "BillSplitWorkBenchUtil_6", "imc-sim-service", new Object[0]),
                                item.getString("goodsname")));
                    }
                    // 折扣行绝对值大于前一行（被折扣行）金额，或非折扣行为负数时，不能生成
                    if ("1".equals(item.getString("rowtype"))) {
                        // A discount row (rowtype "1") is checked against the row just before it:
                        // previous 50 with discount -60 gives false, while -50 passes.
                        JSONObject beDiscountItem = items.getJSONObject(itemIndex - 1);
                        if (beDiscountItem.getBigDecimal("amount").compareTo(item.getBigDecimal("amount").abs()) < 0) {
                            result = false;
                        }
                    } else if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) < 0) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 校验下一步的金额都是要大于0的
     *
     * @param request
     */
    public static String checkAmountBiggerThanZero(JSONObject request) {
        // An empty string means all three checks passed.
        String result = "";

        // "data" uses the same shape as the invoice JSON: key to array of invoices, each with
        // header totals.
        JSONObject billInvoiceJson = request.getJSONObject("data");

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        for (String billId : billInvoiceJson.keySet()) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                totalAmount = totalAmount.add(invoice.getBigDecimal("totalamount"));
                invoiceAmount = invoiceAmount.add(invoice.getBigDecimal("invoiceamount"));
                totalTax = totalTax.add(invoice.getBigDecimal("totaltax"));
            }
        }

        // Total with tax and amount must be strictly positive, while tax may be zero, e.g. for
        // zero-rated invoices; only a negative tax total is rejected.
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的价税合计不能小于零", "BillSplitWorkBenchUtil_7", "imc-sim-service", new Object[0]);
        }

        if (invoiceAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的金额合计不能小于零", "BillSplitWorkBenchUtil_8", "imc-sim-service", new Object[0]);
        }

        if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("最终的税额合计不能小于零", "BillSplitWorkBenchUtil_9", "imc-sim-service", new Object[0]);
        }
        return result;
    }
}
