/* Stand-in for the host platform's save service: stores records in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }
}
