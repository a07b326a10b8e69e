/* Replacement for the sibling base-data module's seller details of an org (not available here). */
package kd.imc.bdm.common.model;

public class SaleInfo {

    private final String saleTaxNo;

    public SaleInfo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }
}
