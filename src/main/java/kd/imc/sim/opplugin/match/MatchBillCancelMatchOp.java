/*
 * Cancels matches for a batch of match bills. Bills whose pushdownstatus is not "0" get an error
 * entry in the operation result and are skipped. For the other bills, the blue invoice ids and red
 * confirmation ids in their subentries are collected and their occupy status is reset to "0". The
 * relation rows that point at these match bills are then read, and their amount, tax and quantity
 * are given back to the original bill items they drew on. The original bills are saved before the
 * relation rows and match bills are deleted, so the relations can still be read while the restored
 * values are computed.
 */
package kd.imc.sim.opplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 匹配单取消匹配操作（cancel_match）：已生成红字确认单的匹配单不能取消；其余匹配单释放占用的蓝票和红字确认单，
 * 关联的原始单据恢复可开票金额、回到未确认未匹配状态，删除匹配单及其与原始单据的关系
 */
public class MatchBillCancelMatchOp {

    public void cancelMatch(DynamicObject[] matchBills, OperationResult result) {
        Set<Long> invoiceIds = new HashSet<>(8);
        Set<Long> redConfirmIds = new HashSet<>(8);
        List<Object> matchBillIds = new ArrayList<>(matchBills.length);
        for (DynamicObject matchBill : matchBills) {
            // Any value other than "0" means a red confirmation has already been generated, so the
            // bill is reported and skipped; the rest of the batch still goes ahead.
            if (!"0".equals(matchBill.getString("pushdownstatus"))) {
                result.addErrorInfo(new ValidationErrorInfo(matchBill.getString("billno"), matchBill.getPkValue(), 0, 0,
                        ErrorType.FAIL.getCode(), "", String.format(ResManager.loadKDString("单据编号[%s]已生成红字确认单，无法取消匹配。",
                        "MatchBillCancelMatchOp_0", "imc-sim-opplugin"), matchBill.getString("billno")), ErrorLevel.Error));
                continue;
            }
            matchBillIds.add(matchBill.getPkValue());
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                // The ids go into sets, so an invoice or confirmation referenced by several rows
                // or bills is updated only once.
                item.getDynamicObjectCollection("subentryentity").forEach(oriItem -> invoiceIds.add(oriItem.getLong("oriinvoiceid")));
                item.getDynamicObjectCollection("confirmsubentryentity").forEach(confirmItem -> redConfirmIds.add(confirmItem.getLong("redconfirmpk")));
            }
        }
        // If every bill was rejected there is nothing to release, and the relation query is never
        // run with an empty in-list.
        if (matchBillIds.isEmpty()) {
            return;
        }
        MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
        matchHelper.updateInvoiceOccupyStatus(invoiceIds, "0", "sim_vatinvoice");
        matchHelper.updateInvoiceOccupyStatus(redConfirmIds, "0", "sim_red_confirm_bill");

        DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "id,sbillid,sdetailid,amount,tax,num",
                new QFilter("tbillid", "in", matchBillIds).toArray());
        Map<Long, List<DynamicObject>> detailRelations = new HashMap<>(relations.size());
        // Relations are grouped by source detail id, so each original bill item can find every
        // match that drew on it, whether one or several.
        relations.forEach(relation -> detailRelations.computeIfAbsent(relation.getLong("sdetailid"), k -> new ArrayList<>()).add(relation));
        DynamicObject[] bills = BusinessDataServiceHelper.load(relations.stream().map(relation -> relation.get("sbillid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            // 恢复匹配时占用的可开票金额（含税单据的金额含税）、税额和数量
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Items with no relation get an empty list and keep their remaining values.
                for (DynamicObject relation : detailRelations.getOrDefault(item.getLong("id"), new ArrayList<>(0))) {
                    // When hsbz is "1" the remaining amount includes tax, so the tax is added to
                    // the amount given back. For example, amount 100 and tax 13 restore 113 to
                    // remainvalidamount; otherwise only 100 is restored.
                    BigDecimal amount = relation.getBigDecimal("amount").add("1".equals(bill.getString("hsbz"))
                            ? relation.getBigDecimal("tax") : BigDecimal.ZERO);
                    item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(amount));
                    item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(relation.getBigDecimal("tax")));
                    item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(relation.getBigDecimal("num")));
                }
            }
            // These states are reset on every loaded bill, even when only some of its items took
            // part in the cancelled matches.
            bill.set("confirmstate", "0");
            bill.set("confirmamount", BigDecimal.ZERO);
            bill.set("matchstatus", "");
            bill.set("comprehensivestatus", "01");
        }
        ImcSaveServiceHelper.save(bills);
        // Relations are deleted by the ids read above, then the match bills by the ids kept in the
        // first loop.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_matchbill_relation"),
                relations.stream().map(relation -> relation.get("id")).toArray());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), matchBillIds.toArray());
    }
}
