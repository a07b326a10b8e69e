/*
 * Holds one user-entered split amount and the invoice created for it; it is ordered by amount so
 * splits can be sorted.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用户输入的一张发票的拆分金额（价税合计），以及按它生成的发票；按金额从小到大排序
 */
public class SplitAmountDTO implements Comparable<SplitAmountDTO> {

    private BigDecimal amount;

    private DynamicObject invoiceDynamicObject;

    public SplitAmountDTO() {
    }

    public SplitAmountDTO(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public DynamicObject getInvoiceDynamicObject() {
        return invoiceDynamicObject;
    }

    public void setInvoiceDynamicObject(DynamicObject invoiceDynamicObject) {
        this.invoiceDynamicObject = invoiceDynamicObject;
    }

    @Override
    public int compareTo(SplitAmountDTO other) {
        // Uses BigDecimal.compareTo, so 10 and 10.00 sort as equal. Both objects need a non-null
        // amount, which only the one-argument constructor sets.
        return amount.compareTo(other.amount);
    }
}
