/*
 * Stand-in for the tax platform's all-electronic gateway, reached through the sibling module (neither is available
 * here). A request is answered by its path (or the combined channel's path) from the platform's state in the
 * store and from what it is sent:
 *   red confirmations (RedConfirmPlatform, taxplatform_redconfirm): an application is kept (or, asked only to
 *   query, the one kept under the order number is answered), a confirmation is confirmed or refused, the
 *   combined channel's upload result is the one kept under its batch and order number;
 *   the issue result of a serial number (taxplatform_invoice: lsh, kpzt 0 issued with fphm, kprq, kpr and the file
 *   addresses ofdurl, pdfurl, xmlurl; 6 failed with kpsbdm, kpsbyy; any other still issuing, error 1304).
 * A refusal comes back as the platform's error code and text.
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;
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
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.RedConfirmPlatform;

/**
 * Requests to the all-electronic gateway.
 */
public class AllEleServiceHelper {

    private static final String ISSUING = "1304";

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
        String path = body.getString("request_path") == null ? body.getString("combinePatch") : body.getString("request_path");
        JSONObject data;
        try {
            if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath().equals(path)) {
                DynamicObject confirm = body.getBooleanValue("justQuery")
                        ? RedConfirmPlatform.findByOrder(taxNo, body.getString("orderNo"), null)
                        : RedConfirmPlatform.apply(taxNo, "2".equals(body.getString("applicant")) ? "0" : "1", body);
                data = confirm == null ? null : uploadResult(confirm);
            } else if (AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath().equals(path)) {
                DynamicObject confirm = RedConfirmPlatform.confirm(taxNo, body.getString("govRedConfirmBillUuid"), body.getString("confirmType"));
                data = new JSONObject();
                data.put("redConfirmBillStatus", confirm.getString("hzqrxxztdm"));
                data.put("confirmDate", confirm.getString("qrrq"));
            } else if (AllEleInterfaceTypeEnum.RED_CONFIRM_RESULT_QUERY.getCombinePath().equals(path)) {
                DynamicObject confirm = RedConfirmPlatform.findByOrder(taxNo, body.getString("orderNo"), body.getString("batchNo"));
                if (confirm == null) {
                    throw new KDBizException(new ErrorCode(ISSUING, ResManager.loadKDString("红字确认单尚未上传完成",
                            "AllEleServiceHelper_1", "imc-bdm-common")));
                }
                data = uploadResult(confirm);
            } else if (AllEleInterfaceTypeEnum.ASYNC_ISSUE_INVOICE_QUERY.getRequestPath().equals(path)) {
                data = issueResult(taxNo, body.getString("serialNo") == null ? body.getString("batchNo") : body.getString("serialNo"));
            } else {
                return new AllEleResponseDTO<>(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("不支持的接口：%s",
                        "AllEleServiceHelper_0", "imc-bdm-common"), path), null);
            }
        } catch (KDException e) {
            return new AllEleResponseDTO<>(e.getErrorCode().getCode(), e.getMessage(), null);
        }
        T answer = data == null ? null : JSON.parseObject(data.toJSONString(), dataClass, Feature.SupportNonPublicField);
        return new AllEleResponseDTO<>(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getDescription(), answer);
    }

    private static JSONObject uploadResult(DynamicObject confirm) {
        JSONObject data = new JSONObject();
        data.put("redConfirmEnterDate", confirm.getString("lrrq"));
        data.put("govRedConfirmBillUuid", confirm.getString("uuid"));
        data.put("redConfirmBillNo", confirm.getString("hzfpxxqrdbh"));
        data.put("redConfirmBillStatus", confirm.getString("hzqrxxztdm"));
        return data;
    }

    private static JSONObject issueResult(String taxNo, String serialNo) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter("lsh", "=", serialNo).and("xsfnsrsbh", "=", taxNo).toArray());
        if (invoice == null) {
            throw new KDBizException(new ErrorCode(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString(
                    "流水号%s无开票请求", "AllEleServiceHelper_2", "imc-bdm-common"), serialNo)));
        }
        if ("6".equals(invoice.getString("kpzt"))) {
            throw new KDBizException(new ErrorCode(invoice.getString("kpsbdm"), invoice.getString("kpsbyy")));
        }
        if (!"0".equals(invoice.getString("kpzt"))) {
            throw new KDBizException(new ErrorCode(ISSUING, ResManager.loadKDString("发票开具中", "AllEleServiceHelper_3", "imc-bdm-common")));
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
}
