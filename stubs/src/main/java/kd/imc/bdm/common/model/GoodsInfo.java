/*
 * Replacement for the sibling base-data module's goods-info model (not available here): one allowed tax rate
 * of a tax class code, with its special-management text, as answered by OpenInvoiceService.queryTaxRate.
 */
package kd.imc.bdm.common.model;

/**
 * An allowed rate of a tax class code.
 */
public class GoodsInfo {

    private String taxRate;

    private String zzstsgl;

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }
}
