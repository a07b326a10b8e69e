/* Stand-in for the host platform's string utilities. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String defaultString(String value) {
        return value == null ? "" : value;
    }

    public static String defaultIfBlank(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    public static String substringAfter(String value, String separator) {
        if (isEmpty(value) || separator == null) {
            return isEmpty(value) ? value : "";
        }
        int at = value.indexOf(separator);
        return at < 0 ? "" : value.substring(at + separator.length());
    }
}
