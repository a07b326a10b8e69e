/*
 * Replacement for the sibling module's client of the tax platform's direct-connect (LQ) collection services, and
 * the stand-in for that channel of the platform (a server that is not available here). A request names its
 * service in "api_type"; the services answer from the invoices the platform holds (store entity
 * taxplatform_invoice), whose states this channel reports in its own codes: fpyt (use), rzzt (crediting), xfsyt
 * (excise use). The answer is {"errcode", "description", "data"}, errcode "0000" for a request done.
 */
package kd.imc.bdm.lqpt.service.collect;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Collection services of the direct-connect channel.
 */
public class InvoiceCollectionService {

    public JSONObject send(JSONObject request) {
        JSONObject answer = new JSONObject();
        if (!"FPZTXXCX".equals(request.getString("api_type"))) {
            answer.put("errcode", "1001");
            answer.put("description", String.format(ResManager.loadKDString("不支持的接口：%s", "InvoiceCollectionService_0",
                    "imc-bdm-lqpt"), request.getString("api_type")));
            return answer;
        }
        String taxNo = request.getString("nsrsbh");
        QFilter filter = new QFilter("invoicecode", "=", request.getString("fpdm"))
                .and("invoiceno", "=", request.getString("fphm"))
                .and(new QFilter("salertaxno", "=", taxNo).or("buyertaxno", "=", taxNo));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice", filter.toArray());
        answer.put("errcode", "0000");
        answer.put("description", ResManager.loadKDString("成功", "InvoiceCollectionService_1", "imc-bdm-lqpt"));
        if (invoice != null) {
            JSONObject data = new JSONObject();
            data.put("fpyt", invoice.getString("fpyt"));
            data.put("rzzt", invoice.getString("rzzt"));
            data.put("xfsyt", invoice.getString("xfsyt"));
            answer.put("data", data);
        }
        return answer;
    }
}
