/*
 * Replacement for the sibling module's answer of the tax platform ("lqpt") to a red-confirmation application (not
 * available here): the confirmation's uuid, number and status.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

/**
 * The red confirmation the platform keeps.
 */
public class RedConfirmBillApplyResponse {

    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;

    public String getUuid() {
        return uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }
}
