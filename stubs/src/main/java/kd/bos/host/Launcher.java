/*
 * The stand-in host's launcher, the program's start: it does the host's part and nothing else. It loads a data
 * folder into the store, creates the named class as the host would, converts each JSON argument to the
 * parameter's type, calls the method, prints the result and the records changed, and saves the folder.
 *
 *   java -cp "target/classes:target/lib/*" kd.bos.host.Launcher <data-folder> <Class>#<method> [json-arg ...]
 *
 * JSON arguments: plain values, lists and maps; a DynamicObject as {"entity": "...", "id": ...} (a stored one) or
 * {"entity": "...", field: value, ...} (a new one given in full), also inside lists, maps, DynamicObjectCollections
 * and beans; a bean as its fields by name (no setters needed); a QFilter as [field, op, value] (a list of such
 * triples joins them with "and"); a list's selected rows (ListSelectedRowCollection) as [pk, ...]; a form
 * plug-in (the class called, or a parameter) as a view {"form": formId,
 * "entity": ..., "id": ..., "values": {...}, "selectedRows": [...], "pageCache": {...}, "params": {...}}; an item
 * click as {"itemKey": ...}; the rows picked in a lookup (AfterF7SelectEvent) as {"selected": [pk, ...]}; a
 * workbench's custom-control event (CustomEventArgs) as {"key", "eventName", "eventArgs": text or JSON}; a closed
 * form's callback as {"actionId", "returnData": [pk, ...] for the rows picked in a list, or any value}; a message
 * box's answer as {"callBackId", "result": "Yes"|"No"|"Cancel"}; a form's
 * view or model (IFormView, IDataModel) as such a view, {} for the view of the plug-in before it; a bean of a
 * subclass of the parameter's type with "class" naming it; a task's RequestContext as {}; any other type from its
 * JSON form. More calls on the same instance follow as:
 * -- #method [json-arg ...], or on a new instance of another class as -- Class#method [json-arg ...] (the next
 * handler of the same form); in them a form plug-in argument acts on the view of the first, as a callback comes
 * back to the same form. A convert plug-in's first argument is the conversion's rule (see Conversion): the source
 * records are mapped and afterFieldMapping raised before the call, an AfterConvertEventArgs argument ({}) is the
 * conversion's, and the targets are saved with their links after it. In a chain, the text "$result" is the
 * previous call's result and "$argN" its N-th argument as the call left it, as a caller hands one call's objects
 * on to the next.
 */
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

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
            System.exit(1);
        }
    }

    /** What one run gave: the last call's result, the instance called, the views it made. */
    public static final class Outcome {

        private Object result;
        private Object instance;
        private List<Object> args = List.of();
        private final List<HostView> views = new ArrayList<>();
        private Conversion conversion;

        public Object getResult() {
            return result;
        }

        public Object getInstance() {
            return instance;
        }

        /** The last call's arguments, as converted (records the call changed in memory among them). */
        public List<Object> getArgs() {
            return args;
        }

        public List<HostView> getViews() {
            return views;
        }
    }

    /**
     * Runs the calls on the data folder and saves it, also when a call throws; the calls' own exceptions come
     * wrapped, after the records changed are printed. Further calls on the
     * same instance follow the arguments as "--" "#method" [json-arg ...].
     */
    public static Outcome run(Path folder, String target, PrintStream out, String... jsonArgs) throws Exception {
        DataStore store = DataStore.get();
        store.load(folder);
        Outcome outcome = new Outcome();
        Class<?> type = Class.forName(target.substring(0, target.indexOf('#')));
        List<String> args = new ArrayList<>(List.of(jsonArgs));
        if (AbstractFormPlugin.class.isAssignableFrom(type)) {
            if (args.isEmpty()) {
                throw new IllegalArgumentException("a form plug-in needs a view as its first argument");
            }
            outcome.instance = plugin(type, JSON.parseObject(args.remove(0)), outcome);
        }
        if (AbstractConvertPlugIn.class.isAssignableFrom(type)) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) type.getDeclaredConstructor().newInstance();
            outcome.conversion = Conversion.start(plugin, JSON.parseObject(args.remove(0)));
            outcome.instance = plugin;
        }
        String methodName = target.substring(target.indexOf('#') + 1);
        InvocationTargetException failure = null;
        while (true) {
            int next = args.indexOf("--");
            List<String> callArgs = next < 0 ? args : args.subList(0, next);
            try {
                call(type, methodName, callArgs, outcome, out);
            } catch (InvocationTargetException e) {
                // what the call committed before it threw stays, as in the host
                failure = e;
                out.println("error: " + e.getCause());
                break;
            }
            if (next < 0) {
                break;
            }
            String following = args.get(next + 1);
            if (!following.startsWith("#")) {
                // another class's handler of the same form, as the host hands the form's next event to it
                type = Class.forName(following.substring(0, following.indexOf('#')));
                outcome.instance = null;
            }
            methodName = following.substring(following.indexOf('#') + 1);
            args = new ArrayList<>(args.subList(next + 2, args.size()));
        }
        for (HostView view : outcome.views) {
            for (String line : view.getRecords()) {
                out.println("view: " + line);
            }
            out.println("model: " + print(view.getModel().getDataEntity()));
        }
        if (outcome.instance instanceof AbstractTask && ((AbstractTask) outcome.instance).getCustomData() != null) {
            for (String line : ((AbstractTask) outcome.instance).getProgress()) {
                out.println("progress: " + line);
            }
            out.println("task result: " + print(((AbstractTask) outcome.instance).getCustomData()));
        }
        if (outcome.conversion != null) {
            outcome.conversion.save();
        }
        for (String changed : store.getChanged()) {
            String entity = changed.substring(0, changed.indexOf('#'));
            DynamicObject record = store.findById(entity, changed.substring(changed.indexOf('#') + 1));
            out.println("changed: " + changed + " " + (record == null ? "(deleted)" : print(record)));
        }
        store.save();
        if (failure != null) {
            throw failure;
        }
        return outcome;
    }

    private static void call(Class<?> type, String methodName, List<String> jsonArgs, Outcome outcome, PrintStream out)
            throws Exception {
        Object[] parsed = new Object[jsonArgs.size()];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = JSON.parse(jsonArgs.get(i));
        }
        Method method = null;
        Object[] callArgs = null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getParameterCount() == parsed.length) {
                try {
                    Object[] converted = new Object[parsed.length];
                    for (int i = 0; i < parsed.length; i++) {
                        converted[i] = convert(parsed[i], candidate.getGenericParameterTypes()[i], outcome);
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
            throw new NoSuchMethodException(type.getName() + "#" + methodName + " with " + parsed.length + " argument(s) that fit");
        }
        if (outcome.instance == null && !Modifier.isStatic(method.getModifiers())) {
            outcome.instance = type.getDeclaredConstructor().newInstance();
        }
        outcome.result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : outcome.instance, callArgs);
        out.println("result: " + (method.getReturnType() == void.class ? "(void)" : print(outcome.result)));
        outcome.args = java.util.Arrays.asList(callArgs);
        for (int i = 0; i < callArgs.length; i++) {
            Object arg = callArgs[i];
            if (arg instanceof DynamicObject || arg instanceof Collection || arg instanceof Map || DataStore.isBean(arg)
                    && !(arg instanceof AbstractFormPlugin) && !(arg instanceof IFormView) && !(arg instanceof EventObject)
                    && !(arg instanceof QFilter) && !(arg instanceof AfterConvertEventArgs)) {
                out.println("arg " + i + ": " + print(arg));
            }
        }
    }

    /**
     * A form plug-in bound to a new view, as the host opens a form: {"form": formId, "plugin": class,
     * "entity": entity, "id": pk, "values": {...}}. With an id the model is over that stored record; without one
     * it is a new record of the form, for which afterCreateNewData runs. Then the user's values are entered.
     */
    private static AbstractFormPlugin plugin(Class<?> type, JSONObject spec, Outcome outcome) throws Exception {
        if (!outcome.views.isEmpty()) {
            return sameView(type, spec, outcome);
        }
        String formId = spec.getString("form");
        DynamicObject dataEntity;
        if (spec.get("id") != null) {
            String entity = spec.getString("entity") == null ? formId : spec.getString("entity");
            dataEntity = DataStore.get().findById(entity, spec.get("id"));
            if (dataEntity == null) {
                throw new IllegalArgumentException("no record " + spec);
            }
        } else {
            dataEntity = new DynamicObject(DataStore.get().type(formId == null ? "form" : formId));
        }
        HostView view = new HostView(dataEntity);
        outcome.views.add(view);
        AbstractFormPlugin plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        if (spec.get("id") == null) {
            plugin.afterCreateNewData(new EventObject(view));
        }
        enterValues(view, spec);
        return plugin;
    }

    /** A later plug-in argument of a chained run: on the first view, as the host calls back the same form. */
    private static AbstractFormPlugin sameView(Class<?> type, JSONObject spec, Outcome outcome) throws Exception {
        HostView view = outcome.views.get(0);
        AbstractFormPlugin plugin;
        if (type.isInstance(outcome.instance)) {
            plugin = (AbstractFormPlugin) outcome.instance;
        } else {
            plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
            plugin.setView(view);
            plugin.registerListener(new EventObject(view));
        }
        enterValues(view, spec);
        return plugin;
    }

    /**
     * The user's values of a view spec, entered into the form's model (an array of objects as the rows of an
     * entry, "field[row]" as a cell of an entry row, a record as {"entity", "id"} as a lookup picks it), the rows
     * selected in a list ("selectedRows": primary keys) and what the page cache holds
     * ("pageCache": key to text) and the parameters the form was opened with ("params").
     */
    private static void enterValues(HostView view, JSONObject spec) {
        JSONObject values = spec.getJSONObject("values");
        if (values != null) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                Object entered = value.getValue() instanceof JSONObject && ((JSONObject) value.getValue()).containsKey("entity")
                        ? record((JSONObject) value.getValue()) : value.getValue();
                if (value.getValue() instanceof JSONArray && !((JSONArray) value.getValue()).isEmpty()
                        && ((JSONArray) value.getValue()).get(0) instanceof JSONObject) {
                    JSONObject rows = new JSONObject(Map.of(value.getKey(), value.getValue()));
                    dataEntity.set(value.getKey(), DataStore.get().fromJson(dataEntity.getDataEntityType(), rows).get(value.getKey()));
                } else if (value.getKey().matches("\\w+\\[\\d+]")) {
                    String[] cell = value.getKey().split("[\\[\\]]");
                    view.getModel().setValue(cell[0], entered, Integer.parseInt(cell[1]));
                } else {
                    view.getModel().setValue(value.getKey(), entered);
                }
            }
        }
        if (spec.getJSONArray("selectedRows") != null) {
            view.getSelectedRows().addAll(spec.getJSONArray("selectedRows"));
        }
        if (spec.getJSONObject("params") != null) {
            view.getFormShowParameter().getCustomParams().putAll(spec.getJSONObject("params"));
        }
        JSONObject pageCache = spec.getJSONObject("pageCache");
        if (pageCache != null) {
            for (Map.Entry<String, Object> entry : pageCache.entrySet()) {
                view.getPageCache().put(entry.getKey(), entry.getValue() instanceof String ? (String) entry.getValue()
                        : JSON.toJSONString(entry.getValue()));
            }
        }
    }

    public static String print(Object value) {
        return JSON.toJSONString(DataStore.toJsonValue(value instanceof Object[] ? List.of((Object[]) value) : value),
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Converts a parsed JSON value to a parameter's type. */
    public static Object convert(Object json, Type type, Outcome outcome) throws Exception {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (json instanceof String && ((String) json).matches("\\$(result|arg\\d+)")) {
            String name = (String) json;
            return "$result".equals(name) ? outcome.result : outcome.args.get(Integer.parseInt(name.substring(4)));
        }
        if (json == null) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (raw == DynamicObject.class) {
            return record((JSONObject) json);
        }
        if (raw == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) json) {
                rows.add(record((JSONObject) item));
            }
            return rows;
        }
        if (raw == RequestContext.class) {
            return RequestContext.get();
        }
        if (raw == IFormView.class) {
            return plugin(AbstractFormPlugin.class, (JSONObject) json, outcome).getView();
        }
        if (raw == kd.bos.entity.datamodel.IDataModel.class) {
            return plugin(AbstractFormPlugin.class, (JSONObject) json, outcome).getModel();
        }
        if (raw == AfterConvertEventArgs.class) {
            return outcome.conversion.afterConvertArgs();
        }
        if (AbstractFormPlugin.class.isAssignableFrom(raw)) {
            JSONObject spec = (JSONObject) json;
            return plugin(spec.get("plugin") == null ? raw : Class.forName(spec.getString("plugin")), spec, outcome);
        }
        if (EventObject.class.isAssignableFrom(raw)) {
            Object source = outcome.views.isEmpty() ? outcome : outcome.views.get(0);
            if (raw == ItemClickEvent.class) {
                JSONObject event = (JSONObject) json;
                return new ItemClickEvent(source, event.getString("itemKey"), event.getString("operationKey"));
            }
            if (raw == AfterF7SelectEvent.class) {
                return new AfterF7SelectEvent(source, new ListSelectedRowCollection(((JSONObject) json).getJSONArray("selected")));
            }
            if (raw == CustomEventArgs.class) {
                JSONObject event = (JSONObject) json;
                Object eventArgs = event.get("eventArgs");
                return new CustomEventArgs(source, event.getString("key"), event.getString("eventName"),
                        eventArgs == null || eventArgs instanceof String ? (String) eventArgs : JSON.toJSONString(eventArgs));
            }
            if (raw == ClosedCallBackEvent.class) {
                Object returnData = ((JSONObject) json).get("returnData");
                return new ClosedCallBackEvent(source, ((JSONObject) json).getString("actionId"), returnData instanceof JSONArray
                        ? new ListSelectedRowCollection((JSONArray) returnData) : returnData);
            }
            if (raw == MessageBoxClosedEvent.class) {
                return new MessageBoxClosedEvent(source, ((JSONObject) json).getString("callBackId"),
                        MessageBoxResult.valueOf(((JSONObject) json).getString("result")));
            }
            return new EventObject(source);
        }
        if (raw == QFilter.class) {
            return filter((JSONArray) json);
        }
        if (raw == ListSelectedRowCollection.class) {
            return new ListSelectedRowCollection((JSONArray) json);
        }
        if (raw.isArray()) {
            JSONArray items = (JSONArray) json;
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType(), outcome));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) json) {
                items.add(convert(item, itemType, outcome));
            }
            return items;
        }
        if (Map.class.isAssignableFrom(raw) && type instanceof ParameterizedType && !(raw == JSONObject.class)) {
            Type[] itemTypes = ((ParameterizedType) type).getActualTypeArguments();
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                map.put(convert(entry.getKey(), itemTypes[0], outcome), convert(entry.getValue(), itemTypes[1], outcome));
            }
            return map;
        }
        if (raw == Object.class || raw.isInstance(json) && !(json instanceof Map && raw != Map.class && raw != JSONObject.class)) {
            return json;
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("class")) {
            JSONObject fields = new JSONObject(new LinkedHashMap<>((JSONObject) json));
            return bean(Class.forName((String) fields.remove("class")), fields, outcome);
        }
        if (json instanceof JSONObject && raw.getName().startsWith("kd.") && !raw.isInterface()
                && !Modifier.isAbstract(raw.getModifiers())) {
            return bean(raw, (JSONObject) json, outcome);
        }
        return JSON.parseObject(JSON.toJSONString(json), type);
    }

    /** A stored record ({"entity", "id"}) or a new one given in full ({"entity", field: value, ...}). */
    private static DynamicObject record(JSONObject json) {
        JSONObject fields = new JSONObject(new LinkedHashMap<>(json));
        String entity = (String) fields.remove("entity");
        if (entity == null) {
            throw new IllegalArgumentException("a record names its entity: " + json);
        }
        if (fields.keySet().stream().allMatch("id"::equals)) {
            DynamicObject object = DataStore.get().findById(entity, fields.get("id"));
            if (object == null) {
                throw new IllegalArgumentException("no record " + json);
            }
            return object;
        }
        return DataStore.get().fromJson(DataStore.get().type(entity), fields);
    }

    /** A bean from its fields by name (as declared, or ignoring case), whether or not it has setters. */
    private static Object bean(Class<?> raw, JSONObject json, Outcome outcome) throws Exception {
        java.lang.reflect.Constructor<?> constructor = raw.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Field field = field(raw, entry.getKey());
            field.setAccessible(true);
            field.set(bean, convert(entry.getValue(), field.getGenericType(), outcome));
        }
        return bean;
    }

    private static Field field(Class<?> raw, String name) {
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(name)) {
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + raw.getName());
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
