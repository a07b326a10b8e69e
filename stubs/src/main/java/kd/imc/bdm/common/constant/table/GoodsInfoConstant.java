/*
 * Replacement for the sibling base-data module's goods-info constants (not available here): where a line of a
 * goods-and-services record (bdm_goods_info) comes from, its "sourcetype" field.
 */
package kd.imc.bdm.common.constant.table;

/**
 * Constants of goods-and-services records.
 */
public class GoodsInfoConstant {

    /**
     * "sourcetype" of a goods line: "0" (or blank) a material, "1" a material type, "2" a goods name, "3" an
     * expense item.
     */
    public enum SourceTypeEnum {

        MATERIAL("0");

        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
