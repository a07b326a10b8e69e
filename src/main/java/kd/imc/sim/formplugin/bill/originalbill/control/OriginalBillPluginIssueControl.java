/*
 * Builds an unsaved red invoice from a red information sheet. It copies the sheet's header and
 * lines, then resets ids, the order number and the issue fields so the result starts as a fresh,
 * unissued red invoice.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

/**
 * 开票申请单的开票控制
 */
public class OriginalBillPluginIssueControl {

    /**
     * 按红字信息表生成待开的红字发票（未保存）：复制红字信息表的表头和明细，新的id和流水号，未开具
     *
     * @param redInfo 红字信息表
     * @return 待开发票
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo) {
        DynamicObject waitInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(redInfo, waitInvoice);
        // New global ids for the header and every line keep the copy from sharing ids with the
        // sheet's own rows.
        waitInvoice.set("id", DBServiceHelper.genGlobalLongId());
        for (DynamicObject item : waitInvoice.getDynamicObjectCollection("items")) {
            item.set("id", DBServiceHelper.genGlobalLongId());
        }
        // orgid is filled only when the sheet has an org; otherwise whatever the copy produced is
        // kept.
        if (redInfo.get("org") != null) {
            waitInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")));
        }
        waitInvoice.set("orderno", UUID.next());
        waitInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        // Issue status, invoice status, code and number are reset so the invoice counts as not yet
        // issued.
        waitInvoice.set("issuestatus", IssueStatusEnum.none.getCode());
        waitInvoice.set("invoicestatus", "0");
        waitInvoice.set("invoicecode", "");
        waitInvoice.set("invoiceno", "");
        return waitInvoice;
    }
}
