package kd.imc.sim.common.service;



import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/**
 * 开票后的发票处理：剩余可红冲金额、折扣信息、基础发票类型，收票方（RIM）与来源系统的通知
 */
public class IssueInvoiceService {

    /**
     * 蓝票的剩余可红冲金额、税额取发票金额、税额，明细的剩余可红冲金额取明细金额；红票不处理
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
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
        boolean buyerIsOrg = kd.bos.servicehelper.QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new kd.bos.orm.query.QFilter("number", "=", invoice.getString("buyertaxno")).toArray());
        if (!buyerIsOrg) {
            return;
        }
        DynamicObject rimInvoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        rimInvoice.set("invoicecode", invoice.getString("invoicecode"));
        rimInvoice.set("invoiceno", invoice.getString("invoiceno"));
        rimInvoice.set("buyertaxno", invoice.getString("buyertaxno"));
        rimInvoice.set("totalamount", invoice.getBigDecimal("totalamount"));
        rimInvoice.set("content", SerializationUtils.toJsonString(invoice));
        SaveServiceHelper.save(new DynamicObject[] {rimInvoice});
    }

    /**
     * 同步后的发票回调来源系统
     */
    public static void syncInvoiceCallback(DynamicObject invoice) {
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"),
                OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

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
}
