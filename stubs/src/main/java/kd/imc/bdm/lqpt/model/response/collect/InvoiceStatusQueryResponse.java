/*
 * Replacement for the sibling module's tax-platform invoice status reply (not available here): the invoice's
 * VAT use (fpyt), crediting (rzzt) and excise-tax use (xfsyt) statuses, by the platform's field names.
 */
package kd.imc.bdm.lqpt.model.response.collect;

/**
 * Statuses of one invoice on the tax platform.
 */
public class InvoiceStatusQueryResponse {

    private String fpyt;
    private String rzzt;
    private String xfsyt;

    public void setFpyt(String fpyt) {
        this.fpyt = fpyt;
    }

    public void setRzzt(String rzzt) {
        this.rzzt = rzzt;
    }

    public void setXfsyt(String xfsyt) {
        this.xfsyt = xfsyt;
    }
}
