/* Stand-in for the host platform's custom (HTML) control: the data sent to it is recorded on the view. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.host.HostView;

public class CustomControl extends Control {

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(String pageId, Map<String, Object> data) {
        if (getView() instanceof HostView) {
            String own = getView().getPageId();
            String page = pageId.startsWith(own) ? pageId.substring(own.length()) : "@" + pageId;
            ((HostView) getView()).record("html " + getKey() + page + ": " + kd.bos.host.Launcher.print(data));
        }
    }
}
