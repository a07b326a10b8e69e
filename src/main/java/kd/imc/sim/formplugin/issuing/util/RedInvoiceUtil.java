/*
 * Turns red-letter invoice detail rows into the JSON rows the page's invoice-content control
 * shows.
 */
package kd.imc.sim.formplugin.issuing.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 红字发票（红字信息表）页面处理
 */
public class RedInvoiceUtil {

    /**
     * 红字明细转为页面开票内容控件的数据：每行的序号、商品、规格、单位、数量、单价、金额、税率、税额，含税标志取表头
     */
    public static JSONArray convertRedDynamicObjectItemsToJsonArray(DynamicObject obj, DynamicObjectCollection items) {
        JSONArray rows = new JSONArray();
        // Sequence is renumbered from 1 in collection order, ignoring any stored sequence.
        int seq = 1;
        for (DynamicObject item : items) {
            // An ordered JSONObject keeps the keys in insertion order.
            JSONObject row = new JSONObject(true);
            row.put("seq", seq++);
            row.put("goodscode", item.getString("goodscode"));
            row.put("goodsname", item.getString("goodsname"));
            row.put("specification", item.getString("specification"));
            row.put("unit", item.getString("unit"));
            row.put("num", item.getBigDecimal("num"));
            row.put("unitprice", item.getBigDecimal("unitprice"));
            row.put("amount", item.getBigDecimal("amount"));
            row.put("taxrate", item.getString("taxrate"));
            row.put("tax", item.getBigDecimal("tax"));
            row.put("rowtype", item.getString("rowtype"));
            // The tax-included flag comes from the header, so every row carries the same value.
            row.put("hsbz", obj.getString("hsbz"));
            rows.add(row);
        }
        return rows;
    }
}
