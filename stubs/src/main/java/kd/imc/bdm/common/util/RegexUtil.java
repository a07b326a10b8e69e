/*
 * Replacement for the sibling base-data module's format checks (not available here).
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * Formats of invoice codes, invoice numbers, taxpayer ids, mail addresses and numbers given as text; a null text
 * fits none.
 */
public class RegexUtil {

    private static final Pattern INVOICE_CODE = Pattern.compile("\\d{10}|\\d{12}");
    private static final Pattern INVOICE_NO = Pattern.compile("\\d{8}|\\d{20}");
    private static final Pattern NSRSBH = Pattern.compile("[0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern ALL_E_NSRSBH = Pattern.compile("[0-9A-Z]{15,20}");

    /** A tax-device invoice code: 10 or 12 digits. */
    public static boolean isInvoiceCode(String code) {
        return code != null && INVOICE_CODE.matcher(code).matches();
    }

    /** An invoice number: 8 digits (tax device) or 20 digits (all-electronic). */
    public static boolean isInvoiceNo(String no) {
        return no != null && INVOICE_NO.matcher(no).matches();
    }

    /** A taxpayer id of 15, 17, 18 or 20 digits and capital letters. */
    public static boolean isNsrsbh(String taxNo) {
        return taxNo != null && NSRSBH.matcher(taxNo).matches();
    }

    /** With allE, an all-electronic buyer id: 15 to 20 digits and capital letters. */
    public static boolean isNsrsbh(String taxNo, boolean allE) {
        return allE ? taxNo != null && ALL_E_NSRSBH.matcher(taxNo).matches() : isNsrsbh(taxNo);
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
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
