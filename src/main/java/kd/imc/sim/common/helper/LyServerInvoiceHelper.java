/*
 * Sends invoice lookups to the LyQueryInvoice and LyQueryByOrderNo services through the shared
 * request utility. One lookup takes a prepared query, and the other looks up an issued invoice by
 * its serial number and machine number.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 联云托管服务器的发票查询
 */
public class LyServerInvoiceHelper {

    /**
     * 按设备、发票代码、号码查询发票
     */
    public static MsgResponse getInvoice(JSONObject invoiceJson) {
        // Each request is a one-element array, and UUID.next() supplies a new request id.
        JSONArray request = new JSONArray();
        request.add(invoiceJson);
        return RequestUtils.doRequest(UUID.next(), "LyQueryInvoice", request);
    }

    /**
     * 按开票流水号查询已开发票，返回 fplsh、fpdm、fphm；未开出时为空
     */
    public static JSONObject getInvoiceByOrderNo(DynamicObject invoice) {
        // The serial number is taken from the invoice's orderno field and sent under the fplsh
        // key, together with the machine number jqbh.
        JSONObject serial = new JSONObject();
        serial.put("fplsh", invoice.getString("orderno"));
        serial.put("jqbh", invoice.getString("jqbh"));
        JSONArray request = new JSONArray();
        request.add(serial);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), "LyQueryByOrderNo", request);
        // Any error code other than success yields an empty JSONObject rather than null, so
        // callers can read keys without a null check.
        return ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) ? JSONObject.parseObject(response.getRespData())
                : new JSONObject();
    }
}
