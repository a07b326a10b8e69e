/* Stand-in for the host platform's save service: stores records in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
        return dataEntities;
    }

    /** Writes the values set on each record over the stored one (a new record is stored as it is). */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject stored = DataStore.get().findById(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
            if (stored == null) {
                DataStore.get().save(new DynamicObject[] {dataEntity});
                continue;
            }
            for (java.util.Map.Entry<String, Object> value : dataEntity.getValueMap().entrySet()) {
                stored.set(value.getKey(), value.getValue());
            }
            DataStore.get().save(new DynamicObject[] {stored});
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }
}
