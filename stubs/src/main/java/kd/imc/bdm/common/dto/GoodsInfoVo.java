/*
 * Replacement for the sibling base-data module's goods-info value object (not available here): a goods-and-services
 * record (bdm_goods_info), the invoice line a bill's goods are issued as. Fields are named after the record's.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

/**
 * A goods-and-services record.
 */
public class GoodsInfoVo {

    /** The condition a bill must meet */
    private String filter_tag;

    /** Lower first */
    private Integer priority;

    /** Higher first */
    private String ctrlstrategy;

    /** What the record is used for */
    private List<GoodsInfoItemVo> items;

    public String getFilterTag() {
        return filter_tag;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public List<GoodsInfoItemVo> getUsedItems() {
        return items;
    }
}
