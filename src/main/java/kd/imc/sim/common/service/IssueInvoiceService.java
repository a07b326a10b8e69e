/*
 * Records invoice issuance results and prepares invoice objects for issuing and syncing. Both
 * success handlers go through finishIssue, which writes the returned numbers and an OK issue
 * status and then saves the invoice. After that they send an open-invoice callback to the
 * invoice's source system, and the general handler first marks a linked red confirmation bill as
 * issued. The other helpers change a passed-in invoice in memory without saving it, except
 * invokeRimSaveInvoice, which writes a separate rim_invoice record. No state is kept between
 * calls.
 */
package kd.imc.sim.common.service;

import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // Any special type other than "02" leaves the invoice unchanged.
        if (!"02".equals(invoice.getString("specialtype"))) {
            return;
        }
        // The buyer values are held in locals before they are overwritten; without this the seller
        // fields would receive the seller's own name and tax number back.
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
        // The invoice is saved here first, so the invoiceno copied onto the red confirmation below
        // is the newly issued number.
        finishIssue(invoice, wrapMsgResponse(msgResponse));
        // A non-positive amount marks a red invoice, and zero also counts. govuuid is the only
        // link to its red confirmation bill, so a red invoice with a blank govuuid skips the
        // write-back.
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0 && StringUtils.isNotBlank(invoice.getString("govuuid"))) {
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "issuestatus,invoiceno,failreason",
                    new QFilter("govuuid", "=", invoice.getString("govuuid")).toArray());
            // If no confirmation bill matches, nothing is written back, and the callback below is
            // still sent.
            if (redConfirm != null) {
                redConfirm.set("issuestatus", IssueStatusEnum.ok.getCode());
                redConfirm.set("invoiceno", invoice.getString("invoiceno"));
                redConfirm.set("failreason", "");
                ImcSaveServiceHelper.update(new DynamicObject[] {redConfirm});
            }
        }
        // The callback is sent after the saves, so the source system is notified only once the
        // result is stored.
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"), OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    /**
     * 开票结果报文：返回的数据（json）
     */
    public static JSONObject wrapMsgResponse(MsgResponse msgResponse) {
        // A blank respData yields an empty object, so finishIssue's getString calls return null
        // and the code, number and date fields are set to null rather than the parse failing.
        return StringUtils.isBlank(msgResponse.getRespData()) ? new JSONObject() : JSONObject.parseObject(msgResponse.getRespData());
    }

    /**
     * 机动车、二手车发票开票成功：开票结果写入发票并保存，回调来源系统
     */
    public static void handleVehicleInvoiceIssueResponse(JSONObject response, DynamicObject invoice) {
        // The vehicle response already arrives as a JSONObject, so no wrapping is needed.
        finishIssue(invoice, response);
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"), OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    /**
     * Shared by both success paths. It sets the result fields, issuestatus ok, invoicestatus "0"
     * and an empty result, then saves the whole invoice.
     */
    private static void finishIssue(DynamicObject invoice, JSONObject response) {
        invoice.set("invoicecode", response.getString("invoicecode"));
        invoice.set("invoiceno", response.getString("invoiceno"));
        invoice.set("issuetime", DateUtils.handleDate(response.getString("issuetime")));
        // The e-invoice number is only overwritten when the response carries one, so a blank value
        // keeps whatever the invoice already holds.
        if (StringUtils.isNotBlank(response.getString("alletaxinvoiceno"))) {
            invoice.set("alletaxinvoiceno", response.getString("alletaxinvoiceno"));
        }
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        ImcSaveServiceHelper.save(invoice);
    }


    /**
     * 蓝票的剩余可红冲金额、税额取发票金额、税额，明细的剩余可红冲金额取明细金额；红票不处理
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Red and other issue types return without any change.
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
        // Overwrites any earlier remaining values with the full amounts. Only the item amount is
        // reset here, not the item remaining tax or quantity.
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("canredtaxamount", invoice.getBigDecimal("totaltax"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
        }
    }


    /**
     * 折扣行（rowtype 1）的金额、税额记到它前一行被折扣行（rowtype 2）的折扣金额、折扣税额
     */
    public static void updateDiscountInfo(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Starts at 1 because each row is compared with the row before it. A discount row at index
        // 0 has no preceding row and is ignored. Example: row0 rowtype 2 amount 100, row1 rowtype
        // 1 amount -10 tax -1.3 gives row0 discountamount 10 and discounttax 1.3, because abs
        // turns the negative discount values positive.
        for (int i = 1; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if ("1".equals(item.getString("rowtype")) && "2".equals(items.get(i - 1).getString("rowtype"))) {
                items.get(i - 1).set("discountamount", item.getBigDecimal("amount").abs());
                items.get(i - 1).set("discounttax", item.getBigDecimal("tax").abs());
            }
        }
    }


    /**
     * 按发票类型设置基础发票类型编码
     */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        invoice.set("baseinvoicetype", InvoiceType.getBaseCodeByInvoiceTypeCode(invoice.getString("invoicetype")));
    }


    /**
     * 购方为本系统组织的发票同步到收票（RIM）发票池 rim_invoice
     */
    public static void invokeRimSaveInvoice(DynamicObject invoice) {
        // The buyer counts as one of the system's organizations when an enterprise base-info
        // record has a number equal to the buyer tax number.
        boolean buyerIsOrg = kd.bos.servicehelper.QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new kd.bos.orm.query.QFilter("number", "=", invoice.getString("buyertaxno")).toArray());
        if (!buyerIsOrg) {
            return;
        }
        // Every call creates and saves a new rim_invoice record.
        DynamicObject rimInvoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        rimInvoice.set("invoicecode", invoice.getString("invoicecode"));
        rimInvoice.set("invoiceno", invoice.getString("invoiceno"));
        rimInvoice.set("buyertaxno", invoice.getString("buyertaxno"));
        rimInvoice.set("totalamount", invoice.getBigDecimal("totalamount"));
        // content holds the whole invoice serialized as JSON, item rows included, beside the few
        // columns copied above.
        rimInvoice.set("content", SerializationUtils.toJsonString(invoice));
        SaveServiceHelper.save(new DynamicObject[] {rimInvoice});
    }


    /**
     * 同步后的发票回调来源系统
     */
    public static void syncInvoiceCallback(DynamicObject invoice) {
        // Uses the same callback interface code as a successful issue.
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"),
                OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }
}
