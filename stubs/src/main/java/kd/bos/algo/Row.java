/* Stand-in for the host platform's data-set row: values by field name or alias. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public DynamicObject toDynamicObject() {
        return values;
    }
}
