/*
 * Replacement for the sibling base-data module's goods-info request (not available here): the tax class code
 * asked about, with the rate of the line and the org number of the asking bill.
 */
package kd.imc.bdm.common.model;

/**
 * Request of OpenInvoiceService.queryTaxRate.
 */
public class GoodsInfoRuquest {

    private String taxClassCode;

    private String taxRate;

    private String orgNumber;

    public String getTaxClassCode() {
        return taxClassCode;
    }

    public void setTaxClassCode(String taxClassCode) {
        this.taxClassCode = taxClassCode;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }
}
