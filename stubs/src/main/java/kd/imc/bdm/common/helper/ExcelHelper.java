/*
 * Replacement for the sibling base-data module's Excel import helper (not available here): tax rates as written
 * in import files ("13%" or "0.13") and as stored (a decimal fraction such as "0.13").
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Tax rates of import rows.
 */
public class ExcelHelper {

    private static final List<BigDecimal> RATES = Arrays.asList(new BigDecimal("0"), new BigDecimal("0.015"),
            new BigDecimal("0.03"), new BigDecimal("0.05"), new BigDecimal("0.06"), new BigDecimal("0.09"),
            new BigDecimal("0.1"), new BigDecimal("0.11"), new BigDecimal("0.13"), new BigDecimal("0.16"),
            new BigDecimal("0.17"));

    /** True for one of the VAT rates, as a percentage or a fraction. */
    public static boolean isNormalTaxRate(String taxRate) {
        BigDecimal rate = toRate(taxRate);
        return rate != null && RATES.stream().anyMatch(r -> r.compareTo(rate) == 0);
    }

    /** The stored form of the rate: "13%" and "0.13" give "0.13", "0%" gives "0". */
    public static String getDBTaxRate(String taxRate) {
        BigDecimal rate = toRate(taxRate);
        return rate == null ? null : rate.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal toRate(String taxRate) {
        if (taxRate == null || taxRate.trim().isEmpty()) {
            return null;
        }
        String text = taxRate.trim();
        try {
            return text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2)
                    : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
