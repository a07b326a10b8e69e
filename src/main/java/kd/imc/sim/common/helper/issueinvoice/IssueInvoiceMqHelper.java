/*
 * Puts invoices on an issue queue. Each call marks every given invoice as submitted and builds one
 * mq_issue_queue message per invoice, carrying the invoice's JSON snapshot. It then saves the
 * invoices, followed by the messages. Both public entry points share the private submit method and
 * differ only in the entity name stored on each message.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;

/**
 * 待开发票提交到开票消息队列（mq_issue_queue），由开票服务消费开具
 */
public class IssueInvoiceMqHelper {

    /**
     * 提交开票需要的发票字段
     */
    public static final String submitMqField = String.join(",", "id", "billno", "orderno", "invoicetype", "issuetype",
            "issuestatus", "jqbh", "terminalno", "issuesource", "salertaxno", "account", "orgid", "totalamount");

    /**
     * 发票状态置为已提交并逐张入队，同一次提交为同一批次
     */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        submit(invoices, "sim_vatinvoice");
    }

    /**
     * Same flow as submitInvoice2MQ, but each message names the vehicle invoice entity.
     */
    public static void submitVehicleInvoice2MQ(DynamicObject[] vehicleInvoices) {
        submit(vehicleInvoices, "sim_vatinvoice_vehicles");
    }

    private static void submit(DynamicObject[] invoices, String entity) {
        // An empty array returns before a batch number is drawn, so no empty batch is created.
        if (invoices.length == 0) {
            return;
        }
        // One batch number is shared by every message of this call, which groups invoices
        // submitted together.
        String batch = UUID.getBatchNumber();
        DynamicObject[] messages = new DynamicObject[invoices.length];
        for (int i = 0; i < invoices.length; i++) {
            // The status is set before serialization, so each payload already shows the submitted
            // status.
            invoices[i].set("issuestatus", IssueStatusEnum.submit.getCode());
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("mq_issue_queue");
            message.set("batch", batch);
            message.set("entity", entity);
            message.set("invoiceid", invoices[i].getPkValue());
            message.set("orderno", invoices[i].getString("orderno"));
            message.set("payload", SerializationUtils.toJsonString(invoices[i]));
            message.set("createtime", new Date());
            messages[i] = message;
        }
        // Invoices are updated before their messages are saved, through two separate save calls.
        ImcSaveServiceHelper.update(invoices);
        SaveServiceHelper.save(messages);
    }
}
