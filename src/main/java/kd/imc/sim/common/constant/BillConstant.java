package kd.imc.sim.common.constant;

/**
 * 单据常量
 */
public class BillConstant {

    /**
     * 清单开票时发票上唯一明细行的商品名称
     */
    public static final String TIP_ITEM_DETAIL = "详见销货清单";
}
