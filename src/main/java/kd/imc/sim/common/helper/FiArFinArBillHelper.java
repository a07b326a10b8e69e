/*
 * Decides whether an invoice may be red-flushed or cancelled by querying the accounts-receivable
 * bills linked to it through invoiceid.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;

/**
 * 发票关联的财务应收单（ar_finarbill）检查
 */
public class FiArFinArBillHelper {

    /**
     * 发票能否红冲或作废：关联的财务应收单须已审核
     *
     * @return 不允许时的提示，允许时为空
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operation) {
        // One linked receivable in any status other than audited blocks the operation. An invoice
        // with no linked receivable is allowed.
        boolean unAudited = QueryServiceHelper.exists("ar_finarbill", new QFilter("invoiceid", "=", invoice.getPkValue())
                .and("billstatus", "!=", BillStatusEnum.AUDIT_SUCCESS.getCode()).toArray());
        if (unAudited) {
            return String.format(ResManager.loadKDString("发票号码%s关联的财务应收单未审核，请先审核", "FiArFinArBillHelper_0",
                    "imc-sim-service"), invoice.getString("invoiceno"));
        }
        // Callers test for an empty string, not null, to mean allowed.
        return "";
    }
}
