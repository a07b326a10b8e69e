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

    public void setEstateCode(String estateCode) {
        this.saleestatecode = estateCode;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onlinecontracteno = onLineContracteNo;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.saleprincename = provinceAdress;
    }

    public void setCityAdreess(String cityAdreess) {
        this.salecityname = cityAdreess;
    }

    public void setDetailAddress(String detailAddress) {
        this.saledetailaddress = detailAddress;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.salelandtaxno = landTaxNo;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.salecrosscitysign = crossCitySign;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.assessmenttaxamount = approvedPrice;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualtotalamount = actualTurnover;
    }

    public void setEstateId(String estateId) {
        this.saleestateid = estateId;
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
