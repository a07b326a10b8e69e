/*
 * Records whether one row passed validation; a new instance starts as passed until
 * setSuccess(false) is called.
 */
package kd.imc.sim.common;

/**
 * 单行数据的校验结果，初始为校验通过
 */
public class AsyncCheckDTO {

    /**
     * Defaults to true, so a row counts as valid unless a check turns it off.
     */
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
