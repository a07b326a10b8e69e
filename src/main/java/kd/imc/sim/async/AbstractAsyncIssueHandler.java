/*
 * Base class for asynchronous invoice-issue handlers. The static factory chooses an implementation
 * from the issue channel. The shared helpers do three things: reload an async record and its
 * invoice, drop async records whose invoice is gone or already finished, and mark an invoice
 * failed and send failure callbacks. Red confirm bills are synced only for invoices whose amount
 * is zero or negative. On the failure path, handleLqptInvoiceFailed updates the red confirm bill
 * first, then handleTGInvoiceFailed sets the invoice status through updateInvoiceStatus and
 * deletes the async records for that order number.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    protected static final Log LOGGER = LogFactory.getLog(AbstractAsyncIssueHandler.class);

    /**
     * "rpa" and "lq_combine" share the RPA handler. Any other value, including null, falls through
     * to the Tg handler, because each comparison calls equals on the literal.
     */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        if ("rpa".equals(issueChannel) || "lq_combine".equals(issueChannel)) {
            return new RpaAsyncIssueHandlerImpl();
        }
        if ("lqpt".equals(issueChannel)) {
            return new LqAsyncIssueHandlerImpl();
        }
        if("leqi_redconfirm_query".equals(issueChannel)){
            return new LqCombineRedConfirmQueryImpl();

        }
        return new TgAsyncIssueHandlerImpl();
    }

    /**
     * Reloads the async record by primary key with all properties, so the argument only needs to
     * carry an id. It returns null if that record no longer exists. Otherwise it returns the
     * invoice only while it is neither ok nor failed.
     */
    public DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        asyncInvoice = BusinessDataServiceHelper.loadSingle("sim_async_issue_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"),
                new QFilter("id", QCP.equals, asyncInvoice.getPkValue()).toArray());
        if (asyncInvoice == null) {
            return null;
        }
        DynamicObject invoice;
        // Vehicle and used-car types are read from the vehicle entity. Its field list has no
        // salername or totalamount, so callers must not read those fields from a vehicle invoice.
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount",
                            "invoiceno", "invoicetype", "specialtype", "issuetime", "issuestatus", "account", "infocode"),
                    new QFilter("orderno", QCP.equals, asyncInvoice.getString("orderno")).toArray());

        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount",
                            "invoiceno", "invoicetype", "specialtype", "issuetime", "issuestatus", "salername", "infocode", "account", "totalamount"),
                    new QFilter("orderno", QCP.equals, asyncInvoice.getString("orderno")).toArray());
        }
        if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                || IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
            // 发票已经不存在，删除异步记录数据
            // 发票已经开票成功，或者开票失败了，删除异步开票数据
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", QCP.equals, asyncInvoice.getString("orderno")).toArray());
            return null;
        }
        return invoice;
    }

    /**
     * Only increments querycount in memory and queues the record; the caller must save updateList.
     * A null record is ignored.
     */
    protected void addUpdateCount(DynamicObject asyncInvoice, List<DynamicObject> updateList) {
        if (null != asyncInvoice) {
            asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
            updateList.add(asyncInvoice);
        }
    }

    /**
     * Marks the invoice failed but keeps its invoice number, then removes the async records for
     * the order number.
     */
    public void handleTGInvoiceFailed(JSONObject jsonObject) {
        updateInvoiceStatus(jsonObject, IssueStatusEnum.failed.getCode(), false);
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", QCP.equals, jsonObject.getString("orderno")).toArray());
    }

    /**
     * Expects orderno, invoicetype, errormsg and errcode in the JSON. A missing invoice removes
     * its async records and stops without any callback.
     */
    protected void updateInvoiceStatus(JSONObject jsonObject, String issueStatus, boolean clearInvoiceNo) {
        String invoiceType = jsonObject.getString("invoicetype");
        DynamicObject invoice;
        if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"),
                    new QFilter("orderno", QCP.equals, jsonObject.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                    new QFilter("orderno", QCP.equals, jsonObject.getString("orderno")).toArray());
        }

        if (invoice == null) {
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", QCP.equals, jsonObject.getString("orderno")).toArray());
            return;
        }
        invoice.set("issuestatus", issueStatus);
        if (clearInvoiceNo) {
            // 清空发票代码、号码和开票时间
            invoice.set("invoicecode", "");
            invoice.set("invoiceno", "");
            invoice.set("issuetime", null);
        }
        // The error message is cut by GBKUtils to a limit of 160 before it is stored in result.
        String errorMsg = GBKUtils.cutGBKString(jsonObject.getString("errormsg"), 160);
        invoice.set("result", errorMsg);

        // requiresNew commits the status change independently of any caller transaction. On a save
        // error it marks rollback and rethrows, so the failure callbacks below are skipped.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ImcSaveServiceHelper.save(invoice);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Only the failed status triggers follow-up. The saved invoice is reloaded in full so the
        // callbacks see the stored data.
        if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
            if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice_vehicles");
                // 错误回调配置关闭时，不执行错误回调
                if ("0".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_ERROR_CALLBACK))) {
                    return;
                }
                String systemSource = invoice.getString("systemsource");
                CallbackHelperUtil.sendVehicleCallbackMessage(invoice, systemSource, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode(),CallBackLogTypeEnum.invoiceError.getValue());
            } else {
                IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, jsonObject.getString("errormsg"), jsonObject.getString("errcode"));
                invoice =  BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"sim_vatinvoice");
                CallbackHelperUtil.sendErrorCallbackMessage(jsonObject.getString("errormsg"),invoice ,OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
            }
        }
    }

    /**
     * Builds the JSON shape that updateInvoiceStatus expects, taking errormsg from the invoice's
     * stored result. The red confirm bill is updated before the invoice status changes.
     */
    protected void handleLqptInvoiceFailed(DynamicObject invoice, String errCode) {
        JSONObject json = new JSONObject();
        json.put("orderno", invoice.getString("orderno"));
        json.put("errormsg", invoice.getString("result"));
        json.put("errcode", errCode);
        json.put("invoicetype", invoice.getString("invoicetype"));
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
        handleTGInvoiceFailed(json);
    }

    /**
     * Applies only to red invoices. An invoiceamount of 100 returns at once, while -100 or 0 goes
     * on to look up the linked red confirm bill.
     */
    protected void updateRedConfirmBillStatus(DynamicObject invoice, String issueStatus) {
        if(invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) > 0){
            return;
        }
        QFilter qFilter;
        // Ordinary invoices match the bill by govuuid. Vehicle invoices reload infocode by id and
        // match it against the bill number.
        if("sim_vatinvoice".equals(invoice.getDataEntityType().getName())){
            qFilter = new QFilter("govuuid",QCP.equals, invoice.getString("govuuid"));
        }else{
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "infocode", new QFilter("id",QCP.equals,invoice.getPkValue()).toArray());
            String infoCode = invoices[0].getString("infocode");
            qFilter = new QFilter("number",QCP.equals, infoCode);
        }
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",","issuestatus","failreason","invoiceno"),
                qFilter.toArray());
        if(null != redConfirmBill){
            redConfirmBill.set("issuestatus", issueStatus);
            // Failure clears the bill's invoice number and copies the invoice result as the fail
            // reason. Any other status copies the invoice number and clears the fail reason.
            if(IssueStatusEnum.failed.getCode().equals(issueStatus)){
                redConfirmBill.set("invoiceno","");
                RedConfirmBillHelper.setFailReason(redConfirmBill,invoice.getString("result"));
            }else{
                redConfirmBill.set("invoiceno",invoice.getString("invoiceno"));
                redConfirmBill.set("failreason","");
            }
            ImcSaveServiceHelper.update(redConfirmBill);
        }
    }
}
