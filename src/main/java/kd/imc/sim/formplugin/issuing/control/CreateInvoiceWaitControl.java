/*
 * Prepares the issuing page when it opens from a pending invoice: switching to the
 * purchase-invoice view, and serializing the invoice's entries as JSON into the page cache, where
 * the custom control loads them.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 由待开发票打开开票页面时的处理
 */
public class CreateInvoiceWaitControl {

    /**
     * 收购票（特殊票种 02）：销方为开票方自己，购方信息只读，页面以出售方显示
     */
    public static void handleViewPurchase(AbstractFormPlugin plugin, IFormView view, DynamicObject invoice, boolean enable) {
        view.setVisible(Boolean.TRUE, "flexbuyername");
        view.setVisible(Boolean.FALSE, "custombuyername");
        view.setEnable(enable, "buyername", "buyertaxno");
        // The special type is cached under purchase for later page code to read.
        plugin.getPageCache().put("purchase", invoice.getString("specialtype"));
    }

    /**
     * 发票明细及各特定业务分录以 JSON 数组放入页面缓存（loadItems 等），供自定义控件加载
     */
    public static void putItems2PageCache(AbstractFormPlugin plugin, DynamicObject invoice) {
        // Items always get a cache entry, even when empty; the other entries are removed when
        // empty so rows left by an earlier invoice are not loaded.
        put(plugin, "loadItems", invoice.getDynamicObjectCollection("items"));
        put(plugin, "loadDeducItems", invoice.getDynamicObjectCollection("deductions"));
        put(plugin, "loadFreightItems", invoice.getDynamicObjectCollection("freights"));
        put(plugin, "loadTravelerItems", invoice.getDynamicObjectCollection("travelers"));
        put(plugin, "loadVesselShipItems", invoice.getDynamicObjectCollection("vehichevesselships"));
    }

    private static void put(AbstractFormPlugin plugin, String key, DynamicObjectCollection rows) {
        // E.g. an invoice with no freights clears loadFreightItems, while one with no items still
        // caches an empty array.
        if (rows.isEmpty() && !"loadItems".equals(key)) {
            plugin.getPageCache().remove(key);
            return;
        }
        plugin.getPageCache().put(key, SerializationUtils.toJsonString(rows));
    }
}
