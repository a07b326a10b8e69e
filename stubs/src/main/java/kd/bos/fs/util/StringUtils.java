/* Stand-in for the host platform's file-service string helper. */
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
