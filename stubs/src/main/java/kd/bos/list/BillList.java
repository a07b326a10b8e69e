/* Stand-in for the host platform's bill list control: the rows selected in a list view of the form's entity. */
package kd.bos.list;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows;

    public BillList(String key, IFormView view, ListSelectedRowCollection selectedRows) {
        super(key, view);
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The focused row: the first one selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The entity listed: the list form's own. */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getModel().getDataEntity().getDataEntityType().getName());
    }

    public BillList getListModel() {
        return this;
    }

    public MainEntityType getDataEntityType() {
        return getEntityType();
    }

    /** The list's main-org filter: the org of the run. */
    public QFilter getMainOrgQFilter() {
        return new QFilter("orgid", "=", RequestContext.get().getOrgId());
    }
}
