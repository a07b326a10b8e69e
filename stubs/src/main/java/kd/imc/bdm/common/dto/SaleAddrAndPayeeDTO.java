/*
 * Replacement for the sibling base-data module's seller DTO (not available here): the seller that imported bills
 * are issued by.
 */
package kd.imc.bdm.common.dto;

/**
 * The seller of imported bills.
 */
public class SaleAddrAndPayeeDTO {

    private String saleTaxNo;

    private String saleName;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }
}
