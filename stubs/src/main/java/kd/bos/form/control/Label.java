/* Stand-in for the host platform's label: the text it shows is recorded on its view. */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.HostView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        ((HostView) getView()).record("label " + getKey() + ": " + text);
    }
}
