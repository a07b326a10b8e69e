package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 税额计算工具，支持差额征税的扣除额
 */
public class TaxCalcUtil {

    /**
     * 计算税额，保留2位小数
     *
     * @see #calTax(BigDecimal, BigDecimal, String, boolean, int)
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean taxIncluded) {
        return calTax(amount, deduction, taxRate, taxIncluded, 2);
    }

    /**
     * 计算税额，四舍五入到 scale 位小数。
     * 不含税金额：(金额 - 扣除额) × 税率；含税金额：(金额 - 扣除额) × 税率 / (1 + 税率)。
     * 例如不含税金额 100、税率 0.13 得 13.00；含税金额 113、税率 0.13 得 13.00。
     *
     * @param amount      金额
     * @param deduction   扣除额，无差额征税时为0
     * @param taxRate     税率，小数形式，如 "0.13"
     * @param taxIncluded 金额是否含税
     * @param scale       税额小数位数
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean taxIncluded, int scale) {
        BigDecimal rate = BigDecimalUtil.transDecimal(taxRate);
        BigDecimal base = amount.subtract(deduction);
        if (taxIncluded) {
            return base.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
        }
        return base.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }
}
