/*
 * Records a push of one invoice by saving an ismc_invoice row with identifying fields, the add
 * flag, a full JSON snapshot of the invoice and the push time.
 */
package kd.imc.sim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件同步的发票推送到发票云（ISMC）。发票云在此以它收到的推送记录（ismc_invoice）代替。
 */
public class ImcPushInvoiceToIsmcService {

    /**
     * 推送一张发票
     *
     * @param invoice 发票
     * @param isAdd 是否新增的发票
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean isAdd) {
        DynamicObject push = BusinessDataServiceHelper.newDynamicObject("ismc_invoice");
        push.set("invoiceid", invoice.getPkValue());
        push.set("invoicecode", invoice.getString("invoicecode"));
        push.set("invoiceno", invoice.getString("invoiceno"));
        push.set("salertaxno", invoice.getString("salertaxno"));
        // Every call saves a new row, so pushing the same invoice twice leaves two records.
        push.set("isadd", isAdd);
        push.set("content", SerializationUtils.toJsonString(invoice));
        push.set("pushtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {push});
    }
}
