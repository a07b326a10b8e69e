/* Replacement for the sibling base-data module's cache helper (not available here): a cache of this process;
 * values put with a lifetime expire. */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached values.
 */
public class CacheHelper {

    private static final Map<String, Object> LOCAL_CACHE = new ConcurrentHashMap<>();

    public static Object getLocalCache(String key) {
        return LOCAL_CACHE.get(key);
    }

    public static void putLocalCache(String key, Object value) {
        LOCAL_CACHE.put(key, value);
    }

    /** Puts the value under the key for the seconds given. */
    public static void put(String key, String value, int seconds) {
        LOCAL_CACHE.put(key, new Object[] {value, System.currentTimeMillis() + seconds * 1000L});
    }

    /** The value put under the key; null when none was put or it has expired. */
    public static String get(String key) {
        Object entry = LOCAL_CACHE.get(key);
        if (!(entry instanceof Object[]) || (Long) ((Object[]) entry)[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) ((Object[]) entry)[0];
    }
}
