/* Stand-in for the host platform's selected rows of a list: their primary keys. */
package kd.bos.entity.datamodel;

import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }

    public int size() {
        return primaryKeyValues.size();
    }
}
