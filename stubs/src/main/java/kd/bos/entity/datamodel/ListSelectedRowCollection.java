/* Stand-in for the host platform's selected rows of a list: their primary keys. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        for (Object primaryKeyValue : primaryKeyValues) {
            add(new ListSelectedRow(primaryKeyValue));
        }
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
