/*
 * Replacement for the sibling base-data module's seller information (not available here): the tax number and
 * name of the org that issues.
 */
package kd.imc.bdm.common.model;

/**
 * The issuing org as seller.
 */
public class SaleInfo {

    private String saleTaxNo;
    private String saleName;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }
}
