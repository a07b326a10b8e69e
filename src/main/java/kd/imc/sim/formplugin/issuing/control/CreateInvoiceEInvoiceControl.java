/*
 * Page helpers for the all-electronic parts of the issuing page: caching special-business rows,
 * showing the inventory mark only for tax-control invoices, showing land info for E05 and E06, and
 * setting up the account field.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票页面的数电票部分
 */
public class CreateInvoiceEInvoiceControl {

    /**
     * 数电票特定业务明细（货运、不动产、旅客）放入页面缓存，供自定义控件展示
     */
    public static void warpAllEData(AbstractFormPlugin plugin, DynamicObject invoice) {
        // Only all-electronic invoices fill the cache; for others the cache keeps what it had.
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            CreateInvoiceWaitControl.putItems2PageCache(plugin, invoice);
        }
    }

    /**
     * 清单标志只对税控票显示
     */
    public static void setInventoryMarkView(AbstractFormPlugin plugin, Object inventoryMark) {
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        // The type is read from the model, so invoicetype must be set before this runs.
        plugin.getView().setVisible(!InvoiceUtils.isAllEInvoice(invoiceType), "inventorymark");
        // A null mark keeps the current model value.
        if (inventoryMark != null) {
            plugin.getView().getModel().setValue("inventorymark", inventoryMark);
        }
    }

    /**
     * 不动产销售（E05）、租赁（E06）显示土地增值税项目编号等不动产信息
     */
    public static void showLandInfo(AbstractFormPlugin plugin) {
        Object specialType = plugin.getView().getModel().getValue("specialtype");
        // The land tax number and cross-city sign are hidden for every other special type.
        plugin.getView().setVisible("E05".equals(specialType) || "E06".equals(specialType), "landtaxno", "crosscitysign");
    }

    /**
     * 数电票页面初始化：不用开票设备，开票账号可选
     */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean isInit, Object account, Object invoiceType) {
        plugin.getView().setVisible(Boolean.FALSE, "jqbh", "terminalno");
        // isInit decides whether the account can be edited.
        plugin.getView().setEnable(isInit, "account");
        // Null arguments leave the current account and type in place.
        if (account != null) {
            plugin.getView().getModel().setValue("account", account);
        }
        if (invoiceType != null) {
            plugin.getView().getModel().setValue("invoicetype", invoiceType);
        }
    }
}
