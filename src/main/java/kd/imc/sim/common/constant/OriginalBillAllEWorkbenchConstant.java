package kd.imc.sim.common.constant;

/**
 * 数电开票工作台常量
 */
public interface OriginalBillAllEWorkbenchConstant {

    /**
     * 工作台第一页（开票申请单列表）查询的开票申请单字段；组织和销方税号用于初始化工作台，originbillseq 用于排序
     */
    String FIRST_PAGE_SELECT_FIELD = String.join(",", "id", "billno", "billdate", "buyername", "buyertaxno",
            "invoicetype", "billproperties", "invoiceamount", "totaltax", "totalamount", "itemcount", "orgid",
            "salertaxno", "originbillseq");
}
