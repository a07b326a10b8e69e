/*
 * Replacement for the sibling base-data module's metadata helper (not available here). The host names a field
 * added by an extension developer with the developer's prefix ("<prefix>_<name>"); those are the ISV fields.
 * Fields of this product ("sim_", "bdm_") and the host's own companions ("<field>_tag" for long text,
 * "<field>_id" for a basedata id) are not.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;

/**
 * Metadata look-ups of entities.
 */
public class MetadataUtil {

    private static final Pattern ISV_FIELD = Pattern.compile("(?!sim_|bdm_)[a-z][a-z0-9]*_\\w+");

    /**
     * The ISV extension fields of the entity: of its head, its entries and their sub-entries.
     */
    public static List<String> getIsvEntityItems(String entityName) {
        List<String> fields = new ArrayList<>();
        addIsvFields(DataStore.get().type(entityName), fields);
        return fields;
    }

    private static void addIsvFields(DynamicObjectType type, List<String> fields) {
        for (Map.Entry<String, DynamicProperty> property : type.getPropertyMap().entrySet()) {
            String name = property.getKey();
            if (property.getValue().getPropertyType() == DynamicObjectCollection.class) {
                addIsvFields(type.getEntryType(name), fields);
            } else if (ISV_FIELD.matcher(name).matches() && !name.endsWith("_tag") && !name.endsWith("_id")
                    && !fields.contains(name)) {
                fields.add(name);
            }
        }
    }
}
