/*
 * Stand-in for the tax platform's ("lqpt") invoice-number service, reached through the sibling module (neither
 * is available here). The numbers the platform handed out are the store entity "taxplatform_invoiceno" (nsrsbh,
 * fphm, zt: "1" in use, "2" handed back).
 */
package kd.imc.bdm.lqpt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceNoService {

    /** Hands an unused number back to the platform. */
    public void sendBack(String taxNo, String invoiceNo) {
        DynamicObject number = BusinessDataServiceHelper.loadSingle("taxplatform_invoiceno",
                new QFilter("nsrsbh", "=", taxNo).and("fphm", "=", invoiceNo).toArray());
        if (number == null) {
            number = BusinessDataServiceHelper.newDynamicObject("taxplatform_invoiceno");
            number.set("nsrsbh", taxNo);
            number.set("fphm", invoiceNo);
        }
        number.set("zt", "2");
        SaveServiceHelper.save(new DynamicObject[] {number});
    }
}
