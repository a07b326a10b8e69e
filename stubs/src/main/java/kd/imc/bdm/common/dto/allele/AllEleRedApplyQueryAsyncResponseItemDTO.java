/*
 * Replacement for the sibling base-data module's answer for one invoice of an asynchronous purpose-state query
 * (not available here).
 */
package kd.imc.bdm.common.dto.allele;

/**
 * One invoice's purpose states, or why they could not be had.
 */
public class AllEleRedApplyQueryAsyncResponseItemDTO {

    private Boolean success;
    private String invoiceCode;
    private String invoiceNo;
    private String errcode;
    private String description;
    private String valueAddedTaxUses;
    private String creditingStatus;
    private String exciseTaxPurposes;

    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public String getValueAddedTaxUses() {
        return valueAddedTaxUses;
    }

    public String getCreditingStatus() {
        return creditingStatus;
    }

    public String getExciseTaxPurposes() {
        return exciseTaxPurposes;
    }
}
