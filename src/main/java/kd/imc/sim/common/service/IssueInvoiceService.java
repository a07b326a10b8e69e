package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;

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
}
