/*
 * Replacement for the sibling module's request of the tax platform ("lqpt") to confirm (qrlx "Y") or refuse ("N")
 * a red confirmation the other party entered (not available here).
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

/**
 * A confirmation or refusal of a red confirmation.
 */
public class RedConfirmBillConfirmRequest {

    private String nsrsbh;
    private String uuid;
    private String qrlx;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }
}
