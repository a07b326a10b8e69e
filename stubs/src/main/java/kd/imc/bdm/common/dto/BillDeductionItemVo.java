/*
 * Replacement for the sibling base-data module's deduction item of a bill (not available here): an evidence of a
 * difference levy. Fields are named after the bill's "deductions" entry, as BillVo's after the bill.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * A deduction evidence of a bill.
 */
public class BillDeductionItemVo {

    /** 01 all-electronic invoice, 02 and 03 tax-device invoices, others */
    private String evidenceType;

    /** Number of an all-electronic invoice */
    private String etaxInvoiceNo;

    private String deductionInvoiceCode;

    private String deductionInvoiceNo;

    /** Yyyy-MM-dd */
    private String invoiceDate;

    /** The amount of the evidence */
    private BigDecimal evidenceAmount;

    /** The amount of the invoice found for the evidence */
    private BigDecimal oriEvidenceAmount;

    /** What is deducted */
    private BigDecimal deductionAmount;

    public String getEvidenceType() {
        return evidenceType;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public String getInvoiceCode() {
        return deductionInvoiceCode;
    }

    public String getInvoiceNo() {
        return deductionInvoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getEvidenceAmount() {
        return evidenceAmount;
    }

    public void setEvidenceAmount(BigDecimal evidenceAmount) {
        this.evidenceAmount = evidenceAmount;
    }

    public void setOriEvidenceAmount(BigDecimal oriEvidenceAmount) {
        this.oriEvidenceAmount = oriEvidenceAmount;
    }

    public BigDecimal getDeduction() {
        return deductionAmount;
    }
}
