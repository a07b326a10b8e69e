/*
 * Replacement for the sibling base-data module's construction-service info of a bill (special type E03) (not available here). Fields are named after the
 * bill's fields, as BillVo's.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * Where a construction service is given.
 */
public class BillBuildInfoVo {

    /** The number of a stored building (bdm_estatelease_info) */
    private String specialIndustryNumber;

    /** The region: an admin division id or name */
    private String simpleAddress;

    private String detailAddress;

    private String crossCitySign;

    private String buildingName;

    private String landTaxNo;

    private String crossCityTaxVerifyNo;

    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }
}
