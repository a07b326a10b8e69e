package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 拆分服务的公共部分
 */
public abstract class AbstractBillSplitServiceImpl {

    /**
     * 新拆出的待开发票的表头默认值：待开具、正常状态、创建时间
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("createtime", new Date());
    }
}
