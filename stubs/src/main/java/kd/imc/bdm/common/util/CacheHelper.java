/*
 * Replacement for the sibling base-data module's cache (not available here): values by key in this process, each
 * kept for the seconds given.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache with expiry.
 */
public class CacheHelper {

    private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();

    public static void put(String key, String value, int seconds) {
        VALUES.put(key, new Object[] {value, System.currentTimeMillis() + seconds * 1000L});
    }

    /** The value of the key; null when none was put or it has expired. */
    public static String get(String key) {
        Object[] entry = VALUES.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            VALUES.remove(key);
            return null;
        }
        return (String) entry[0];
    }
}
