/*
 * Null-aware zero tests for BigDecimal.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 数值判断工具
 */
public class MathUtils {

    /**
     * 为空或等于0（不区分精度，0.00 也算0）
     */
    public static boolean isNullOrZero(BigDecimal value) {
        // compareTo ignores scale, unlike equals: 0.00 equals ZERO here, while new
        // BigDecimal("0.00").equals(BigDecimal.ZERO) is false.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 等于0（不区分精度）；为空不算0
     */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 不为空且不等于0
     */
    public static boolean isNotZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) != 0;
    }
}
