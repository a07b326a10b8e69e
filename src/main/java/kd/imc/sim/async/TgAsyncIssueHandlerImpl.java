/*
 * Polls the tax-control device service for the outcome of queued asynchronous issues, one request
 * per async record keyed by the invoice's order number. Status "0" finishes the invoice as issued
 * and deletes its async records. Status "1" hands the failure reason to the parent's failure
 * handling. Any other answer, including a failed request, counts the record for another round, and
 * those records are saved together at the end of the batch.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 税控设备（开票服务）通道的异步开票结果查询：按发票流水号向开票服务查询开具结果，开具成功时完成发票，
 * 开具失败时按失败处理，开具中或开票服务尚无结果时继续查询
 */
public class TgAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        for (DynamicObject asyncInvoice : asyncInvoices) {
            // Null means the parent class decided this record should not be queried now.
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                continue;
            }
            // The service takes an array of query objects; here it holds a single entry whose
            // fplsh is the invoice's orderno.
            JSONObject request = new JSONObject();
            request.put("fplsh", invoice.getString("orderno"));
            JSONArray data = new JSONArray();
            data.add(request);
            // A fresh UUID is used as the request id for every call.
            MsgResponse response = RequestUtils.doRequest(UUID.next(), "SimQueryIssueResult", data);
            // A non-success response becomes an empty object, whose kpzt is null, so it lands in
            // the retry branch below.
            JSONObject result = ErrorType.SUCCESS.getCode().equals(response.getErrorCode())
                    ? JSONObject.parseObject(response.getRespData()) : new JSONObject();
            if ("0".equals(result.getString("kpzt"))) {
                JSONObject issueResult = new JSONObject();
                // Unlike the lqpt handler, invoicecode, invoiceno and issuetime all come from the
                // device service's answer.
                issueResult.put("invoicecode", result.getString("fpdm"));
                issueResult.put("invoiceno", result.getString("fphm"));
                issueResult.put("issuetime", result.getString("kprq"));
                MsgResponse msgResponse = new MsgResponse();
                msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
                msgResponse.setRespData(issueResult.toJSONString());
                // Reloads the invoice from its own entity type so the success handler works on a
                // fresh copy.
                IssueInvoiceService.handlerIssueSuccess(BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),
                        invoice.getDataEntityType().getName()), msgResponse);
                // Deletes every async record with this orderno.
                DeleteServiceHelper.delete("sim_async_issue_invoice",
                        new QFilter("orderno", QCP.equals, invoice.getString("orderno")).toArray());
            } else if ("1".equals(result.getString("kpzt"))) {
                // Packs the order number, the service's failure reason and code, and the local
                // invoice type for handleTGInvoiceFailed; the async record is not counted for
                // retry here.
                JSONObject failed = new JSONObject();
                failed.put("orderno", invoice.getString("orderno"));
                failed.put("errormsg", result.getString("kpsbyy"));
                failed.put("errcode", result.getString("kpsbdm"));
                failed.put("invoicetype", invoice.getString("invoicetype"));
                handleTGInvoiceFailed(failed);
            } else {
                // Covers the in-progress case as well as a missing or unexpected kpzt.
                addUpdateCount(asyncInvoice, updateList);
            }
        }
        // One save for all retried records, skipped when there are none.
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.save(updateList);
        }
    }
}
