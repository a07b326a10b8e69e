/*
 * Polls the lqpt channel for the outcome of queued asynchronous issues, one async record at a
 * time. For each record it asks the platform's inspection service about the local invoice. A found
 * invoice that matches is finished as issued and its async record is deleted. A found invoice that
 * differs, or any other platform answer, marks the invoice failed. An unreachable platform or a
 * "not there yet" answer bumps the record's retry count, and all bumped records are saved together
 * at the end of the batch.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企（lqpt）通道的异步开票结果查询：用乐企查验能力查询发票，税局有该发票且与本地一致时开票成功，
 * 税局查无此票时继续查询，其余情况开票失败
 */
public class LqAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // Collects the records that stay queued for another round, so they are written in one save
        // after the loop.
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        for (DynamicObject asyncInvoice : asyncInvoices) {
            // checkInvoiceIssue from the parent class returns null for records that should not be
            // queried now, and those are skipped without being counted.
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                continue;
            }
            // A new helper is built for each invoice and sends a single remote call for it, so a
            // batch of N records makes N calls.
            LqptResponse<CheckResponse> response = new RimLqptQueryHelper().allEInvoiceInspection(invoice);
            CheckResponse data = response.getData();
            // 查验接口调用失败或税局尚无该发票时继续查询
            if (data == null || data.getInvoice() == null && "02".equals(data.getReturncode())) {
                addUpdateCount(asyncInvoice, updateList);
                continue;
            }
            // With no invoice the platform's own message becomes the failure text; otherwise the
            // five-field comparison result is used, where "" means a match.
            String msg = data.getInvoice() == null ? data.getReturnmsg() : compareInvoice(invoice.getPkValue(), data.getInvoice());
            // Fails both when the platform returned no invoice under a code other than "02" and
            // when the found invoice differs from the local one.
            if (data.getInvoice() == null || StringUtils.isNotBlank(msg)) {
                // defaultString turns a null platform message into "" before the text is cut to
                // 100 by GBKUtils.cutGBKString for the result field.
                invoice.set("result", GBKUtils.cutGBKString(StringUtils.defaultString(msg), 100));
                // This branch does not delete the async record or add it to updateList.
                handleLqptInvoiceFailed(invoice, ErrorType.FAIL.getCode());
                continue;
            }
            // Builds the success payload handed to handlerIssueSuccess; invoicecode stays the
            // local value, while invoiceno and alletaxinvoiceno both take the platform's fphm.
            JSONObject issueResult = new JSONObject();
            issueResult.put("invoicecode", invoice.getString("invoicecode"));
            issueResult.put("invoiceno", data.getInvoice().getFphm());
            issueResult.put("issuetime", data.getInvoice().getKprq());
            issueResult.put("alletaxinvoiceno", data.getInvoice().getFphm());
            MsgResponse msgResponse = new MsgResponse();
            msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
            msgResponse.setRespData(issueResult.toJSONString());
            // Reloads the invoice from its own entity type, so the success handler works on a
            // fresh copy rather than the one used for the check.
            IssueInvoiceService.handlerIssueSuccess(BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),
                    invoice.getDataEntityType().getName()), msgResponse);
            // Dequeues by orderno, which removes every async record that carries this invoice's
            // order number, not just the current one.
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("orderno", QCP.equals, invoice.getString("orderno")).toArray());
        }
        // Skips the save call when no record needed a retry.
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.save(updateList);
        }
    }

    /**
     * 比对本地发票与税局查验到的发票：号码、销方税号、购方税号、金额、税额，一致时返回空，否则返回不一致的内容
     *
     * @param invoiceId   本地发票id
     * @param invoiceData 税局查验到的发票
     */
    public String compareInvoice(Object invoiceId, CheckInvoiceResponse invoiceData) {
        // Always reloads from sim_vatinvoice, whatever entity type the caller's invoice came from.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        // Sized for the five fields checked below.
        List<String> differences = new ArrayList<>(5);
        compare(differences, ResManager.loadKDString("发票号码", "LqAsyncIssueHandlerImpl_0", "imc-sim-service"),
                invoice.getString("invoiceno"), invoiceData.getFphm());
        compare(differences, ResManager.loadKDString("销方税号", "LqAsyncIssueHandlerImpl_1", "imc-sim-service"),
                invoice.getString("salertaxno"), invoiceData.getXsfnsrsbh());
        compare(differences, ResManager.loadKDString("购方税号", "LqAsyncIssueHandlerImpl_2", "imc-sim-service"),
                invoice.getString("buyertaxno"), invoiceData.getGmfnsrsbh());
        compare(differences, ResManager.loadKDString("金额", "LqAsyncIssueHandlerImpl_3", "imc-sim-service"),
                invoice.getBigDecimal("invoiceamount"), invoiceData.getHjje());
        compare(differences, ResManager.loadKDString("税额", "LqAsyncIssueHandlerImpl_4", "imc-sim-service"),
                invoice.getBigDecimal("totaltax"), invoiceData.getHjse());
        // An empty string signals a full match, which handlerInvoice detects with isNotBlank.
        if (differences.isEmpty()) {
            return "";
        }
        // Example: local amount 100.00 against platform 90.00 gives the invoice number, then
        // "金额本地为[100.00]，税局为[90.00]"; several differences are joined with "；".
        return String.format(ResManager.loadKDString("税局已开具发票%1$s，与本地发票不一致：%2$s", "LqAsyncIssueHandlerImpl_5",
                "imc-sim-service"), invoiceData.getFphm(), String.join("；", differences));
    }

    /**
     * Compares one field and appends a formatted line to differences when the two sides differ;
     * name is the localized field label.
     */
    private static void compare(List<String> differences, String name, Object local, Object platform) {
        // When both sides are BigDecimal, compareTo ignores scale, so 100.0 and 100.00 match;
        // otherwise both are cast to String and null counts as "", so null and "" match.
        boolean same = local instanceof BigDecimal && platform instanceof BigDecimal
                ? ((BigDecimal) local).compareTo((BigDecimal) platform) == 0
                : StringUtils.equals(StringUtils.defaultString((String) local), StringUtils.defaultString((String) platform));
        if (!same) {
            // Prints the raw values, so a null side appears as "null" in the message.
            differences.add(String.format(ResManager.loadKDString("%1$s本地为[%2$s]，税局为[%3$s]", "LqAsyncIssueHandlerImpl_6",
                    "imc-sim-service"), name, local, platform));
        }
    }
}
