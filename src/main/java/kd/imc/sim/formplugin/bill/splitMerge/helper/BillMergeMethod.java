/*
 * Supplies the steps used when bills are merged: grouping bills and their rows by merge keys,
 * recomputing a merged bill's header totals from its rows, checking tax rounding differences
 * against limits chosen by TaxDiffEnum, and filling in a default split rule. The grouping methods
 * return LinkedHashMaps, so groups come out in the order their first member appeared. The header
 * and deviation methods all read the sim_original_bill_item rows through remainvalidamount and
 * remainvalidtax, so the totals from calcBillHeadAmount match what the deviation checks sum.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;

/**
 * 按合并规则合并单据的基础方法：分组键、表头汇总、尾差校验、拆分规则
 */
public class BillMergeMethod {

    /**
     * 不拆分的拆分规则编码
     */
    public static final String NO_SPLIT_RULE = "imc_no_split";

    /**
     * 税控设备整张发票的税额尾差上限
     */
    private static final BigDecimal BILL_TAX_DIFF_LIMIT = new BigDecimal("1.27");

    /**
     * 开在同一张发票上必须相同的单据头字段
     */
    private static final String[] MERGE_BILL_FIELDS = {"orgid", "salertaxno", "invoicetype", "iselepaper", "hsbz",
            "specialtype", "taxationstyle", "deduction", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
            "blueinvoicecode", "blueinvoiceno", "infocode"};

    /**
     * 合并明细时必须相同的商品字段
     */
    private static final String[] MERGE_DETAIL_FIELDS = {"goodsname", "goodscode", "specification", "unit", "taxrate",
            "taxpremark", "zzstsgl"};

    /**
     * 单据分组：开票信息和合并规则都相同的单据为一组，组内按单据的先后顺序
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, DynamicObject> ruleMap) {
        LinkedHashMap<String, List<DynamicObject>> billMap = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // The key is the string values of MERGE_BILL_FIELDS joined by "|" plus the primary key
            // of the bill's merge rule, so two bills with identical invoicing data but different
            // rules land in different groups.
            String key = Stream.of(MERGE_BILL_FIELDS).map(bill::getString).collect(Collectors.joining("|"))
                    + "|" + getBillMergeRule(bill, ruleMap).getPkValue();
            billMap.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        return billMap;
    }

    /**
     * 单据的合并规则；单据没有合并规则时为默认规则（各项均取默认值）
     */
    public static DynamicObject getBillMergeRule(DynamicObject tObj, Map<Object, DynamicObject> ruleMap) {
        // The rule id read from the bill's mergerule field is looked up in ruleMap; a miss returns
        // a fresh bdm_merge_rule_strategy object instead of null, so callers can read rule fields
        // without a check.
        DynamicObject rule = ruleMap.get(DynamicObjectUtil.getDynamicObjectLongValue(tObj.get("mergerule")));
        return rule != null ? rule : BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
    }

    /**
     * 明细分组：合并键相同的明细为一组，折扣行跟随其前一行（被折扣行）
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillDetailMap(DynamicObjectCollection details,
            Map<Long, DynamicObject> detailId2BillMap, DynamicObject rule) {
        LinkedHashMap<String, List<DynamicObject>> detailMap = new LinkedHashMap<>();
        String lastKey = null;
        for (DynamicObject detail : details) {
            // A row whose rowtype is "1" reuses the previous row's key and so joins the group of
            // the row before it; the first row always computes its own key because lastKey starts
            // null. hsbz comes from the bill that owns the row, found by row id in
            // detailId2BillMap.
            String key = lastKey != null && "1".equals(detail.getString("rowtype")) ? lastKey
                    : getMergeBillDetailKey(detail, detailId2BillMap.get(detail.getLong("id")).getString("hsbz"), rule, false);
            detailMap.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
            lastKey = key;
        }
        return detailMap;
    }

    /**
     * 明细的合并键：商品、规格、单位、税率和优惠政策；给出含税标志且不比较折扣行时，
     * 合并规则未将数量置为正负一（samerowtypemerge 不为2）的再加上单价（含税时为含税单价）
     */
    public static String getMergeBillDetailKey(DynamicObject item, String hsbz, DynamicObject rule, boolean isDiscountPair) {
        String key = Stream.of(MERGE_DETAIL_FIELDS).map(item::getString).collect(Collectors.joining("|"));
        // The price is added only when hsbz is given, the call is not for a discount pair, and
        // samerowtypemerge is not "2".
        if (!isDiscountPair && hsbz != null && !"2".equals(rule.getString("samerowtypemerge"))) {
            // stripTrailingZeros makes equal prices at different scales give the same key, for
            // example 10.50 and 10.500 both become "10.5"; hsbz "1" uses taxunitprice, any other
            // value uses unitprice.
            key += "|" + item.getBigDecimal("1".equals(hsbz) ? "taxunitprice" : "unitprice").stripTrailingZeros().toPlainString();
        }
        return key;
    }

    /**
     * 按明细重算合并单据的表头：价税合计、税额、金额（合并单据的明细可冲金额含税）
     */
    public static void calcBillHeadAmount(DynamicObject bill) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            // remainvalidamount includes tax, so the net amount is found by subtraction: rows
            // totalling 113.00 with 13.00 tax give totalamount 113.00, totaltax 13.00 and
            // invoiceamount 100.00.
            totalAmount = totalAmount.add(item.getBigDecimal("remainvalidamount"));
            totalTax = totalTax.add(item.getBigDecimal("remainvalidtax"));
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltax", totalTax);
        bill.set("invoiceamount", totalAmount.subtract(totalTax));
    }

    /**
     * 单据级尾差：各行税额尾差之和；未超出上限（税控设备0.06为1.27，其余为行数×0.01）时为0
     */
    public static BigDecimal adjustmentTailDifference(DynamicObject tObj, TaxDiffEnum taxDiffEnum, List<BillRelationDTO> relations) {
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
        // The summed deviation is rounded to 2 places before it is compared.
        BigDecimal taxDeviation = getTaxDeviationSum(tObj).setScale(2, BigDecimal.ROUND_HALF_UP);
        // DIFF_006 uses the fixed BILL_TAX_DIFF_LIMIT; every other mode uses DIFF_01 per row, so
        // with three rows at 0.01 a sum of -0.05 is returned as -0.05 while -0.03 returns zero.
        BigDecimal limit = taxDiffEnum == TaxDiffEnum.DIFF_006 ? BILL_TAX_DIFF_LIMIT
                : InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));
        return taxDeviation.abs().compareTo(limit) > 0 ? taxDeviation : BigDecimal.ZERO;
    }

    /**
     * 按行平均尾差（DIFF_AVG_001）时，各行尾差之和不超过行数×0.01；其他方式不校验
     */
    public static boolean checkBwTaxDeviation(DynamicObject tObj, TaxDiffEnum taxDiffEnum) {
        // Every mode except DIFF_AVG_001 passes without summing anything.
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        BigDecimal limit = InvoiceConstant.DIFF_01.multiply(new BigDecimal(tObj.getDynamicObjectCollection("sim_original_bill_item").size()));
        return getTaxDeviationSum(tObj).setScale(2, BigDecimal.ROUND_HALF_UP).abs().compareTo(limit) <= 0;
    }

    /**
     * 数电票（DIFF_RPA_001）时，行尾差不超过0.01；其他方式不校验
     */
    public static boolean checkRpaTaxDeviation(DynamicObject tObj, DynamicObject item, BigDecimal taxDeviation, TaxDiffEnum taxDiffEnum) {
        // Any mode other than DIFF_RPA_001 returns true; for that mode only the given taxDeviation
        // is compared, by absolute value, with DIFF_01.
        return taxDiffEnum != TaxDiffEnum.DIFF_RPA_001 || taxDeviation.abs().compareTo(InvoiceConstant.DIFF_01) <= 0;
    }

    /**
     * 清除只在合并时使用的明细字段（冲抵时记下的折扣金额）
     */
    public static void clearItemInfo(DynamicObject tObj, DynamicObject rule) {
        for (DynamicObject item : tObj.getDynamicObjectCollection("sim_original_bill_item")) {
            // Every row of the bill is reset, whatever its row type.
            item.set("discountamount", BigDecimal.ZERO);
        }
    }

    /**
     * 未指定拆分规则的合并单据，金额不超过设备单张发票限额（或没有限额）时不拆分
     */
    public static void fillInSplitRule(DynamicObject tObj, LimitAmountsDTO limitAmountsDTO) {
        // A bill that already has a split rule keeps it.
        if (StringUtils.isNotBlank(tObj.getString("splitrule"))) {
            return;
        }
        BigDecimal limit = limitAmountsDTO == null ? null : limitAmountsDTO.getLimitAmount(tObj.getString("invoicetype"));
        // The amount is compared by absolute value, so negative (red) bills are measured by size;
        // a null DTO or no limit for the invoice type also means no split, while an amount over
        // the limit leaves splitrule blank for the split step.
        if (limit == null || tObj.getBigDecimal("invoiceamount").abs().compareTo(limit) <= 0) {
            tObj.set("splitrule", NO_SPLIT_RULE);
        }
    }

    private static BigDecimal getTaxDeviationSum(DynamicObject tObj) {
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject item : tObj.getDynamicObjectCollection("sim_original_bill_item")) {
            // Each row's deviation comes from BillCalcMethod.getTaxDeviation, given the row's
            // remaining amount and tax.
            taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, item,
                    item.getBigDecimal("remainvalidamount"), item.getBigDecimal("remainvalidtax")));
        }
        return taxDeviationSum;
    }
}
