/*
 * Carries a full all-electronic invoice from synchronization: header identity, amounts, seller and
 * buyer blocks, signers, status, line items and the special-business lists. Every scalar is a
 * String and there are no setters. Amounts and dates must be parsed by consumers, and each list or
 * object is null when the payload omits it.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

/**
 * 数电全量发票数据（RPA 同步），含明细与特定业务信息
 */
public class AllEleFullInvoiceResponseDTO {

    /**
     * invoiceCode and invoiceNo identify the invoice; etaxInvoiceNo is carried separately.
     */
    private String invoiceCode;
    private String invoiceNo;
    private String etaxInvoiceNo;
    private String invoiceType;
    /**
     * Issue date as a string in whatever format the sender used.
     */
    private String invoiceDate;
    /**
     * Amount before tax, total tax and total with tax, all as text; no check here that amount plus
     * tax equals total.
     */
    private String invoiceAmount;
    private String totalTaxAmount;
    private String totalAmount;
    /**
     * Seller block: name, tax number, combined address and phone, and bank account.
     */
    private String salerName;
    private String salerTaxNo;
    private String salerAddressPhone;
    private String salerAccount;
    /**
     * Buyer block with the same four parts as the seller.
     */
    private String buyerName;
    private String buyerTaxNo;
    private String buyerAddressPhone;
    private String buyerAccount;
    private String remark;
    /**
     * Drawer, payee and reviewer names as printed on the invoice.
     */
    private String drawer;
    private String payee;
    private String reviewer;
    /**
     * Stored with checkCode as received text.
     */
    private String password;
    private String checkCode;
    /**
     * Status code kept as a raw string.
     */
    private String invoiceStatus;
    /**
     * Business-type code; the special-business fields below are only expected to be filled for
     * matching types, which this class does not enforce.
     */
    private String businessType;
    /**
     * Line items; null when the payload has no items.
     */
    private List<AllEleFullInvoiceItemDTO> items;
    /**
     * Building-service details, a single object rather than a list.
     */
    private BillBuildInfoVo buildInfo;
    /**
     * Freight, property-lease and traveller lists reuse the bill-side VO types from bdm.
     */
    private List<BillFreightItemVo> freightList;
    private List<BillEstateSaleItemVo> estateLeaseInfoList;
    private List<BillTravlerInfoVo> travelerList;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public String getRemark() {
        return remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public String getPassword() {
        return password;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public String getBusinessType() {
        return businessType;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<AllEleFullInvoiceItemDTO> getItems() {
        return items;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public List<BillFreightItemVo> getFreightList() {
        return freightList;
    }

    public List<BillEstateSaleItemVo> getEstateLeaseInfoList() {
        return estateLeaseInfoList;
    }

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }
}
