/*
 * Replacement for the sibling base-data module's format checks (not available here).
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * Format checks of invoice codes and numbers, mail addresses and numbers given as text; a null text fits none.
 */
public class RegexUtil {

    private static final Pattern INVOICE_CODE = Pattern.compile("\\d{10}|\\d{12}");

    private static final Pattern INVOICE_NO = Pattern.compile("\\d{8}|\\d{20}");

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }

    /** A tax-device invoice code: 10 or 12 digits. */
    public static boolean isInvoiceCode(String text) {
        return matches(INVOICE_CODE, text);
    }

    /** An invoice number: 8 digits, or 20 for an all-electronic invoice. */
    public static boolean isInvoiceNo(String text) {
        return matches(INVOICE_NO, text);
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    /** A decimal number greater than zero ("0.5", "12"). */
    public static boolean isFloatLargeZero(String text) {
        return BigDecimalUtil.isNumber(text) && BigDecimalUtil.transDecimal(text).signum() > 0;
    }

    public static boolean isInteger(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /** A whole number greater than zero, with no decimals. */
    public static boolean isIntegerLargeZero(String text) {
        return text != null && text.matches("\\d+") && BigDecimalUtil.transDecimal(text).signum() > 0;
    }
}
