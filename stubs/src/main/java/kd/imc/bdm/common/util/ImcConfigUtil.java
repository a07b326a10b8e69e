/*
 * Replacement for the sibling base-data module's config reader (not available here): settings are rows of the
 * config entity "imc_config" (type, key, value) in the store.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

public class ImcConfigUtil {

    public static final String CONFIG_ENTITY = "imc_config";

    public static String getValue(CacheKeyEnum cacheKey) {
        return getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
    }

    /** The values of all rows of the type, by key. */
    public static Map<String, String> getValue(String type) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query(CONFIG_ENTITY, "key,value", new QFilter("type", "=", type).toArray())) {
            values.put(config.getString("key"), config.getString("value"));
        }
        return values;
    }

    public static String getValue(String type, String key) {
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "value",
                new QFilter("type", "=", type).and("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }
}
