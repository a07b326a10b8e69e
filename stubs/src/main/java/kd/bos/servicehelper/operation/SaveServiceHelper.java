/* Stand-in for the host platform's save service: stores records in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
        return dataEntities;
    }

    /**
     * Writes the values set on each record onto the stored one (values not set there are kept, as a record loaded
     * with some fields updates those fields); a record not stored yet is stored.
     */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject stored = DataStore.get().findById(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
            if (stored != null) {
                dataEntity.getValueMap().forEach(stored::set);
            }
            DataStore.get().save(new DynamicObject[] {stored == null ? dataEntity : stored});
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }
}
