/*
 * Turns a match bill into red-confirmation bills according to its match target, then records match
 * relations and saves the match bill. For targets "1" and "2", existing red-confirmation bills
 * named in the confirm sub-entries are linked, renumbered and overwritten with match-bill values,
 * and the bill's old match relations are replaced. For target "3", the code either creates one
 * red-confirmation bill per distinct original invoice code and number or hands off to
 * MatchInvoiceRedHelper, which also handles any other target. The local paths mark the match bill
 * fully pushed down before matchBillRed saves it.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 基于匹配单的红字处理
 */
public class MatchBillRedHelper {


    /**
     * Returns the red-confirmation bills produced or found. For targets "1" and "2" nothing is
     * added to the set, so the result is always empty. redInvoiceLit and operationResult reach
     * only MatchInvoiceRedHelper, and currentAccount reaches only manuallyInvoiceRed.
     */
    public Set<DynamicObject> matchBillRed(DynamicObject matchBill, List<DynamicObject> redInvoiceLit, String currentAccount, OperationResult operationResult) {
        Set<DynamicObject> redConfirms = new HashSet<>(20);
        boolean queryRedConfirm = true;
        String matchTarget = matchBill.getString("matchtarget");// 匹配目标 1匹配红字确认单、2手工匹配红字确认单、3手工匹配发票
        if ("1".equals(matchTarget)) {
            // 匹配红字确认单
            matchRedConfirmRed(matchBill);
            queryRedConfirm = false;
        } else if ("2".equals(matchTarget)) {
            // 手工匹配红字确认单
            manuallyRedconfirmRed(matchBill);
            queryRedConfirm = false;
        } else if ("3".equals(matchTarget)) {
            // 手工匹配发票
            // 原票明细序号都不为-1时走发票匹配逻辑，否则直接生成红字确认单
            boolean anyMatch = matchBill.getDynamicObjectCollection("sim_original_bill_item").stream()
                    .flatMap(item -> item.getDynamicObjectCollection("subentryentity").stream())
                    .noneMatch(oriItem -> oriItem.getInt("oriitemseq") == -1);
            if (anyMatch) {
                new MatchInvoiceRedHelper().matchInvoiceRed(matchBill, redConfirms, redInvoiceLit, operationResult);
            } else {
                manuallyInvoiceRed(matchBill, redConfirms, currentAccount);
            }
        } else {
            // 匹配发票
            new MatchInvoiceRedHelper().matchInvoiceRed(matchBill, redConfirms, redInvoiceLit, operationResult);
        }
        // Only for the invoice paths: adds confirmation bills already linked to this match bill by
        // earlier runs. It keeps those whose uploadstatus is not "1" and skips ids already in the
        // result.
        if (queryRedConfirm) {
            Set<Object> ids = redConfirms.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            DynamicObjectCollection relation = QueryServiceHelper.query("sim_match_inv_relation", "tbillid",
                    new QFilter("sbillid", "=", matchBill.getLong("id")).toArray());
            Object[] redConfirmId = relation.stream().map(re -> re.getLong("tbillid")).distinct().toArray();
            // 查找下游单据是否被删了
            DynamicObjectCollection relationObj = QueryServiceHelper.query("sim_red_confirm_bill", "id",
                    new QFilter("id", "in", redConfirmId).and("uploadstatus", "!=", "1")
                            .toArray());
            if (CollectionUtils.isNotEmpty(relationObj)) {
                // Filtering against ids stops a bill created in this call from being loaded a
                // second time as a separate object.
                Object[] redConfirmIds = relationObj.stream().map(re -> re.getLong("id")).filter(id -> !ids.contains(id)).toArray();
                if (redConfirmIds.length != 0) {
                    redConfirms.addAll(Arrays.stream(BusinessDataServiceHelper.load(redConfirmIds,
                            EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"))).collect(Collectors.toList()));
                }
            }
        }
        // Saved last so the pushdown fields and any sub-entry pushstatus flags set above are
        // persisted. If an exception is thrown earlier, this save is skipped.
        ImcSaveServiceHelper.save(matchBill);
        return redConfirms;
    }

    /**
     * 匹配红字确认单，保存匹配关联关系
     */
    private void matchRedConfirmRed(DynamicObject matchBill) {
        // Builds one relation per distinct match item, confirmation bill and confirmation item
        // triple, carrying the matched amount, tax, quantity and unit price of that confirmation
        // line.
        List<BillRelationDTO> relationList = new ArrayList<>(4);

        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<String> redConfirmIdAndItemId = new HashSet<>(matchItems.size());
        Set<Object> redConfirmId = new HashSet<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            long matchItemId = matchItem.getLong("id");
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                long confirmId = confirmItem.getLong("redconfirmpk");
                long confirmItemId = confirmItem.getLong("redconfirmitempk");
                if (redConfirmIdAndItemId.contains(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId)) {
                    continue;
                }
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"), matchItemId, confirmId, confirmItem.getString("confirminfocode"),
                        confirmItemId, confirmItem.getBigDecimal("confirmoriitemamount"),
                        confirmItem.getBigDecimal("confirmoriitemtax"),
                        confirmItem.getBigDecimal("confirmoriitemnum"),
                        confirmItem.getBigDecimal("confirmoriitemunitprice"), "sim_red_confirm_bill");
                relation.setsSubDetailId(confirmItem.getLong("id"));
                relationList.add(relation);
                redConfirmIdAndItemId.add(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId);
                redConfirmId.add(confirmId);
            }
        }
        // The pushdown count is the number of distinct confirmation bills, not the number of
        // relations.
        setMatchBillAllMatch(matchBill, redConfirmId.size());
        setRedConfirmSource(matchBill, redConfirmId, "1", relationList);
        // Removes every earlier match relation of this match bill before the new list is saved, so
        // a rerun replaces the links instead of adding duplicates.
        DeleteServiceHelper.delete("sim_match_inv_relation",
                new QFilter("sbillid", "=", matchBill.getLong("id")).toArray());

        saveRelations(relationList, "1");
    }

    /**
     * 把匹配单的值回写到红字确认单并保存
     */
    private DynamicObject[] setRedConfirmSource(DynamicObject matchBill, Set<Object> redConfirmId, String marchTarget,
                                                List<BillRelationDTO> relationList) {
        // Returns null when there are no ids or none load. Callers treat null as "nothing to
        // relink".
        if (CollectionUtils.isEmpty(redConfirmId)) {
            return null;
        }
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();
        // Loads only these head fields, plus any configured extension fields, instead of the whole
        // confirmation bill.
        String selectField = String.join(",", "id", "source", "systemsource", "billno", "drawer", "remark",
                "buyeremail", "buyerphone", "buyerredemail");
        if (CollectionUtils.isNotEmpty(headAndItemIsvField.getKey())) {
            selectField += "," + String.join(",", headAndItemIsvField.getKey());
        }
        //选择了匹配红字确认单，且有自定义商品信息字段，就把自定义蓝字发票商品信息的字段传进去加载红字确认单商品的时候一并加载
        boolean isMatchRedConfirmAndHasIsvItemKey = "1".equals(marchTarget)
                && CollectionUtils.isNotEmpty(headAndItemIsvField.getValue());
        if (isMatchRedConfirmAndHasIsvItemKey) {
            List<String> itemKeyList = headAndItemIsvField.getValue().stream()
                    .map(field -> "items." + field).collect(Collectors.toList());
            itemKeyList.add("items.id");
            selectField += "," + String.join(",", itemKeyList);
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", selectField,
                new QFilter("id", "in", redConfirmId).toArray());
        if (redConfirms == null || redConfirms.length == 0) {
            return null;
        }
        // Maps each confirmation line id to its match line id, keeping the first on collision.
        // Only target "1" relations carry real line ids. Target "2" relations use 0, which is why
        // the item copy below is limited to target "1".
        Map<Long, Long> redConfirmItemId2MatchItemMap = relationList.stream()
                .collect(Collectors.toMap(BillRelationDTO::gettDetailId, BillRelationDTO::getsDetailId,
                        (v1, v2) -> v1));
        Map<Long, DynamicObject> matchItemId2ItemMap = matchBill.getDynamicObjectCollection("sim_original_bill_item")
                .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // Every loaded bill gets a new billno, replacing its old one. The number is a shared batch
        // prefix plus a suffix from the running counter i, starting at 1.
        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        for (DynamicObject redConfirm : redConfirms) {
            redConfirm.set("billno", billNoPrefix + BillHelper.getBatchNumbersuffix(i++));
            setMatchBillVal2RedConfirm(matchBill, redConfirm);
            ExtHelper.setExtField(matchBill, redConfirm, headAndItemIsvField.getKey());
            if (isMatchRedConfirmAndHasIsvItemKey) {
                DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
                redConfirmItems.forEach(redConfirmItem -> {
                    // Confirmation lines with no matching relation keep their extension fields
                    // unchanged.
                    Long matchItemId = redConfirmItemId2MatchItemMap.get(redConfirmItem.getLong("id"));
                    if (matchItemId != null) {
                        ExtHelper.setExtField(matchItemId2ItemMap.get(matchItemId), redConfirmItem, headAndItemIsvField.getValue());//设置自定义的商品信息字段
                    }
                });
            }
        }
        // 保存
        ImcSaveServiceHelper.update(redConfirms);
        return redConfirms;
    }

    /**
     * 设置红字确认单单据值
     */
    void setMatchBillVal2RedConfirm(DynamicObject matchBill, DynamicObject redConfirm) {
        // remark is always copied, even when blank. The other fields go through fillInNullValue
        // and change only when the match bill has a value.
        redConfirm.set("source", "10");// 来源 10匹配生成
        fillInNullValue(matchBill, redConfirm, "systemsource");
        fillInNullValue(matchBill, redConfirm, "drawer");
        redConfirm.set("remark", matchBill.getString("remark"));
        fillInNullValue(matchBill, redConfirm, "buyeremail", "buyerphone", "buyerredemail");
    }

    /**
     * Treats the keys as one group. If any key is non-blank on the match bill, every key is
     * copied, blanks included. With buyeremail set and buyerphone blank, the red confirmation's
     * phone is overwritten with the blank value. If all keys are blank, nothing changes.
     */
    public void fillInNullValue(DynamicObject matchBill, DynamicObject redConfirm, String... keys) {
        boolean isNotNull = false;
        for (String key : keys) {
            isNotNull = isNotNull || StringUtils.isNotBlank(matchBill.getString(key));
        }
        if (!isNotNull) {
            return;
        }
        for (String key : keys) {
            redConfirm.set(key, matchBill.get(key));
        }
    }

    /**
     * 手工匹配发票，直接生成红字确认单
     */
    private void manuallyInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms, String currentAccount) {
        List<BillRelationDTO> relationList = new ArrayList<>(4);

        String redReason = matchBill.getString("redreason");// 红字原因
        // A red reason from the match bill is translated with getCodeByBillCode. A blank one falls
        // back to INVOICE_ERR.
        if (StringUtils.isNotBlank(redReason)) {
            redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        } else {
            redReason = RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode();
        }
        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<String> invoiceCodeNo = new HashSet<>(items.size());
        for (DynamicObject item : items) {
            DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriItem : oriItems) {
                String invoicCode = oriItem.getString("oriinvoicecode");
                String invoiceNo = oriItem.getString("oriinvoiceno");
                // Each invoice code and number yields at most one red-confirmation bill per run.
                // Later sub-entries for the same invoice are only flagged as pushed.
                if (invoiceCodeNo.contains(invoicCode + "●◆■" + invoiceNo)) {
                    oriItem.set("pushstatus", "1");
                    continue;
                } else if ("1".equals(oriItem.getString("pushstatus"))) {
                    invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);
                    continue;
                }
                // The flag is set before the save, so a failed save leaves it set only in memory.
                // The exception stops matchBillRed from saving the match bill.
                oriItem.set("pushstatus", "1");
                // 查询原发票
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoicCode, invoiceNo).toArray());
                // 生成红字确认单
                DynamicObject redConfirmObj = RedConfirmBillHelper.formatRedConfirm(
                        billNoPrefix + BillHelper.getBatchNumbersuffix(i++), UUID.randomUUID(), redReason, blueInvoice, currentAccount);

                setMatchBillVal2RedConfirm(matchBill, redConfirmObj);
                ExtHelper.setExtField(matchBill, redConfirmObj, headAndItemIsvField.getKey());
                // 保存
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                        new DynamicObject[]{redConfirmObj}, null);
                if (!operationResult.isSuccess()) {
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }
                invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);
                // These relations point at the whole new confirmation bill, so detail id and all
                // quantities are zero.
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"), item.getLong("id"), redConfirmObj.getLong("id"),
                        redConfirmObj.getString("billno"), 0L, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_confirm_bill");
                relationList.add(relation);
                redConfirms.add(redConfirmObj);
            }
        }
        // The count includes invoices pushed in earlier runs, because they were added to
        // invoiceCodeNo too.
        setMatchBillAllMatch(matchBill, invoiceCodeNo.size());

        saveRelations(relationList, "3");

        // 保存单据关联关系 销项单据-> 上游
        saveOriginalBillAndRedConfirmRelation(matchBill, redConfirms);
    }

    /**
     * 手工匹配红字确认单，保存匹配关联关系
     */
    private void manuallyRedconfirmRed(DynamicObject matchBill) {
        // Links each confirmation bill once, to the first match item that names it, with zero
        // detail and amounts.
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<Object> redConfirmIdSet = new HashSet<>(matchItems.size());

        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                if (redConfirmIdSet.contains(confirmItem.get("redconfirmpk"))) {
                    continue;
                }

                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"), matchItem.getLong("id"), confirmItem.getLong("redconfirmpk"),
                        confirmItem.getString("confirminfocode"), 0L, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_confirm_bill");
                relationList.add(relation);
                redConfirmIdSet.add(confirmItem.get("redconfirmpk"));
            }
        }
        setMatchBillAllMatch(matchBill, redConfirmIdSet.size());
        // Runs before the old relations are deleted, and passes target "2", so only head fields
        // are copied onto the confirmation bills.
        DynamicObject[] redConfirms = setRedConfirmSource(matchBill, redConfirmIdSet, "2", relationList);
        DeleteServiceHelper.delete("sim_match_inv_relation",
                new QFilter("sbillid", "=", matchBill.getLong("id")).toArray());
        saveRelations(relationList, "2");

        // Only when the bills loaded: their existing document relations are dropped and rebuilt
        // from this match bill's upstream bills.
        if (redConfirms != null) {
            // 删除红字确认单原有的单据关联关系
            DeleteServiceHelper.delete("sim_bill_inv_relation",
                    new QFilter("tbillid", "in", redConfirmIdSet).toArray());
            // 保存单据关联关系  销项单据 -> 上游
            saveOriginalBillAndRedConfirmRelation(matchBill, Arrays.stream(redConfirms).collect(Collectors.toSet()));
        }

    }

    /**
     * Finds the upstream bills linked to the match bill and writes one relation for every upstream
     * bill and confirmation bill pair. Two upstream bills and three confirmation bills give six
     * rows. Nothing is written when the match bill has no upstream link.
     */
    private void saveOriginalBillAndRedConfirmRelation(DynamicObject matchBill, Set<DynamicObject> redConfirmSet) {
        // 保存单据关联关系
        DynamicObjectCollection billRelations = QueryServiceHelper.query("sim_matchbill_relation", "sbillid,sbillno",
                new QFilter("tbillid", "=", matchBill.getPkValue()).toArray());
        if (CollectionUtils.isEmpty(billRelations)) {
            return;
        }
        Set<Long> billIds = billRelations.stream().map(relation -> relation.getLong("sbillid")).collect(Collectors.toSet());
        // On a duplicate sbillid the first bill number is kept.
        Map<Long, String> billId2BillNoMap = billRelations.stream().collect(Collectors.toMap(
                relation -> relation.getLong("sbillid"), relation -> relation.getString("sbillno"), (v1, v2) -> v1));
        List<DynamicObject> relations = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            for (DynamicObject redConfirm : redConfirmSet) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", billId);
                relation.set("sbillno", billId2BillNoMap.get(billId));
                relation.set("tbillid", redConfirm.getPkValue());
                relation.set("tbillno", redConfirm.getString("billno"));
                relation.set("ttable", "sim_red_confirm_bill");
                relation.set("pushtype", "-1");
                relation.set("org", DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
                relations.add(relation);
            }
        }
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * 保存匹配关联关系
     */
    public void saveRelations(List<BillRelationDTO> relationList, String matchTarget) {
        if (CollectionUtils.isEmpty(relationList)) {
            return;
        }
        List<DynamicObject> relations = new ArrayList<>(relationList.size());
        for (BillRelationDTO relation : relationList) {
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationObj.set("matchtarget", matchTarget);
            relations.add(relationObj);
        }
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * Marks the match bill fully matched. Pushdown amount and tax are set to the applied amount
     * and tax whatever the count, including zero.
     */
    private void setMatchBillAllMatch(DynamicObject matchBill, int pushInvoiceNum) {
        matchBill.set("pushdownstatus", "2");// 是否下推，匹配完成
        matchBill.set("pushdowninvoicenum", pushInvoiceNum);// 下推发票数量
        matchBill.set("pushdownamount", matchBill.get("applyamount"));
        matchBill.set("pushdowntax", matchBill.get("applytax"));
    }

    /**
     * Copies the original item's unit prices onto the target line, then adjusts quantity and tax
     * unit price so they stay consistent with the line's amount and tax amount.
     */
    protected void calcUnitPriceAndNum(DynamicObject oriItem, DynamicObject redInvoiceOrRedConfirmItem) {
        // 单价 * 数量 = 金额
        redInvoiceOrRedConfirmItem.set("unitprice", oriItem.get("oriitemunitprice"));
        redInvoiceOrRedConfirmItem.set("taxunitprice", oriItem.get("oriitemtaxunitprice"));
        BigDecimal num = redInvoiceOrRedConfirmItem.getBigDecimal("num");
        if (!MathUtils.isNullOrZero(num)) {
            BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
            BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
            // The tax-price check below uses the num as recomputed here. Null or zero num skips both
            // adjustments, so only the copied prices change.
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
                // The quantity is recomputed from amount and unit price when the DIFF_01
                // comparison of num × unit price against amount holds.
                redInvoiceOrRedConfirmItem.set("num", UnitPriceHelper.calcNum(amount, unitPrice));
            }
            num = redInvoiceOrRedConfirmItem.getBigDecimal("num");
            BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
            BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
                // The tax-inclusive unit price is recomputed from tax amount and the current num.
                redInvoiceOrRedConfirmItem.set("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, true));
            }
        }
    }

    /**
     * 获取配置的匹配单头和详情的自定义字段
     */
    protected Pair<List<String>, List<String>> getMatchBillHeadAndItemIsvField() {
        // Key holds the match-bill head extension fields and value the item ones, both resolved
        // against the red-confirmation bill and its items entry.
        return ExtHelper.getHeadAndItemIsvField("sim_match_bill", "sim_original_bill_item", "sim_red_confirm_bill", "items");
    }

}
