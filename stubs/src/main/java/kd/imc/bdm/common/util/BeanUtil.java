/*
 * Replacement for the sibling base-data module's bean helper (not available here).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Records as beans.
 */
public class BeanUtil {

    /**
     * A bean of the class with the record's plain values in the fields of the same (lower-case) name.
     */
    public static <T> T dynamicObject2SimpleBean(DynamicObject object, Class<T> type) {
        return DynamicObjectUtil.dynamicObject2Bean(type, object);
    }
}
