/*
 * Stand-in for the source (front) systems that the bill center serves (their servers are not available here): the
 * implementation of ExternalSystemsDataService that the class-mapping config (sim_class_mapping) names for them.
 * It keeps their state in the store:
 *   "frontsys_bill"      the bills each system hands out: system_code, billno, qrcode and the fields of a pushed
 *                        bill (BillVo, by the bill fields' names);
 *   "frontsys_received"  what each system was sent: system_code, operate (invoiceStatus, pushStatus), optype,
 *                        billno, content (the JSON sent).
 */
package kd.imc.sim.billcenter.sys.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;

public class FrontSystemDataImpl implements ExternalSystemsDataService {

    /**
     * The system's bills with the number in the request's paramContent (billNo).
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> bills = new ArrayList<>();
        for (DynamicObject bill : findBills(paramObject)) {
            bills.add(DynamicObjectUtil.dynamicObject2Bean(BillVo.class, bill));
        }
        return bills;
    }

    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        if (invoiceVo == null) {
            // issuing hands the invoice record alone
            receive(dynamicObject.getString("systemsource"), "invoiceStatus", null, dynamicObject.getString("billno"),
                    SerializationUtils.toJsonString(dynamicObject));
            return;
        }
        receive(invoiceVo.getSystemSource(), "invoiceStatus", invoiceVo.getInterfaceCode(), invoiceVo.getBillNo(),
                SerializationUtils.toJsonString(invoiceVo));
    }

    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        JSONObject content = content(paramObject);
        receive(paramObject.getString("systemCode"), "pushStatus", paramObject.getString("opType"),
                content.getString("billNo"), content.toJSONString());
    }

    /**
     * The QR code the system gives for the bill, null when it has no such bill.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        DynamicObject[] bills = findBills(paramObject);
        return bills.length == 0 ? null : bills[0].getString("qrcode");
    }

    private static DynamicObject[] findBills(JSONObject paramObject) {
        return BusinessDataServiceHelper.load("frontsys_bill", "", new QFilter("system_code", "=", paramObject.getString("systemCode"))
                .and("billno", "=", content(paramObject).getString("billNo")).toArray());
    }

    private static JSONObject content(JSONObject paramObject) {
        Object content = paramObject.get("paramContent");
        return content instanceof String ? JSON.parseObject((String) content) : content == null ? new JSONObject() : (JSONObject) content;
    }

    private static void receive(String systemCode, String operate, String opType, String billNo, String content) {
        DynamicObject received = BusinessDataServiceHelper.newDynamicObject("frontsys_received");
        received.set("system_code", systemCode);
        received.set("operate", operate);
        received.set("optype", opType);
        received.set("billno", billNo);
        received.set("content", content);
        SaveServiceHelper.save(new DynamicObject[] {received});
    }
}
