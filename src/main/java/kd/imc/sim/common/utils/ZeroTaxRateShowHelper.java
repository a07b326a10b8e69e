/*
 * Adds display fields to zero-rate items in a processing result map, changing the JSON objects in
 * place.
 */
package kd.imc.sim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 零税率明细在页面上的显示：免税、不征税的明细税率显示为“免税”“不征税”，税额显示为“***”
 */
public class ZeroTaxRateShowHelper {

    /**
     * 给待处理发票（treatmentInvoiceList：合并单id到发票列表）的零税率明细加上显示用的 taxrateshow、taxshow
     */
    public static void dealProcessInvoiceAndItem(Map<String, Object> processMap) {
        // The value is cast to JSONObject; each of its values must be a JSONArray of invoice
        // objects, and each invoice needs an items array.
        JSONObject billInvoices = (JSONObject) processMap.get("treatmentInvoiceList");
        for (Object invoices : billInvoices.values()) {
            for (Object invoice : (JSONArray) invoices) {
                for (Object itemObj : ((JSONObject) invoice).getJSONArray("items")) {
                    JSONObject item = (JSONObject) itemObj;
                    // Only zero-rate items get display fields; nonzero items keep none.
                    if (BigDecimalUtil.getJsonBigDecimalVal(item.get("taxrate")).signum() != 0) {
                        continue;
                    }
                    String policy = item.getString("zzstsgl");
                    boolean noTax = "免税".equals(policy) || "不征税".equals(policy);
                    // Exempt or non-taxable items show the policy text and "***". Other zero-rate
                    // items show "0%" and their actual tax.
                    item.put("taxrateshow", noTax ? policy : "0%");
                    item.put("taxshow", noTax ? "***" : item.get("tax"));
                }
            }
        }
    }
}
