/* Stand-in for the host platform's bill list control: the rows selected in a list view. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows;

    public BillList(String key, IFormView view, ListSelectedRowCollection selectedRows) {
        super(key, view);
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
