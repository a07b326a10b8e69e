/*
 * Matches a batch of match bills against red confirms in list order. matchRedConfirm checks each
 * bill's rule condition; matchBill builds each row's remaining amount and tax, loads candidate
 * confirms by seller, buyer and status, and drops those excluded or held by other bills; place
 * tries to fit each confirm whole; addConfirmRow writes the fitted lines. setMatchResult runs for
 * every bill, matched or not, deriving row and bill status and totals from the red confirm rows.
 * usedRedConfirmIds is the only state shared across bills of one call, so earlier bills get first
 * pick.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 匹配红字确认单：为负数匹配单（sim_match_bill）找同销方、同购方、已确认、未开具且未被其他匹配单占用的
 * 红字确认单（sim_red_confirm_bill）。一张红字确认单只能整单使用：它的每一行都要落到匹配单上税率相同、
 * 剩余金额和税额足够的一行（同名商品优先），否则不用它。匹配上的行写入 confirmsubentryentity，
 * 并在匹配单上写匹配目标 1、匹配状态和匹配金额；匹配单不在这里保存。
 * 规则（matchConfig，bdm_match_redconfirm）的 filter_tag 不适用于该匹配单时，不匹配。
 */
public class RedConfirmMatchHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmMatchHelper.class);

    /** 确认单状态：01 无需确认，04 购销双方已确认 */
    private static final String[] CONFIRMED_STATUS = {"01", "04"};

    /** 开票状态：0 已开具 */
    private static final String ISSUED = "0";

    /**
     * The items fields are what place and addConfirmRow read from each confirm line.
     */
    private static final String RED_CONFIRM_FIELD = String.join(",", "id", "number", "salertaxno", "buyertaxno",
            "confirmstatus", "issuestatus", "originalinvoicecode", "originalinvoiceno", "items.id", "items.amount",
            "items.tax", "items.num", "items.unitprice", "items.taxrate", "items.goodsname");

    public void matchRedConfirm(List<DynamicObject> matchBills) {
        // A red confirm given to one bill of the batch is not offered to the later ones.
        Set<Object> usedRedConfirmIds = new HashSet<>(16);
        for (DynamicObject matchBill : matchBills) {
            // A null matchConfig means no rule applies, so the bill is matched; a failing
            // condition skips matching but the result is still set.
            DynamicObject matchConfig = (DynamicObject) matchBill.get("matchConfig");
            if (matchConfig == null || ConditionMatchHelper.verify(matchConfig.getString("filter_tag"), matchBill)) {
                matchBill(matchBill, usedRedConfirmIds);
            }
            // Runs for skipped bills too, so a bill with no red confirm rows ends up failed.
            setMatchResult(matchBill);
        }
    }

    private void matchBill(DynamicObject matchBill, Set<Object> usedRedConfirmIds) {
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Remaining |amount| and |tax| of each row, less what its red confirm rows already take.
        List<BigDecimal[]> remains = new ArrayList<>(matchItems.size());
        // Starts from the batch's used confirms and adds those already on this bill, so a confirm
        // is not added twice to the same bill.
        Set<Object> excludeIds = new HashSet<>(usedRedConfirmIds);
        for (DynamicObject matchItem : matchItems) {
            // Absolute values let negative minus-bill rows compare with confirm lines; e.g. a -100
            // row holding one -30 confirm row leaves 70.
            BigDecimal amount = matchItem.getBigDecimal("amount").abs();
            BigDecimal tax = matchItem.getBigDecimal("tax").abs();
            for (DynamicObject confirmItem : matchItem.getDynamicObjectCollection("confirmsubentryentity")) {
                amount = amount.subtract(confirmItem.getBigDecimal("confirmoriitemamount").abs());
                tax = tax.subtract(confirmItem.getBigDecimal("confirmoriitemtax").abs());
                // Confirm pks are read as long here and in the candidate check, so the sets
                // compare Long values.
                excludeIds.add(confirmItem.getLong("redconfirmpk"));
            }
            remains.add(new BigDecimal[] {amount, tax});
        }

        // Same seller and buyer tax numbers, a confirmed status, and not yet issued.
        QFilter filter = new QFilter("salertaxno", QCP.equals, matchBill.getString("salertaxno"))
                .and("buyertaxno", QCP.equals, matchBill.getString("buyertaxno"))
                .and("confirmstatus", QCP.in, CONFIRMED_STATUS)
                .and("issuestatus", QCP.not_equals, ISSUED);
        // Ordered by id, so lower ids are tried first and take remaining room before higher ones.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", RED_CONFIRM_FIELD,
                filter.toArray(), "id");
        List<DynamicObject> candidates = new ArrayList<>(redConfirms.length);
        Set<Object> candidateIds = new HashSet<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            if (!excludeIds.contains(redConfirm.getLong("id"))) {
                candidates.add(redConfirm);
                candidateIds.add(redConfirm.getLong("id"));
            }
        }
        // Skips the occupancy queries when no candidate is left.
        if (candidates.isEmpty()) {
            return;
        }
        // Queried only for the remaining candidates, excluding this bill's own relations and rows.
        Set<Object> occupiedIds = getOccupiedRedConfirmIds(matchBill.getLong("id"), candidateIds);

        int matchCount = 0;
        for (DynamicObject redConfirm : candidates) {
            if (occupiedIds.contains(redConfirm.getLong("id"))) {
                continue;
            }
            // place changes remains only on success, so a rejected confirm leaves the room for the
            // next one.
            DynamicObject[] placement = place(redConfirm, matchItems, remains);
            if (placement == null) {
                continue;
            }
            DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
            // placement[i] is the bill row chosen for confirm line i, so lines and rows pair by
            // index.
            for (int i = 0; i < confirmItems.size(); i++) {
                addConfirmRow(placement[i], redConfirm, confirmItems.get(i));
            }
            // Recorded so later bills in the batch skip this confirm.
            usedRedConfirmIds.add(redConfirm.getLong("id"));
            matchCount++;
        }
        LOGGER.info(String.format("匹配单[%s]匹配到红字确认单%s张", matchBill.getString("billno"), matchCount));
    }

    /**
     * Finds a row of the match bill for every line of the red confirm: same tax rate, enough remaining amount
     * and tax, a row with the same goods name first. On success the rows' remains are reduced and the chosen
     * row of each line is returned; null (remains untouched) when any line does not fit.
     */
    private DynamicObject[] place(DynamicObject redConfirm, DynamicObjectCollection matchItems, List<BigDecimal[]> remains) {
        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        // A confirm with no lines is never used.
        if (confirmItems.isEmpty()) {
            return null;
        }
        // Works on copies; BigDecimal is immutable, so cloning each array is enough to keep
        // remains unchanged on failure.
        List<BigDecimal[]> trial = new ArrayList<>(remains.size());
        for (BigDecimal[] remain : remains) {
            trial.add(remain.clone());
        }
        DynamicObject[] placement = new DynamicObject[confirmItems.size()];
        for (int i = 0; i < confirmItems.size(); i++) {
            DynamicObject confirmItem = confirmItems.get(i);
            BigDecimal amount = confirmItem.getBigDecimal("amount").abs();
            BigDecimal tax = confirmItem.getBigDecimal("tax").abs();
            int chosen = -1;
            for (int j = 0; j < matchItems.size(); j++) {
                DynamicObject matchItem = matchItems.get(j);
                BigDecimal[] remain = trial.get(j);
                // A row is skipped when nothing is left, its room is short for the line's amount
                // or tax, or its tax rate differs; compareTo ignores scale, so 0.13 and 0.130 are
                // equal.
                if (remain[0].signum() <= 0 || remain[0].compareTo(amount) < 0 || remain[1].compareTo(tax) < 0
                        || matchItem.getBigDecimal("taxrate").compareTo(confirmItem.getBigDecimal("taxrate")) != 0) {
                    continue;
                }
                // The first fitting row is kept as a fallback.
                if (chosen < 0) {
                    chosen = j;
                }
                // A fitting row with the same goods name replaces the fallback and ends the
                // search.
                if (StringUtils.equals(matchItem.getString("goodsname"), confirmItem.getString("goodsname"))) {
                    chosen = j;
                    break;
                }
            }
            if (chosen < 0) {
                return null;
            }
            // Deducting from the trial copy lets later lines of the same confirm see the reduced
            // room; e.g. a row with 100 left and two lines of 60 takes only the first, so the
            // second needs another row or the confirm fails.
            trial.get(chosen)[0] = trial.get(chosen)[0].subtract(amount);
            trial.get(chosen)[1] = trial.get(chosen)[1].subtract(tax);
            placement[i] = matchItems.get(chosen);
        }
        // Copied back only after every line fitted, making the placement all-or-nothing.
        for (int j = 0; j < remains.size(); j++) {
            remains.set(j, trial.get(j));
        }
        return placement;
    }

    /**
     * Red confirms that another match bill already uses: linked to it in sim_match_inv_relation, or listed in
     * the red confirm rows of another stored match bill.
     */
    private Set<Object> getOccupiedRedConfirmIds(long matchBillId, Set<Object> candidateIds) {
        Set<Object> occupiedIds = new HashSet<>(candidateIds.size());
        // A relation whose target is a candidate and whose source is another bill marks that
        // candidate as taken.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "tbillid",
                new QFilter("tbillid", QCP.in, candidateIds).and("sbillid", QCP.not_equals, matchBillId).toArray());
        for (DynamicObject relation : relations) {
            occupiedIds.add(relation.getLong("tbillid"));
        }
        String confirmPkField = "sim_original_bill_item.confirmsubentryentity.redconfirmpk";
        // Other stored match bills with a red confirm row pointing to a candidate; this bill is
        // excluded by id.
        DynamicObject[] otherBills = BusinessDataServiceHelper.load("sim_match_bill", "id," + confirmPkField,
                new QFilter(confirmPkField, QCP.in, candidateIds).and("id", QCP.not_equals, matchBillId).toArray());
        for (DynamicObject otherBill : otherBills) {
            for (DynamicObject item : otherBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject confirmItem : item.getDynamicObjectCollection("confirmsubentryentity")) {
                    // Every confirm pk on those bills is added, not only candidates; the extra ids
                    // are never looked up, since only candidates are checked.
                    occupiedIds.add(confirmItem.getLong("redconfirmpk"));
                }
            }
        }
        return occupiedIds;
    }

    private void addConfirmRow(DynamicObject matchItem, DynamicObject redConfirm, DynamicObject confirmItem) {
        DynamicObject row = matchItem.getDynamicObjectCollection("confirmsubentryentity").addNew();
        // The row links to the confirm and its line by primary key; later runs read redconfirmpk
        // to exclude and count confirms.
        row.set("redconfirmpk", redConfirm.getPkValue());
        row.set("redconfirmitempk", confirmItem.getPkValue());
        row.set("confirminfocode", redConfirm.getString("number"));
        row.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
        row.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        // Red confirm lines are negative, and are kept so, as the match amounts of a minus bill are.
        row.set("confirmoriitemamount", confirmItem.getBigDecimal("amount"));
        row.set("confirmoriitemtax", confirmItem.getBigDecimal("tax"));
        row.set("confirmoriitemnum", confirmItem.getBigDecimal("num"));
        row.set("confirmoriitemunitprice", confirmItem.getBigDecimal("unitprice"));
    }

    /**
     * Row and bill status from the red confirm rows: a row is matched when its amount is used up, partly matched
     * when it has rows, else failed; the bill is the rows' common status, or partly matched when they differ.
     * A bill with no red confirm row is only marked failed, so that blue-invoice matching can take it.
     */
    private void setMatchResult(DynamicObject matchBill) {
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        Set<Object> redConfirmIds = new HashSet<>(4);
        Set<String> itemStatus = new HashSet<>(4);
        for (DynamicObject matchItem : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            // Remaining is counted on absolute values, e.g. a -100 row with -60 and -40 confirm
            // rows leaves 0 and is matched.
            BigDecimal remainAmount = matchItem.getBigDecimal("amount").abs();
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                remainAmount = remainAmount.subtract(confirmItem.getBigDecimal("confirmoriitemamount").abs());
                // Totals keep the sign of the confirm rows, so a minus bill gets negative match
                // amounts.
                matchAmount = matchAmount.add(confirmItem.getBigDecimal("confirmoriitemamount"));
                matchTax = matchTax.add(confirmItem.getBigDecimal("confirmoriitemtax"));
                // Distinct confirm pks give the number of matched confirms.
                redConfirmIds.add(confirmItem.getLong("redconfirmpk"));
            }
            String status;
            if (confirmItems.isEmpty()) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode();
            } else if (remainAmount.signum() <= 0) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode();
            } else {
                status = MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
            }
            matchItem.set("itemmatchstatus", status);
            itemStatus.add(status);
        }
        // Rows already got their failed status above; any match target or totals already on the
        // bill are left as they were.
        if (redConfirmIds.isEmpty()) {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            return;
        }
        // E.g. rows matched, matched and failed give a partly matched bill.
        matchBill.set("matchstatus", itemStatus.size() == 1 ? itemStatus.iterator().next()
                : MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        matchBill.set("matchtarget", "1");
        matchBill.set("matchtype", "1");
        matchBill.set("matchamount", matchAmount);
        matchBill.set("matchtax", matchTax);
        // Total is amount plus tax, e.g. -100 and -13 give -113.
        matchBill.set("matchtotalamount", matchAmount.add(matchTax));
        // Counts distinct confirms across all rows, so a confirm spread over two rows counts once.
        matchBill.set("matchinvoicenum", redConfirmIds.size());
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
    }
}
