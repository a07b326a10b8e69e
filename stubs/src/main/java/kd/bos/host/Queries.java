/*
 * Part of the stand-in host: flat query rows over the store, as the host's query services give them. One row
 * per record, or per entry row when a selected or filtered field lies in an entry; "a.b as x" aliases; order by.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Queries {

    private Queries() {
    }

    /** The select list as alias → path. */
    public static Map<String, String> fields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            fields.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        return fields;
    }

    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> fields = fields(selectFields);
        List<String> paths = new ArrayList<>(fields.values());
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        // Every stored record of the entity is loaded and filtered in memory here, whereas the
        // host's query services run the query in the database.
        for (DynamicObject record : DataStore.get().find(entity, null)) {
            String entry = entryOf(record, paths);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = entryRow == null ? Map.of() : Map.of(entry, entryRow);
                if (!QFilter.testAll(filters, record, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    row.set(field.getKey(), value(record, field.getValue(), bound));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy, fields);
        return rows;
    }

    /** The entry (of the record) that a path runs through, if any. */
    static String entryOf(DynamicObject record, List<String> paths) {
        for (String path : paths) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (record.getValueMap().get(head) instanceof DynamicObjectCollection
                    || record.getDataEntityType().getProperty(head) != null
                    && record.getDataEntityType().getProperty(head).getPropertyType() == DynamicObjectCollection.class) {
                return head;
            }
        }
        return null;
    }

    /** Whether the record meets the filters; conditions on one entry hold on one of its rows together. */
    static boolean matches(DynamicObject record, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        String entry = entryOf(record, paths);
        if (entry == null || record.getDynamicObjectCollection(entry).isEmpty()) {
            return QFilter.testAll(filters, record, Map.of());
        }
        for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
            if (QFilter.testAll(filters, record, Map.of(entry, row))) {
                return true;
            }
        }
        return false;
    }

    public static Object value(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> values = new ArrayList<>();
        QFilter.resolve(record, path, bound, values);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Sorts by "a desc, b" (names or aliases); unset values first, as nulls in the database. */
    public static void sort(List<DynamicObject> rows, String orderBy, Map<String, String> aliases) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            String name = parts[0];
            Comparator<DynamicObject> next = (a, b) -> {
                Object va = orderValue(a, name, aliases);
                Object vb = orderValue(b, name, aliases);
                if (va == null || vb == null) {
                    return va == null ? (vb == null ? 0 : -1) : 1;
                }
                int order = QFilter.order(va, vb);
                return order == Integer.MIN_VALUE ? va.toString().compareTo(vb.toString()) : order;
            };
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    private static Object orderValue(DynamicObject row, String name, Map<String, String> aliases) {
        if (row.getValueMap().containsKey(name)) {
            return row.get(name);
        }
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            if (alias.getValue().equals(name)) {
                return row.get(alias.getKey());
            }
        }
        return value(row, name, Map.of());
    }
}
