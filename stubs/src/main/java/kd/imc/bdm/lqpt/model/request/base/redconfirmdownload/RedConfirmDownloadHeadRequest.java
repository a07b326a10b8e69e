/*
 * Replacement for the sibling module's request of the tax platform ("lqpt") for the list of red confirmations of a
 * taxpayer (not available here): as seller (yhjslx "0") or buyer ("1"), narrowed by the other party, status,
 * entry dates, blue invoice and number, one page.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import java.util.Date;

/**
 * A query of red confirmations.
 */
public class RedConfirmDownloadHeadRequest {

    private String nsrsbh;
    private String yhjslx;
    private String gmfmc;
    private String gmfnsrsbh;
    private String xsfmc;
    private String xsfnsrsbh;
    private String hzqrxxztDm;
    private Date lrrqq;
    private Date lrrqz;
    private String lzfpdm;
    private String lzfphm;
    private String hzfpxxqrdbh;
    private Integer pageNumber;
    private Integer pageSize;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public void setLrrqq(Date lrrqq) {
        this.lrrqq = lrrqq;
    }

    public void setLrrqz(Date lrrqz) {
        this.lrrqz = lrrqz;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
