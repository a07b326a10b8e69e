/*
 * Replacement for the sibling base-data module's estate row of a bill (not available here): a sold or leased
 * estate (special types E05, E06). Fields are named after the bill's "estatesales" entry, as BillVo's after the
 * bill.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * A sold or leased estate.
 */
public class BillEstateSaleItemVo {

    /** The number of a stored estate (bdm_estatelease_info) */
    private String specialIndustryNumber;

    /** The region as one text, split into province and city */
    private String simpleAddress;

    private String salePrinceName;

    private String saleCityName;

    private String saleEstateCode;

    private String saleDetailAddress;

    private String saleCrossCitySign;

    private String saleLandTaxNo;

    private BigDecimal assessmentTaxAmount;

    private BigDecimal actualTotalAmount;

    private String saleUnit;

    private String saleEstateId;

    private String onlineContracteNo;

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

    public String getProvinceAdress() {
        return salePrinceName;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.salePrinceName = provinceAdress;
    }

    public String getCityAdreess() {
        return saleCityName;
    }

    public void setCityAdreess(String cityAdreess) {
        this.saleCityName = cityAdreess;
    }

    public String getEstateCode() {
        return saleEstateCode;
    }

    public void setEstateCode(String estateCode) {
        this.saleEstateCode = estateCode;
    }

    public String getDetailAddress() {
        return saleDetailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.saleDetailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return saleCrossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.saleCrossCitySign = crossCitySign;
    }

    public String getLandTaxNo() {
        return saleLandTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.saleLandTaxNo = landTaxNo;
    }

    public BigDecimal getApprovedPrice() {
        return assessmentTaxAmount;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.assessmentTaxAmount = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTotalAmount;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTotalAmount = actualTurnover;
    }

    public String getAreaunit() {
        return saleUnit;
    }

    public void setAreaunit(String areaunit) {
        this.saleUnit = areaunit;
    }

    public String getEstateId() {
        return saleEstateId;
    }

    public void setEstateId(String estateId) {
        this.saleEstateId = estateId;
    }

    public String getOnLineContracteNo() {
        return onlineContracteNo;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onlineContracteNo = onLineContracteNo;
    }

    public String getStartLeaseDate() {
        return leaseStartDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.leaseStartDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return leaseEndDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.leaseEndDate = endLeaseDate;
    }
}
