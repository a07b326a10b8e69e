/*
 * Records how far one original bill row has been split by amount; a discounted row carries its
 * discount row through zkItem, and its amounts include that discount row.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.dto;

import java.math.BigDecimal;

/**
 * 按金额拆分时原始单据一行明细的拆分进度
 */
public class SplitOriginBillItemDTO {

    /**
     * 明细的主键，保存传入的原对象
     */
    private Object id;

    /**
     * 剩余未拆分的金额（被折扣行含其折扣行）
     */
    private BigDecimal surplusSplitTotalAmount;

    /**
     * 明细的总金额（被折扣行含其折扣行）
     */
    private BigDecimal totalAmount;

    /**
     * 拆分类型：0 普通行，2 被折扣行
     */
    private String rowType;

    /**
     * 被折扣行绑定的折扣行
     */
    private SplitOriginBillItemDTO zkItem;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public BigDecimal getSurplusSplitTotalAmount() {
        return surplusSplitTotalAmount;
    }

    public void setSurplusSplitTotalAmount(BigDecimal surplusSplitTotalAmount) {
        this.surplusSplitTotalAmount = surplusSplitTotalAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    /**
     * SplitByRuleServiceImpl counts a row with a non-null zkItem as two invoice lines and follows
     * this link until null to reach every row written with it.
     */
    public SplitOriginBillItemDTO getZkItem() {
        return zkItem;
    }

    public void setZkItem(SplitOriginBillItemDTO zkItem) {
        this.zkItem = zkItem;
    }
}
