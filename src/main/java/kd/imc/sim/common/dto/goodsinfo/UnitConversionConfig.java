/*
 * Holds unit conversion settings for mapping to an invoicing item, plus a running text log of the
 * conversion. There are no setters, so the unit flag, match type and both precisions keep their
 * defaults of false, null and 0 unless they are written by reflection.
 */
package kd.imc.sim.common.dto.goodsinfo;

/**
 * 单位换算配置：映射开票项时是否取开票项的计量单位、匹配方式和精度，并记录换算过程的说明
 */
public class UnitConversionConfig {

    /**
     * 换算过程的说明
     */
    private StringBuilder builder = new StringBuilder();

    /**
     * 计量单位是否取开票项（下游）的
     */
    private boolean unitToGoodsInfo;

    /**
     * 开票项匹配方式：00 优先级匹配、01 物料匹配、其他
     */
    private String matchRulesType;

    /**
     * 单价精度
     */
    private int precision;

    /**
     * 原始单价精度
     */
    private int fromPricePrecision;

    /**
     * Returns the live builder, so text appended by any caller accumulates in this one config.
     */
    public StringBuilder getBuilder() {
        return builder;
    }

    public boolean getUnitToGoodsInfo() {
        return unitToGoodsInfo;
    }

    public String getMatchRulesType() {
        return matchRulesType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getFromPricePrecision() {
        return fromPricePrecision;
    }
}
