/*
 * Part of the stand-in host: entity metadata read from the classpath resource metadata/<entity>.json where a job
 * needs a property's type, display name or combo items:
 *   {"properties": {"<field>": {"type": "text|decimal|integer|long|boolean|datetime|combo|basedata|entry|subentry",
 *                               "name": "<display name>", "items": {"<value>": "<name>"}, "properties": {...},
 *                               "length": <most characters of a text>, "entity": "<basedata entity>"}}}
 * Entities without such a file get their properties from the values the store holds.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

final class EntityMetadata {

    private EntityMetadata() {
    }

    static MainEntityType load(String entityName) {
        MainEntityType type = new MainEntityType(entityName);
        try (InputStream in = EntityMetadata.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in != null) {
                JSONObject metadata = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                addProperties(type, metadata.getJSONObject("properties"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String name = entry.getKey();
            JSONObject spec = (JSONObject) entry.getValue();
            String kind = spec.getString("type");
            DynamicProperty property;
            DynamicObjectType rowType = null;
            if ("entry".equals(kind) || "subentry".equals(kind)) {
                rowType = new DynamicObjectType(name);
                addProperties(rowType, spec.getJSONObject("properties"));
                property = "entry".equals(kind) ? new EntryProp(name, rowType) : new SubEntryProp(name, rowType);
            } else if ("combo".equals(kind)) {
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject comboItems = spec.getJSONObject("items");
                if (comboItems != null) {
                    for (Map.Entry<String, Object> item : comboItems.entrySet()) {
                        items.add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                    }
                }
                property = new ComboProp(name, items);
            } else if ("basedata".equals(kind)) {
                property = new BasedataProp(name, spec.getString("entity"));
            } else if ("text".equals(kind) && spec.get("length") != null) {
                property = new TextProp(name, spec.getIntValue("length"));
            } else if ("datetime".equals(kind) || "date".equals(kind)) {
                property = new DateTimeProp(name);
            } else {
                property = new DynamicProperty(name, "decimal".equals(kind) ? BigDecimal.class
                        : "integer".equals(kind) ? Integer.class : "long".equals(kind) ? Long.class : "boolean".equals(kind) ? Boolean.class
                        : "text".equals(kind) ? String.class : null);
            }
            if (spec.getString("name") != null) {
                property.setDisplayName(new LocaleString(spec.getString("name")));
            }
            type.addProperty(property, rowType);
        }
    }
}
