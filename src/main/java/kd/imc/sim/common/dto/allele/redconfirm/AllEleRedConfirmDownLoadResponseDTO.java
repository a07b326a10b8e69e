/*
 * Maps one downloaded red confirmation bill and its lines onto fields named after the bill entity,
 * while the accessors keep the interface names. A field and its accessor therefore usually differ
 * in name: getRedConfirmBillNo reads number, and getBlueInvoiceCode reads originalInvoiceCode.
 * Several fields have a setter but no getter, so their values can only be read back by reflection.
 * The class never creates the items list, so it stays null until setItems is called.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 下载的一张红字确认单。字段按红字确认单（sim_red_confirm_bill）上对应的字段命名，以便转换为单据；取值方法保留接口的名称
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    private String applicant;
    private String govUuid;
    private String number;
    private String enterIdentity;
    private String salerTaxNo;
    private String salerName;
    private String buyerName;
    private String buyerTaxNo;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalIssueTime;
    private BigDecimal originalInvoiceAmount;
    private BigDecimal originalTotalTax;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    private String redReason;
    private String confirmStatus;
    private String uploadDate;
    private String invoiceNo;
    private String issueTime;
    private String specialType;
    private String originalSpecialType;
    private String confirmDate;
    private String paperFlag;
    private String originalInvoiceType;
    private String goodsNameSame;
    private List<AllEleRedConfirmItemDownLoadResponseDTO> items;

    /**
     * Writes the applicant field, not an identity field, and there is no getter for applicant.
     */
    public void setIdentity(String applicant) {
        this.applicant = applicant;
    }

    public String getGovRedConfirmBillUuid() {
        return govUuid;
    }

    public void setGovRedConfirmBillUuid(String govUuid) {
        this.govUuid = govUuid;
    }

    /**
     * Reads number, the bill entity's bill number field.
     */
    public String getRedConfirmBillNo() {
        return number;
    }

    public void setRedConfirmBillNo(String number) {
        this.number = number;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Seller name, buyer name and buyer tax number have setters only. So do the blue amounts, red
     * reason, original special type, confirm date, paper flag and blue invoice type below.
     */
    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBlueInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setBlueInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setBlueInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getBlueInvoiceDate() {
        return originalIssueTime;
    }

    public void setBlueInvoiceDate(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * Amounts use BigDecimal while dates, statuses and types stay strings, so no date is parsed
     * here.
     */
    public void setBlueInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public void setBlueTaxAmount(BigDecimal originalTotalTax) {
        this.originalTotalTax = originalTotalTax;
    }

    public BigDecimal getRedInvoiceAmount() {
        return invoiceAmount;
    }

    public void setRedInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getRedTaxAmount() {
        return totalTax;
    }

    public void setRedTaxAmount(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * Status is read and written through redConfirmBillStatus but stored in confirmStatus.
     */
    public String getRedConfirmBillStatus() {
        return confirmStatus;
    }

    public void setRedConfirmBillStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    public String getRedConfirmEnterDate() {
        return uploadDate;
    }

    public void setRedConfirmEnterDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getRedInvoiceNo() {
        return invoiceNo;
    }

    public void setRedInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getRedInvoiceDate() {
        return issueTime;
    }

    public void setRedInvoiceDate(String issueTime) {
        this.issueTime = issueTime;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public void setOriginalSpecialType(String originalSpecialType) {
        this.originalSpecialType = originalSpecialType;
    }

    /**
     * Stores into confirmDate under the property name comfirmDate, so callers must use this
     * spelling to reach it.
     */
    public void setComfirmDate(String confirmDate) {
        this.confirmDate = confirmDate;
    }

    public void setPaperFlag(String paperFlag) {
        this.paperFlag = paperFlag;
    }

    public void setBlueInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getGoodsNameIsSame() {
        return goodsNameSame;
    }

    public void setGoodsNameIsSame(String goodsNameSame) {
        this.goodsNameSame = goodsNameSame;
    }

    /**
     * Returns the stored list itself, which is null until setItems runs. Changes made through it
     * change this bill's lines.
     */
    public List<AllEleRedConfirmItemDownLoadResponseDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleRedConfirmItemDownLoadResponseDTO> items) {
        this.items = items;
    }
}
