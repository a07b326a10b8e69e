/* Replacement for the sibling base-data module's tax-rate conversions (not available here). */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import kd.imc.bdm.common.constant.TaxRate;

public class TaxRateUtil {

    /** "13%" gives "0.13"; a rate without "%" is taken as a fraction; blank stays blank. */
    public static String percent2Point(String rate) {
        if (rate == null || rate.trim().isEmpty()) {
            return rate;
        }
        String text = rate.trim();
        BigDecimal value = text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2)
                : new BigDecimal(text);
        return value.stripTrailingZeros().toPlainString();
    }

    /** The stored form of a rate given as a fraction or in percent. */
    public static String convertTaxRate(String rate) {
        return TaxRate.getRateStr(new BigDecimal(rate));
    }
}
