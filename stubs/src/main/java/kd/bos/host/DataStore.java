/*
 * Part of the stand-in host (the host platform is not available here): the one in-memory store of records,
 * one table per entity name, loaded from a data folder (one <entity>.json per entity, an array of records;
 * settings.json for the request context) and written back after a run. Readers get copies, as from a database.
 */
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps records in one table per entity, keyed by a normalized primary key. load fills the tables
 * from the folder's JSON files and lifts the id sequence to the largest numeric id it finds,
 * including ids of entry rows, so ids from nextId stay above loaded ones. find and findById hand
 * out deep copies. save gives missing ids, stores a copy and marks the record changed. begin and
 * end nest undo logs around saves and deletes.
 */
public final class DataStore {

    public static final String SETTINGS = "settings";

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();
    private final Map<String, Map<Object, DynamicObject>> tables = new ConcurrentHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private final AtomicLong sequence = new AtomicLong(100000L);
    /** Per open transaction: "entity#key" to {entity, key, record before it, whether it was changed before}. */
    private final Deque<Map<String, Object[]>> undo = new ArrayDeque<>();
    private JSONObject settings = new JSONObject();
    private Path folder;

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
        types.clear();
        changed.clear();
        undo.clear();
        settings = new JSONObject();
        sequence.set(100000L);
        folder = null;
    }

    public JSONObject getSettings() {
        return settings;
    }

    /** The data folder of the run (files of the file services lie under it). */
    public Path getFolder() {
        return folder;
    }

    public DynamicObjectType type(String entityName) {
        return types.computeIfAbsent(entityName, EntityMetadata::load);
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    public synchronized void load(Path dataFolder) throws IOException {
        clear();
        folder = dataFolder;
        try (Stream<Path> files = Files.list(dataFolder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(".json")) {
                    continue;
                }
                String entity = fileName.substring(0, fileName.length() - 5);
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                if (SETTINGS.equals(entity)) {
                    settings = JSON.parseObject(text);
                    continue;
                }
                Map<Object, DynamicObject> table = table(entity);
                for (Object record : JSON.parseArray(text)) {
                    DynamicObject object = fromJson(type(entity), (JSONObject) record);
                    table.put(key(object.getPkValue()), object);
                }
            }
        }
        changed.clear();
        for (Map<Object, DynamicObject> table : tables.values()) {
            for (DynamicObject object : table.values()) {
                raiseSequence(object);
            }
        }
    }

    private void raiseSequence(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk instanceof Number && ((Number) pk).longValue() > sequence.get()) {
            sequence.set(((Number) pk).longValue());
        }
        for (Object value : object.getValueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    raiseSequence(row);
                }
            }
        }
    }

    public synchronized void save() throws IOException {
        if (folder == null) {
            return;
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            JSONArray records = new JSONArray();
            for (DynamicObject object : table.getValue().values()) {
                records.add(toJson(object));
            }
            Files.write(folder.resolve(table.getKey() + ".json"), JSON.toJSONString(records,
                    SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "entity#id" of every record saved or deleted since the load. */
    public synchronized Set<String> getChanged() {
        return new LinkedHashSet<>(changed);
    }

    private Map<Object, DynamicObject> table(String entity) {
        type(entity);
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * A number, or text of digits with an optional minus, becomes a Long, and any other key
     * becomes its text, so id 7 and "7" find the same record.
     */
    private static Object key(Object pk) {
        return pk == null ? null : pk instanceof Number || pk.toString().matches("-?\\d+") ? (Object) Long.valueOf(pk.toString()) : pk.toString();
    }

    public synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            if (Queries.matches(object, filters)) {
                result.add(copy(object, object.getDataEntityType()));
            }
        }
        return result;
    }

    public synchronized DynamicObject findById(String entity, Object pk) {
        DynamicObject object = table(entity).get(key(pk));
        return object == null ? null : copy(object, object.getDataEntityType());
    }

    /** Stores the records (new ones and new entry rows get ids first, on the objects passed in). */
    public synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            String entity = object.getDataEntityType().getName();
            remember(entity, key(object.getPkValue()));
            table(entity).put(key(object.getPkValue()), copy(object, type(entity)));
            changed.add(entity + "#" + object.getPkValue());
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : new ArrayList<>(table(entity).values())) {
            if (Queries.matches(object, filters)) {
                remember(entity, key(object.getPkValue()));
                table(entity).remove(key(object.getPkValue()));
                changed.add(entity + "#" + object.getPkValue());
                count++;
            }
        }
        return count;
    }

    /** Opens a transaction (TXHandle): saves and deletes are logged until it ends. */
    public synchronized void begin() {
        undo.push(new LinkedHashMap<>());
    }

    /** Ends the innermost transaction: a rollback puts back what it changed, a commit hands its log to the outer one. */
    public synchronized void end(boolean rollback) {
        Map<String, Object[]> log = undo.pop();
        // A rollback puts back the logged record, removes it if none existed, and unmarks it when
        // it was not changed before. On commit the outer log keeps its own older entry, so rolling
        // that back still restores the earlier state.
        for (Map.Entry<String, Object[]> entry : log.entrySet()) {
            Object[] before = entry.getValue();
            if (!rollback) {
                if (!undo.isEmpty()) {
                    undo.peek().putIfAbsent(entry.getKey(), before);
                }
                continue;
            }
            if (before[2] == null) {
                table((String) before[0]).remove(before[1]);
            } else {
                table((String) before[0]).put(before[1], (DynamicObject) before[2]);
            }
            if (!(Boolean) before[3]) {
                changed.remove(entry.getKey());
            }
        }
    }

    private void remember(String entity, Object key) {
        if (!undo.isEmpty()) {
            String name = entity + "#" + key;
            // Only the first change of a key in a transaction is logged, so a rollback returns to
            // the state before the transaction.
            undo.peek().putIfAbsent(name, new Object[] {entity, key, table(entity).get(key), changed.contains(name)});
        }
    }

    private void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        // A null, empty or "0" key counts as new. After a clear with nothing loaded, the first
        // such record gets 100001.
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            object.set("id", nextId());
        }
        for (Object value : object.getValueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValueMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type.getEntryType(entry.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rowType));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, ((DynamicObject) value).getDataEntityType());
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.set(entry.getKey(), value);
        }
        return copy;
    }

    /** A record from its JSON form: objects are basedata, arrays of objects are entry rows. */
    public DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // An empty array is read as an empty entry. An array whose first item is not an object
            // stays a plain value.
            if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(type.getEntryType(name), (JSONObject) row));
                }
                continue;
            }
            Class<?> declared = type.getProperty(name) == null ? null : type.getProperty(name).getPropertyType();
            if (value instanceof JSONObject) {
                value = fromJson(type(name), (JSONObject) value);
            } else if (value != null && declared == BigDecimal.class) {
                value = new BigDecimal(value.toString());
            } else if (value != null && declared == Date.class) {
                value = DynamicObject.toDate(value);
            } else if ("id".equals(name) && value instanceof String && ((String) value).matches("\\d{1,18}")) {
                // a primary key held as text in page JSON is the long the host keeps
                value = Long.valueOf((String) value);
            } else if (value instanceof Number && !(value instanceof BigDecimal)
                    && ("id".equals(name) || name.endsWith("id") || ((Number) value).longValue() != ((Number) value).intValue())) {
                // Whole numbers become long for id, for names ending in "id", and for values
                // beyond int range such as 3000000000. Other small values stay int.
                value = ((Number) value).longValue();
            }
            object.set(name, value);
        }
        return object;
    }

    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(new TreeMap<>(Comparator.comparing((String k) -> !"id".equals(k)).thenComparing(k -> k)));
        for (Map.Entry<String, Object> entry : object.getValueMap().entrySet()) {
            json.put(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    private static final ThreadLocal<Set<Object>> PRINTING =
            ThreadLocal.withInitial(() -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));

    /** The JSON form of a value: records as above, lists and maps item by item, beans field by field. */
    public static Object toJsonValue(Object value) {
        if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable && !(value instanceof JSONArray) || value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                array.add(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (isBean(value)) {
            // A bean met again while it is being printed on this thread prints as a marker text
            // instead of recursing forever.
            if (!PRINTING.get().add(value)) {
                return "(" + value.getClass().getSimpleName() + " above)";
            }
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        json.putIfAbsent(field.getName(), toJsonValue(field.get(value)));
                    } catch (IllegalAccessException | RuntimeException e) {
                        json.putIfAbsent(field.getName(), String.valueOf(e));
                    }
                }
            }
            PRINTING.get().remove(value);
            return json;
        }
        return value;
    }

    /** A value object of the project or its stand-ins (a class of a "kd." package that is not an enum). */
    public static boolean isBean(Object value) {
        return value != null && value.getClass().getName().startsWith("kd.") && !value.getClass().isEnum()
                && !(value instanceof DynamicObject) && !(value instanceof Iterable) && !(value instanceof Map);
    }
}
