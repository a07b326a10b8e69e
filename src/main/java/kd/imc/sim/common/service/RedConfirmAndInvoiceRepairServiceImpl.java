/*
 * Recomputes the remaining red-flushable amount, tax and quantity of blue invoices from red
 * confirmation bills. Only bills with uploadstatus "1" and a confirmation status outside the void
 * list count. Each id is processed on its own: load the invoice, total the matching confirmation
 * amounts for the header, query confirmation items per invoice item, then update the invoice. Ids
 * that no longer load are skipped.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 红字确认单与蓝票的修复服务（微服务 RedConfirmAndInvoiceRepairServiceImpl）
 */
public class RedConfirmAndInvoiceRepairServiceImpl {

    /**
     * 作废状态（05 至 10）的红字确认单不占用蓝票的可红冲金额
     */
    private static final String[] VOID_CONFIRM_STATUS = {"05", "06", "07", "08", "09", "10"};

    /**
     * 按已上传且未作废的红字确认单重算蓝票的剩余可红冲金额、税额、数量：明细为明细金额（税额、数量）加上关联该明细的
     * 红字确认单明细的金额（负数），表头为发票金额加上这些红字确认单的金额
     *
     * @param invoiceIds 蓝票id
     */
    public void repairInvoiceRemainAmount(List<Long> invoiceIds) {
        for (Long invoiceId : invoiceIds) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
            if (invoice == null) {
                continue;
            }
            // Confirmation bills are matched to the invoice by invoice number only. The same
            // filter is reused for the header total and for each item query.
            QFilter confirmFilter = new QFilter("originalinvoiceno", "=", invoice.getString("invoiceno"))
                    .and("uploadstatus", "=", "1").and("confirmstatus", "not in", VOID_CONFIRM_STATUS);
            BigDecimal redAmount = BigDecimal.ZERO;
            for (DynamicObject redConfirm : QueryServiceHelper.query("sim_red_confirm_bill", "invoiceamount", confirmFilter.toArray())) {
                // Confirmation amounts are negative, so adding them lowers the remainder. Example:
                // invoice amount 1000 with confirmations -300 and -200 gives remainredamount 500;
                // with no confirmations it stays 1000.
                redAmount = redAmount.add(redConfirm.getBigDecimal("invoiceamount"));
            }
            invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount").add(redAmount));
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                // One query per invoice item, narrowed to confirmation items whose
                // originalinvoiceitemid equals this item's primary key.
                DynamicObjectCollection redItems = QueryServiceHelper.query("sim_red_confirm_bill",
                        "items.amount as amount,items.tax as tax,items.num as num",
                        new QFilter[] {confirmFilter, new QFilter("items.originalinvoiceitemid", "=", item.getPkValue())});
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal tax = item.getBigDecimal("tax");
                BigDecimal num = item.getBigDecimal("num");
                // With no matching confirmation items, the remaining amount, tax and quantity
                // equal the item's own values.
                for (DynamicObject redItem : redItems) {
                    amount = amount.add(redItem.getBigDecimal("amount"));
                    tax = tax.add(redItem.getBigDecimal("tax"));
                    num = num.add(redItem.getBigDecimal("num"));
                }
                item.set("itemremainredamount", amount);
                item.set("itemremainredtax", tax);
                item.set("itemremainrednum", num);
            }
            // update persists both the header remainder and the per-item remainders computed
            // above.
            ImcSaveServiceHelper.update(new DynamicObject[] {invoice});
        }
    }
}
