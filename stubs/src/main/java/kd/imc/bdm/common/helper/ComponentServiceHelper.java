/*
 * Stand-in for the local invoicing component of the tax devices, reached through the sibling module (neither is
 * available here). Its address is the setting (component, url) + "/" + device number, on this machine. A device
 * answers from its invoices, the store entity "device_invoice" (jqbh, fplsh serial, fpdm, fphm, kpzl, sjd the
 * invoice as the device reports it): operation "5" one invoice by code and number (errcode 7011, or 7012 when
 * the device does not hold it), operation "505" the invoices of serial numbers.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class ComponentServiceHelper {

    public static String getComponentRequestUrl(String jqbh) {
        return ImcConfigUtil.getValue("component", "url") + "/" + jqbh;
    }

    public static JSONObject doPost(String url, String body) {
        String jqbh = url.substring(url.lastIndexOf('/') + 1);
        JSONObject request = JSONObject.parseObject(body);
        JSONObject reply = new JSONObject();
        if ("5".equals(request.getString("czlx"))) {
            JSONObject sjd = request.getJSONObject("sjd");
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("device_invoice", new QFilter("jqbh", "=", jqbh)
                    .and("fpdm", "=", sjd.getString("fpdm")).and("fphm", "=", sjd.getString("fphm")).toArray());
            reply.put("errcode", invoice == null ? "7012" : "7011");
            reply.put("description", invoice == null ? "发票不存在" : "查询成功");
            reply.put("sjd", invoice == null ? null : DataStore.toJson(invoice.getDynamicObject("sjd")));
        } else if ("505".equals(request.getString("czlx"))) {
            JSONArray data = new JSONArray();
            for (Object serial : request.getJSONArray("data")) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("device_invoice", new QFilter("jqbh", "=", jqbh)
                        .and("fplsh", "=", ((JSONObject) serial).getString("fplsh")).toArray());
                if (invoice != null) {
                    JSONObject found = new JSONObject();
                    found.put("fplsh", invoice.getString("fplsh"));
                    found.put("fpdm", invoice.getString("fpdm"));
                    found.put("fphm", invoice.getString("fphm"));
                    data.add(found);
                }
            }
            reply.put("errcode", "0000");
            reply.put("data", data);
        } else {
            reply.put("errcode", "9999");
            reply.put("description", "不支持的操作类型");
        }
        return reply;
    }
}
