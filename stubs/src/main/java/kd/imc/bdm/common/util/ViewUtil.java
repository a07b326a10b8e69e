/*
 * Replacement for the sibling base-data module's view helper (not available here): shows dialogs through the
 * host view.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;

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
}
