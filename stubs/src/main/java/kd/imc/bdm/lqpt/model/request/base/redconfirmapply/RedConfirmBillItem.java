/*
 * Replacement for the sibling module's line of a red-confirmation application to the tax platform (not available
 * here). The fields that a red confirmation's line fills are named after its fields; the accessors keep the
 * platform's names.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;

/**
 * A line of a red-confirmation application.
 */
public class RedConfirmBillItem {

    private int xh;
    private Integer originSeq;
    private String goodsCode;
    private String goodsName;
    private String spfwjc;
    private String xmmc;
    private String specification;
    private String unit;
    private String unitPrice;
    private String num;
    private BigDecimal amount;
    private BigDecimal tax;
    private String taxRate;

    public void setXh(int xh) {
        this.xh = xh;
    }

    public String getSphfwssflhbbm() {
        return goodsCode;
    }

    public String getHwhyslwfwmc() {
        return goodsName;
    }

    public void setHwhyslwfwmc(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public void setDw(String unit) {
        this.unit = unit;
    }

    public String getFpspdj() {
        return unitPrice;
    }

    public void setFpspdj(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getFpspsl() {
        return num;
    }

    public void setFpspsl(String num) {
        this.num = num;
    }
}
