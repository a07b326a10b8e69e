/*
 * Replacement for the sibling base-data module's bill-relation DTO (not available here): one link from a source
 * bill (and row) to a target bill (and row), with the amount, tax, quantity and price it carries. Each field is
 * named after the relation entity's field (sbillid, sbillno, sdetailid, ssubdetailid, tbillid, tbillno, tdetailid, amount, tax,
 * num, price, ttable, orgid, pushzero, pushtype), the same in lower case, so DynamicObjectUtil.bean2DynamicObject
 * stores it; get/set pairs let it go through JSON.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * Source to target link of bills and rows.
 */
public class BillRelationDTO {

    private Long sBillId;

    private String sBillNo;

    private Long sDetailId;

    /**
     * The source's sub-entry row (e.g. a matched blue-invoice row of a match bill's line).
     */
    private Long sSubDetailId;

    private Long tBillId;

    private String tBillNo;

    private Long tDetailId;

    /**
     * The amount without tax.
     */
    private BigDecimal amount;

    private BigDecimal tax;

    private BigDecimal num;

    private BigDecimal price;

    /**
     * The target's entity.
     */
    private String tTable;

    private long orgId;

    /**
     * The link carries no amount of its own and points at the first row of its target bill.
     */
    private boolean pushZero;

    private String pushType;

    /**
     * The tail difference of tax the target row carries over its source row.
     */
    private BigDecimal taxDeviation = BigDecimal.ZERO;

    public BillRelationDTO() {
    }

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal price, String tTable) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.price = price;
        this.tTable = tTable;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsDetailId() {
        return sDetailId;
    }

    public void setsDetailId(Long sDetailId) {
        this.sDetailId = sDetailId;
    }

    public void setsSubDetailId(Long sSubDetailId) {
        this.sSubDetailId = sSubDetailId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettDetailId() {
        return tDetailId;
    }

    public void settDetailId(Long tDetailId) {
        this.tDetailId = tDetailId;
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

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String gettTable() {
        return tTable;
    }

    public void settTable(String tTable) {
        this.tTable = tTable;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean isPushZero() {
        return pushZero;
    }

    public void setPushZero(boolean pushZero) {
        this.pushZero = pushZero;
    }

    public String getPushType() {
        return pushType;
    }

    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }
}
