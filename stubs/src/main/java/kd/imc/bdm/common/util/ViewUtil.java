/*
 * Replacement for the sibling base-data module's view helper (not available here): shows dialogs through the
 * host view.
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostView;

/**
 * Dialogs of a form plug-in's view.
 */
public class ViewUtil {

    /**
     * Opens the form as a dialog with the parameters; its close comes back to the plug-in under callBackKey.
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
                                  String callBackKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        plugin.getView().showForm(parameter);
    }

    /**
     * Shows an OK/cancel confirm with the host's buttons; the answer goes to the plug-in's confirm callback
     * under callBackKey.
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackKey) {
        plugin.getView().showConfirm(message, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackKey, plugin), new HashMap<>(0));
    }

    /**
     * Shows an OK/cancel confirm with the detail text and the two button texts; the answer goes to the
     * plug-in's confirm callback under callBackKey.
     */
    public static void openConfirm(String callBackKey, String message, AbstractFormPlugin plugin, String cancelText,
                                   String okText, String detail) {
        Map<Integer, String> buttonNames = new HashMap<>(2);
        buttonNames.put(MessageBoxResult.Cancel.getValue(), cancelText);
        buttonNames.put(MessageBoxResult.Yes.getValue(), okText);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackKey, plugin), buttonNames);
    }

    /**
     * Binds the data to the custom (html) control of the form.
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        ((HostView) plugin.getView()).record("bind " + controlKey + ": " + JSON.toJSONString(data));
    }

    /**
     * Sets the options of the form's drop-down field, text to value.
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String fieldKey, Map<String, String> options) {
        ((HostView) plugin.getView()).record("options " + fieldKey + ": " + JSON.toJSONString(options));
    }


    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
                                  String callBackKey) {
        openDialog(plugin, caption, customParams, formId, callBackKey, false);
    }

    /** As the dialog above; modal shows it over the form. */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
                                  String callBackKey, boolean modal) {
        FormShowParameter parameter = new FormShowParameter();
        if (modal) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (caption != null) {
            parameter.getCustomParams().put("caption", caption);
        }
        if (callBackKey != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }
        plugin.getView().showForm(parameter);
    }


    /** Opens the entity's list to pick from, limited by the filter. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String callBackKey) {
        openListPage(plugin, filter, entity, callBackKey, false, false, null, null, null);
    }


    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String callBackKey,
                                    boolean multiSelect, boolean showApproved, String caption, String formId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId == null ? entity : formId);
        parameter.setMultiSelect(multiSelect);
        parameter.getCustomParams().put("filter", filter == null ? null : filter.toString());
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        plugin.getView().showForm(parameter);
    }



    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key, String pageId) {
        String own = plugin.getView().getPageId();
        bindDataToHtml(plugin, data, pageId.startsWith(own) ? key + pageId.substring(own.length()) : key + "@" + pageId);
    }
}
