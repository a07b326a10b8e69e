/*
 * Replacement for the sibling base-data module's record helper (not available here): conversions between
 * records (DynamicObject), their JSON form and beans, on the stand-in host's map-backed records.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

/**
 * Record copies and conversions.
 */
public class DynamicObjectUtil {

    /**
     * The id in a value: a record gives its primary key, a number or numeric text its value, null or blank 0.
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return BigDecimalUtil.transDecimal(value).longValue();
    }

    public static boolean checkDynamicObjectHasField(DynamicObject object, String field) {
        return object.containsProperty(field);
    }

    /**
     * Copies every head value of source that is set onto target under the same name, the id included; entries
     * are left out.
     */
    public static void copyDynamicObjectWithOutItems(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, DynamicProperty> property : source.getDataEntityType().getPropertyMap().entrySet()) {
            if (property.getValue().getPropertyType() == DynamicObjectCollection.class) {
                continue;
            }
            Object value = source.get(property.getKey());
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                target.set(property.getKey(), value);
            }
        }
    }

    /**
     * Fills the record from its JSON form (nested objects are basedata, arrays of objects entry rows, as the
     * host serializes records). Without containId the ids of the head and of the rows are not taken over.
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject object, boolean containId) {
        JSONObject source = containId ? json : withoutIds(json);
        DynamicObject parsed = DataStore.get().fromJson(object.getDataEntityType(), source);
        for (Map.Entry<String, Object> value : parsed.getValueMap().entrySet()) {
            object.set(value.getKey(), value.getValue());
        }
    }

    private static JSONObject withoutIds(JSONObject json) {
        JSONObject copy = new JSONObject(true);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if ("id".equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                JSONArray rows = new JSONArray();
                for (Object row : (JSONArray) value) {
                    rows.add(row instanceof JSONObject ? withoutIds((JSONObject) row) : row);
                }
                value = rows;
            }
            copy.put(entry.getKey(), value);
        }
        return copy;
    }

    /**
     * Copies every value of source that is set onto target under the same name, entries row by row; the id
     * is left out, so that target stays a new record.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, true, false);
    }

    /**
     * Copies every value of source that is set onto target under the same name: the id only with withId, entry
     * rows (emptied first) only with withEntries, the rows keeping their ids only with withRowIds.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean withId, boolean withEntries,
                                         boolean withRowIds) {
        for (Map.Entry<String, Object> value : source.getValueMap().entrySet()) {
            if ("id".equals(value.getKey()) && !withId) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                if (withEntries) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                        copyDynamicObject(row, rows.addNew(), withRowIds, true, withRowIds);
                    }
                }
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
    }

    /**
     * A bean of the class whose fields take the record's values of the same name in lower case (the reverse of
     * bean2DynamicObject): text, numbers and dates converted to the field's type, basedata by its id (text fields
     * for basedata stay unset), an entry as a list of beans of the list's item class; fields without a value stay
     * unset.
     */
    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject object) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Object value = object.getValueMap().get(field.getName().toLowerCase());
                    if (Modifier.isStatic(field.getModifiers()) || value == null) {
                        continue;
                    }
                    if (value instanceof DynamicObjectCollection) {
                        if (!List.class.isAssignableFrom(field.getType())) {
                            continue;
                        }
                        Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        List<Object> items = new ArrayList<>();
                        for (DynamicObject row : (DynamicObjectCollection) value) {
                            items.add(dynamicObject2Bean(itemType, row));
                        }
                        value = items;
                    } else if (value instanceof DynamicObject) {
                        if (field.getType() == String.class) {
                            continue;
                        }
                        value = ((DynamicObject) value).getPkValue();
                    }
                    if (field.getType() == String.class && value instanceof Date) {
                        value = DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
                    } else if (field.getType() == String.class && value instanceof BigDecimal) {
                        value = ((BigDecimal) value).toPlainString();
                    } else if (!(value instanceof List)) {
                        value = TypeUtils.cast(value, field.getType(), null);
                    }
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets each field of the bean that has a plain value onto the record under the field's name in lower
     * case (sBillId becomes sbillid); a list of beans whose name is an entry of the record becomes its rows;
     * other lists, maps and arrays are left out. Returns the record.
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject object) {
        for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(bean);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                String name = field.getName().toLowerCase();
                if (value instanceof List && object.getDataEntityType().getProperty(name) instanceof EntryProp) {
                    DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                    rows.clear();
                    for (Object item : (List<?>) value) {
                        bean2DynamicObject(item, rows.addNew());
                    }
                    continue;
                }
                if (value == null || value instanceof Collection || value instanceof Map || value.getClass().isArray()) {
                    continue;
                }
                object.set(field.getName().toLowerCase(), value);
            }
        }
        return object;
    }
}
