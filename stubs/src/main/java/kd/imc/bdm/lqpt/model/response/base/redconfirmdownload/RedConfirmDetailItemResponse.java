/*
 * Replacement for the sibling module's line of a red confirmation answered by the tax platform (not available here).
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

/**
 * A line of a red confirmation.
 */
public class RedConfirmDetailItemResponse {

    private Integer lzmxxh;
    private Integer xh;
    private String sphfwssflhbbm;
    private String hwhyslwfwmc;
    private String xmmc;
    private String ggxh;
    private String dw;
    private BigDecimal fpspdj;
    private BigDecimal fpspsl;
    private BigDecimal je;
    private BigDecimal se;
    private String sl1;

    public Integer getLzmxxh() {
        return lzmxxh;
    }

    public Integer getXh() {
        return xh;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public String getXmmc() {
        return xmmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public String getDw() {
        return dw;
    }

    public BigDecimal getFpspdj() {
        return fpspdj;
    }

    public BigDecimal getFpspsl() {
        return fpspsl;
    }

    public BigDecimal getJe() {
        return je;
    }

    public BigDecimal getSe() {
        return se;
    }

    public String getSl1() {
        return sl1;
    }
}
