/*
 * Replacement for the sibling base-data module's invoice bean (not available here): an invoice record as a bean
 * for the invoice checks. Each field is named after the record field it stands for.
 */
package kd.imc.bdm.common.model;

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
    private List<BaseInvoiceItem> items;
    private List<BillDeductionItemVo> deductions;
    private List<BillFreightItemVo> freights;
    private List<BillEstateSaleItemVo> estatesales;
    private List<BillCoBuyerItemVo> cobuyers;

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
