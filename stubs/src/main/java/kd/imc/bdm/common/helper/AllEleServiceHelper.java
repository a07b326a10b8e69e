/*
 * Replacement for the sibling base-data module's client of the all-electronic tax platform, and the stand-in for
 * that platform (a server that is not available here). A request goes to the service registered for its request
 * path; the services answer from the platform's state in the store and from what they are sent:
 *   taxplatform_invoice        the invoices the platform holds, by the platform's field names (see CheckApiService:
 *                              fpdm, fphm, xsfnsrsbh, gmfnsrsbh, ...); valueaddedtaxuses, creditingstatus and
 *                              excisetaxpurposes are their purpose states as this channel reports them
 *   taxplatform_purpose_batch  the asynchronous purpose-state queries: batchno, taxno, entry items
 *                              (invoicecode, invoiceno)
 *   taxplatform_invoice        also the issue result of a serial number: lsh, kpzt 0 issued (fphm, kprq, kpr and
 *                              the file addresses ofdurl, pdfurl, xmlurl), 6 failed (kpsbdm, kpsbyy), any other
 *                              still issuing (error 1304); cxbz "1" while an issue request may still be revoked
 *                              (one the platform never received may)
 *   taxplatform_account        the taxpayers' accounts (nsrsbh, needlogin "1" when it must log in first)
 *   taxplatform_redconfirm     the red confirmations (RedConfirmPlatform): an application is kept (or, asked only
 *                              to query, the one kept under the order number is answered), a confirmation is
 *                              confirmed or refused, the combined channel's upload result is the one kept under
 *                              its batch and order number
 * A request of the combined channel goes by its combined path. A service refuses a request by throwing a KDException whose error code the answer carries.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ViewUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.RedConfirmPlatform;

/**
 * Requests to the all-electronic tax platform.
 */
public class AllEleServiceHelper {

    private static final String SUCCESS = "0000";
    private static final String NOT_FOUND = "2001";
    private static final String ISSUING = "1304";

    /** The platform's services by request path: (tax number, request) to the answer's data. */
    private static final Map<String, BiFunction<String, JSONObject, JSONObject>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath(), AllEleServiceHelper::queryInvoiceRedPre);
        SERVICES.put(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ.getRequestPath(),
                AllEleServiceHelper::requestPurposeStatus);
        SERVICES.put(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP.getRequestPath(),
                AllEleServiceHelper::answerPurposeStatus);
        SERVICES.put(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath(), AllEleServiceHelper::applyRedConfirm);
        SERVICES.put(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath(), AllEleServiceHelper::confirmRedConfirm);
        SERVICES.put(AllEleInterfaceTypeEnum.RED_CONFIRM_RESULT_QUERY.getCombinePath(), AllEleServiceHelper::redConfirmUploadResult);
        SERVICES.put(AllEleInterfaceTypeEnum.ASYNC_ISSUE_INVOICE_QUERY.getRequestPath(), AllEleServiceHelper::issueResult);
        SERVICES.put(AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath(), AllEleServiceHelper::queryIssueResult);
        SERVICES.put(AllEleInterfaceTypeEnum.ISSUE_INVOICE_QUERY.getRequestPath(), AllEleServiceHelper::queryIssueRequest);
        SERVICES.put(AllEleInterfaceTypeEnum.DOWN_FILE.getRequestPath(), AllEleServiceHelper::queryFileUrl);
    }

    /**
     * Sends the request for the taxpayer; the answer's data comes as the class given.
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, AllEleRequestDTO request, Class<T> dataClass) {
        return answer(taxNo, (JSONObject) DataStore.toJsonValue(request), dataClass);
    }

    /** The same request with the query parameters added to what it carries. */
    public static <T> AllEleResponseDTO<T> doGet(String taxNo, AllEleRequestDTO request, Class<T> dataClass,
                                                 Map<String, String> queryParam) {
        JSONObject body = (JSONObject) DataStore.toJsonValue(request);
        body.putAll(queryParam);
        return answer(taxNo, body, dataClass);
    }

    private static <T> AllEleResponseDTO<T> answer(String taxNo, JSONObject body, Class<T> dataClass) {
        if (body.getString("request_path") == null) {
            body.put("request_path", body.getString("combinePatch"));
        }
        BiFunction<String, JSONObject, JSONObject> service = SERVICES.get(body.getString("request_path"));
        if (service == null) {
            return new AllEleResponseDTO<>(false, "1001", String.format(ResManager.loadKDString("不支持的接口：%s",
                    "AllEleServiceHelper_0", "imc-bdm-common"), body.getString("request_path")), null);
        }
        try {
            JSONObject data = service.apply(taxNo, body);
            T answer = data == null || dataClass.isInstance(data) ? dataClass.cast(data)
                    : JSON.parseObject(data.toJSONString(), dataClass, Feature.SupportNonPublicField);
            return new AllEleResponseDTO<>(true, SUCCESS, ResManager.loadKDString("成功", "AllEleServiceHelper_1", "imc-bdm-common"), answer);
        } catch (KDException e) {
            return new AllEleResponseDTO<>(false, e.getErrorCode().getCode(), e.getMessage(), null);
        }
    }

    /** The invoice the platform holds with this code and number, of which the taxpayer is seller or buyer. */
    private static DynamicObject findInvoice(String taxNo, String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("fpdm", "=", invoiceCode)
                .and("fphm", "=", invoiceNo)
                .and(new QFilter("xsfnsrsbh", "=", taxNo).or("gmfnsrsbh", "=", taxNo));
        return BusinessDataServiceHelper.loadSingle("taxplatform_invoice", filter.toArray());
    }

    private static JSONObject purposeStates(DynamicObject invoice) {
        JSONObject states = new JSONObject();
        states.put("valueAddedTaxUses", invoice.getString("valueaddedtaxuses"));
        states.put("creditingStatus", invoice.getString("creditingstatus"));
        states.put("exciseTaxPurposes", invoice.getString("excisetaxpurposes"));
        return states;
    }

    /** One invoice's purpose states; no data when the platform holds no such invoice of the taxpayer. */
    private static JSONObject queryInvoiceRedPre(String taxNo, JSONObject request) {
        DynamicObject invoice = findInvoice(taxNo, request.getString("originalInvoiceCode"), request.getString("originalInvoiceNo"));
        return invoice == null ? null : purposeStates(invoice);
    }

    /** Takes a batch of invoices to answer later; the answer's data holds the platform's batch number. */
    private static JSONObject requestPurposeStatus(String taxNo, JSONObject request) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("taxplatform_purpose_batch");
        batch.set("id", DataStore.get().nextId());
        batch.set("batchno", "TP" + batch.getPkValue());
        batch.set("taxno", taxNo);
        JSONArray list = request.getJSONArray("list");
        for (int i = 0; list != null && i < list.size(); i++) {
            DynamicObject item = batch.getDynamicObjectCollection("items").addNew();
            item.set("invoicecode", list.getJSONObject(i).getString("invoiceCode"));
            item.set("invoiceno", list.getJSONObject(i).getString("invoiceNo"));
        }
        SaveServiceHelper.save(new DynamicObject[] {batch});
        JSONObject data = new JSONObject();
        data.put("batchNo", batch.getString("batchno"));
        return data;
    }

    /** The purpose states of a batch's invoices: those the platform holds succeed, the others fail. */
    private static JSONObject answerPurposeStatus(String taxNo, JSONObject request) {
        DynamicObject batch = BusinessDataServiceHelper.loadSingle("taxplatform_purpose_batch",
                new QFilter("batchno", "=", request.getString("batchNo")).and("taxno", "=", taxNo).toArray());
        if (batch == null) {
            throw new KDBizException(new ErrorCode(NOT_FOUND, String.format(ResManager.loadKDString("批次%s不存在",
                    "AllEleServiceHelper_2", "imc-bdm-common"), request.getString("batchNo"))));
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (DynamicObject item : batch.getDynamicObjectCollection("items")) {
            DynamicObject invoice = findInvoice(taxNo, item.getString("invoicecode"), item.getString("invoiceno"));
            JSONObject answer = invoice == null ? new JSONObject() : purposeStates(invoice);
            answer.put("invoiceCode", item.getString("invoicecode"));
            answer.put("invoiceNo", item.getString("invoiceno"));
            if (invoice == null) {
                answer.put("errcode", NOT_FOUND);
                answer.put("description", ResManager.loadKDString("税局无此发票", "AllEleServiceHelper_3", "imc-bdm-common"));
                fail.add(answer);
            } else {
                success.add(answer);
            }
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        return data;
    }

    private static JSONObject applyRedConfirm(String taxNo, JSONObject request) {
        DynamicObject confirm = request.getBooleanValue("justQuery")
                ? RedConfirmPlatform.findByOrder(taxNo, request.getString("orderNo"), null)
                : RedConfirmPlatform.apply(taxNo, "2".equals(request.getString("applicant")) ? "0" : "1", request);
        return confirm == null ? null : uploadResult(confirm);
    }

    private static JSONObject confirmRedConfirm(String taxNo, JSONObject request) {
        DynamicObject confirm = RedConfirmPlatform.confirm(taxNo, request.getString("govRedConfirmBillUuid"), request.getString("confirmType"));
        JSONObject data = new JSONObject();
        data.put("redConfirmBillStatus", confirm.getString("hzqrxxztdm"));
        data.put("confirmDate", confirm.getString("qrrq"));
        return data;
    }

    private static JSONObject redConfirmUploadResult(String taxNo, JSONObject request) {
        DynamicObject confirm = RedConfirmPlatform.findByOrder(taxNo, request.getString("orderNo"), request.getString("batchNo"));
        if (confirm == null) {
            throw new KDBizException(new ErrorCode(ISSUING, ResManager.loadKDString("红字确认单尚未上传完成",
                    "AllEleServiceHelper_4", "imc-bdm-common")));
        }
        return uploadResult(confirm);
    }

    private static JSONObject uploadResult(DynamicObject confirm) {
        JSONObject data = new JSONObject();
        data.put("redConfirmEnterDate", confirm.getString("lrrq"));
        data.put("govRedConfirmBillUuid", confirm.getString("uuid"));
        data.put("redConfirmBillNo", confirm.getString("hzfpxxqrdbh"));
        data.put("redConfirmBillStatus", confirm.getString("hzqrxxztdm"));
        return data;
    }

    /** The issue result of the serial number (a query parameter, or the combined channel's batch number). */
    private static JSONObject issueResult(String taxNo, JSONObject request) {
        String serialNo = request.getString("serialNo") == null ? request.getString("batchNo") : request.getString("serialNo");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter("lsh", "=", serialNo).and("xsfnsrsbh", "=", taxNo).toArray());
        if (invoice == null) {
            throw new KDBizException(new ErrorCode(NOT_FOUND, String.format(ResManager.loadKDString("流水号%s无开票请求",
                    "AllEleServiceHelper_5", "imc-bdm-common"), serialNo)));
        }
        if ("6".equals(invoice.getString("kpzt"))) {
            throw new KDBizException(new ErrorCode(invoice.getString("kpsbdm"), invoice.getString("kpsbyy")));
        }
        if (!"0".equals(invoice.getString("kpzt"))) {
            throw new KDBizException(new ErrorCode(ISSUING, ResManager.loadKDString("发票开具中", "AllEleServiceHelper_6", "imc-bdm-common")));
        }
        JSONObject data = new JSONObject();
        data.put("invoiceNo", invoice.getString("fphm"));
        data.put("etaxInvoiceNo", invoice.getString("fphm"));
        data.put("invoiceDate", DateUtils.format(DateUtils.handleDate(invoice.getString("kprq")), "yyyy-MM-dd HH:mm:ss"));
        data.put("govSerialNo", invoice.getString("lsh"));
        data.put("drawer", invoice.getString("kpr"));
        data.put("ofdUrl", invoice.getString("ofdurl"));
        data.put("pdfUrl", invoice.getString("pdfurl"));
        data.put("xmlUrl", invoice.getString("xmlurl"));
        return data;
    }


    /** The issue result of a serial number of the seller; no data when the platform never received it. */
    private static JSONObject queryIssueResult(String taxNo, JSONObject request) {
        DynamicObject invoice = findIssued(taxNo, "lsh", request.getString("serialNo"));
        if (invoice == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("status", invoice.getInt("kpzt"));
        data.put("invoiceNo", invoice.getString("fphm"));
        return data;
    }


    /** Whether the issue request of a serial number may be revoked: one the platform never received may. */
    private static JSONObject queryIssueRequest(String taxNo, JSONObject request) {
        DynamicObject invoice = findIssued(taxNo, "lsh", request.getString("serialNo"));
        JSONObject data = new JSONObject();
        data.put("resetFlag", invoice == null || "1".equals(invoice.getString("cxbz")));
        return data;
    }


    /** The address of an invoice's file: fileType 1 ofd, 2 pdf, 3 xml. */
    private static JSONObject queryFileUrl(String taxNo, JSONObject request) {
        DynamicObject invoice = findIssued(taxNo, "fphm", request.getString("invoiceNo"));
        String url = invoice == null ? "" : invoice.getString(new String[] {"", "ofdurl", "pdfurl", "xmlurl"}[request.getIntValue("fileType")]);
        if (url.isEmpty()) {
            throw new KDBizException(new ErrorCode(NOT_FOUND, ResManager.loadKDString("未找到发票文件", "AllEleServiceHelper_4", "imc-bdm-common")));
        }
        JSONObject data = new JSONObject();
        data.put("url", url);
        return data;
    }


    private static DynamicObject findIssued(String taxNo, String field, String value) {
        return BusinessDataServiceHelper.loadSingle("taxplatform_invoice", new QFilter(field, "=", value).and("xsfnsrsbh", "=", taxNo).toArray());
    }


    /**
     * Whether the seller's account must log in to the platform first (taxplatform_account.needlogin "1"); if so
     * the login dialog is opened.
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> param) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle("taxplatform_account", "needlogin",
                new QFilter("nsrsbh", "=", param.get("salertaxno")).toArray());
        if (account != null && "1".equals(account.getString("needlogin"))) {
            ViewUtil.openDialog(plugin, param, "bdm_allele_login", "allele_login");
            return true;
        }
        return false;
    }
}
