/* Replacement for the sibling base-data module's cache helper (not available here): a cache of this process. */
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
}
