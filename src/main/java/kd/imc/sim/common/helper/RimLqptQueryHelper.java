/*
 * Calls two remote invoice services and turns their JSON replies into typed responses. One call
 * asks for an invoice's usage status. The other runs a fully electronic invoice check, and a
 * successful check reply carries the invoice as Base64-encoded gzip text, which is unpacked and
 * parsed. Neither method throws: failures are logged and come back as an empty status response or
 * as a response with the fail error code.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.request.check.CheckRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.check.CheckApiService;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;
import kd.imc.sim.common.utils.ZipUtil;

public class RimLqptQueryHelper {

    private static final Log LOGGER = LogFactory.getLog(RimLqptQueryHelper.class);
    /**
     * A fixed set of three codes, kept as an immutable set.
     */
    public static final ImmutableSet<String> NO_CHECK_ABILITY_CODE = new ImmutableSet.Builder<String>()
            .add("694049").add("694033").add("694032").build();

    /**
     * 发票用途状态查询
     *
     * @param taxNo       销方税号
     * @param invoiceType 发票类型
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @param issueTime   开票日期
     * @return 发票用途结果
     */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType,
                                                             String invoiceCode, String invoiceNo, Date issueTime) {
        // The request goes out as flat JSON with the issue date formatted as yyyyMMdd and the
        // api_type set to "FPZTXXCX". The invoice type code is converted by InvoiceType first.
        try {
            //共通参数
            JSONObject json = new JSONObject();
            json.put("nsrsbh", taxNo);
            json.put("fpdm", invoiceCode);
            json.put("fphm", invoiceNo);
            json.put("fplx", InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
            json.put("kprq", DateUtils.format(issueTime, "yyyyMMdd"));
            json.put("api_type", "FPZTXXCX");

            JSONObject responseJson = new InvoiceCollectionService().send(json);
            if (ErrorType.SUCCESS.getCode().equals(responseJson.getString("errcode"))) {
                return JSONObject.parseObject(responseJson.getString("data"), InvoiceStatusQueryResponse.class);
            }
        } catch (Exception e) {
            LOGGER.info("归集能力发票用途状态查询失败" + e.getMessage());
        }
        // Reached on a non-success code or after a logged exception, so callers get an empty
        // response object rather than null and cannot tell a failure from an empty result.
        return new InvoiceStatusQueryResponse();
    }

    /**
     * 全电查验接口
     *
     * @param invoice 发票数据
     * @return 查验响应结果
     */
    public LqptResponse allEInvoiceInspection(DynamicObject invoice) {
        // Copies seller tax number, type, number and issue date from the invoice. The total is
        // rounded half-up to two decimals, so 123.455 becomes 123.46.
        CheckRequest checkRequest = new CheckRequest();
        checkRequest.setNsrsbh(invoice.getString("salertaxno"));
        checkRequest.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoice.getString("invoicetype")));
        checkRequest.setFphm(invoice.getString("invoiceno"));
        checkRequest.setKprq(DateUtils.format(invoice.getDate("issuetime"), "yyyyMMdd"));
        checkRequest.setKpje(invoice.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP));

        LqptResponse response = allEInvoiceInspection(checkRequest);
        return response;
    }

    /**
     * 全电查验接口
     *
     * @param request 查验请求
     * @return 查验响应结果
     */
    public LqptResponse allEInvoiceInspection(CheckRequest request) {

        // The error code starts as FAIL, so an exception before the reply arrives returns a
        // failure. An exception after the reply arrives sets the code back to FAIL, so a success
        // code does not come back without invoice data.
        LqptResponse response = new LqptResponse();
        response.setErrcode(ErrorType.FAIL.getCode());
        try {
            JSONObject responseJson = new CheckApiService().send((JSONObject) JSONObject.toJSON(request));
            response.setErrcode(responseJson.getString("errcode"));
            response.setDescription(responseJson.getString("description"));
            // The data is parsed before the code is checked, so a failed reply can still carry
            // whatever check data came back.
            response.setData(JSONObject.parseObject(responseJson.getString("data"), CheckResponse.class));
            if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
                CheckResponse checkResponse = (CheckResponse) response.getData();
                // On success the check result field is Base64-decoded, gunzipped as UTF-8 text,
                // logged, and parsed into the invoice that is attached to the check response.
                String invoiceStr = ZipUtil.gunzipStr(Base64.getDecoder().decode(checkResponse.getCyjgxx()), StandardCharsets.UTF_8.name());
                LOGGER.info(String.format("查验成功，发票数据 : [%s]", invoiceStr));
                checkResponse.setInvoice(JSONObject.parseObject(invoiceStr, CheckInvoiceResponse.class));
            }
        } catch (Exception e) {
            LOGGER.info("查验能力查询失败" + e.getMessage(), e);
            response.setErrcode(ErrorType.FAIL.getCode());
        }
        return response;
    }
}
