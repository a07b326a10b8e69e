/*
 * Replacement for the sibling base-data module's tax rates (not available here): a rate in the form kept in the
 * "taxrate" fields (a decimal fraction).
 */
package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

/**
 * Tax rates by their stored value.
 */
public enum TaxRate {

    ZERO_PERCENT("0");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }

    /** The stored form of a rate: 0.13 or 13 (percent) both give "0.13". */
    public static String getRateStr(BigDecimal rate) {
        BigDecimal fraction = rate.compareTo(BigDecimal.ONE) > 0 ? rate.movePointLeft(2) : rate;
        return fraction.stripTrailingZeros().toPlainString();
    }
}
