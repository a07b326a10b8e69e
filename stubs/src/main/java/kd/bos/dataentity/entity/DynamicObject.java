/*
 * Stand-in for the host platform's DynamicObject: a record of an entity held in a map. Unset values give the
 * platform's defaults where the code relies on them (id 0, decimal 0, boolean false, an empty entry collection
 * on first read); a number or text set into a decimal field is held as a decimal (text that is no number is
 * refused); "x_id" reads the id of basedata "x"; dotted names read through basedata.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.DataStore;

public class DynamicObject extends DataEntityBase {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values set on this record, by property name (the stand-in store reads and copies them). */
    public Map<String, Object> getValueMap() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dataEntityType.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref instanceof Number || ref instanceof String ? ref : 0L;
        }
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property != null && property.getPropertyType() == DynamicObjectCollection.class) {
            return getDynamicObjectCollection(name);
        }
        // A name the entity type does not declare reads as null in this stub, unlike the host
        // platform, where reading a property its metadata lacks throws.
        return property == null ? null : property.getDefaultValue();
    }

    public void set(String name, Object value) {
        DynamicProperty declared = dataEntityType.getProperty(name);
        if (declared != null && declared.getPropertyType() == BigDecimal.class && value != null && !(value instanceof BigDecimal)) {
            value = toBigDecimal(value);
        }
        // Setting a name the entity type does not declare adds that property to the type in this
        // stub, unlike the host platform, where setting a property its metadata lacks throws.
        if (value != null) {
            dataEntityType.registerProperty(name, value.getClass());
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) values.get(name.substring(0, name.length() - 3));
            if (value == null || !String.valueOf(ref.getPkValue()).equals(String.valueOf(value))) {
                values.remove(name.substring(0, name.length() - 3));
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return toBigDecimal(value).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof Number && dataEntityType.getProperty(name) instanceof BasedataProp) {
            // a basedata field set by its primary key reads as the record it refers to, as the host loads it
            String entity = ((BasedataProp) dataEntityType.getProperty(name)).getBaseEntityId();
            DynamicObject record = DataStore.get().findById(entity, value);
            if (record == null) {
                record = new DynamicObject(DataStore.get().type(entity));
                record.set("id", value);
            }
            return record;
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A multi-language text: one text here. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(dataEntityType.getEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
