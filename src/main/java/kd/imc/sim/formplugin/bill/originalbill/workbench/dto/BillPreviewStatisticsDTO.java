/*
 * Per-invoice-type statistics for the preview page: the number of invoices and their amount, tax
 * and total. The three money fields start at zero so a new instance can be summed into without
 * null checks. The count starts at 0 and the type at null until it is set.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 预览页按发票种类统计的发票张数和金额
 */
public class BillPreviewStatisticsDTO {

    private String invoiceType;

    private int invoiceCount;

    /**
     * The setters store whatever is passed, so passing null replaces this zero.
     */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;

    private BigDecimal totalTax = BigDecimal.ZERO;

    private BigDecimal totalAmount = BigDecimal.ZERO;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceCount() {
        return invoiceCount;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
