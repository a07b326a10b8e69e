/*
 * Replacement for the sibling base-data module's real-estate row of a bill or invoice (not available here). Each
 * field is named after the record field of the "estatesales" row it stands for.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * A real-estate sale or lease row.
 */
public class BillEstateSaleItemVo {

    /** The number of a stored estate (bdm_estatelease_info). */
    private String specialindustrynumber;

    /** The region as one text, split into province and city. */
    private String simpleaddress;

    private String saleestatecode;
    private String onlinecontracteno;
    private String saleprincename;
    private String salecityname;
    private String saledetailaddress;
    private String salelandtaxno;
    private String salecrosscitysign;
    private BigDecimal assessmenttaxamount;
    private BigDecimal actualtotalamount;
    private String saleestateid;
    private String saleunit;
    private String leasestartdate;
    private String leaseenddate;
    private String carbrandno;

    public String getSpecialIndustryNumber() {
        return specialindustrynumber;
    }

    public String getSimpleAddress() {
        return simpleaddress;
    }

    public String getEstateCode() {
        return saleestatecode;
    }

    public void setEstateCode(String estateCode) {
        this.saleestatecode = estateCode;
    }

    public String getOnLineContracteNo() {
        return onlinecontracteno;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onlinecontracteno = onLineContracteNo;
    }

    public String getProvinceAdress() {
        return saleprincename;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.saleprincename = provinceAdress;
    }

    public String getCityAdreess() {
        return salecityname;
    }

    public void setCityAdreess(String cityAdreess) {
        this.salecityname = cityAdreess;
    }

    public String getDetailAddress() {
        return saledetailaddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.saledetailaddress = detailAddress;
    }

    public String getLandTaxNo() {
        return salelandtaxno;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.salelandtaxno = landTaxNo;
    }

    public String getCrossCitySign() {
        return salecrosscitysign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.salecrosscitysign = crossCitySign;
    }

    public BigDecimal getApprovedPrice() {
        return assessmenttaxamount;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.assessmenttaxamount = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualtotalamount;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualtotalamount = actualTurnover;
    }

    public String getEstateId() {
        return saleestateid;
    }

    public void setEstateId(String estateId) {
        this.saleestateid = estateId;
    }

    public String getAreaunit() {
        return saleunit;
    }

    public void setAreaunit(String areaunit) {
        this.saleunit = areaunit;
    }

    public String getStartLeaseDate() {
        return leasestartdate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.leasestartdate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return leaseenddate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.leaseenddate = endLeaseDate;
    }

    public void setCarBrandNo(String carBrandNo) {
        this.carbrandno = carBrandNo;
    }
}
