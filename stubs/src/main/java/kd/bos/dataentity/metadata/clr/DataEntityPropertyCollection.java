/* Stand-in for the host platform's property collection of an entity type: its properties by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection {

    private final Map<String, DynamicProperty> properties;

    public DataEntityPropertyCollection(Map<String, DynamicProperty> properties) {
        this.properties = properties;
    }

    /** The property of that name; null when the entity has none. */
    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }
}
