/*
 * Replacement for the sibling module's red confirmation in a list answer of the tax platform (not available here).
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/**
 * The head of a red confirmation.
 */
public class RedConfirmDownloadHeadItem {

    private String xsfnsrsbh;
    private String xsfmc;
    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;
    private String lrfsf;
    private String hzfphm;
    private String lrrq;
    private String lzkprq;
    private String hzkprq;

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public String getHzkprq() {
        return hzkprq;
    }
}
