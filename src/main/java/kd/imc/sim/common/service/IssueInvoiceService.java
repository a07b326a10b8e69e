package kd.imc.sim.common.service;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 开票服务
 */
public class IssueInvoiceService {

    /**
     * 收购发票（特殊票种 02）由购买方开具：交换购买方与销售方的名称和税号
     */
    public static void reverseBuyerSellerByPurchase(DynamicObject invoice) {
        if (!"02".equals(invoice.getString("specialtype"))) {
            return;
        }
        Object buyerName = invoice.get("buyername");
        Object buyerTaxNo = invoice.get("buyertaxno");
        invoice.set("buyername", invoice.get("salername"));
        invoice.set("buyertaxno", invoice.get("salertaxno"));
        invoice.set("salername", buyerName);
        invoice.set("salertaxno", buyerTaxNo);
    }

    /**
     * 开票成功：开票结果（发票代码、号码、开票日期、数电票号、版式文件地址）写入发票，开票状态置为成功并保存；
     * 红票回写对应红字确认单的开票状态和发票号码；最后回调来源系统
     */
    public static void handlerIssueSuccess(DynamicObject invoice, MsgResponse msgResponse) {
        finishIssue(invoice, wrapMsgResponse(msgResponse));
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0 && StringUtils.isNotBlank(invoice.getString("govuuid"))) {
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "issuestatus,invoiceno,failreason",
                    new QFilter("govuuid", "=", invoice.getString("govuuid")).toArray());
            if (redConfirm != null) {
                redConfirm.set("issuestatus", IssueStatusEnum.ok.getCode());
                redConfirm.set("invoiceno", invoice.getString("invoiceno"));
                redConfirm.set("failreason", "");
                ImcSaveServiceHelper.update(new DynamicObject[] {redConfirm});
            }
        }
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"), OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    /**
     * 开票结果报文：返回的数据（json）
     */
    public static JSONObject wrapMsgResponse(MsgResponse msgResponse) {
        return StringUtils.isBlank(msgResponse.getRespData()) ? new JSONObject() : JSONObject.parseObject(msgResponse.getRespData());
    }

    /**
     * 机动车、二手车发票开票成功：开票结果写入发票并保存，回调来源系统
     */
    public static void handleVehicleInvoiceIssueResponse(JSONObject response, DynamicObject invoice) {
        finishIssue(invoice, response);
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"), OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    private static void finishIssue(DynamicObject invoice, JSONObject response) {
        invoice.set("invoicecode", response.getString("invoicecode"));
        invoice.set("invoiceno", response.getString("invoiceno"));
        invoice.set("issuetime", DateUtils.handleDate(response.getString("issuetime")));
        if (StringUtils.isNotBlank(response.getString("alletaxinvoiceno"))) {
            invoice.set("alletaxinvoiceno", response.getString("alletaxinvoiceno"));
        }
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        ImcSaveServiceHelper.save(invoice);
    }
}
