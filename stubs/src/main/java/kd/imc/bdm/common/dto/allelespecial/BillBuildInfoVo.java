/*
 * Replacement for the sibling base-data module's building-service details of a bill or invoice (not available
 * here). Each field is named after the invoice field it stands for.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * Where a building service took place.
 */
public class BillBuildInfoVo {

    private String landtaxno;
    private String crosscitysign;
    private String simpleaddress;
    private String buildingname;

    public String getLandTaxNo() {
        return landtaxno;
    }

    public String getCrossCitySign() {
        return crosscitysign;
    }

    public String getSimpleAddress() {
        return simpleaddress;
    }

    public String getBuildingName() {
        return buildingname;
    }
}
