/*
 * Replacement for the sibling module's request of the tax platform ("lqpt") to apply for a red confirmation
 * (not available here). The fields that a red confirmation record fills (DynamicObjectUtil.dynamicObject2Bean) are
 * named after its fields; the accessors keep the platform's names.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.List;

/**
 * An application for a red confirmation.
 */
public class RedConfirmBillApplyRequest {

    private String nsrsbh;
    private String lrfsf;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalIssueTime;
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    private String sfzzfpbz;
    private String lzfppzDm;
    private String lzfpTdyslxDm;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    private String redReason;
    private String specialType;
    private List<RedConfirmBillItem> items;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return salerTaxNo;
    }

    public void setXsfnsrsbh(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getXsfmc() {
        return salerName;
    }

    public void setXsfmc(String salerName) {
        this.salerName = salerName;
    }

    public String getGmfnsrsbh() {
        return buyerTaxNo;
    }

    public void setGmfnsrsbh(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getGmfmc() {
        return buyerName;
    }

    public void setGmfmc(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getLzfpdm() {
        return originalInvoiceCode;
    }

    public String getLzfphm() {
        return originalInvoiceNo;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
    }

    public BigDecimal getHzcxje() {
        return invoiceAmount;
    }

    public BigDecimal getHzcxse() {
        return totalTax;
    }

    public List<RedConfirmBillItem> getHzqrdmxList() {
        return items;
    }
}
