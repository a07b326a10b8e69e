/*
 * Replacement for the sibling base-data module's invoice row bean (not available here): a row of an invoice's
 * "items" as a bean, with the fields named after the row's record fields; the checks here read none of them.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

/**
 * An invoice row.
 */
public class BaseInvoiceItem {

    /** 1 discount row, 2 normal row */
    private String rowtype;

    private BigDecimal num;

    private BigDecimal unitprice;

    private BigDecimal taxunitprice;

    private String unit;

    /** The tax class code */
    private String goodscode;

    private String goodsname;

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }
}
