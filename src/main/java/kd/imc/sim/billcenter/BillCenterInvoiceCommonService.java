/*
 * Shared check used by bill-center invoicing that tells whether an invoice's issue status equals
 * the failed code of IssueStatusEnum.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 账单中心开票的公共处理
 */
public class BillCenterInvoiceCommonService {

    /**
     * 判断发票是否开具失败
     */
    public boolean dealCheckInvoicedFailMethod(DynamicObject invoice) {
        // A null or any other status returns false.
        return IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"));
    }
}
