/*
 * Fills the header of a newly generated invoice before it is used: a fresh order number, the
 * not-issued status, the creation time, and the current request's user as creator.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.UUID;

/**
 * 拆分生成待开发票
 */
public abstract class AbstractSplitQuantityService {

    /**
     * 新生成待开发票的表头默认值：新的流水号、未开票、创建时间和创建人
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        invoice.set("orderno", UUID.next());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("createtime", new Date());
        invoice.set("creator", RequestContext.get().getCurrUserId());
    }
}
