/*
 * Replacement for the sibling base-data module's invoice model (not available here): an invoice, or a bill about
 * to become one, as the shared invoice checks (InvoiceCheckService) take it.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * An invoice to check.
 */
public class BaseInvoice {

    private String billno;

    private String invoicetype;

    private String specialtype;

    private String salertaxno;

    /** TaxedTypeEnum */
    private String taxedtype;

    private BigDecimal deduction;

    /** Amount without tax */
    private BigDecimal invoiceamount;

    private List<BillDeductionItemVo> deductionItems;

    private List<BillFreightItemVo> freightItems;

    private List<Object> travelerList;

    private List<Object> vehicheVesselShipList;

    /** Issued for the receivables system */
    private boolean arIssue;

    /** The region of a construction service or estate */
    private String simpleaddress;

    private String detailaddress;

    private String crosscitysign;

    private String buildingname;

    private String landtaxno;

    private String crossCityTaxVerifyNo;

    private String areaunit;

    private List<BillEstateSaleItemVo> estateSaleItems;

    private String coBuyerFlag;

    private List<BillCoBuyerItemVo> coBuyerItems;

    private List<BaseInvoiceItem> invoiceItemList;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public String getTaxedtype() {
        return taxedtype;
    }

    public void setTaxedtype(String taxedtype) {
        this.taxedtype = taxedtype;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freightItems;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freightItems = freightItems;
    }

    public void setTravelerList(List<Object> travelerList) {
        this.travelerList = travelerList;
    }

    public void setVehicheVesselShipList(List<Object> vehicheVesselShipList) {
        this.vehicheVesselShipList = vehicheVesselShipList;
    }

    public void setArIssue(boolean arIssue) {
        this.arIssue = arIssue;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public void setLandtaxno(String landtaxno) {
        this.landtaxno = landtaxno;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) {
        this.invoiceItemList = invoiceItemList;
    }
}
