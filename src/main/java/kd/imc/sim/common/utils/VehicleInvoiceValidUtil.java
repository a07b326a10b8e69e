/*
 * Checks that vehicle invoice fields are present and within length, and tells when an invoice type
 * does not support an operation. Each check returns a localized message ending in ";" or an empty
 * string. Callers can append the results together and treat a blank total as passing. The combined
 * checks run the null test first and check length only when it passes.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 机动车发票字段校验：返回错误信息，校验通过时返回空串。
 * Length 按 GBK 字节数计算（税控设备的长度口径），CharLength 按字符数计算（数电票的长度口径）。
 */
public class VehicleInvoiceValidUtil {

    /**
     * 不能为空，且 GBK 字节数不超过 maxLength
     */
    public static String checkNullAndLengthMessage(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        // When the value is blank, only the null message is returned and the length check is
        // skipped.
        return StringUtils.isNotBlank(message) ? message : checkLengthMessage(value, maxLength, name);
    }

    /**
     * 不能为空
     */
    public static String checkNullMessage(String value, String name) {
        if (StringUtils.isBlank(value)) {
            return String.format(ResManager.loadKDString("%s不能为空;", "VehicleInvoiceValidUtil_0", "imc-sim-service"), name);
        }
        return "";
    }

    /**
     * 必须是数字（空值也不是数字）
     */
    public static String checkIsNumberMessage(String value, String name) {
        try {
            // A null value throws NullPointerException on trim and a text such as "abc" throws
            // NumberFormatException. Both are caught as RuntimeException and produce the same
            // not-a-number message.
            new BigDecimal(value.trim());
            return "";
        } catch (RuntimeException e) {
            return String.format(ResManager.loadKDString("%s必须是数字;", "VehicleInvoiceValidUtil_1", "imc-sim-service"), name);
        }
    }

    /**
     * 不能为空，且字符数不超过 maxLength
     */
    public static String checkNullAndCharLengthMsg(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        return StringUtils.isNotBlank(message) ? message : checkCharLengthMsg(value, maxLength, name);
    }

    /**
     * 可以为空，字符数不超过 maxLength
     */
    public static String checkCharLengthMsg(String value, int maxLength, String name) {
        // Counts Java chars, so each Chinese character counts as 1.
        if (value != null && value.length() > maxLength) {
            return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字符;", "VehicleInvoiceValidUtil_2", "imc-sim-service"),
                    name, maxLength);
        }
        return "";
    }

    /**
     * 可以为空，GBK 字节数不超过 maxLength
     */
    public static String checkLengthMessage(String value, int maxLength, String name) {
        // Counts GBK bytes, so each Chinese character counts as 2. Example: "浙A12345" is 7
        // characters but 8 bytes.
        if (value != null && GBKUtils.getGBKLength(value) > maxLength) {
            return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字节;", "VehicleInvoiceValidUtil_3", "imc-sim-service"),
                    name, maxLength);
        }
        return "";
    }

    /**
     * 发票种类不支持该操作时提示：数电发票不能作废，数电电子发票不能打印，税控纸质发票没有版式文件可下载
     *
     * @param invoice 发票（至少含 invoicetype）
     * @param opName  操作名称：作废、打印、下载
     */
    public static void showNoSupportTip(DynamicObject invoice, String opName, AbstractFormPlugin plugin) {
        String invoiceType = invoice.getString("invoicetype");
        // Every type other than the paper vehicle invoice is treated as an e-invoice type here.
        boolean allE = !InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType);
        boolean electronic = InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
        boolean noSupport;
        // opName is compared with the localized operation names, so the caller must pass the same
        // localized text.
        if (ResManager.loadKDString("作废", "VehicleIssueControl_5", "imc-sim-service").equals(opName)) {
            noSupport = allE;
        } else if (ResManager.loadKDString("打印", "VehicleIssueControl_6", "imc-sim-service").equals(opName)) {
            noSupport = electronic;
        } else {
            // Any operation other than void or print, download included, is refused only for paper
            // vehicle invoices.
            noSupport = !allE;
        }
        // Shows a tip on the plugin's view and returns nothing, so the caller cannot tell whether
        // it was refused.
        if (noSupport) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不支持%2$s",
                    "VehicleInvoiceValidUtil_4", "imc-sim-service"), InvoiceType.getDescription(invoiceType), opName));
        }
    }
}
