/*
 * Replacement for the sibling base-data module's decimal helper (not available here).
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * Null-safe decimal conversions and comparisons; null counts as zero.
 */
public class BigDecimalUtil {

    /**
     * The value as a decimal: null and blank give zero, text that is no number throws NumberFormatException.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** A number of a JSON value (a number or numeric text); null and blank give 0. */
    public static BigDecimal getJsonBigDecimalVal(Object value) {
        return transDecimal(value);
    }

    /**
     * True when a and b differ by more than diff.
     */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        return transDecimal(a).subtract(transDecimal(b)).abs().compareTo(transDecimal(diff)) > 0;
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return transDecimal(a).multiply(transDecimal(b));
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return transDecimal(a).add(transDecimal(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return transDecimal(a).subtract(transDecimal(b));
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /** True for zero or null. */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    /** The absolute value; null counts as zero. */
    public static BigDecimal abs(BigDecimal value) {
        return transDecimal(value).abs();
    }

    /** True when the text is a decimal number ("12", "-1.5"). */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
    }
}
