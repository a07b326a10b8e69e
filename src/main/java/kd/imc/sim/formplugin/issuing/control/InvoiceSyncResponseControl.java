/*
 * Passes each invoice returned by a sync query to InvoiceSyncControl.singleResponse, wrapped as an
 * issuing-component response.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 联云托管服务器的发票同步返回处理：返回的发票与开票组件的格式相同，逐张按组件同步处理
 */
public class InvoiceSyncResponseControl {

    public static String singleResponse(JSONArray invoiceArr, long orgId) {
        // A null or empty array returns a localized failure message without syncing anything.
        if (invoiceArr == null || invoiceArr.isEmpty()) {
            return ResManager.loadKDString("发票同步失败:未查询到发票", "InvoiceSyncResponseControl_0", "imc-sim-service");
        }
        String message = "";
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject invoice = invoiceArr.getJSONObject(i);
            JSONObject response = new JSONObject();
            // The wrapper mimics a component response: the invoice goes under sjd beside a fixed
            // errcode.
            response.put("errcode", "7011");
            response.put("sjd", invoice);
            // Each call overwrites message, so the caller gets only the last invoice's result.
            message = InvoiceSyncControl.singleResponse(invoice.getString("jqbh"), invoice.getString("fpdm"),
                    invoice.getString("fphm"), response, orgId);
        }
        return message;
    }
}
