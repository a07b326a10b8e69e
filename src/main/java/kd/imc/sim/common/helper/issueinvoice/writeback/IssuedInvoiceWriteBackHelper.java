/*
 * Adds issued invoice amounts to their original bills through the sim_bill_inv_relation rows keyed
 * by the invoice id. The public method acts only on successfully issued invoices. writeBack is
 * shared with the invalidation helper, which calls it with the opposite sign and states. Relation
 * state 0 means not yet written back and 1 means written back.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 已开发票回写原始单据：按单据与发票的关系（sim_bill_inv_relation）把本次开票金额累加到原单明细的已开票金额
 */
public class IssuedInvoiceWriteBackHelper {

    public static void writeBackIssueAmount2OriginBill(DynamicObject invoice) {
        if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        writeBack(invoice, "0", "1", BigDecimal.ONE);
    }

    /**
     * 回写状态为 fromStatus 的关系：原单明细的已开票金额加上 sign 倍的关系金额，关系改为 toStatus
     */
    static void writeBack(DynamicObject invoice, String fromStatus, String toStatus, BigDecimal sign) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,sdetailid,amount,writeback",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
        for (DynamicObject relation : relations) {
            // A blank writeback counts as 0, so new relations qualify; rows in other states are
            // skipped, so a repeated call does not add the amount twice.
            if (!fromStatus.equals(relation.getString("writeback").isEmpty() ? "0" : relation.getString("writeback"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(relation.get("sbillid"), "sim_original_bill");
            if (bill == null) {
                continue;
            }
            // A relation amount of 500 adds 500 when issuing and -500 when invalidating.
            BigDecimal amount = relation.getBigDecimal("amount").multiply(sign);
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Detail lines are matched by comparing the line's primary key, as text, with
                // sdetailid.
                if (String.valueOf(item.getPkValue()).equals(relation.getString("sdetailid"))) {
                    item.set("issuedamount", item.getBigDecimal("issuedamount").add(amount));
                }
            }
            // The bill header total moves by the same amount even if no detail line matched.
            bill.set("issuedamount", bill.getBigDecimal("issuedamount").add(amount));
            relation.set("writeback", toStatus);
            // The bill and relation are saved together for each relation, so a bill linked by
            // several relations is reloaded and saved once per relation.
            SaveServiceHelper.save(new DynamicObject[] {bill, relation});
        }
    }
}
