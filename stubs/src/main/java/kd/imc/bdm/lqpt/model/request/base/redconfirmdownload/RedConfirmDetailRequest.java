/*
 * Replacement for the sibling module's request of the tax platform ("lqpt") for one red confirmation in full (not
 * available here): the taxpayer asking and the confirmation's uuid.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * A query of one red confirmation.
 */
public class RedConfirmDetailRequest {

    private String nsrsbh;
    private String uuid;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
