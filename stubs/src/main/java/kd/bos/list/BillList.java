/* Stand-in for the host platform's list control: the rows the user selected in a list of one entity. */
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final String entity;
    private final ListSelectedRowCollection selectedRows;

    public BillList(String key, IFormView view, String entity, ListSelectedRowCollection selectedRows) {
        super(key, view);
        this.entity = entity;
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The focused row: the first one selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public BillList getListModel() {
        return this;
    }

    public MainEntityType getDataEntityType() {
        return getEntityType();
    }

    /** The list's main-org filter: the org of the run. */
    public QFilter getMainOrgQFilter() {
        return new QFilter("orgid", "=", kd.bos.context.RequestContext.get().getOrgId());
    }
}
