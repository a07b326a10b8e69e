/*
 * Replacement for the sibling module's tax-platform checked invoice (not available here): the invoice the
 * platform holds, by the platform's field names.
 */
package kd.imc.bdm.lqpt.model.response.check;

import java.math.BigDecimal;

/**
 * Number, issue date, seller, buyer and amounts of a checked invoice.
 */
public class CheckInvoiceResponse {

    private String fphm;
    private String kprq;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    private BigDecimal hjje;
    private BigDecimal hjse;
    private BigDecimal jshj;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public void setJshj(BigDecimal jshj) {
        this.jshj = jshj;
    }
}
