/*
 * Replacement for the sibling base-data module's all-electronic issue request of the open API (not available
 * here).
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * A request to issue an all-electronic invoice.
 */
public class AllEInvoiceRequestDTO {

    /** 01 special, 02 normal */
    private String invoiceType;

    private String buyerName;

    private String buyerTaxpayerId;

    private String buyerBank;

    private String buyerBankAccount;

    private String buyerAddress;

    private String buyerTel;

    private String sellerName;

    private String sellerTaxpayerId;

    private String sellerBank;

    private String sellerBankAccount;

    private String sellerAddress;

    private String sellerTel;

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }
}
