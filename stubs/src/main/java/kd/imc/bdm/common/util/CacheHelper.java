/*
 * Replacement for the sibling base-data module's cache helper (not available here). The shared cache is a cache
 * server: its entries are kept in the store entity imc_cache (key, value, expiretime: milliseconds, 0 for
 * none), so that a data folder can seed them and every run of the program shares them; values put with a
 * lifetime expire. The local cache is this process's own.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cached values.
 */
public class CacheHelper {

    private static final String ENTITY = "imc_cache";

    private static final Map<String, Object> LOCAL_CACHE = new ConcurrentHashMap<>();

    public static Object getLocalCache(String key) {
        return LOCAL_CACHE.get(key);
    }

    public static void putLocalCache(String key, Object value) {
        LOCAL_CACHE.put(key, value);
    }

    /** Puts the value under the key for the seconds given. */
    public static void put(String key, String value, int seconds) {
        put(key, value, System.currentTimeMillis() + seconds * 1000L);
    }

    /** Puts the value under the key until it is removed. */
    public static void put(String key, String value) {
        put(key, value, 0L);
    }

    private static void put(String key, String value, long expireTime) {
        remove(key);
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        entry.set("key", key);
        entry.set("value", value);
        entry.set("expiretime", expireTime);
        SaveServiceHelper.save(new DynamicObject[]{entry});
    }

    /** The value put under the key; null when none was put or it has expired. */
    public static String get(String key) {
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(ENTITY, "value,expiretime", new QFilter("key", "=", key).toArray());
        if (entry == null || entry.getLong("expiretime") != 0 && entry.getLong("expiretime") < System.currentTimeMillis()) {
            return null;
        }
        return entry.getString("value");
    }

    public static void remove(String key) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("key", "=", key).toArray());
    }
}
