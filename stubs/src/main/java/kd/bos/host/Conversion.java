/*
 * Part of the stand-in host: a conversion (push) of stored source records into new target records by a convert
 * rule, run with a convert plug-in. The rule is given as
 *   {"source": entity, "ids": [source ids], "target": entity, "entry": {"<source entry>": "<target entry>"},
 *    "variables": {...}}
 * Each source record gives one target record and each row of the source entry one row of the target entry; the
 * fields that the target declares (metadata/<target>.json) take the source's values of the same name. Each
 * target record and row keeps its source ("ConvertSource": the source record, or the entry row flattened with
 * the head as "field" and "entry.field"). Then the plug-in's afterFieldMapping runs; afterConvert is called by the
 * launcher; at the end the targets are saved and each target row is linked to its source row in the tracker.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOption;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public final class Conversion {

    private final String source;
    private final String target;
    private final String sourceEntry;
    private final String targetEntry;
    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
    private final AfterConvertEventArgs args;

    private Conversion(JSONObject rule) {
        source = rule.getString("source");
        target = rule.getString("target");
        JSONObject entry = rule.getJSONObject("entry");
        sourceEntry = entry.keySet().iterator().next();
        targetEntry = entry.getString(sourceEntry);
        args = new AfterConvertEventArgs(new ExtendedDataEntitySet(), fldProperties);
    }

    /** Maps the source records and raises afterFieldMapping on the plug-in. */
    static Conversion start(AbstractConvertPlugIn plugin, JSONObject rule) {
        Conversion conversion = new Conversion(rule);
        conversion.map(rule.getJSONArray("ids"));
        Map<String, Object> variables = new LinkedHashMap<>();
        JSONObject given = rule.getJSONObject("variables");
        if (given != null) {
            // a variable given as an object is handed in as its JSON text, as a form passes it
            given.forEach((key, value) -> variables.put(key, value instanceof String ? value : JSON.toJSONString(value)));
        }
        plugin.setContext((MainEntityType) DataStore.get().type(conversion.target), new ConvertOption(variables));
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(conversion.args.getTargetExtDataEntitySet(), conversion.fldProperties));
        return conversion;
    }

    AfterConvertEventArgs afterConvertArgs() {
        return args;
    }

    private void map(List<Object> ids) {
        DynamicObjectType targetType = DataStore.get().type(target);
        List<ExtendedDataEntity> heads = new ArrayList<>();
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject sourceBill = DataStore.get().findById(source, id);
            if (sourceBill == null) {
                throw new IllegalArgumentException("no record " + source + " " + id);
            }
            DynamicObject head = new DynamicObject(targetType);
            mapFields(sourceBill, head);
            ExtendedDataEntity headEntity = new ExtendedDataEntity(head);
            headEntity.setValue("ConvertSource", List.of(sourceBill));
            heads.add(headEntity);
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(sourceEntry)) {
                DynamicObject flat = new DynamicObject(new DynamicObjectType(source));
                sourceBill.getValueMap().forEach((key, value) -> put(flat, key, value));
                sourceRow.getValueMap().forEach((key, value) -> put(flat, sourceEntry + "." + key, value));
                put(flat, sourceEntry + ".id", sourceRow.getPkValue());
                DynamicObject row = head.getDynamicObjectCollection(targetEntry).addNew();
                mapFields(sourceRow, row);
                ExtendedDataEntity rowEntity = new ExtendedDataEntity(row);
                rowEntity.setValue("ConvertSource", List.of(flat));
                rows.add(rowEntity);
            }
        }
        args.getTargetExtDataEntitySet().AddExtendedDataEntities(target, heads);
        args.getTargetExtDataEntitySet().AddExtendedDataEntities(targetEntry, rows);
    }

    private void put(DynamicObject flat, String key, Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            flat.set(key, value);
            fldProperties.putIfAbsent(key, new DynamicProperty(key, null));
        }
    }

    /** The target's declared fields (no id, no entry) take the source's values of the same name. */
    private static void mapFields(DynamicObject from, DynamicObject to) {
        for (String field : to.getDataEntityType().getPropertyMap().keySet()) {
            Object value = from.getValueMap().get(field);
            if (!"id".equals(field) && value != null && !(value instanceof DynamicObjectCollection)) {
                to.set(field, value);
            }
        }
    }

    /** Saves the target records left in the conversion and links each of their rows to its source row. */
    void save() {
        ExtendedDataEntitySet targets = args.getTargetExtDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (ExtendedDataEntity head : targets.FindByEntityKey(target)) {
            bills.add(head.getDataEntity());
        }
        DataStore.get().save(bills.toArray(new DynamicObject[0]));
        List<DynamicObject> links = new ArrayList<>();
        for (ExtendedDataEntity rowEntity : targets.FindByEntityKey(targetEntry)) {
            DynamicObject row = rowEntity.getDataEntity();
            DynamicObject bill = bills.stream()
                    .filter(b -> b.getDynamicObjectCollection(targetEntry).stream().anyMatch(r -> r == row)).findFirst().orElse(null);
            if (bill == null) {
                continue;
            }
            DynamicObject sourceRow = ((List<?>) rowEntity.getValue("ConvertSource")).stream()
                    .map(DynamicObject.class::cast).findFirst().orElseThrow();
            DynamicObject link = new DynamicObject(DataStore.get().type(BFTrackerServiceHelper.TRACKER_ENTITY));
            link.set("sentity", source);
            link.set("sbillid", sourceRow.get("id"));
            link.set("sentryid", sourceRow.get(sourceEntry + ".id"));
            link.set("tentity", target);
            link.set("tbillid", bill.getPkValue());
            link.set("tentryid", row.getPkValue());
            links.add(link);
        }
        DataStore.get().save(links.toArray(new DynamicObject[0]));
    }
}
