/*
 * Replacement for the sibling base-data module's bill value object (not available here): an original bill as
 * pushed by a source system.
 */
package kd.imc.bdm.common.dto;

/**
 * A pushed bill.
 */
public class BillVo {

    private String invoiceType;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
