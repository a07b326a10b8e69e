/*
 * Writes a failure record when automatic issuing of an invoice fails, copying key invoice fields
 * and the error details.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 开票失败处理
 */
public class IssueInvoiceFailHelper {

    /**
     * 记录一张自动开票失败的发票（sim_issue_fail_record），供重新开票和查看
     */
    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        // Each call creates a new record, so repeated failures of one invoice leave several
        // records.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_issue_fail_record");
        record.set("invoiceid", invoice.getPkValue());
        record.set("orderno", invoice.getString("orderno"));
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("errcode", errorCode);
        record.set("errmsg", errorMsg);
        // The time is taken from the server clock when the record is built.
        record.set("createtime", new Date());
        ImcSaveServiceHelper.save(record);
    }
}
