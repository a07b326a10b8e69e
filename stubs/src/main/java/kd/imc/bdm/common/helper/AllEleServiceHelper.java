/*
 * Replacement for the sibling base-data module's client of the all-electronic tax platform, and the stand-in for
 * that platform (a server that is not available here). A request goes to the service registered for its request
 * path; the services answer from the platform's state in the store and from what they are sent:
 *   taxplatform_invoice        the invoices the platform holds, by the platform's field names (see CheckApiService:
 *                              fpdm, fphm, xsfnsrsbh, gmfnsrsbh, ...); valueaddedtaxuses, creditingstatus and
 *                              excisetaxpurposes are their purpose states as this channel reports them
 *   taxplatform_purpose_batch  the asynchronous purpose-state queries: batchno, taxno, entry items
 *                              (invoicecode, invoiceno)
 * A service refuses a request by throwing a KDException whose error code the answer carries.
 */
package kd.imc.bdm.common.helper;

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

/**
 * Requests to the all-electronic tax platform.
 */
public class AllEleServiceHelper {

    private static final String SUCCESS = "0000";
    private static final String NOT_FOUND = "2001";

    /** The platform's services by request path: (tax number, request) to the answer's data. */
    private static final Map<String, BiFunction<String, JSONObject, JSONObject>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath(), AllEleServiceHelper::queryInvoiceRedPre);
        SERVICES.put(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ.getRequestPath(),
                AllEleServiceHelper::requestPurposeStatus);
        SERVICES.put(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP.getRequestPath(),
                AllEleServiceHelper::answerPurposeStatus);
    }

    /**
     * Sends the request for the taxpayer; the answer's data comes as the class given.
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, AllEleRequestDTO request, Class<T> dataClass) {
        JSONObject body = (JSONObject) DataStore.toJsonValue(request);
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
}
