/* Stand-in for the host platform's delete service: removes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }

    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        delete(type.getName(), new QFilter("id", "in", pks).toArray());
    }
}
