/*
 * Polls the issuing service for the result of invoices that were submitted asynchronously, and
 * applies that result. handlerInvoice passes each pending async record to handlerOneInvoice along
 * with a shared list, and saves that list in one batch at the end. handlerOneInvoice locks by
 * order number and queries by the stored serial number. It then branches: success goes to
 * handlerRpaIssueSuccess, a still-issuing code goes to updateIssueingMessage, and any other error
 * goes to the failure handler. Both helpers reload the invoice by order number from the vehicle or
 * VAT entity chosen by invoice type, and delete the async record when no such invoice exists.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueResponseDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

public class RpaAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // Entries are added only in the still-issuing branch, through addUpdateCount; the boolean
        // returned by handlerOneInvoice is not used here.
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        for (DynamicObject asyncInvoice : asyncInvoices) {
            handlerOneInvoice(updateList, asyncInvoice);
        }
        if (!CollectionUtils.isEmpty(updateList))
            ImcSaveServiceHelper.save(updateList);
    }

    /**
     * Returns true after success, after a final failure, or when checkInvoiceIssue yields null.
     * Returns false when the lock is busy, the invoice is still issuing, or an exception occurs.
     */
    public boolean handlerOneInvoice(List<DynamicObject> updateList, DynamicObject asyncInvoice) {
        String orderNo = asyncInvoice.getString("orderno");
        try {
            // The lock key combines the class name with the order number, so only one holder works
            // on a given order at a time; try-with-resources releases it on every return path.
            try (DLock dLock = DLock.create(RpaAsyncIssueHandlerImpl.class.getName() + orderNo)) {
                // If another holder has the lock, this returns false at once without querying the
                // service.
                if (!dLock.tryLock()) {
                    return false;
                }
                DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
                // A null invoice means nothing is left to query, so the record counts as handled
                // and the service is not called.
                if (invoice == null) {
                    return true;
                }

                try {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("流水号:[%s]异步查询开票结果", asyncInvoice.getString("govorderno")));
                    }
                    AllEleRequestDTO request = new AllEleRequestDTO();
                    request.setRequest_path(AllEleInterfaceTypeEnum.ASYNC_ISSUE_INVOICE_QUERY.getRequestPath());
                    Map<String, String> queryParam = new HashMap<>(4);
                    // queryParam is passed only on the doGet path; the lq_combine path sends the
                    // serial number as batchNo instead.
                    queryParam.put("serialNo", asyncInvoice.getString("govorderno"));

                    request.setAccount(invoice.getString("account"));
                    AllEleResponseDTO<AllEleIssueResponseDTO> response;
                    request.setHistorySync(true);
                    if ("lq_combine".equals(asyncInvoice.getString("issuechannel"))) {
                        request.setBatchNo(asyncInvoice.getString("govorderno"));
                        request.setOrderNo(asyncInvoice.getString("orderno"));
                        // For lq_combine the request also carries the order number, and it is sent
                        // with doPost rather than doGet.
                        response = AllEleServiceHelper.doPost(asyncInvoice.getString("salertaxno"), request, AllEleIssueResponseDTO.class);
                    } else {
                        response = AllEleServiceHelper.doGet(asyncInvoice.getString("salertaxno"), request, AllEleIssueResponseDTO.class, queryParam);
                    }
                    if (response.getSuccess()) {
                        handlerRpaIssueSuccess(response, asyncInvoice);
                        return true;
                    }
                    // 如果返回1304或者1011 或者rpa9999，继续查询
                    if ("1304".equals(response.getErrcode()) || "1011".equals(response.getErrcode())
                            || "rpa9999".equals(response.getErrcode())) {
                        addUpdateCount(asyncInvoice, updateList);
                        updateIssueingMessage(response, asyncInvoice);
                        return false;
                    }
                    // Error codes known to RpaErrorType have their description replaced by the
                    // mapped message; unknown codes keep the service's own description.
                    if (RpaErrorType.containError(response.getErrcode())) {
                        response.setDescription(RpaErrorType.getMessageByCode(response.getErrcode()));
                    }
                    // The description is cut with cutGBKString to 100 before it is stored; the raw
                    // errcode then goes to handleLqptInvoiceFailed.
                    invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 100));
                    handleLqptInvoiceFailed(invoice, response.getErrcode());
                    return true;
                } catch (Exception e) {
                    // This catch covers the query and its handlers, and it leaves the async record
                    // in place; the outer catch covers lock creation and checkInvoiceIssue.
                    LOGGER.error(String.format("流水号:[%s]异步查询开票更新失败", asyncInvoice.getString("govorderno")), e);
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("判断发票是否开具成功异常", e);
            return false;
        }
    }

    private void updateIssueingMessage(AllEleResponseDTO<AllEleIssueResponseDTO> response, DynamicObject asyncInvoice) {
        DynamicObject invoice = null;
        // Vehicle and used-car invoice types are read from sim_vatinvoice_vehicles, and all other
        // types from sim_vatinvoice; only the result field is loaded.
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "result",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "result",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }

        if (invoice == null) {
            // With no matching invoice, the pending async record for that order is removed rather
            // than updated.
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;
        }

        invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 100));
        // This write is immediate and separate from the batched updateList save in handlerInvoice.
        ImcSaveServiceHelper.update(invoice);
    }

    private void handlerRpaIssueSuccess(AllEleResponseDTO<AllEleIssueResponseDTO> response,
                                        DynamicObject asyncInvoice) {
        DynamicObject invoice;
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            // All properties are loaded because the success handlers further down receive this
            // full object.
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }

        if (invoice == null) {
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;
        }

        AllEleIssueResponseDTO responseData = response.getData();

        // responseJson keeps the raw service values and becomes the respData of the MsgResponse
        // built below.
        JSONObject responseJson = new JSONObject();
        responseJson.put("invoicecode", responseData.getInvoiceCode());
        responseJson.put("invoiceno", responseData.getInvoiceNo());
        responseJson.put("issuetime", responseData.getInvoiceDate());
        responseJson.put("alletaxinvoiceno", responseData.getEtaxInvoiceNo());
        responseJson.put("fileurl", responseData.getOfdUrl());

        invoice.set("govorderno", responseData.getGovSerialNo());
        invoice.set("alletaxinvoiceno", responseData.getEtaxInvoiceNo());

        // A blank drawer from the service leaves the stored drawer unchanged.
        if (StringUtils.isNotBlank(responseData.getDrawer())) {
            invoice.set("drawer", responseData.getDrawer());
        }
        invoice.set("invoiceno", responseData.getInvoiceNo());
        // issuetime is stored after DateUtils.handleDate converts it, while responseJson keeps the
        // unconverted string.
        invoice.set("issuetime", DateUtils.handleDate(responseData.getInvoiceDate()));

        // Paper vehicle and paper used-car invoices skip file URLs and the file record. Other
        // types record the source as "virtual" when response.isVirtual() is true, otherwise "rpa".
        if (!InvoiceUtils.isAllEPaperVehicleInvoice(asyncInvoice.getString("invoicetype"))
                && !InvoiceUtils.isAllEPapperUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice.set("fileurl", responseData.getOfdUrl());
            invoice.set("xmlfileurl", responseData.getXmlUrl());
            invoice.set("pdffileurl", responseData.getPdfUrl());
            invoice.set("snapshoturl", responseData.getSnapshotUrl());
            AllEleInvoiceFileHelper.addFileRecord(invoice, response.isVirtual() ? "virtual" : "rpa");
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度", invoice.getString("invoiceno")));
        }
        // The cache keys are built from the seller tax number. A non-numeric volume makes new
        // BigDecimal throw, which reaches the catch in handlerOneInvoice and returns false before
        // the async record is deleted. The timeout argument is 4*60*60 = 14400.
        if (StringUtils.isNotBlank(responseData.getAvailableVolume())) {
            CacheHelper.put("creditQuota_" + invoice.getString("salertaxno"),
                    CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getAvailableVolume())),
                    4 * 60 * 60);
        }
        if (StringUtils.isNotBlank(responseData.getTotalVolume())) {
            CacheHelper.put("totalCreditQuota_" + invoice.getString("salertaxno"),
                    CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getTotalVolume())),
                    4 * 60 * 60);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度结束", invoice.getString("invoiceno")));
        }
        MsgResponse msgResponse = new MsgResponse();
        msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
        msgResponse.setRespData(responseJson.toJSONString());
        // The same vehicle and used-car test used to choose the entity also picks the handler;
        // vehicle responses are wrapped with wrapMsgResponse first.
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype"))
                || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            IssueInvoiceService.handleVehicleInvoiceIssueResponse(
                    IssueInvoiceService.wrapMsgResponse(msgResponse), invoice);
        } else {
            IssueInvoiceService.handlerIssueSuccess(invoice, msgResponse);
        }
        // The async record is deleted only after the success handlers ran. An exception from them
        // is caught by the caller and returns false, and the record stays to be polled again.
        DeleteServiceHelper.delete("sim_async_issue_invoice",
                new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }
}
