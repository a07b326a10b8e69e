/*
 * Merges the JSON invoices that a set of bills was split into into a single invoice whose rows
 * combine by goods name, specification, unit and tax rate. It sums the money and quantity fields
 * of matching rows and recomputes their unit price. It then checks each merged row's tax against
 * its rate, using the device's tax difference limit, before rewriting the header totals. The
 * passed JSON object is emptied and refilled, so callers see the result in place.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

/**
 * 拆合工作台的明细合并：所选单据拆出的发票合并成一张，商品、规格、单位、税率相同的明细合并为一行
 */
public class BillSplitWorkBenchMergeHelper {

    /**
     * 合并明细。合并行的id由各原明细id以逗号相连，便于按原明细id找到合并行；
     * 合并行的税额与按税率算出的税额之差超过设备允许的尾差时不能合并
     *
     * @param plugin          工作台插件
     * @param billInvoiceJson 合并单id到发票列表
     * @param jqbh            机器编号，定尾差上限
     * @param request         页面请求
     * @param allAmount       原始单据的不含税金额合计
     * @return 传入的billInvoiceJson，合并后只剩第一个合并单id到合并后的一张发票
     */
    public static JSONObject dynamicObjectCount(AbstractFormPlugin plugin, JSONObject billInvoiceJson, String jqbh,
                                                JSONObject request, BigDecimal allAmount) {
        // The result is stored under the first key; an empty billInvoiceJson makes next() throw.
        String firstKey = billInvoiceJson.keySet().iterator().next();
        JSONObject merged = null;
        Map<String, JSONObject> itemMap = new LinkedHashMap<>(16);
        for (Object invoices : billInvoiceJson.values()) {
            for (Object invoiceObj : (JSONArray) invoices) {
                JSONObject invoice = (JSONObject) invoiceObj;
                if (merged == null) {
                    // The first invoice found is cloned to serve as the header of the merged
                    // invoice; its items are replaced at the end.
                    merged = (JSONObject) invoice.clone();
                }
                for (Object itemObj : invoice.getJSONArray("items")) {
                    JSONObject item = (JSONObject) itemObj;
                    // Goods code and unit price are not part of the key, so rows with different
                    // prices still merge.
                    String key = String.join("|", item.getString("goodsname"), item.getString("specification"),
                            item.getString("unit"), item.getString("taxrate"));
                    JSONObject mergedItem = itemMap.get(key);
                    if (mergedItem == null) {
                        // The first row for a key is stored as a clone, and later rows with the
                        // same key are added into that clone.
                        itemMap.put(key, (JSONObject) item.clone());
                        continue;
                    }
                    // Merged ids are joined with commas, for example rows 101 and 102 give
                    // "101,102".
                    mergedItem.put("id", mergedItem.getString("id") + "," + item.getString("id"));
                    for (String field : new String[]{"amount", "tax", "taxamount", "num"}) {
                        mergedItem.put(field, BigDecimalUtil.getJsonBigDecimalVal(mergedItem.get(field))
                                .add(BigDecimalUtil.getJsonBigDecimalVal(item.get(field))));
                    }
                    // 单价不同的明细合并后，单价按合并后的金额除以数量重算
                    BigDecimal num = mergedItem.getBigDecimal("num");
                    // When the summed quantity is zero, the unit price of the first row is kept
                    // instead of dividing by zero.
                    if (num.signum() != 0) {
                        mergedItem.put("unitprice", PriceHelper.calcPriceOrNum(mergedItem.getBigDecimal("amount"), num,
                                InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))));
                    }
                }
            }
        }
        BigDecimal maxTaxDiff = new BillMergeHelper().getItemsMaxTaxDiff(jqbh);
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (JSONObject item : itemMap.values()) {
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("tax");
            // Tax is recomputed from the merged amount: amount 100.00 at rate 0.13 gives 13.00, so
            // a summed tax of 13.05 differs by 0.05 and fails when the device allows less.
            BigDecimal calcTax = amount.multiply(BigDecimalUtil.getJsonBigDecimalVal(item.get("taxrate"))).setScale(2, RoundingMode.HALF_UP);
            if (calcTax.subtract(tax).abs().compareTo(maxTaxDiff) > 0) {
                throw new MsgException("mergeMoreThanTaxControl", item.getString("goodsname"));
            }
            // Header totals are summed from the merged rows, and totalamount is invoiceamount plus
            // totaltax.
            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        merged.put("items", new JSONArray(new ArrayList<>(itemMap.values())));
        merged.put("invoiceamount", invoiceAmount);
        merged.put("totaltax", totalTax);
        merged.put("totalamount", invoiceAmount.add(totalTax));
        billInvoiceJson.clear();
        billInvoiceJson.put(firstKey, new JSONArray(Collections.singletonList(merged)));
        return billInvoiceJson;
    }
}
