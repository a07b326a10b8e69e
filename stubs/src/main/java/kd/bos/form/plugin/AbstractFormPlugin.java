/* Stand-in for the host platform's form plug-in base: the view it is bound to and the host's event hooks. */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> itemClickListeners = new LinkedHashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            itemClickListeners.add(key);
        }
    }

    /** The toolbars this plug-in listens to (the host sends their item clicks to itemClick). */
    public Set<String> getItemClickListeners() {
        return itemClickListeners;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
