/*
 * Part of the stand-in host: a form view over one record. It records what the code does to it (notifications,
 * confirms, forms opened, callbacks) so that the launcher can print it. Its controls are made by key as the forms
 * name them: "billlistap" a list, "tabap" a tab, "...label" a label.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;

public class HostView implements IFormView {

    private final HostModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<Object> selectedRows = new ArrayList<>();
    private final String pageId = java.util.UUID.randomUUID().toString().replace("-", "");

    public HostView(DynamicObject dataEntity) {
        this.model = new HostModel(dataEntity);
    }

    /** The primary keys of the rows selected in a list view's list control ("billlistap"). */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    /** What the code did to the view, one line each. */
    public List<String> getRecords() {
        return records;
    }

    public void record(String line) {
        records.add(line);
    }

    /** What the page cache holds, key to text, as a later run of the same form is handed it ("pageCache"). */
    public Map<String, String> getPageCacheValues() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }

            /** A big object is a page-cache value the host keeps apart; here it shares the page cache. */
            @Override
            public String getBigObject(String key) {
                return pageCache.get(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> model.isEntry(k) ? new EntryGrid(k, this)
                : "billlistap".equals(k) ? new BillList(k, this, new ListSelectedRowCollection(selectedRows))
                : model.getDataEntity().getDataEntityType().getProperty(k) instanceof ComboProp ? new ComboEdit(k, this)
                : "tabap".equals(k) ? new Tab(k, this) : k.endsWith("label") ? new Label(k, this)
                : new Control(k, this));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    /**
     * The delay is dropped here, so this records the same line as the overload without it, where
     * the host would keep the tip shown for that long.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        record("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        // The listener is never called back here, whereas the host raises it once the user picks a
        // button.
        record("confirm " + callBack.getCallBackId() + ": " + message + (detail == null ? "" : " | " + detail)
                + " " + buttonNames.values());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is not opened and its close callback is never raised here, unlike the host,
        // which raises it when the opened form closes.
        record("form " + parameter.getFormId() + " " + Launcher.print(parameter.getCustomParams())
                + (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId()));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void updateView(String key) {
        record("update view: " + key);
    }

    /**
     * As with tips, the delay is ignored here and only the message is recorded.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack) {
        // This overload records no callback id, and its listener is likewise never called back,
        // unlike in the host.
        record("confirm: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void openUrl(String url) {
        record("url: " + url);
    }

    @Override
    public void addClientCallBack(String actionId) {
        record("client callback: " + actionId);
    }

    @Override
    public void updateView(String key, int row) {
        record("update view: " + key + " " + row);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void returnDataToParent(Object data) {
        record("return to parent: " + Launcher.print(data));
    }

    @Override
    public void close() {
        record("close");
    }
}
