/*
 * Replacement for the sibling base-data module's goods-transport item of a bill (not available here). Fields are
 * named after the bill's "freights" entry, as BillVo's after the bill.
 */
package kd.imc.bdm.common.dto;

/**
 * A goods transport (special type E04).
 */
public class BillFreightItemVo {

    private String startPlace;

    private String endPlace;

    private String transportType;

    private String transportGoods;

    public String getStartPlace() {
        return startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public String getTransportType() {
        return transportType;
    }

    public String getTransportGoods() {
        return transportGoods;
    }
}
