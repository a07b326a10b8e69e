/*
 * Replacement for the sibling base-data module's bill of the new open API (not available here): a bill as the
 * new push interface receives it.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * A bill of the new push interface.
 */
public class BillNewVo {

    /** The source system */
    private String businessSystemCode;

    private String batchNo;

    /** Bills in the batch */
    private Integer batchQuantity;

    private String billNo;

    private BigDecimal totalAmount;

    private Integer totalRows;

    private String applyOrgCode;

    private String invoiceOrgCode;

    /** InvoiceTypeNewEnum */
    private String invoiceType;

    private String contractNo;

    private String sellerTelephone;

    private String sellerAccountNumber;

    private String buyerTelephone;

    private String buyerAccountNumber;

    private String issuer;

    private String cashier;

    private String reviewer;

    private List<BillDetailNewVo> billLineDetail;

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public Integer getBatchQuantity() {
        return batchQuantity;
    }

    public String getBillNo() {
        return billNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public Integer getTotalRows() {
        return totalRows;
    }

    public String getApplyOrgCode() {
        return applyOrgCode;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getSellerTelephone() {
        return sellerTelephone;
    }

    public String getSellerAccountNumber() {
        return sellerAccountNumber;
    }

    public String getBuyerTelephone() {
        return buyerTelephone;
    }

    public String getBuyerAccountNumber() {
        return buyerAccountNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getCashier() {
        return cashier;
    }

    public String getReviewer() {
        return reviewer;
    }

    public List<BillDetailNewVo> getBillLineDetail() {
        return billLineDetail;
    }
}
