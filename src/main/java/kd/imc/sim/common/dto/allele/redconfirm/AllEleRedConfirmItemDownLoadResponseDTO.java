/*
 * Maps one line of a downloaded red confirmation bill. Field names follow the bill's line entity
 * and accessor names follow the interface. The own index, goods code, unit price, quantity and tax
 * rate have setters only.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

/**
 * 下载的红字确认单明细行。字段按红字确认单明细上对应的字段命名；取值方法保留接口的名称
 */
public class AllEleRedConfirmItemDownLoadResponseDTO {

    private Integer originSeq;
    private Integer seq;
    private String goodsCode;
    private String goodsName;
    private String specification;
    private BigDecimal unitPrice;
    private BigDecimal num;
    private BigDecimal amount;
    private BigDecimal tax;
    /**
     * The tax rate is a string while the money and quantity fields are BigDecimal.
     */
    private String taxRate;
    private String unit;

    /**
     * Reads originSeq, the line's position on the original blue invoice, as opposed to seq, this
     * line's own index.
     */
    public Integer getBlueInvoiceItemIndex() {
        return originSeq;
    }

    public void setBlueInvoiceItemIndex(Integer originSeq) {
        this.originSeq = originSeq;
    }

    /**
     * Writes seq, which has no getter here.
     */
    public void setIndex(Integer seq) {
        this.seq = seq;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specification;
    }

    public void setSpecModel(String specification) {
        this.specification = specification;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getDetailAmount() {
        return amount;
    }

    public void setDetailAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return tax;
    }

    public void setTaxAmount(BigDecimal tax) {
        this.tax = tax;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
