/*
 * Stand-in for the host platform's entity type: the entity (or entry) name and the properties that its
 * records have held so far, each typed by the first non-null value seen (an entry by an entry property).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Map<String, DynamicProperty> getPropertyMap() {
        return Collections.unmodifiableMap(properties);
    }

    /** A new record of this type. */
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** The properties, entries as entry properties. */
    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The row type of the entry with this key, made on first use. */
    public synchronized DynamicObjectType getEntryType(String entryName) {
        registerProperty(entryName, DynamicObjectCollection.class);
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }

    /** Declares a property from the entity's metadata; an entry property brings its row type. */
    public synchronized void addProperty(DynamicProperty property, DynamicObjectType entryType) {
        properties.put(property.getName(), property);
        if (entryType != null) {
            entryTypes.put(property.getName(), entryType);
        }
    }

    public synchronized void registerProperty(String propertyName, Class<?> type) {
        DynamicProperty property = properties.get(propertyName);
        if (property == null && type != null && DynamicObjectCollection.class.isAssignableFrom(type)) {
            properties.put(propertyName, new EntryProp(propertyName, entryTypes.computeIfAbsent(propertyName, DynamicObjectType::new)));
        } else if (property == null) {
            properties.put(propertyName, new DynamicProperty(propertyName, type));
        } else if (property.getPropertyType() == null) {
            property.setPropertyType(type);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
