/*
 * Replacement for the sibling base-data module's config reader (not available here): settings are rows of the
 * config entity "imc_config" (type, key, value) in the store.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

public class ImcConfigUtil {

    public static final String CONFIG_ENTITY = "imc_config";

    public static String getValue(CacheKeyEnum cacheKey) {
        return getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
    }

    public static String getValue(String type, String key) {
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "value",
                new QFilter("type", "=", type).and("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }
}
