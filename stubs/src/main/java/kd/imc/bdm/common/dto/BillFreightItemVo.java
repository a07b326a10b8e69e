/*
 * Replacement for the sibling base-data module's freight row of a bill or invoice (not available here). Each
 * field is named after the record field of the "freights" row it stands for.
 */
package kd.imc.bdm.common.dto;

/**
 * A goods-transport row.
 */
public class BillFreightItemVo {

    private String startplace;
    private String endplace;
    private String transporttype;
    private String licenseplate;
    private String transportgoods;

    public void setStartPlace(String startPlace) {
        this.startplace = startPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endplace = endPlace;
    }

    public void setTransportType(String transportType) {
        this.transporttype = transportType;
    }

    public void setLicensePlate(String licensePlate) {
        this.licenseplate = licensePlate;
    }

    public void setTransportGoods(String transportGoods) {
        this.transportgoods = transportGoods;
    }
}
