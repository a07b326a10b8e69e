/* Stand-in for the host platform's record cloner: a deep copy of a record, entries and basedata included. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.utils.OrmUtils;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DataEntityBase dataEntity) {
        return OrmUtils.clone(dataEntity, onlyDbProperty, clearPrimaryKey);
    }
}
