/*
 * Holds one line of an all-electronic issue request. Amounts are BigDecimal and the tax rate is a
 * String, and the class has no accessors.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;

/**
 * 数电开票请求的明细行：字段按单据明细上的字段命名
 */
public class AllEleIssueItemDTO {

    /**
     * Line sequence from the source bill, boxed so it can stay null.
     */
    private Integer originSeq;
    private String goodsCode;
    private String goodsName;
    private String specification;
    private String unit;
    private BigDecimal unitPrice;
    private BigDecimal num;
    private BigDecimal amount;
    private BigDecimal tax;
    /**
     * Tax rate is text, unlike the BigDecimal amounts above.
     */
    private String taxRate;
}
