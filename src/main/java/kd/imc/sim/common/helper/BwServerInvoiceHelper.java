/*
 * Sends a single invoice lookup, given as a prepared JSON object, to the BwQueryInvoice service
 * through the shared request utility and returns its raw response.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 百望服务器的发票查询
 */
public class BwServerInvoiceHelper {

    /**
     * 按设备、发票代码、号码查询发票，成功时 respData 为发票数组
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        // The service takes an array, so the single query object is wrapped as its only element.
        JSONArray request = new JSONArray();
        request.add(invoiceJson);
        // UUID.next() gives each call its own request id.
        return RequestUtils.doRequest(UUID.next(), "BwQueryInvoice", request);
    }
}
