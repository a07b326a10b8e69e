/*
 * Replacement for the sibling module's direct-connect (LQ) tax platform request of an invoice's states (not
 * available here): taxpayer, invoice code, number, type and issue date (yyyyMMdd).
 */
package kd.imc.bdm.lqpt.model.request.collect;

/**
 * An invoice-state query of the direct-connect channel.
 */
public class InvoiceStatusQueryRequest {

    private String nsrsbh;
    private String fpdm;
    private String fphm;
    private String fplx;
    private String kprq;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }
}
