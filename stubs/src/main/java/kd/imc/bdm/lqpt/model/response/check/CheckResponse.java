/*
 * Replacement for the sibling module's tax-platform check reply data (not available here): the platform's return
 * code ("00" found, "02" no such invoice, other codes a mismatch) and message, the found invoice as Base64 of
 * gzipped JSON (cyjgxx), and that invoice once unpacked.
 */
package kd.imc.bdm.lqpt.model.response.check;

/**
 * Data of a check reply.
 */
public class CheckResponse {

    private String returncode;
    private String returnmsg;
    private String cyjgxx;
    private CheckInvoiceResponse invoice;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public String getReturnmsg() {
        return returnmsg;
    }

    public void setReturnmsg(String returnmsg) {
        this.returnmsg = returnmsg;
    }

    public String getCyjgxx() {
        return cyjgxx;
    }

    public void setCyjgxx(String cyjgxx) {
        this.cyjgxx = cyjgxx;
    }

    public CheckInvoiceResponse getInvoice() {
        return invoice;
    }

    public void setInvoice(CheckInvoiceResponse invoice) {
        this.invoice = invoice;
    }
}
