/*
 * Replacement for the sibling base-data module's emptiness helper (not available here).
 */
package kd.imc.bdm.file.util;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness tests of any value.
 */
public class Handle {

    /** True for null, blank text and empty collections and maps. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
