/* Stand-in for the host platform's combo field control: the items it offers are recorded on the view. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;

public class ComboEdit extends Control {

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        ((HostView) getView()).record("combo " + getKey() + ": " + comboItems.stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.joining(", ")));
    }
}
