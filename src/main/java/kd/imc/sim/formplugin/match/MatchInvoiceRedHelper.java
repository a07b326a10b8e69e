/*
 * Builds red (negative) documents from a negative match bill's unpushed sub-rows, against the blue
 * invoices those sub-rows reference. matchInvoiceRed groups the sub-rows by original invoice code
 * and number and loads the blue invoices through getOriInvoiceMap. Based on the match bill's
 * invoice type, each group becomes a red confirm bill (all-electronic), a red info (special
 * invoice) or a red invoice (any other type). Each builder negates the original row amount, tax
 * and quantity, totals them on the header, and appends one BillRelationDTO per source sub-row to a
 * shared relation list. Red infos and red invoices are saved as they are built, while red confirm
 * bills are saved together afterwards; then the relations are saved and the match bill's push
 * status is refreshed.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractSplitQuantityService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Extends MatchBillRedHelper, whose calcUnitPriceAndNum, saveRelations, setMatchBillVal2RedConfirm
 * and getMatchBillHeadAndItemIsvField are called here unqualified.
 */
public class MatchInvoiceRedHelper extends MatchBillRedHelper {

    /**
     * Entry point. redConfirms receives every red confirm bill built in this call, failed saves
     * included, and redInvoiceLit receives each red invoice. operationResult may be null: a failed
     * confirm save then throws KDBizException, and otherwise one error per failed confirm is
     * recorded against the match bill's primary key.
     */
    public void matchInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms,
                                List<DynamicObject> redInvoiceLit, OperationResult operationResult) {

        // Shared by all three builders: each appends relations, and the confirm branch later drops
        // those whose confirm bill failed to save.
        List<BillRelationDTO> relationList = new ArrayList<>(4);

        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        //原发票code+"●◆■"+no --> 匹配单子表对象
        Map<String, List<DynamicObject>> invoiceMap = new HashMap<>(matchItems.size());
        //子表id --> 匹配单对象
        Map<Long, DynamicObject> subItem2ItemMap = new HashMap<>(matchItems.size());
        // Only sub-rows whose pushstatus is not "1" take part, so a repeated call skips rows that
        // were already turned into red documents.
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subItem : subItems) {
                //不处理已推送的
                if ("1".equals(subItem.getString("pushstatus"))) {
                    continue;
                }
                // The key is the original invoice code and number joined by "●◆■".
                // getOriInvoiceMap splits on this exact separator and keys the loaded invoices the
                // same way, so the two maps line up.
                List<DynamicObject> dynamicObjects = invoiceMap.computeIfAbsent(subItem.getString(
                        "oriinvoicecode") + "●◆■" + subItem.getString("oriinvoiceno"), k -> new ArrayList<>());
                dynamicObjects.add(subItem);
                // Maps each sub-row id to its parent entry row. The builders read that row's id
                // for the relation and, for confirm bills, its extension fields.
                subItem2ItemMap.putIfAbsent(subItem.getLong("id"), matchItem);
            }
        }
        // When every sub-row is already pushed, the method returns before any load, save or
        // push-status refresh.
        if (invoiceMap.size() == 0) {
            return;
        }

        Map<String, DynamicObject> oriInvoiceMap = getOriInvoiceMap(matchBill, invoiceMap);

        // Names of the extension fields for head and item. Only createRedConfirm uses them.
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();

        // One prefix is shared by all confirm bills of this call, and the counter i rises only in
        // the confirm branch. The first confirm therefore gets the suffix built from 1, the second
        // the suffix built from 2, and so on.
        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        String invoiceType = matchBill.getString("invoicetype");
        List<DynamicObject> redConfirmList = new ArrayList<>(16);
        Set<Map.Entry<String, List<DynamicObject>>> entries = invoiceMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {

            DynamicObject blueInvoice = oriInvoiceMap.get(entry.getKey());
            // No blue invoice was found for this code and number under the tax-number filter. The
            // sub-rows stay unpushed and are picked up again by a later call.
            if (blueInvoice == null) {
                continue;
            }
            // The invoice type is read once from the match bill, so every group in one call takes
            // the same one of the three branches.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                DynamicObject redConfirm = createRedConfirm(matchBill, blueInvoice, entry.getValue(),
                        subItem2ItemMap, relationList, headAndItemIsvField);
                // The bill number is given only after the confirm is built. The relations created
                // inside createRedConfirm hold the bill number copied from the blue invoice, so
                // they are rewritten here to the new number by matching the confirm id.
                redConfirm.set("billno", billNoPrefix + BillHelper.getBatchNumbersuffix(i++));
                relationList.stream().filter(relation -> relation.gettBillId().equals(redConfirm.getLong("id")))
                        .forEach(relation -> relation.settBillNo(redConfirm.getString("billno")));
                redConfirmList.add(redConfirm);
                // Skips the push-status marking below, because confirm sub-rows are marked only
                // after their bill is saved successfully.
                continue;
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // The red info is saved inside createRedInfo, so its sub-rows are marked pushed
                // straight away below.
                createRedInfo(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList);
            } else {
                // The red invoice is saved inside createRedInvoice before it is added to the
                // caller's list.
                redInvoiceLit.add(createRedInvoice(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList));
            }

            List<DynamicObject> subItems = entry.getValue();
            for (DynamicObject subItem : subItems) {
                subItem.set("pushstatus", "1");
            }
        }

        // All confirm bills are saved in one "save" operation. If a null success list comes back,
        // it is treated as empty, meaning every confirm failed.
        if (CollectionUtils.isNotEmpty(redConfirmList)) {
            OperationResult redConfirmSaveOpResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                    redConfirmList.toArray(new DynamicObject[0]), null);
            List<Object> successPkIds = redConfirmSaveOpResult.getSuccessPkIds() == null ?
                    new ArrayList<>(1) : redConfirmSaveOpResult.getSuccessPkIds();
            // Relations pointing at confirms that failed to save are dropped, so only saved
            // targets get persisted by saveRelations.
            relationList.removeIf(relation -> !successPkIds.contains(relation.gettBillId()));
            List<IOperateInfo> allErrorOrValidateInfo = redConfirmSaveOpResult.getAllErrorOrValidateInfo();
            Map<Object, String> errMap = new HashMap<>(1);
            if (CollectionUtils.isNotEmpty(allErrorOrValidateInfo)) {
                // Error messages are keyed by primary key. When one key has several messages, only
                // the first is kept.
                errMap = allErrorOrValidateInfo.stream()
                        .collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage, (v1, v2) -> v1));
            }
            for (DynamicObject redConfirm : redConfirmList) {
                if (!successPkIds.contains(redConfirm.getLong("id"))) {
                    if (operationResult != null) {
                        // The error is recorded against the match bill, not the confirm, using the
                        // confirm's own message. This message may be null when the operation
                        // returned no info for that key.
                        operationResult.addErrorInfo(
                                new ValidationErrorInfo("",
                                        matchBill.getPkValue(),
                                        0, 0, ErrorType.FAIL.getCode(),
                                        "",
                                        errMap.get(redConfirm.getLong("id")),
                                        ErrorLevel.Error)
                        );
                        continue;
                    } else {
                        // Throws at the first failed confirm, so the relation save and push-status
                        // refresh below do not run. Nothing rolls back here, and confirm bills
                        // saved by the same operation stay saved.
                        throw new KDBizException(OperationConstant.getErrorMsg(redConfirmSaveOpResult));
                    }
                }
            }
            List<DynamicObject> successList = redConfirmList.stream().filter(d -> successPkIds.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(successList)) {
                for (DynamicObject redConfirm : successList) {
                    // Finds the sub-rows again through the original code and number copied from
                    // the blue invoice. Those values equal the grouping key, because blue invoices
                    // were looked up by that same key.
                    List<DynamicObject> subItems = invoiceMap.get(redConfirm.getString("originalinvoicecode") + "●◆■" +
                            redConfirm.getString("originalinvoiceno"));
                    for (DynamicObject subItem : subItems) {
                        subItem.set("pushstatus", "1");
                    }
                }
            }
            // Adds failed confirms as well as saved ones.
            redConfirms.addAll(redConfirmList);
        }

        // Persists only the surviving relations, after the confirm bill numbers have been set.
        saveRelations(relationList, "0");
        // Runs after pushstatus has been set on the sub-rows above.
        NegativeBillMatchHelper.changePushStatus(matchBill);
    }

    /**
     * Loads blue invoices for the grouped keys and returns them keyed by their own code and number
     * joined with "●◆■". When several invoices share a key, the first one loaded wins.
     */
    private Map<String, DynamicObject> getOriInvoiceMap(DynamicObject matchBill,
                                                        Map<String, List<DynamicObject>> invoiceMap) {
        String selectField = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);

        // The tax number is the match bill's seller tax number, or its buyer tax number when
        // specialtype is "02". In both cases it is compared with the invoice's salertaxno field.
        String taxNo = matchBill.getString("salertaxno");
        if ("02".equals(matchBill.getString("specialtype"))) {
            taxNo = matchBill.getString("buyertaxno");
        }
        QFilter taxNoFilter = new QFilter("salertaxno", "=", taxNo);

        //原发票超过100个时按每组100个分批查询
        Set<String> invoiceCodeNoSet = invoiceMap.keySet();
        List<Set<String>> invoiceCodeNoSetList = new ArrayList<>(16);
        if (invoiceCodeNoSet.size() > 100) {
            // This is ceiling division. For 250 keys, group = (250 + 99) / 100 = 3, and the
            // batches skip 0, 100 and 200 keys, giving 100, 100 and 50 keys.
            int group = (invoiceCodeNoSet.size() + 100 - 1) / 100;
            //生成0~group-1的组号流
            invoiceCodeNoSetList = Stream.iterate(0, i -> i + 1).limit(group)
                    .map(i -> invoiceCodeNoSet.stream().skip(i * 100).limit(100).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
        } else {
            invoiceCodeNoSetList.add(invoiceCodeNoSet);
        }

        //原发票code+no -->原发票对象
        Map<String, DynamicObject> oriInvoiceMap = new HashMap<>(invoiceCodeNoSet.size());
        for (Set<String> invoiceCodeNoList : invoiceCodeNoSetList) {
            // Starts from a condition on code and number "-1", and each key's condition is ORed
            // onto it. The filter therefore matches the batch's keys, plus any invoice stored with
            // code and number "-1".
            QFilter qFilter = new QFilter("invoicecode", "=", "-1")
                    .and("invoiceno", "=", "-1");
            for (String invoiceCodeNo : invoiceCodeNoList) {
                // The key comes from invoiceMap, so it always contains the separator and index 1
                // exists.
                String[] invoiceCodeNoArr = invoiceCodeNo.split("●◆■");
                qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNoArr[0], invoiceCodeNoArr[1]));
            }
            // The tax-number filter and the OR chain are both passed in the filter array, so each
            // match must also belong to that tax number.
            DynamicObject[] blueInvoice = BusinessDataServiceHelper.load(
                    "sim_vatinvoice",
                    selectField,
                    new QFilter[]{taxNoFilter, qFilter});
            oriInvoiceMap.putAll(Arrays.stream(blueInvoice)
                    .collect(Collectors.toMap(k -> k.getString("invoicecode") + "●◆■" + k.getString("invoiceno"),
                            v -> v, (v1, v2) -> v1)));
        }
        return oriInvoiceMap;
    }

    /**
     * Builds one unsaved red confirm bill for one blue invoice. Sub-rows that point at the same
     * blue line are merged into one confirm line, while each sub-row still gets its own relation.
     * The id is generated here so the caller can match relations and save results to it.
     */
    private DynamicObject createRedConfirm(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                                           Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList,
                                           Pair<List<String>, List<String>> headAndItemIsvField) {

        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Header and items are copied from the blue invoice first. The sets below override the
        // fields that must differ, and the copied items are cleared later.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm, false, true, true);
        // 复制原单后清空开票时间
        redConfirm.set("issuetime", null);
        ExtHelper.setExtField(matchBill, redConfirm, headAndItemIsvField.getKey());
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("issuestatus", "2");
        redConfirm.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));
        redConfirm.set("drawer", matchBill.get("drawer"));
        redConfirm.set("reviewer", matchBill.get("reviewer"));
        redConfirm.set("payee", matchBill.get("payee"));
        redConfirm.set("createtime", new Date());

        //纸票设置为对应电票
        String invoiceType = matchBill.getString("invoicetype");
        // For a match bill type that is not all-electronic, paperflag is set to "Y" and the type
        // is mapped to the all-electronic normal or special type.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            redConfirm.set("paperflag", "Y");
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
        }

        redConfirm.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redConfirm.set("originalEtaxInvoiceNo", blueInvoice.get("alletaxinvoiceno"));

        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");

        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("useorg", matchBill.get("org"));
        redConfirm.set("createorg", matchBill.get("org"));
        redConfirm.set("uploadstatus", "0");

        // Uses the same specialtype "02" test that getOriInvoiceMap uses to choose the buyer tax
        // number.
        if ("02".equals(matchBill.getString("specialtype"))) {
            redConfirm.set("applicant", "1");
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", "2");
            redConfirm.set("enteridentity", "0");
        }

        String redReason = matchBill.getString("redreason");
        // Because all groups take the confirm branch together, a blank reason throws on the first
        // blue invoice, before any confirm is saved.
        if (StringUtils.isBlank(redReason)) {
            throw new KDBizException(ResManager.loadKDString("红冲原因不能为空。", "MatchInvoiceRedHelper_0", "imc-sim-service", new Object[0]));
        }
        redConfirm.set("redreason", RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason));
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));

        // Sets the invoice type to the match bill's own, replacing any type chosen above.
        redConfirm.set("invoicetype", matchBill.get("invoicetype"));

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        //发票总金额
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        confirmItems.clear();
        //key: oriinvoiceid●◆■oriitemid
        Map<String, List<DynamicObject>> oriItemMap = oriItems.stream()
                .collect(Collectors.groupingBy(oriItem -> oriItem.getLong("oriinvoiceid") + "●◆■" + oriItem.getLong("oriitemid")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = oriItemMap.entrySet();

        int seq = 1;
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> oriItemGroup = entry.getValue();

            DynamicObject firstOriItem = oriItemGroup.get(0);
            // Extension fields for the merged line come only from the entry row of the first
            // sub-row.
            DynamicObject matchItem = subItem2ItemMap.get(firstOriItem.getLong("id"));
            DynamicObject confirmItem = confirmItems.addNew();

            // The blue line is found by oriitemid. Its values, including unit price, are copied
            // onto the confirm line before the amounts are replaced.
            DynamicObject invoiceItem = itemIdMap.get(firstOriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
            confirmItem.set("seq", seq);
            confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
            confirmItem.set("id", DBServiceHelper.genGlobalLongId());
            confirmItem.set("rowtype", "0");
            confirmItem.set("originseq", firstOriItem.get("oriitemseq"));

            BigDecimal amount = firstOriItem.getBigDecimal("oriitemamount").negate();
            confirmItem.set("amount", amount);
            BigDecimal tax = firstOriItem.getBigDecimal("oriitemtax").negate();
            confirmItem.set("tax", tax);
            confirmItem.set("taxamount", amount.add(tax));

            confirmItem.set("originalinvoiceitemid", firstOriItem.get("oriitemid"));
            confirmItem.set("num", firstOriItem.getBigDecimal("oriitemnum").negate());
            ExtHelper.setExtField(matchItem, confirmItem, headAndItemIsvField.getValue());

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            // The relation's unit price is read now, so it holds the value copied from the blue
            // line, before the discount or recalculation step below.
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"), matchBill.getString("billno"),
                    matchItem.getLong("id"),
                    redConfirm.getLong("id"), redConfirm.getString("billno"),
                    confirmItem.getLong("id"),
                    amount, tax, firstOriItem.getBigDecimal("oriitemnum").negate(), confirmItem.getBigDecimal("unitprice"), "sim_red_confirm_bill");
            relation.setsSubDetailId(firstOriItem.getLong("id"));
            relationList.add(relation);


            //存在合并行的情况 金额数量累加
            if (oriItemGroup.size() > 1) {
                for (int i = 1; i < oriItemGroup.size(); i++) {
                    DynamicObject oriItem = oriItemGroup.get(i);
                    DynamicObject newMatchItem = subItem2ItemMap.get(oriItem.getLong("id"));
                    BigDecimal beMergeAmount = oriItem.getBigDecimal("oriitemamount").negate();
                    confirmItem.set("amount", confirmItem.getBigDecimal("amount").add(beMergeAmount));
                    BigDecimal beMergeTax = oriItem.getBigDecimal("oriitemtax").negate();
                    confirmItem.set("tax", confirmItem.getBigDecimal("tax").add(beMergeTax));
                    confirmItem.set("taxamount", confirmItem.getBigDecimal("amount").add(confirmItem.getBigDecimal("tax")));
                    // For a sales-discount reason, quantities are not summed, since num is set to
                    // zero after the loop anyway.
                    if (!RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(matchBill.getString("redreason"))) {
                        confirmItem.set("num", confirmItem.getBigDecimal("num").add(oriItem.getBigDecimal("oriitemnum").negate()));
                    }


                    invoiceAmount = invoiceAmount.add(beMergeAmount);
                    totalTax = totalTax.add(beMergeTax);

                    BillRelationDTO mergeRelation = new BillRelationDTO(
                            matchBill.getLong("id"), matchBill.getString("billno"),
                            newMatchItem.getLong("id"),
                            redConfirm.getLong("id"), redConfirm.getString("billno"),
                            confirmItem.getLong("id"),
                            beMergeAmount, beMergeTax, oriItem.getBigDecimal("oriitemnum").negate(), confirmItem.getBigDecimal("unitprice"), "sim_red_confirm_bill");
                    mergeRelation.setsSubDetailId(oriItem.getLong("id"));
                    relationList.add(mergeRelation);

                }
            }
            //如果是折扣 数量和单价置为0
            if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(matchBill.getString("redreason"))) {
                confirmItem.set("num", BigDecimal.ZERO);
                confirmItem.set("unitprice", BigDecimal.ZERO);
                confirmItem.set("taxunitprice", BigDecimal.ZERO);
            } else {
                calcUnitPriceAndNum(firstOriItem, confirmItem);
            }

            seq++;
        }

        // Header totals are the sums of all negated line amounts and taxes, so the header equals
        // the sum of its lines.
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        redConfirm.set("invoiceno", "");
        redConfirm.set("issuestatus", "2");

        // Runs last, so any field it sets replaces the values set above.
        setMatchBillVal2RedConfirm(matchBill, redConfirm);
        return redConfirm;
    }

    /**
     * Builds and saves one red info for one blue invoice, with one line per sub-row and no
     * merging. Unlike the confirm path, it is saved right away and its bill number is not
     * reassigned.
     */
    private void createRedInfo(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                               Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInfo, false, true, true);

        redInfo.set("id", DBServiceHelper.genGlobalLongId());
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));

        redInfo.set("invoicecode", null);
        redInfo.set("invoiceno", null);
        redInfo.set("systemsource", matchBill.getString("systemsource"));
        redInfo.set("hsbz", "0");
        redInfo.set("infosource", "10");
        redInfo.set("jqbh", blueInvoice.get("jqbh"));
        redInfo.set("infodate", new Date());
        // The serial number is based on the blue invoice's jqbh, falling back to the org's default
        // device number or an empty string.
        redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")))));
        redInfo.set("orderno", UUID.next());
        redInfo.set("createtime", new Date());
        redInfo.set("status", "1");
        // A null original deduction is stored as 0, while deduction itself is copied unchanged
        // from the blue invoice.
        redInfo.set("originaldeduction", ObjectUtils.defaultIfNull(blueInvoice.getBigDecimal("deduction"), 0));
        redInfo.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInfo.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInfo.set("originalissuetime", blueInvoice.get("issuetime"));
        // The remark is cut with GBKUtils.cutGBKString to a limit of 100 before it is used as the
        // apply reason.
        redInfo.set("applyreason", GBKUtils.cutGBKString(matchBill.getString("remark"), 100));
        redInfo.set("deduction", blueInvoice.getBigDecimal("deduction"));
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());

        // salertaxno was copied from the blue invoice, so the applying tax number is the blue
        // invoice's seller.
        redInfo.set("applytaxno", redInfo.getString("salertaxno"));
        if (StringUtils.isBlank(redInfo.getString("inventorymark"))) {
            redInfo.set("inventorymark", "0");
        }
        redInfo.set("taxorg", RedInfoHelper.getTaxOrgId(redInfo.getString("applytaxno")));

        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        DynamicObjectCollection redInfoItems = redInfo.getDynamicObjectCollection("items");
        redInfoItems.clear();
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject oriItem : oriItems) {
            DynamicObject redInfoItem = redInfoItems.addNew();

            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInfoItem, false, true, true);
            redInfoItem.set("id", DBServiceHelper.genGlobalLongId());
            redInfoItem.set("rowtype", "0");

            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInfoItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInfoItem.set("tax", tax);
            redInfoItem.set("taxamount", amount.add(tax));
            redInfoItem.set("num", oriItem.getBigDecimal("oriitemnum").negate());
            // Runs before the relation is built, so the relation takes the recalculated num and
            // unitprice.
            calcUnitPriceAndNum(oriItem, redInfoItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"), matchBill.getString("billno"),
                    item.getLong("id"),
                    redInfo.getLong("id"), redInfo.getString("billno"),
                    redInfoItem.getLong("id"),
                    amount, tax, redInfoItem.getBigDecimal("num"), redInfoItem.getBigDecimal("unitprice"), "sim_red_info");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }
        redInfo.set("invoiceamount", invoiceAmount);
        redInfo.set("totaltax", totalTax);
        redInfo.set("totalamount", invoiceAmount.add(totalTax));
        // Submit and audit fields copied from the blue invoice are cleared so the new document
        // starts without them.
        redInfo.set("submitter", null);
        redInfo.set("submitdate", null);
        redInfo.set("auditor", null);
        redInfo.set("auditdate", null);
        ImcSaveServiceHelper.save(redInfo);
    }

    /**
     * Builds and saves one red invoice for one blue invoice, with one line per sub-row. Copied
     * state such as status, file links, number and remaining red amounts is reset after
     * buildMainInvoiceData has run.
     */
    private DynamicObject createRedInvoice(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                                           Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {
        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInvoice, false, true, true);
        AbstractSplitQuantityService.buildMainInvoiceData(redInvoice);

        redInvoice.set("id", DBServiceHelper.genGlobalLongId());
        redInvoice.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInvoice.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInvoice.set("originalissuetime", blueInvoice.get("issuetime"));
        redInvoice.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redInvoice.set("orgid", matchBill.get("org"));
        redInvoice.set("buyeraddr", matchBill.get("buyeraddr"));
        redInvoice.set("buyerbank", matchBill.get("buyerbank"));
        redInvoice.set("buyeremail", matchBill.get("buyeremail"));
        redInvoice.set("buyerphone", matchBill.get("buyerphone"));
        redInvoice.set("saleraddr", matchBill.get("saleraddr"));
        redInvoice.set("salerbank", matchBill.get("salerbank"));
        redInvoice.set("drawer", matchBill.get("drawer"));
        redInvoice.set("reviewer", matchBill.get("reviewer"));
        redInvoice.set("payee", matchBill.get("payee"));
        redInvoice.set("systemsource", matchBill.get("systemsource"));
        redInvoice.set("remark", matchBill.get("remark"));
        redInvoice.set("invoicetype", matchBill.get("invoicetype"));
        redInvoice.set("redreason", matchBill.get("redreason"));
        // Each call takes a fresh batch number with the fixed suffix "_0001", and the match bill
        // number is kept in batchbelong.
        redInvoice.set("billno", "200_" + UUID.getBatchNumber() + "_0001");
        redInvoice.set("batchbelong",matchBill.getString("billno"));
        redInvoice.set("invoicestatus", "");
        redInvoice.set("fileurl", "");
        redInvoice.set("pdffileurl", "");
        redInvoice.set("xmlfileurl", "");
        redInvoice.set("snapshoturl", "");
        redInvoice.set("ofdstatus", "");
        redInvoice.set("checkcode", "");
        redInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        redInvoice.set("invoicecopy", "");
        redInvoice.set("baseinvoicetype", 0);
        redInvoice.set("result", "");
        redInvoice.set("datahash", "");
        redInvoice.set("invalider", "");
        redInvoice.set("invaliddate", null);
        redInvoice.set("remainredamount", BigDecimal.ZERO);
        redInvoice.set("canredtaxamount", BigDecimal.ZERO);
        redInvoice.set("downloadflag", "0");
        redInvoice.set("printflag", "0");
        redInvoice.set("skm", "");
        redInvoice.set("wxid", "");
        redInvoice.set("cardbagstatus", "-1");
        redInvoice.set("reissuestatus", "0");
        redInvoice.set("reorderno", "");
        redInvoice.set("abolishtype", "");
        redInvoice.set("abolishreason", "");
        redInvoice.set("uploadismcstatus", "0");
        // Takes whatever orderno remains after the copy and buildMainInvoiceData.
        redInvoice.set("thirdserialno", redInvoice.getString("orderno"));
        redInvoice.set("occupystatus", "0");
        redInvoice.set("modifier", RequestContext.get().getUserId());
        redInvoice.set("modifytime", new Date());
        redInvoice.set("hsbz", "0");

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection redInvoiceItems = redInvoice.getDynamicObjectCollection("items");
        redInvoiceItems.clear();
        for (DynamicObject oriItem : oriItems) {
            DynamicObject redInvoiceItem = redInvoiceItems.addNew();

            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInvoiceItem, false, true, true);
            redInvoiceItem.set("id", DBServiceHelper.genGlobalLongId());
            redInvoiceItem.set("rowtype", "0");

            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInvoiceItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInvoiceItem.set("tax", tax);
            redInvoiceItem.set("taxamount", amount.add(tax));

            redInvoiceItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
            redInvoiceItem.set("itemremainredamount", BigDecimal.ZERO);
            redInvoiceItem.set("itemremainredtax", BigDecimal.ZERO);

            redInvoiceItem.set("num", oriItem.getBigDecimal("oriitemnum").negate());
            // Runs before the relation is built, so the relation records the recalculated num and
            // unitprice.
            calcUnitPriceAndNum(oriItem, redInvoiceItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"), matchBill.getString("billno"),
                    item.getLong("id"),
                    redInvoice.getLong("id"), redInvoice.getString("billno"),
                    redInvoiceItem.getLong("id"),
                    amount, tax, redInvoiceItem.getBigDecimal("num"), redInvoiceItem.getBigDecimal("unitprice"), "sim_vatinvoice");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }
        // With at most 8 lines, an inventory mark of "1" is cleared to "0". It is restored only
        // when the device found by jqbh and the blue seller tax number has equipment type "4". For
        // example, 5 lines on a device of another type end with mark "0"; with more than 8 lines
        // the mark is left as copied.
        if (redInvoiceItems.size() <= 8 && "1".equals(redInvoice.getString("inventorymark"))) {
            redInvoice.set("inventorymark", "0");
            String jqbh = getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
            if (StringUtils.isNotBlank(jqbh)) {
                DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, blueInvoice.getString("salertaxno"));
                if (equipment != null && "4".equals(equipment.getString("equipmenttype"))) {
                    redInvoice.set("inventorymark", "1");
                }
            }
        }
        redInvoice.set("invoiceamount", invoiceAmount);
        redInvoice.set("totaltax", totalTax);
        redInvoice.set("totalamount", invoiceAmount.add(totalTax));
        // Code, number and issue time are cleared so the copied blue values do not carry over.
        redInvoice.set("invoicecode", "");
        redInvoice.set("invoiceno", "");
        redInvoice.set("issuetime", null);
        redInvoice.set("contraststatus", "10");
        redInvoice.set("buyertype", "4");
        redInvoice.set("mergelable", "");

        ImcSaveServiceHelper.save(redInvoice);
        return redInvoice;
    }

    /**
     * Indexes the blue invoice's lines by id. If ids repeat, the first line is kept.
     */
    private Map<Long, DynamicObject> getItemIdMap(DynamicObject blueInvoice) {
        DynamicObjectCollection invoiceItems = blueInvoice.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> itemIdMap = new HashMap<>(invoiceItems.size());
        for (DynamicObject invoiceItem : invoiceItems) {
            itemIdMap.putIfAbsent(invoiceItem.getLong("id"), invoiceItem);
        }
        return itemIdMap;
    }

    /**
     * Returns the blue invoice's jqbh when not blank, otherwise the equipmentno of the org's
     * default device, otherwise an empty string. Callers test the result with isNotBlank or pass
     * it on as is.
     */
    private String getJqbh(DynamicObject blueInvoice, Long orgId) {
        String jqbh = blueInvoice.getString("jqbh");
        if (StringUtils.isNotBlank(jqbh)) {
            return jqbh;
        }
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
        if (defaultDev != null) {
            return defaultDev.getString("equipmentno");
        }
        return "";
    }

}
