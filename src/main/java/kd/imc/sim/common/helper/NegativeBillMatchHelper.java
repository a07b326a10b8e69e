/*
 * Keeps negative match bills (sim_match_bill) in step with the blue invoice lines matched under
 * them. changePushStatus recomputes push-down totals in memory from each nested subentry's push
 * status. writeInfoCode2MatchBill follows sim_match_inv_relation from red-letter confirmations to
 * their match bills, writes each confirmation's number onto the matching nested lines, and saves.
 * Both walk the same two-level structure: item entries (sim_original_bill_item), each holding
 * blue-invoice subentries and confirmation subentries.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 负数单（匹配单 sim_match_bill）下推相关处理：按匹配到的蓝票明细的推送状态计算匹配单的下推状态，
 * 以及把红字确认单编号回写到匹配单。
 */
public class NegativeBillMatchHelper {

    /**
     * Used only to log how many confirmations and match bills each write-back touched.
     */
    private static final Log LOGGER = LogFactory.getLog(NegativeBillMatchHelper.class);

    /**
     * 按匹配单所有匹配蓝票明细（subentryentity）的推送状态（pushstatus，1 为已推送）重算下推信息：
     * 下推状态 pushdownstatus（0 未下推、1 部分下推、2 全部下推），下推发票数（已推送行的不同蓝票数），
     * 下推金额和税额（已推送行匹配金额、税额之和，取负数）。只改内存中的匹配单，由调用方保存。
     */
    public static void changePushStatus(DynamicObject matchBill) {
        // totalCount counts every blue-invoice subentry across all items. pushedCount counts those
        // whose status is exactly "1".
        int totalCount = 0;
        int pushedCount = 0;
        Set<String> pushedInvoices = new HashSet<>(8);
        BigDecimal pushedAmount = BigDecimal.ZERO;
        BigDecimal pushedTax = BigDecimal.ZERO;
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                totalCount++;
                // Any other status, including null, counts toward the total but not as pushed.
                if (!"1".equals(oriInvoiceItem.getString("pushstatus"))) {
                    continue;
                }
                pushedCount++;
                // Code and number are joined with a separator so that distinct pairs such as "12"
                // with "345" and "123" with "45" do not collapse into one key.
                pushedInvoices.add(oriInvoiceItem.getString("oriinvoicecode") + "●◆■" + oriInvoiceItem.getString("oriinvoiceno"));
                pushedAmount = pushedAmount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
                pushedTax = pushedTax.add(oriInvoiceItem.getBigDecimal("oriitemtax"));
            }
        }
        String pushDownStatus;
        // With no subentries at all, both counts are 0 and the status is "0". For example, 2
        // pushed out of 3 gives "1", and 3 out of 3 gives "2".
        if (pushedCount == 0) {
            pushDownStatus = "0";
        } else if (pushedCount == totalCount) {
            pushDownStatus = "2";
        } else {
            pushDownStatus = "1";
        }
        matchBill.set("pushdownstatus", pushDownStatus);
        matchBill.set("pushdowninvoicenum", pushedInvoices.size());
        // The sums are stored negated. For example, pushed amounts of 100 and 50 give -150.
        matchBill.set("pushdownamount", pushedAmount.negate());
        matchBill.set("pushdowntax", pushedTax.negate());
    }

    /**
     * 把红字确认单编号（number）回写到关联的匹配单（经 sim_match_inv_relation 关联）：匹配蓝票明细中
     * 原发票代码、号码与红字确认单原蓝票一致的行写入 infocode，匹配红字确认单的行写入 confirminfocode。
     * 编号为空的红字确认单不回写。保存并返回关联到的全部匹配单。
     */
    public DynamicObject[] writeInfoCode2MatchBill(List<DynamicObject> redConfirms) {
        // Null or empty input returns an empty array without querying.
        if (CollectionUtils.isEmpty(redConfirms)) {
            return new DynamicObject[0];
        }
        // Keyed by id. If two entries share an id, the later one wins.
        Map<Long, DynamicObject> redConfirmMap = new HashMap<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            redConfirmMap.put(redConfirm.getLong("id"), redConfirm);
        }
        // In this relation, sbillid is the match bill and tbillid is the red-letter confirmation.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", redConfirmMap.keySet()).toArray());
        if (CollectionUtils.isEmpty(relations)) {
            return new DynamicObject[0];
        }
        // One match bill may relate to several confirmations, so the ids are grouped per bill.
        Map<Long, Set<Long>> matchBillRedConfirmMap = new HashMap<>(relations.size());
        for (DynamicObject relation : relations) {
            matchBillRedConfirmMap.computeIfAbsent(relation.getLong("sbillid"), k -> new HashSet<>(4))
                    .add(relation.getLong("tbillid"));
        }
        // Loads the full match bills, because both nested entry levels are read and written.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchBillRedConfirmMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        for (DynamicObject matchBill : matchBills) {
            List<DynamicObject> billRedConfirms = new ArrayList<>(4);
            for (Long redConfirmId : matchBillRedConfirmMap.get(matchBill.getLong("id"))) {
                DynamicObject redConfirm = redConfirmMap.get(redConfirmId);
                // Confirmations with a blank number are skipped, so their lines keep their
                // existing infocode.
                if (StringUtils.isNotBlank(redConfirm.getString("number"))) {
                    billRedConfirms.add(redConfirm);
                }
            }
            for (DynamicObject redConfirm : billRedConfirms) {
                writeInfoCode(matchBill, redConfirm);
            }
        }
        // Every loaded match bill is saved, including bills whose confirmations were all skipped.
        ImcSaveServiceHelper.save(matchBills);
        LOGGER.info("writeInfoCode2MatchBill redConfirms:{}, matchBills:{}", redConfirmMap.size(), matchBills.length);
        return matchBills;
    }

    /**
     * Runs once per confirmation. When two confirmations point to the same original invoice, the
     * later one's number overwrites infocode.
     */
    private void writeInfoCode(DynamicObject matchBill, DynamicObject redConfirm) {
        String number = redConfirm.getString("number");
        long redConfirmId = redConfirm.getLong("id");
        // Both sides are trimmed to empty, so stray spaces do not block a match. A blank code on
        // both sides also matches, since empty equals empty.
        String originalInvoiceCode = StringUtils.trimToEmpty(redConfirm.getString("originalinvoicecode"));
        String originalInvoiceNo = StringUtils.trimToEmpty(redConfirm.getString("originalinvoiceno"));
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject matchItem : matchItems) {
            for (DynamicObject oriInvoiceItem : matchItem.getDynamicObjectCollection("subentryentity")) {
                if (originalInvoiceCode.equals(StringUtils.trimToEmpty(oriInvoiceItem.getString("oriinvoicecode")))
                        && originalInvoiceNo.equals(StringUtils.trimToEmpty(oriInvoiceItem.getString("oriinvoiceno")))) {
                    oriInvoiceItem.set("infocode", number);
                }
            }
            for (DynamicObject confirmItem : matchItem.getDynamicObjectCollection("confirmsubentryentity")) {
                // Confirmation lines match by the confirmation's primary key, not by invoice code
                // and number.
                if (confirmItem.getLong("redconfirmpk") == redConfirmId) {
                    confirmItem.set("confirminfocode", number);
                }
            }
        }
    }
}
