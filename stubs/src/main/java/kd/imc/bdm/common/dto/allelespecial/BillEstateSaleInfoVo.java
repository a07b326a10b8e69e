/*
 * Replacement for the sibling base-data module's estate-sale info of a bill (special type E05) (not available here). Fields are named after the
 * bill's fields, as BillVo's.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * A sold estate.
 */
public class BillEstateSaleInfoVo {

    /** The number of a stored estate (bdm_estatelease_info) */
    private String specialIndustryNumber;

    /** The region: an admin division id or name */
    private String simpleAddress;

    private String estateCode;

    private String detailAddress;

    private String crossCitySign;

    private String landTaxNo;

    private BigDecimal approvedPrice;

    private BigDecimal actualTurnover;

    private String areaunit;

    private String estateId;

    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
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

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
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
}
