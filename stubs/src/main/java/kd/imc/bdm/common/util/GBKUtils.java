/*
 * Replacement for the sibling base-data module's GBK length helper (not available here): invoice fields are
 * limited in GBK bytes (a Chinese character takes two).
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * Lengths and cuts of text counted in GBK bytes.
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /** True when every character of the text has a GBK code (a blank text is valid). */
    public static boolean checkValidGbk(String text) {
        return text == null || GBK.newEncoder().canEncode(text);
    }

    public static Integer getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    /**
     * The longest start of the text that takes at most maxLength GBK bytes; no character is split.
     */
    public static String cutGBKString(String text, int maxLength) {
        if (text == null || getGBKLength(text) <= maxLength) {
            return text;
        }
        int length = 0;
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            length += getGBKLength(text.substring(end, next));
            if (length > maxLength) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }
}
