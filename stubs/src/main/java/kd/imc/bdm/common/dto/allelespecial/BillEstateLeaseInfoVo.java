/*
 * Replacement for the sibling base-data module's estate-lease info of a bill (special type E06) (not available here). Fields are named after the
 * bill's fields, as BillVo's.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * A leased estate.
 */
public class BillEstateLeaseInfoVo {

    /** The number of a stored estate (bdm_estatelease_info) */
    private String specialIndustryNumber;

    /** The region: an admin division id or name */
    private String simpleAddress;

    private String detailAddress;

    private String crossCitySign;

    private String areaunit;

    private String estateId;

    private String leaseStartDate;

    private String leaseEndDate;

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

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getStartLeaseDate() {
        return leaseStartDate;
    }

    public String getEndLeaseDate() {
        return leaseEndDate;
    }
}
