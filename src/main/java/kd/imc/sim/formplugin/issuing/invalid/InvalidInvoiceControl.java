/*
 * Handles reissuing voided invoices and reporting the outcome of a batch void. checkInvalidData
 * rejects invoices that may not be reissued. getReIssueInvoice then either reloads the invoice
 * already linked through the original's reorderno or builds and saves a fresh copy. That copy and
 * the original's link to it are saved in one transaction. handlerInvalidSuccessOrErrorReturn turns
 * a JSON result of success and failure counts into a confirm dialog on the calling form.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.service.InvoiceCheckService;

public class InvalidInvoiceControl {

    private static final Log logger = LogFactory.getLog(InvalidInvoiceControl.class);

    /**
     * Callback id passed to both dialogs opened by handlerInvalidSuccessOrErrorReturn, so the form
     * can recognise their replies.
     */
    public static final String MSG_INV_ABOLISH = "msg_inv_abolish";

    public static final String CANCEL_OR_RED_AR_INVOICE = "cancelOrRedArInvoice";

    /**
     * 根据原始的发票获取重开的新发票
     */
    public static DynamicObject getReIssueInvoice(DynamicObject invoiceDynamicObject, String belongNo) {
        // An empty reorderno means no reissue has been linked yet, so a new one is built straight
        // away.
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("reorderno"))) {
            return newReIssueInvoice(invoiceDynamicObject, belongNo);
        } else {
            QFilter qFilter = new QFilter("orderno", "=", invoiceDynamicObject.get("reorderno"));
            // Only the id is fetched here to test whether the linked invoice still exists. If it
            // is gone, a fresh copy is made; otherwise the full record is reloaded by primary key.
            DynamicObject reIssueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "id", qFilter.toArray());
            return reIssueInvoice == null ? newReIssueInvoice(invoiceDynamicObject, belongNo)
                    : BusinessDataServiceHelper.loadSingle(reIssueInvoice.getPkValue(), "sim_vatinvoice");
        }
    }

    private static DynamicObject newReIssueInvoice(DynamicObject invoiceDynamicObject, String belongNo) {
        // Validation runs before anything is copied or saved, so any non-empty message aborts the
        // reissue with no data written.
        String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true);
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }

        DynamicObject newReIssueInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The copy carries every field of the original, and the lines below overwrite or clear
        // those that must not carry over.
        DynamicObjectUtil.copyDynamicObject(invoiceDynamicObject, newReIssueInvoice);

        //保证组织内码
        newReIssueInvoice.set("orgid", invoiceDynamicObject.get("orgid"));

        if (logger.isInfoEnabled()) {
            logger.info("copyNewReIssueInvoice_" + newReIssueInvoice.getString("salertaxno"));
        }

        // A billno is generated only when the original has none; otherwise the copied billno is
        // kept. With org id 100 the result looks like "ZF_100_" followed by the batch number.
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("billno"))) {
            newReIssueInvoice.set("billno", String.format("ZF_%d_%s", RequestContext.get().getOrgId(), UUID.getBatchNumber()));
        }
        // A fresh orderno identifies the new invoice and is written back to the original as
        // reorderno, which later calls of getReIssueInvoice use to find it.
        String reOrderNo = UUID.next();
        newReIssueInvoice.set("orderno", reOrderNo);
        // Code, number, issue time, void date and third-party serial are cleared, and the issue
        // status is reset, so the copy is an unissued invoice.
        newReIssueInvoice.set("invoicecode", "");
        newReIssueInvoice.set("invoiceno", "");
        newReIssueInvoice.set("issuetime", "");
        newReIssueInvoice.set("invaliddate", "");
        newReIssueInvoice.set("issuestatus", IssueStatusEnum.none.getCode());
        newReIssueInvoice.set("batchbelong", belongNo);
        newReIssueInvoice.set("billdate", new Date());
        newReIssueInvoice.set("createtime", new Date());
        newReIssueInvoice.set("buyertype", "5");
        newReIssueInvoice.set("thirdserialno", "");

        // Saving the new invoice and linking the original share one transaction. On any failure
        // both are rolled back and the error surfaces as a KDBizException carrying the original
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                ImcSaveServiceHelper.save(newReIssueInvoice);
                invoiceDynamicObject.set("reorderno", reOrderNo);
                invoiceDynamicObject.set("reissuestatus", "2");
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return newReIssueInvoice;
    }

    public static void checkInvalidData(DynamicObject invoiceDynamicObject) {
        // Any invoicestatus other than "6" is rejected, per the message that only voided invoices
        // can be reissued. The checks run in order, and the first failure wins.
        if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))) {
            throw new KDBizException(ResManager.loadKDString(
                    "只能对作废状态的发票进行重开", "InvalidInvoiceControl_0", "imc-sim-service", new Object[0]));
        }

        if ("1".equals(invoiceDynamicObject.getString("abolishtype"))) {
            throw new KDBizException(ResManager.loadKDString(
                    "请选择'数据来源'为非'空白作废'状态的数据进行重开!", "InvalidInvoiceControl_1", "imc-sim-service", new Object[0]));
        }

        // An invoice whose reissuestatus is already "1" is refused, and its invoice number is
        // named in the error.
        if ("1".equals(invoiceDynamicObject.get("reissuestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票号码 %s 已重开，不可继续重开", "InvalidInvoiceControl_2", "imc-sim-service", new Object[0]),
                    invoiceDynamicObject.getString("invoiceno")));
        }

        // Invoices whose system source marks them as coming from an AR issue bill must be reissued
        // from that bill instead.
        if (CallbackHelperUtil.isFromArIssueBill(invoiceDynamicObject.getString("systemsource"))) {
            throw new KDBizException(ResManager.loadKDString(
                    "应收开票单开具的发票，请到应收开票单进行重开", "InvalidInvoiceControl_3", "imc-sim-service", new Object[0]));
        }
    }

    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        // Both counts must be present and numeric. Integer.parseInt throws NumberFormatException
        // on a missing or non-numeric value.
        JSONObject objMsg = JSONObject.parseObject(returnData.toString());
        Integer success = Integer.parseInt(objMsg.getString("success"));
        Integer defeat = Integer.parseInt(objMsg.getString("defeat"));
        // With no failures, a plain confirm is shown. Otherwise a confirm with cancel and confirm
        // buttons also carries errmsg as its detail text.
        if (defeat == 0) {
            // The three format arguments are success, success minus defeat, and defeat. For
            // example, success 5 and defeat 0 give 5, 5 and 0.
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString(
                    "本次共作废%1$s张发票：成功%2$s张，失败%3$s张", "InvalidInvoiceControl_4", "imc-sim-service", new Object[0]), success, (success - defeat), defeat), MSG_INV_ABOLISH);
        } else {
            String errMsg = objMsg.getString("errmsg");
            ViewUtil.openConfirm(
                    MSG_INV_ABOLISH,
                    String.format(ResManager.loadKDString(
                            "本次共作废%1$s张发票：成功%2$s张，失败%3$s张", "InvalidInvoiceControl_4", "imc-sim-service", new Object[0]),
                            success, (success - defeat), defeat),
                    plugin,
                    ResManager.loadKDString("取消", "InvalidInvoiceControl_5", "imc-sim-service", new Object[0]),
                    ResManager.loadKDString("确认", "InvalidInvoiceControl_6", "imc-sim-service", new Object[0]),
                    errMsg
            );
        }
    }

}
