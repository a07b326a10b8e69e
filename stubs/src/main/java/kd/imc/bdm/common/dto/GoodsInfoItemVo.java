/*
 * Replacement for the sibling base-data module's goods-info line (not available here): what a goods-and-services
 * record is used for (its "items" entry): a material, a material type, a goods name or an expense item
 * (GoodsInfoConstant.SourceTypeEnum). Fields are named after the entry's.
 */
package kd.imc.bdm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A use of a goods-and-services record.
 */
public class GoodsInfoItemVo {

    private String sourcetype;

    /** The goods name of a goods-name line */
    private String materialname;

    /** The material (bd_material: number, name, baseunit) of a material line */
    private DynamicObject material;

    /** The unit the goods are invoiced in */
    private DynamicObject baseunit;

    /** How many base units one unit of the material is */
    private String modelnumrate;

    public String getSourcetype() {
        return sourcetype;
    }

    public String getMaterialName() {
        return materialname;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public DynamicObject getBaseUnit() {
        return baseunit;
    }

    public String getModelnumRate() {
        return modelnumrate;
    }
}
