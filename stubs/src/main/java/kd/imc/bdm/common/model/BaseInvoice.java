/*
 * Replacement for the sibling base-data module's invoice bean (not available here): an invoice record as a bean
 * for the invoice checks. Each field is named after the record field it stands for.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * An invoice with its rows.
 */
public class BaseInvoice {

    private String invoicetype;
    private String iselepaper;
    private String specialtype;
    private String simpleaddress;
    private String billno;

    private String salertaxno;

    private String taxedtype;

    private BigDecimal deduction;

    private BigDecimal invoiceamount;

    private List<Object> travelers;

    private List<Object> vehichevesselships;

    private boolean arissue;

    private String detailaddress;

    private String crosscitysign;

    private String buildingname;

    private String landtaxno;

    private String crosscitytaxverifyno;

    private String areaunit;

    private String cobuyerflag;

    private List<BaseInvoiceItem> items;
    private List<BillDeductionItemVo> deductions;
    private List<BillFreightItemVo> freights;
    private List<BillEstateSaleItemVo> estatesales;
    private List<BillCoBuyerItemVo> cobuyers;

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public void setTaxedtype(String taxedtype) {
        this.taxedtype = taxedtype;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public void setTravelerList(List<Object> travelerList) {
        this.travelers = travelerList;
    }

    public void setVehicheVesselShipList(List<Object> vehicheVesselShipList) {
        this.vehichevesselships = vehicheVesselShipList;
    }

    public void setArIssue(boolean arIssue) {
        this.arissue = arIssue;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public void setLandtaxno(String landtaxno) {
        this.landtaxno = landtaxno;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crosscitytaxverifyno = crossCityTaxVerifyNo;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.cobuyerflag = coBuyerFlag;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public String getIselepaper() {
        return iselepaper;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) {
        this.items = invoiceItemList;
    }

    public List<BillDeductionItemVo> getDeductionItems() {
        return deductions;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductions = deductionItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freights;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freights = freightItems;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estatesales;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estatesales = estateSaleItems;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.cobuyers = coBuyerItems;
    }
}
