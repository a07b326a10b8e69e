/*
 * Holds the tax bureau's issue status and invoice number for one all-electronic invoice, with
 * getters only.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票开具结果：税局的开票状态（6 为开具失败）与发票号码
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    /**
     * A primitive int, so an absent status reads as 0 rather than null.
     */
    private int status;

    private String invoiceNo;

    public int getStatus() {
        return status;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }
}
