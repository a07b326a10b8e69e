/*
 * Holds the workbench's current issue content, the object kept in the workbenchIssueContent page
 * cache. It carries invoices and their relations keyed by merge bill id, the current merge bill
 * id, the red information sheet issue mode, jqbh and the tax-free adjustment flag. Every field is
 * a plain get/set holder with no default, so an unset field is null.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 工作台当前处理的开票内容（页面缓存 workbenchIssueContent）：按合并单id的发票和发票关系、当前合并单、
 * 红字信息表的开具方式、设备编号和免税调整标志
 */
public class WorkbenchIssueContentDTO {

    /**
     * A JSON object, in which fastjson keys are strings, so merge bill ids are looked up as text.
     */
    private JSONObject billIdInvoiceMap;

    private JSONObject billInvoiceRelationMap;

    private String mergeBillId;

    private String invoiceContent;

    private String jqbh;

    /**
     * A boxed Boolean, so it can be null as well as true or false, and callers must handle the
     * unset case.
     */
    private Boolean taxFreeAdjust;

    public JSONObject getBillIdInvoiceMap() {
        return billIdInvoiceMap;
    }

    public void setBillIdInvoiceMap(JSONObject billIdInvoiceMap) {
        this.billIdInvoiceMap = billIdInvoiceMap;
    }

    public JSONObject getBillInvoiceRelationMap() {
        return billInvoiceRelationMap;
    }

    public void setBillInvoiceRelationMap(JSONObject billInvoiceRelationMap) {
        this.billInvoiceRelationMap = billInvoiceRelationMap;
    }

    public String getMergeBillId() {
        return mergeBillId;
    }

    public void setMergeBillId(String mergeBillId) {
        this.mergeBillId = mergeBillId;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public Boolean getTaxFreeAdjust() {
        return taxFreeAdjust;
    }

    public void setTaxFreeAdjust(Boolean taxFreeAdjust) {
        this.taxFreeAdjust = taxFreeAdjust;
    }
}
