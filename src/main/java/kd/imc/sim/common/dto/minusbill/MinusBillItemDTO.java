/*
 * Holds one negative bill line: its goods, tax rate, amount, tax, quantity and price, and the
 * rule's line match fields. It also holds running totals of what has been matched so far, together
 * with the blue invoice lines it matched. The totals start at zero and the match list starts
 * empty, so matching can add to them without null checks.
 */
package kd.imc.sim.common.dto.minusbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 负数单明细行及其匹配进度（已匹配金额或数量、已匹配税额、匹配到的蓝票明细）
 */
public class MinusBillItemDTO {

    /**
     * 匹配单（或合并单）明细id
     */
    private Long matchOrMergeItemId;
    /**
     * The match status is a free string code, and nothing here ties it to the totals below.
     */
    private String matchStatus;
    private String goodsname;
    private String goodscode;
    private String spbm;
    private String taxRate;
    private String rowtype;
    /**
     * Amount, tax, quantity and unit price stay null until set, unlike the zero-initialised match
     * totals.
     */
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal num;
    private BigDecimal unitprice;
    /**
     * 规则配置的明细匹配字段及其取值，不能为空
     */
    private JSONObject itemExtJson = new JSONObject();
    /**
     * 已匹配的金额（按金额匹配）或数量（按数量匹配）
     */
    private BigDecimal matchAmountOrNum = BigDecimal.ZERO;
    private BigDecimal matchTax = BigDecimal.ZERO;
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public void setMatchOrMergeItemId(Long matchOrMergeItemId) {
        this.matchOrMergeItemId = matchOrMergeItemId;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    /**
     * Replacing the line JSON with null undoes its non-null default.
     */
    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }

    /**
     * Holds an amount or a quantity depending on the mode, so compare it with amount or num
     * accordingly. For example, a line of quantity 10 matched 4 and then 6 would read 4 and then
     * 10.
     */
    public BigDecimal getMatchAmountOrNum() {
        return matchAmountOrNum;
    }

    /**
     * Replacing the total with null removes the zero start value.
     */
    public void setMatchAmountOrNum(BigDecimal matchAmountOrNum) {
        this.matchAmountOrNum = matchAmountOrNum;
    }

    public BigDecimal getMatchTax() {
        return matchTax;
    }

    public void setMatchTax(BigDecimal matchTax) {
        this.matchTax = matchTax;
    }

    /**
     * There is no setter, so the list object lives as long as this line and entries are added
     * through the returned reference.
     */
    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }
}
