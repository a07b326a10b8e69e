/* Stand-in for the host platform's tab container: the page it shows is recorded on its view. */
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;

public class Tab extends Control {

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void activeTab(String tabKey) {
        ((HostView) getView()).record("tab " + getKey() + ": " + tabKey);
    }
}
