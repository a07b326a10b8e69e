/*
 * Replacement for the sibling base-data module's query of a blue invoice's state before a red application (not
 * available here).
 */
package kd.imc.bdm.common.dto.allele;

/**
 * Which invoice the tax platform is asked about, by whom.
 */
public class AllEleRedApplyQueryRequestDTO extends AllEleRequestDTO {

    private String account;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String keyLabel;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalInvoiceType;
    private String originalInvoiceDate;
    private boolean historySync;

    public void setAccount(String account) {
        this.account = account;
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

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }
}
