/*
 * Replacement for the sibling base-data module's deduction row of a bill or invoice (not available here). Each
 * field is named after the record field of the "deductions" row it stands for.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * A difference-levy deduction evidence row.
 */
public class BillDeductionItemVo {

    private BigDecimal deductionamount;
    private String etaxinvoiceno;
    private String deductioninvoicecode;
    private String deductioninvoiceno;
    private String invoicedate;
    private String deductionremark;
    private String evidencetype;
    private String evidenceno;
    private BigDecimal evidenceamount;
    private BigDecimal orievidenceamount;

    public BigDecimal getDeduction() {
        return deductionamount;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deductionamount = deduction;
    }

    public String getEtaxInvoiceNo() {
        return etaxinvoiceno;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxinvoiceno = etaxInvoiceNo;
    }

    public String getInvoiceCode() {
        return deductioninvoicecode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.deductioninvoicecode = invoiceCode;
    }

    public String getInvoiceNo() {
        return deductioninvoiceno;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.deductioninvoiceno = invoiceNo;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoicedate = invoiceDate;
    }

    public void setRemark(String remark) {
        this.deductionremark = remark;
    }

    public String getEvidenceType() {
        return evidencetype;
    }

    public void setEvidenceType(String evidenceType) {
        this.evidencetype = evidenceType;
    }

    public void setEvidenceNo(String evidenceNo) {
        this.evidenceno = evidenceNo;
    }

    public BigDecimal getEvidenceAmount() {
        return evidenceamount;
    }

    public void setEvidenceAmount(BigDecimal evidenceAmount) {
        this.evidenceamount = evidenceAmount;
    }

    public void setOriEvidenceAmount(BigDecimal oriEvidenceAmount) {
        this.orievidenceamount = oriEvidenceAmount;
    }
}
