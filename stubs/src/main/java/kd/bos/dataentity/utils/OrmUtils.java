/* Stand-in for the host platform's ORM utilities: a deep copy of a record, entries and basedata included. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrmUtils {

    public static Object clone(DataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject source = (DynamicObject) dataEntity;
        return DataStore.copy(source, source.getDataEntityType());
    }
}
