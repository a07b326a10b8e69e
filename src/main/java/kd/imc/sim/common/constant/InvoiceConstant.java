package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票计算常量：金额与税额的尾差容差
 */
public class InvoiceConstant {

    /**
     * 单价乘数量与金额允许的尾差 0.01
     */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /**
     * 税额允许的尾差 0.06（税控设备的税额尾差上限）
     */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
}
