/* Stand-in for the host platform's ORM utilities. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    /** The rest of the data set's rows as a collection of flat records. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            rows.add(row.toDynamicObject());
        }
        return rows;
    }
}
