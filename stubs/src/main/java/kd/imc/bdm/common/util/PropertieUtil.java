/*
 * Replacement for the sibling base-data module's property-list helper (not available here): the property names
 * of an entity joined by commas, with the fields of its entries ("entry.field") when asked.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;

public class PropertieUtil {

    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, false);
    }

    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        DynamicObjectType type = DataStore.get().type(entityName);
        List<String> names = new ArrayList<>();
        names.add("id");
        for (Map.Entry<String, DynamicProperty> property : type.getPropertyMap().entrySet()) {
            if (property.getValue().getPropertyType() != DynamicObjectCollection.class) {
                if (!"id".equals(property.getKey())) {
                    names.add(property.getKey());
                }
            } else if (withEntry) {
                for (String field : type.getEntryType(property.getKey()).getPropertyMap().keySet()) {
                    names.add(property.getKey() + "." + field);
                }
            }
        }
        return String.join(",", names);
    }
}
