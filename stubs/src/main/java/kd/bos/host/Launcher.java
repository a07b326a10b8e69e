/*
 * The stand-in host's launcher, the program's start: it does the host's part and nothing else. It loads a data
 * folder into the store, creates the named class as the host would, converts each JSON argument to the
 * parameter's type, calls the method, prints the result and the records changed, and saves the folder.
 *
 *   java -cp "target/classes:target/lib/*" kd.bos.host.Launcher <data-folder> <Class>#<method> [json-arg ...]
 *
 * JSON arguments: plain values, lists and maps; a DynamicObject as {"entity": "...", "id": ...}; a QFilter as
 * [field, op, value] (a list of such triples joins them with "and"); any other type from its JSON form.
 */
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[1].contains("#")) {
            System.err.println("usage: Launcher <data-folder> <Class>#<method> [json-arg ...]");
            System.exit(2);
        }
        String[] jsonArgs = new String[args.length - 2];
        System.arraycopy(args, 2, jsonArgs, 0, jsonArgs.length);
        try {
            run(Paths.get(args[0]), args[1], System.out, jsonArgs);
        } catch (InvocationTargetException e) {
            System.out.println("error: " + e.getCause());
            System.exit(1);
        }
    }

    /** Runs one call on the data folder and saves it; the call's own exception comes wrapped. */
    public static Object run(Path folder, String target, PrintStream out, String... jsonArgs) throws Exception {
        DataStore store = DataStore.get();
        store.load(folder);
        String className = target.substring(0, target.indexOf('#'));
        String methodName = target.substring(target.indexOf('#') + 1);
        Class<?> type = Class.forName(className);
        Object[] parsed = new Object[jsonArgs.length];
        for (int i = 0; i < jsonArgs.length; i++) {
            parsed[i] = JSON.parse(jsonArgs[i]);
        }
        Method method = null;
        Object[] callArgs = null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getParameterCount() == parsed.length) {
                try {
                    Object[] converted = new Object[parsed.length];
                    for (int i = 0; i < parsed.length; i++) {
                        converted[i] = convert(parsed[i], candidate.getGenericParameterTypes()[i]);
                    }
                    method = candidate;
                    callArgs = converted;
                    break;
                } catch (RuntimeException e) {
                    // the arguments do not fit this overload; try the next one
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(target + " with " + parsed.length + " argument(s) that fit");
        }
        Object instance = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
        Object result = method.invoke(instance, callArgs);
        out.println("result: " + (method.getReturnType() == void.class ? "(void)" : print(result)));
        for (String changed : store.getChanged()) {
            String entity = changed.substring(0, changed.indexOf('#'));
            DynamicObject record = store.findById(entity, changed.substring(changed.indexOf('#') + 1));
            out.println("changed: " + changed + " " + (record == null ? "(deleted)" : print(record)));
        }
        store.save();
        return result;
    }

    static String print(Object value) {
        return JSON.toJSONString(DataStore.toJsonValue(value instanceof Object[] ? List.of((Object[]) value) : value),
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Converts a parsed JSON value to a parameter's type. */
    public static Object convert(Object json, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (json == null) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (raw == DynamicObject.class) {
            JSONObject ref = (JSONObject) json;
            DynamicObject object = DataStore.get().findById(ref.getString("entity"), ref.get("id"));
            if (object == null) {
                throw new IllegalArgumentException("no record " + ref);
            }
            return object;
        }
        if (raw == QFilter.class) {
            return filter((JSONArray) json);
        }
        if (raw.isArray()) {
            JSONArray items = (JSONArray) json;
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) json) {
                items.add(convert(item, itemType));
            }
            return items;
        }
        if (raw == Object.class || raw.isInstance(json) && !(json instanceof Map && raw != Map.class && raw != JSONObject.class)) {
            return json;
        }
        return JSON.parseObject(JSON.toJSONString(json), type);
    }

    private static QFilter filter(JSONArray json) {
        if (!json.isEmpty() && json.get(0) instanceof JSONArray) {
            QFilter filter = null;
            for (Object item : json) {
                filter = filter == null ? filter((JSONArray) item) : filter.and(filter((JSONArray) item));
            }
            return filter;
        }
        return new QFilter(json.getString(0), json.getString(1), json.size() > 2 ? json.get(2) : null);
    }
}
