/*
 * Adjusts detail lines and original bills around invoices produced by merge rules. One check reads
 * a rule's negative-offset setting. One helper forces a line's quantity to plus or minus one. The
 * last finds the original bill details behind merged invoices through sim_bill_inv_relation and
 * zeroes their quantity deviation, then saves the bills.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 合并规则中明细行的处理
 */
public class ItemMerge2OneHelper {

    /**
     * 负数行冲抵方式：1 同税率冲抵，2 同税率且单价在偏差内冲抵，3 按明细合并规则冲抵；其余为不冲抵
     */
    private static final Set<String> NEGATIVE_OFFSET_TYPES = Set.of("1", "2", "3");

    /**
     * 合并规则是否允许负数行与正数行冲抵
     */
    public static boolean isNegativeRowMerge(DynamicObject rule) {
        // Any value outside "1", "2" and "3" means no offset.
        return NEGATIVE_OFFSET_TYPES.contains(rule.getString("negativeoffset"));
    }

    /**
     * 明细数量置为正负一：负数行为-1，其余为1
     */
    public static void dealNumOne(DynamicObject item) {
        // The sign follows the remaining amount. Zero counts as non-negative, so a line with
        // remaining amount 0 gets a quantity of 1.
        BigDecimal num = item.getBigDecimal("remainvalidamount").signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        item.set("num", num);
        item.set("remainvalidnum", num);
    }

    /**
     * 合并明细开出的发票（mergelable 为 1）数量已按合并规则改写，与原始单据明细的数量不再对应：
     * 与这些发票关联的原始单据明细不记数量差额（numdeviation 置0）
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] invoices) {
        // Only invoices with mergelable "1" are considered. Others keep their original quantity
        // relationship.
        Object[] mergedIds = Arrays.stream(invoices).filter(invoice -> "1".equals(invoice.getString("mergelable")))
                .map(DynamicObject::getPkValue).toArray();
        // Returns early so that no query is built with an empty in-list.
        if (mergedIds.length == 0) {
            return;
        }
        // tbillid holds the invoice, sbillid holds the original bill, and sdetailid holds its
        // detail line.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid,sdetailid",
                new QFilter("tbillid", "in", mergedIds).toArray());
        Set<Long> detailIds = relations.stream().map(relation -> relation.getLong("sdetailid")).collect(Collectors.toSet());
        // Only the numdeviation field of the item entries is loaded, which is the only field
        // changed before update.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "sim_original_bill_item.numdeviation",
                new QFilter("id", "in", relations.stream().map(relation -> relation.getLong("sbillid")).distinct().toArray()).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Only detail lines linked to merged invoices are reset. Other lines of the same
                // bill keep their deviation.
                if (detailIds.contains(item.getLong("id"))) {
                    item.set("numdeviation", BigDecimal.ZERO);
                }
            }
        }
        ImcSaveServiceHelper.update(bills);
    }
}
