/*
 * Records one blue invoice line matched to a negative bill line: which invoice and line it is, its
 * descriptive fields, and the amount, tax and quantity this match takes from it. Each field has a
 * plain getter and setter. MinusBillItemDTO keeps a list of these as the matches of one negative
 * line.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数单明细匹配到的一条蓝票明细：本次占用的金额、税额、数量及蓝票明细信息
 */
public class MatchInvoiceDTO {

    /**
     * Ids are boxed Longs and stay null until set.
     */
    private Long invoiceid;
    private String invoicecode;
    private String invoiceno;
    private String orderno;
    private Long itemid;
    /**
     * 蓝票明细序号（从1开始）
     */
    private Long itemseq;
    private String goodsName;
    private String specification;
    private String unit;
    private String spbm;
    /**
     * Unit prices without and with tax are stored separately, and neither is derived from the
     * other here.
     */
    private BigDecimal itemUnitprice;
    private BigDecimal itemTaxUnitprice;
    /**
     * Amount and tax start null, unlike itemNum, which starts at zero.
     */
    private BigDecimal itemAmount;
    private BigDecimal itemTax;
    /**
     * 按金额匹配且蓝票明细无单价时不计算数量，保持为0
     */
    private BigDecimal itemNum = BigDecimal.ZERO;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    /**
     * The sequence is one-based, so the first blue line reads 1, whereas QueryInvoiceDTO's
     * sequence may be stored zero-based.
     */
    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public BigDecimal getItemUnitprice() {
        return itemUnitprice;
    }

    public void setItemUnitprice(BigDecimal itemUnitprice) {
        this.itemUnitprice = itemUnitprice;
    }

    public BigDecimal getItemTaxUnitprice() {
        return itemTaxUnitprice;
    }

    public void setItemTaxUnitprice(BigDecimal itemTaxUnitprice) {
        this.itemTaxUnitprice = itemTaxUnitprice;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    public BigDecimal getItemTax() {
        return itemTax;
    }

    public void setItemTax(BigDecimal itemTax) {
        this.itemTax = itemTax;
    }

    public BigDecimal getItemNum() {
        return itemNum;
    }

    /**
     * Accepts null in place of the zero default, and a later add on the getter's result would then
     * throw NullPointerException.
     */
    public void setItemNum(BigDecimal itemNum) {
        this.itemNum = itemNum;
    }
}
