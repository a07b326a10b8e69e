/*
 * Stand-in for the tax platform's ("lqpt") invoice collection service, reached through the sibling module
 * (neither is available here). It answers from the platform's invoices in the store entity "taxplatform_invoice"
 * (see CheckApiService). Request "api_type" FPZTXXCX: the VAT use (fpyt), crediting (rzzt) and excise-tax use
 * (xfsyt) statuses of the invoice with the number fphm.
 */
package kd.imc.bdm.lqpt.service.collect;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * The platform's collection queries.
 */
public class InvoiceCollectionService {

    public JSONObject send(JSONObject request) {
        JSONObject reply = new JSONObject();
        if (!"FPZTXXCX".equals(request.getString("api_type"))) {
            reply.put("errcode", ErrorType.FAIL.getCode());
            reply.put("description", "不支持的接口：" + request.getString("api_type"));
            return reply;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter("fphm", "=", request.getString("fphm")).toArray());
        if (invoice == null) {
            reply.put("errcode", ErrorType.FAIL.getCode());
            reply.put("description", "未查询到发票：" + request.getString("fphm"));
            return reply;
        }
        JSONObject data = new JSONObject();
        data.put("fpyt", invoice.getString("fpyt"));
        data.put("rzzt", invoice.getString("rzzt"));
        data.put("xfsyt", invoice.getString("xfsyt"));
        reply.put("errcode", ErrorType.SUCCESS.getCode());
        reply.put("description", ErrorType.SUCCESS.getDescription());
        reply.put("data", data);
        return reply;
    }
}
