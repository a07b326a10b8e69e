/*
 * Stand-in for the issuing service of the tax devices, reached through the sibling module (neither is available
 * here). It answers from the devices' invoices, the store entity "device_invoice" (fplsh the serial number, fpdm,
 * fphm, kprq, kpzt: "0" issued, "1" failed with kpsbdm and kpsbyy, any other still issuing): "SimQueryIssueResult"
 * the issue result of a serial number.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * Requests to the issuing service.
 */
public class RequestUtils {

    public static MsgResponse doRequest(String requestId, String type, JSONArray data) {
        MsgResponse response = new MsgResponse();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("device_invoice",
                new QFilter("fplsh", "=", data.getJSONObject(0).getString("fplsh")).toArray());
        if (!"SimQueryIssueResult".equals(type) || invoice == null) {
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(ResManager.loadKDString("发票不存在", "RequestUtils_0", "imc-bdm-common"));
            return response;
        }
        JSONObject answer = new JSONObject();
        for (String field : new String[] {"fplsh", "fpdm", "fphm", "kprq", "kpzt", "kpsbdm", "kpsbyy"}) {
            answer.put(field, invoice.getString(field));
        }
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(answer.toJSONString());
        return response;
    }
}
