/*
 * Tells whether the open bill was pushed by a business system or produced by bill conversion,
 * judged only by a non-blank systemsource value on the model.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * 原始单据表单控制
 */
public class OriginalBillPluginControl {

    /**
     * 是否由业务系统推送或单据转换生成：这类单据带来源系统编码（systemsource）
     */
    public static boolean isBotpOrBusinessSystem(IFormView view) {
        return StringUtils.isNotBlank(view.getModel().getValue("systemsource"));
    }
}
