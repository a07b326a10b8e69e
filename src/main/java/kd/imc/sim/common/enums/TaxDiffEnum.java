package kd.imc.sim.common.enums;

/**
 * 开票的税额尾差处理方式
 */
public enum TaxDiffEnum {

    /**
     * 税控设备：整张发票的尾差之和按行平均不超过0.01
     */
    DIFF_AVG_001,

    /**
     * 税控设备或乐企：每行尾差不超过0.06
     */
    DIFF_006,

    /**
     * 数电票：每行尾差不超过0.01
     */
    DIFF_RPA_001
}
