/*
 * Replacement for the sibling base-data module's bill line value object (not available here): a line of a pushed
 * bill. Each field is named after the line field it stands for (of the original bill's and the red confirmation's
 * lines), the same in lower case, so that DynamicObjectUtil copies it to a line record; the accessors keep the
 * names of the pushed payload.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * A line of a pushed bill.
 */
public class BillDetailVo {

    /**
     * The blue invoice line this line red-flushes, counted from 1.
     */
    private Integer originSeq;

    private String goodsCode;

    private String goodsName;

    private String specification;

    private String unit;

    private BigDecimal num;

    private BigDecimal unitPrice;

    /**
     * The amount without tax.
     */
    private BigDecimal amount;

    private BigDecimal tax;

    /**
     * The amount with tax.
     */
    private BigDecimal taxAmount;

    private String taxRate;

    /**
     * 1 when the line takes a tax preference.
     */
    private Integer privilegeFlag;

    private String privilegeContent;

    public Integer getOriginalSeq() {
        return originSeq;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }
}
