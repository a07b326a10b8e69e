/*
 * Replacement for the sibling base-data module's bill value object (not available here): an original bill as
 * pushed by a source system. Each field is named after the original bill's field (sim_original_bill) that it
 * stands for, the same in lower case, so that DynamicObjectUtil copies it to and from a bill record, and the
 * conditions of rules (filter_tag) read it there; the accessors keep the names of the pushed payload. The lines
 * are the rows of the item entry (sim_original_bill_item); the amounts are invoiceamount (without tax), totaltax
 * and totalamount (with tax).
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * A pushed bill.
 */
public class BillVo {

    private String billNo;

    /** The bill date as yyyy-MM-dd */
    private String billDate;

    /** The batch the bill was pushed in */
    private String batchBelong;

    private Long orgId;

    /** "5": from a scanned invoice */
    private String billSource;

    /** The source system */
    private String systemSource;

    private String invoiceType;

    /** Special invoice type ("02" agricultural purchase, "18" vehicle, "E03" ... all-electronic) */
    private String specialType;

    /** "1": a paper type issued as an all-electronic paper invoice */
    private String isElePaper;

    /** TaxedTypeEnum */
    private String taxationStyle;

    private String reductionTaxType;

    /** 1: the amounts given include the tax */
    private int hsbz;

    /** 1: issued automatically */
    private int autoInvoice;

    private int autoMerge;

    private int priority;

    /** 1 blue, -1 red */
    private int billProperties;

    /** 0 enterprise, 1 natural person, 2 public institution */
    private int buyerProperty;

    private String buyerName;

    private String buyerTaxNo;

    /** The number of the buyer's invoice title */
    private String buyerCode;

    private String buyerAddr;

    private String buyerBank;

    private String buyerPhone;

    private String buyerEmail;

    /** The buyer's certificate type */
    private String cardType;

    /** The buyer's nation (bd_country) */
    private DynamicObject nation;

    /** The counterparty's basedata entity (AsstactTypeEnum) */
    private String asstactType;

    /** The counterparty's number */
    private String asstact;

    private String salerName;

    private String salerTaxNo;

    private String salerAddr;

    private String salerBank;

    private String drawer;

    private String payee;

    private String reviewer;

    /** Amount without tax */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;

    private BigDecimal totalTax = BigDecimal.ZERO;

    /** Amount with tax */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /** Amount with tax as first given */
    private BigDecimal oldTotalAmount = BigDecimal.ZERO;

    /** Deduction of a difference levy */
    private BigDecimal deduction;

    private List<BillDeductionItemVo> deductions;

    /** The invoice's remark */
    private String invoiceRemark;

    /** The bill's own note */
    private String billRemark;

    private String contractNo;

    private String contractDate;

    private String exchangeDate;

    private String purchaserName;

    private String purchaserContact;

    private String purchaserPhone;

    private String blueInvoiceCode;

    private String blueInvoiceNo;

    private String blueInvoiceType;

    /** Issue date of the blue invoice, yyyy-MM-dd */
    private String originalIssueTime;

    /** RedReasonEnum */
    private String redReason;

    /** The lines (the bill's item entry) */
    private List<BillDetailVo> sim_original_bill_item = new ArrayList<>();

    /** The all-electronic account to issue with */
    private String account;

    /** Extra elements */
    private List<ExtraInfoItemVo> extra;

    /** Goods transport (E04) */
    private List<BillFreightItemVo> freights = new ArrayList<>();

    /** Passenger transport (E09) */
    private List<Object> travelers;

    /** Vehicle and vessel tax (E07) */
    private List<Object> vehicheVesselShips;

    /** Construction service (E03) */
    private BillBuildInfoVo buildInfo;

    /** Estate lease (E06), one block */
    private BillEstateLeaseInfoVo estateLeaseInfo;

    /** Estate lease (E06), rows */
    private List<BillEstateSaleItemVo> estateLeaseItems;

    /** Estate sale (E05), one block */
    private BillEstateSaleInfoVo estateSaleInfo;

    /** Estate sale (E05), rows */
    private List<BillEstateSaleItemVo> estateSaleItems;

    /** "1": bought with co-buyers */
    private String coBuyerFlag;

    private List<BillCoBuyerItemVo> coBuyerItems;

    private BillCoalQualityVo coalQuality;

    /** How lines are matched to goods info (MaterialToGoodsInfoHelp) */
    private String pushMatchRules;

    /** Which goods-info values overwrite a line's own (MaterialToGoodsInfoHelp) */
    private String fillValueRule;

    /** Pushed by a source system */
    private boolean fromBillPush;

    private boolean normalRowCheck;

    private boolean checkAmountDiff;

    private boolean notCheckTaxDiff;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getBatchNo() {
        return batchBelong;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getBillSource() {
        return billSource;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public int getIncludeTaxFlag() {
        return hsbz;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.hsbz = includeTaxFlag;
    }

    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getBillProperty() {
        return billProperties;
    }

    public void setBillProperty(int billProperty) {
        this.billProperties = billProperty;
    }

    public int getBuyerProperty() {
        return buyerProperty;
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

    public String getBuyerCode() {
        return buyerCode;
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

    public String getCardType() {
        return cardType;
    }

    public DynamicObject getNation() {
        return nation;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public String getAsstact() {
        return asstact;
    }

    public String getSellerName() {
        return salerName;
    }

    public void setSellerName(String sellerName) {
        this.salerName = sellerName;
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

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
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

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTax = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return totalAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.totalAmount = includeTaxAmount;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return oldTotalAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.oldTotalAmount = originalIncludeTaxAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public List<BillDeductionItemVo> getDeductionItems() {
        return deductions;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductions = deductionItems;
    }

    public String getRemark() {
        return invoiceRemark;
    }

    public void setRemark(String remark) {
        this.invoiceRemark = remark;
    }

    public String getNote() {
        return billRemark;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public String getPurchaserContact() {
        return purchaserContact;
    }

    public String getPurchaserPhone() {
        return purchaserPhone;
    }

    public String getBlueinvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueinvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueinvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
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

    public void setAccount(String account) {
        this.account = account;
    }

    public List<BillDetailVo> getBillDetail() {
        return sim_original_bill_item;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.sim_original_bill_item = billDetail;
    }

    public List<ExtraInfoItemVo> getExtraInfoItems() {
        return extra;
    }

    public void setExtraInfoItems(List<ExtraInfoItemVo> extraInfoItems) {
        this.extra = extraInfoItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freights;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freights = freightItems;
    }

    public List<Object> getTravelerList() {
        return travelers;
    }

    public List<Object> getVehicheVesselShipList() {
        return vehicheVesselShips;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public List<BillEstateSaleItemVo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<BillEstateSaleItemVo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    public BillEstateSaleInfoVo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(BillEstateSaleInfoVo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public List<BillCoBuyerItemVo> getCoBuyerItems() {
        return coBuyerItems;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    public BillCoalQualityVo getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(BillCoalQualityVo coalQuality) {
        this.coalQuality = coalQuality;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public boolean isFromBillPush() {
        return fromBillPush;
    }

    public boolean isNormalRowCheck() {
        return normalRowCheck;
    }

    public void setNormalRowCheck(boolean normalRowCheck) {
        this.normalRowCheck = normalRowCheck;
    }

    public boolean isCheckAmountDiff() {
        return checkAmountDiff;
    }

    public void setCheckAmountDiff(boolean checkAmountDiff) {
        this.checkAmountDiff = checkAmountDiff;
    }

    public boolean isNotCheckTaxDiff() {
        return notCheckTaxDiff;
    }

    public void setNotCheckTaxDiff(boolean notCheckTaxDiff) {
        this.notCheckTaxDiff = notCheckTaxDiff;
    }
}
