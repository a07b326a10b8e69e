/*
 * Replacement for the sibling base-data module's bill line of the new open API (not available here).
 */
package kd.imc.bdm.common.dto;

/**
 * A line of a bill of the new push interface.
 */
public class BillDetailNewVo {

    /** The line number, 1 to 9999 */
    private String lineid;

    /** The line id in the source system */
    private String detailId;

    /** 1 discount row, 2 normal row */
    private int lineProperty;

    public String getLineid() {
        return lineid;
    }

    public String getDetailId() {
        return detailId;
    }

    public int getLineProperty() {
        return lineProperty;
    }
}
