/*
 * Replacement for the sibling base-data module's bill value object (not available here): an original bill as
 * pushed by a source system. Each field is named after the original bill's field (sim_original_bill) that it
 * stands for, the same in lower case, so that DynamicObjectUtil copies it to and from a bill record, and the
 * conditions of rules (filter_tag) read it there; the accessors keep the names of the pushed payload.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A pushed bill.
 */
public class BillVo {

    private String billNo;

    private String invoiceType;

    private String buyerName;

    private String buyerTaxNo;

    private String buyerAddr;

    private String buyerBank;

    private String buyerPhone;

    private String buyerEmail;

    private String salerTaxNo;

    private String salerAddr;

    private String salerBank;

    /**
     * The amount without tax.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTax;

    private String redReason;

    private String account;

    private List<BillDetailVo> billDetail = new ArrayList<>();

    private String remark;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxNo;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxNo = buyerTaxpayerId;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddr;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddr = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBank;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBank = buyerBankAndAccount;
    }

    public String getBuyerRecipientPhone() {
        return buyerPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerEmail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerEmail = buyerRecipientMail;
    }

    public String getSellerTaxpayerId() {
        return salerTaxNo;
    }

    public String getSellerAddressAndTel() {
        return salerAddr;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.salerAddr = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return salerBank;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.salerBank = sellerBankAndAccount;
    }

    public BigDecimal getTotalAmount() {
        return invoiceAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.invoiceAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTax;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getAccount() {
        return account;
    }

    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
