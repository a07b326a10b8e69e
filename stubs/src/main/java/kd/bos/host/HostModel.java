/*
 * Part of the stand-in host: the data model of a form view, over one record. A field's entry comes from the form's
 * metadata (metadata/<formId>.json); a field without metadata belongs to the entry it was first written in. An
 * entry field read or written without a row addresses the entry's focused row: the row last read or written with
 * its index, as a user's edit puts the focus on the row edited.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public class HostModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, String> fieldEntries = new HashMap<>();
    private String lastEntry;
    private final Map<String, Integer> focusRows = new HashMap<>();

    public HostModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        for (Map.Entry<String, DynamicProperty> property : dataEntity.getDataEntityType().getPropertyMap().entrySet()) {
            if (property.getValue().getPropertyType() == DynamicObjectCollection.class) {
                for (String field : dataEntity.getDataEntityType().getEntryType(property.getKey()).getPropertyMap().keySet()) {
                    fieldEntries.put(field, property.getKey());
                }
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public boolean isEntry(String key) {
        return dataEntity.get(key) instanceof DynamicObjectCollection;
    }

    @Override
    public Object getValue(String key) {
        String entry = fieldEntries.get(key);
        return entry == null ? dataEntity.get(key) : getValue(key, focusRows.getOrDefault(entry, 0));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = entryOf(key);
        focusRows.put(fieldEntries.getOrDefault(key, lastEntry), row);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = fieldEntries.get(key);
        if (entry == null) {
            dataEntity.set(key, value);
        } else {
            setValue(key, value, focusRows.getOrDefault(entry, 0));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        fieldEntries.putIfAbsent(key, lastEntry);
        focusRows.put(fieldEntries.get(key), row);
        entryOf(key).get(row).set(key, value);
    }

    private DynamicObjectCollection entryOf(String key) {
        String entry = fieldEntries.getOrDefault(key, lastEntry);
        if (entry == null) {
            throw new IllegalStateException("no entry holds field " + key);
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        lastEntry = entryKey;
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        lastEntry = entryKey;
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        lastEntry = entryKey;
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Init mode only keeps the host from raising change events, which the stand-in does not raise. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
