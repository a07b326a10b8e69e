/*
 * Holds one candidate blue invoice line for negative-bill matching: identifiers, issue time and
 * amount, goods and tax data, what remains red-creditable, and running totals of what the current
 * run has taken. One object is shared across negative lines, so the current totals and the
 * remaining value accumulate across them within a run. itemCanRedAmountOrNum is the base figure
 * and remainMatchAmountOrNum is what is left of it. The three current totals start at zero while
 * every other field starts null.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 查询到的一条候选蓝票明细及其在本次匹配中的剩余可匹配额度，多个负数明细行共用同一对象
 */
public class QueryInvoiceDTO {

    private Long invoiceid;
    private String orderno;
    private String invoicecode;
    private String invoiceno;
    /**
     * Issue time is a Date, unlike the string dates of the download DTOs, so it can be compared
     * directly when ordering by time.
     */
    private Date issueTime;
    private BigDecimal invoiceAmount;
    private Long itemid;
    /**
     * 蓝票明细序号（蓝票明细从0编号时为原值，调用方加1）
     */
    private Long itemseq;
    private String goodscode;
    private String goodsname;
    /**
     * 税率，小数形式，如0.13
     */
    private String taxrate;
    private String specification;
    private String unit;
    private String spbm;
    /**
     * 明细剩余可红冲金额
     */
    private BigDecimal itemCanRedAmount;
    /**
     * 明细剩余可红冲税额
     */
    private BigDecimal itemCanRedTax;
    /**
     * 明细剩余可红冲数量
     */
    private BigDecimal itemCanRedNum;
    /**
     * 可红冲单价（不含税）
     */
    private BigDecimal unitprice;
    /**
     * 可红冲含税单价
     */
    private BigDecimal taxunitprice;
    /**
     * 匹配基准：按金额匹配为可红冲金额（销售折让可为配置的金额字段），按数量匹配为可红冲数量
     */
    private BigDecimal itemCanRedAmountOrNum;
    /**
     * 本次匹配中该蓝票明细剩余可匹配的金额或数量
     */
    private BigDecimal remainMatchAmountOrNum;
    /**
     * 本次匹配中该蓝票明细已被占用的金额、税额、数量
     */
    private BigDecimal currentMatchAmount = BigDecimal.ZERO;
    /**
     * The tax and quantity totals start at zero like the amount total, so they can be added to
     * straight away.
     */
    private BigDecimal currentMatchTax = BigDecimal.ZERO;
    private BigDecimal currentMatchNum = BigDecimal.ZERO;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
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

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    /**
     * Per the field note, the stored sequence may be zero-based, while MatchInvoiceDTO.itemseq is
     * one-based, so a stored 0 corresponds to 1 there.
     */
    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    /**
     * The rate is a decimal string such as 0.13, not a percentage such as 13.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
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

    public BigDecimal getItemCanRedAmount() {
        return itemCanRedAmount;
    }

    public void setItemCanRedAmount(BigDecimal itemCanRedAmount) {
        this.itemCanRedAmount = itemCanRedAmount;
    }

    public BigDecimal getItemCanRedTax() {
        return itemCanRedTax;
    }

    public void setItemCanRedTax(BigDecimal itemCanRedTax) {
        this.itemCanRedTax = itemCanRedTax;
    }

    public BigDecimal getItemCanRedNum() {
        return itemCanRedNum;
    }

    public void setItemCanRedNum(BigDecimal itemCanRedNum) {
        this.itemCanRedNum = itemCanRedNum;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    public BigDecimal getItemCanRedAmountOrNum() {
        return itemCanRedAmountOrNum;
    }

    public void setItemCanRedAmountOrNum(BigDecimal itemCanRedAmountOrNum) {
        this.itemCanRedAmountOrNum = itemCanRedAmountOrNum;
    }

    /**
     * The value is null until set, and nothing here initialises it from the base value.
     */
    public BigDecimal getRemainMatchAmountOrNum() {
        return remainMatchAmountOrNum;
    }

    /**
     * For example, a base of 100 with 30 taken by one negative line and 50 by another leaves 20
     * here, with currentMatchAmount at 80 under amount matching.
     */
    public void setRemainMatchAmountOrNum(BigDecimal remainMatchAmountOrNum) {
        this.remainMatchAmountOrNum = remainMatchAmountOrNum;
    }

    public BigDecimal getCurrentMatchAmount() {
        return currentMatchAmount;
    }

    /**
     * The setters replace the totals outright, so passing null drops the zero start.
     */
    public void setCurrentMatchAmount(BigDecimal currentMatchAmount) {
        this.currentMatchAmount = currentMatchAmount;
    }

    public BigDecimal getCurrentMatchTax() {
        return currentMatchTax;
    }

    public void setCurrentMatchTax(BigDecimal currentMatchTax) {
        this.currentMatchTax = currentMatchTax;
    }

    public BigDecimal getCurrentMatchNum() {
        return currentMatchNum;
    }

    public void setCurrentMatchNum(BigDecimal currentMatchNum) {
        this.currentMatchNum = currentMatchNum;
    }
}
