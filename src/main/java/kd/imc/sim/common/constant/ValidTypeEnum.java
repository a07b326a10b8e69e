package kd.imc.sim.common.constant;

/**
 * 单据校验类型：单据推送保存时校验（BILL）、开票时校验（INVOICE）
 */
public enum ValidTypeEnum {

    /**
     * 单据推送、保存
     */
    BILL,

    /**
     * 开票
     */
    INVOICE
}
