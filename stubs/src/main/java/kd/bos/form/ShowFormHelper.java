/* Stand-in for the host platform's show-form helper. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A list of the entity to pick from (the last two flags, F7 style and list type, change nothing here). */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        return createShowListForm(entity, multiSelect, 0, false);
    }
}
