/*
 * Replacement for the sibling base-data module's bill line value object (not available here): a line of a pushed
 * bill. Each field is named after the field of the bill's item entry (sim_original_bill_item) that it stands for,
 * the same in lower case (goodscode is the tax class code there, tax the tax, taxamount the amount with tax), so
 * that DynamicObjectUtil copies it from a line; the accessors keep the names of the pushed payload.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * A line of a pushed bill.
 */
public class BillDetailVo {

    private String goodsName;

    /** The goods code of the source system, the number of its material */
    private String materialNumber;

    private String materialType;

    private Long materialId;

    private Long expenseId;

    /** The tax class code */
    private String goodsCode;

    /** The short name of the tax class code */
    private String goodsSimpleName;

    /** The tax class code record */
    private Long taxCodeId;

    /** 1 discount row, 2 normal row */
    private int rowType;

    private String specification;

    private String unit;

    private String num;

    private String unitPrice;

    private String taxUnitPrice;

    /** The price as pushed */
    private String oriUnitPrice;

    /** As a fraction, e.g. "0.13" */
    private String taxRate;

    /** Amount without tax */
    private BigDecimal amount;

    private BigDecimal tax;

    /** Amount with tax */
    private BigDecimal taxAmount;

    /** What is left to issue */
    private BigDecimal remainValidAmount;

    private BigDecimal discountAmount;

    private BigDecimal discountTaxAmount;

    private String discountRate;

    /** 1: a privilege policy applies */
    private int taxPreMark;

    /** The privilege policy */
    private String zzstsgl;

    private Boolean gift;

    private String coalTypeCode;

    private String remark;

    /** The line id in the source system */
    private String billSourceId;

    private int seq;

    /** The line of the blue invoice that a red line red-flushes, counted from 1 (originseq of a red line) */
    private Integer originSeq;

    public BillDetailVo() {
    }

    /**
     * A discount row for a line's discount: the discount (with tax when includeTaxFlag is 1) and its tax taken
     * off, as negative amounts.
     */
    public BillDetailVo(String goodsName, BigDecimal discountAmount, String taxRate, BigDecimal discountTaxAmount,
                        String revenueCode, String revenueName, int privilegeFlag, String privilegeContent,
                        int includeTaxFlag) {
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.goodsCode = revenueCode;
        this.goodsSimpleName = revenueName;
        this.taxPreMark = privilegeFlag;
        this.zzstsgl = privilegeContent;
        this.rowType = 1;
        BigDecimal discount = discountAmount.abs().negate();
        this.tax = discountTaxAmount == null ? BigDecimal.ZERO : discountTaxAmount.abs().negate();
        this.amount = includeTaxFlag == 1 ? discount.subtract(this.tax) : discount;
        this.taxAmount = this.amount.add(this.tax);
    }

    public Integer getOriginalSeq() {
        return originSeq;
    }

    public void setOriginalSeq(int originalSeq) {
        this.originSeq = originalSeq;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return materialNumber;
    }

    public String getMaterialType() {
        return materialType;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getExpenseId() {
        return expenseId;
    }

    public String getRevenueCode() {
        return goodsCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.goodsCode = revenueCode;
    }

    public String getRevenueName() {
        return goodsSimpleName;
    }

    public void setRevenueName(String revenueName) {
        this.goodsSimpleName = revenueName;
    }

    public Long getTaxCodeId() {
        return taxCodeId;
    }

    public void setTaxCodeId(Long taxCodeId) {
        this.taxCodeId = taxCodeId;
    }

    public int getLineProperty() {
        return rowType;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return unit;
    }

    public void setUnits(String units) {
        this.unit = units;
    }

    public String getQuantity() {
        return num;
    }

    public void setQuantity(String quantity) {
        this.num = quantity;
    }

    public String getPrice() {
        return unitPrice;
    }

    public void setPrice(String price) {
        this.unitPrice = price;
    }

    public String getIncludeTaxPrice() {
        return taxUnitPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.taxUnitPrice = includeTaxPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return tax;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.tax = taxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return taxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.taxAmount = includeTaxAmount;
    }

    public void setRemainValidAmount(BigDecimal remainValidAmount) {
        this.remainValidAmount = remainValidAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getDiscountTaxAmount() {
        return discountTaxAmount;
    }

    public void setDiscountTaxAmount(BigDecimal discountTaxAmount) {
        this.discountTaxAmount = discountTaxAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public int getPrivilegeFlag() {
        return taxPreMark;
    }

    public void setPrivilegeFlag(int privilegeFlag) {
        this.taxPreMark = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return zzstsgl;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.zzstsgl = privilegeContent;
    }

    public Boolean getGift() {
        return gift;
    }

    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    public void setCoalTypeCode(String coalTypeCode) {
        this.coalTypeCode = coalTypeCode;
    }

    public String getLineRemark() {
        return remark;
    }

    public void setLineRemark(String lineRemark) {
        this.remark = lineRemark;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.seq = detailRowNo;
    }
}
