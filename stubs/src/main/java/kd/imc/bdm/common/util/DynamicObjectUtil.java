/*
 * Replacement for the sibling base-data module's record helper (not available here): conversions between
 * records (DynamicObject), their JSON form and beans, on the stand-in host's map-backed records.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
     * Fills the record from its JSON form (nested objects are basedata, arrays of objects entry rows, as the
     * host serializes records). Without containId the ids of the head and of the rows are not taken over.
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject object) {
        json2DynamicObjectContainItems(json, object, false);
    }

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
     * A bean of the type whose fields take the record's values of the same name in lower case (the reverse of
     * bean2DynamicObject), a declared property's default where the record holds no value; fields without a value
     * stay unset, and so do text fields for basedata. A number field for basedata takes its id, a list of beans
     * the rows of the entry of that name (other fields for entry rows stay unset).
     */
    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject object) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String name = field.getName().toLowerCase();
                    Object value = object.getValueMap().get(name);
                    if (value == null && object.getDataEntityType().getProperty(name) != null) {
                        value = object.get(name);
                    }
                    if (value instanceof DynamicObjectCollection) {
                        value = rows(field, (DynamicObjectCollection) value);
                    } else if (value instanceof DynamicObject && field.getType() != DynamicObject.class) {
                        value = field.getType() == String.class ? null : ((DynamicObject) value).getPkValue();
                    }
                    if (Modifier.isStatic(field.getModifiers()) || value == null) {
                        continue;
                    }
                    value = com.alibaba.fastjson.util.TypeUtils.cast(value, field.getGenericType(), null);
                    if (value != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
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
                object.set(name, value);
            }
        }
        return object;
    }

    /**
     * Sets each entry of the map on the record under its key, a list of maps as the rows of the entry of that
     * name; returns the record.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject map2DynamicObject(Map<String, Object> map, DynamicObject object) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof List) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<?>) entry.getValue()) {
                    map2DynamicObject((Map<String, Object>) row, rows.addNew());
                }
            } else {
                object.set(entry.getKey(), entry.getValue());
            }
        }
        return object;
    }

    /** The record as a map of its JSON form (see dynamicObjectToMap), its entries included. */
    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        return dynamicObjectToMap(object, true);
    }

    /**
     * The record as a map of its JSON form, as the host serializes records (basedata as nested maps, dates as
     * text); the entries as lists of row maps only withEntries.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject object, boolean withEntries) {
        JSONObject json = DataStore.toJson(object);
        if (!withEntries) {
            json.values().removeIf(value -> value instanceof JSONArray);
        }
        return json;
    }

    /** The rows as maps (see dynamicObjectToMap). */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObjectCollection rows, boolean withEntries) {
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(dynamicObjectToMap(row, withEntries));
        }
        return list;
    }

    /** The records as maps (see dynamicObjectToMap). */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objects, boolean withEntries) {
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            list.add(dynamicObjectToMap(object, withEntries));
        }
        return list;
    }

    /** The records as maps, their entries included. */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> objects) {
        List<Map<String, Object>> list = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            list.add(dynamicObject2Map(object));
        }
        return list;
    }

    /** The rows as beans, one per row (see dynamicObject2Bean). */
    public static <T> List<T> dynamicObjectCollection2List(Class<T> type, DynamicObjectCollection rows) {
        List<T> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(dynamicObject2Bean(type, row));
        }
        return list;
    }

    /** The rows as a list of the field's bean type; null when the field is no list of beans. */
    private static List<?> rows(Field field, DynamicObjectCollection rows) {
        if (!List.class.isAssignableFrom(field.getType()) || !(field.getGenericType() instanceof ParameterizedType)) {
            return null;
        }
        Object item = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        return item instanceof Class && ((Class<?>) item).getName().startsWith("kd.")
                ? dynamicObjectCollection2List((Class<?>) item, rows) : null;
    }
}
