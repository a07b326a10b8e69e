/*
 * Replacement for the sibling base-data module's bill-relation DTO (not available here): one link from a source
 * bill (and row) to a target bill (and row). DynamicObjectUtil.bean2DynamicObject stores it in a relation
 * entity, each field under its name in lower case (sbillid, tbillid, tbillno, tdetailid, pushzero).
 */
package kd.imc.bdm.common.dto;

/**
 * Source to target link of bills and rows.
 */
public class BillRelationDTO {

    private Long sBillId;

    private Long tBillId;

    private String tBillNo;

    private Long tDetailId;

    /**
     * The link carries no amount of its own and points at the first row of its target bill.
     */
    private boolean pushZero;

    public Long getsBillId() {
        return sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public void settDetailId(Long tDetailId) {
        this.tDetailId = tDetailId;
    }

    public boolean isPushZero() {
        return pushZero;
    }
}
