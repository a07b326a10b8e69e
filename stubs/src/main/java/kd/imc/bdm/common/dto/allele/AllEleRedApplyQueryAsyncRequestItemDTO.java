/*
 * Replacement for the sibling base-data module's invoice of an asynchronous purpose-state query (not available
 * here).
 */
package kd.imc.bdm.common.dto.allele;

/**
 * One invoice of the batch.
 */
public class AllEleRedApplyQueryAsyncRequestItemDTO {

    private String invoiceCode;
    private String invoiceNo;
    private String etaxInvoiceNo;
    private String invoiceDate;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String keyLabel;
    private String invoiceType;
    private String govInvoiceType;
    private String businessType;

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setGovInvoiceType(String govInvoiceType) {
        this.govInvoiceType = govInvoiceType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
