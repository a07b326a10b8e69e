/*
 * Replacement for the sibling module's answer of the tax platform ("lqpt") with one red confirmation in full (not
 * available here): parties, blue invoice, red amounts, reason, status, dates and lines.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

/**
 * A red confirmation in full.
 */
public class RedConfirmDetailResponse {

    private String uuid;
    private String hzfpxxqrdbh;
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfmc;
    private String gmfnsrsbh;
    private String lzfpdm;
    private String lzfphm;
    private String lzkprq;
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    private String chyyDm;
    private String hzqrxxztDm;
    private String lrrq;
    private String hzfphm;
    private String hzkprq;
    private String lzfpTdyslxDm;
    private String qrrq;
    private String ykjhzfpbz;
    private String lzfppzDm;
    private String sfzzfpbz;
    private List<RedConfirmDetailItemResponse> hzqrxxmxList;

    public String getUuid() {
        return uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public String getLzfpdm() {
        return lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public String getQrrq() {
        return qrrq;
    }

    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public List<RedConfirmDetailItemResponse> getHzqrxxmxList() {
        return hzqrxxmxList;
    }
}
