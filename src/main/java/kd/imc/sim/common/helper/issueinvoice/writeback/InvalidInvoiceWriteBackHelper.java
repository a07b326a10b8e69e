/*
 * Undoes an invalidated invoice's written-back amounts by running the shared write-back with sign
 * -1 on relations in state 1, moving them to 0, then flags the invoice.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 作废发票回写原始单据：撤回该发票已回写的开票金额，发票的作废回写状态置为已回写
 */
public class InvalidInvoiceWriteBackHelper {

    public static void writeBack2OriginBillByInvalid(DynamicObject invoice) {
        IssuedInvoiceWriteBackHelper.writeBack(invoice, "1", "0", BigDecimal.ONE.negate());
        invoice.set("abolishwritebackstatus", "1");
    }
}
