/*
 * Classifies special invoice kinds by code. The static check treats 02 and any code starting with
 * E as special. The nested enum lists the known codes with names and converts between invoice
 * codes, red confirmation codes and Lq codes, where Lq codes drop the leading E.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 特殊票种：数电票的特定业务以 E 开头编码（如 E03 建筑服务、E04 货物运输、E05 不动产销售、E06 不动产经营租赁），
 * 另有农产品收购 02
 */
public class InvoiceSpecialType {

    /**
     * 是否数电特定业务票种（含农产品收购 02）
     */
    public static boolean allEleSpecialType(String specialType) {
        // Broader than the enum: any E code, listed or not, returns true, and null returns false.
        return specialType != null && (specialType.startsWith("E") || "02".equals(specialType));
    }

    /**
     * 数电特殊票种
     */
    public enum InvoiceSpecialTypeEnum {

        AGRICULTURE_PURCHASE("02", "农产品收购"),
        CONSTRUCTION("E03", "建筑服务"),
        FREIGHT("E04", "货物运输服务"),
        ESTATE_SALE("E05", "不动产销售"),
        ESTATE_LEASE("E06", "不动产经营租赁服务"),
        VEHICLE_VESSEL_TAX("E07", "代收车船税"),
        PASSENGER_TRANSPORT("E09", "旅客运输服务"),
        AGRICULTURE_SALE("E12", "自产农产品销售");

        private final String code;
        private final String description;

        InvoiceSpecialTypeEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        /**
         * 发票特殊票种对应的红字确认单特殊票种：数电特殊票种不变，其余为 00（非特殊票种）
         */
        public static String getCodeBySpecialType(String specialType) {
            // E04 stays E04, while an unlisted code such as E99, or null, maps to 00.
            return getDescriptionByCode(specialType) == null ? "00" : specialType;
        }

        /**
         * 乐企特定业务代码（数电特殊票种去掉前缀 E，如 E04 为 04）对应的特殊票种，空代码为 00
         */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum type : values()) {
                // Both forms are accepted, so 04 and E04 give E04 and 02 gives itself; null or
                // blank input matches nothing and yields 00.
                if (type.code.equals(lqCode) || type.code.equals("E" + lqCode)) {
                    return type.code;
                }
            }
            return "00";
        }

        /**
         * 特殊票种对应的乐企特定业务代码，不是数电特殊票种时为 null
         */
        public static String getLqCodeBySpecialType(String specialType) {
            if (getDescriptionByCode(specialType) == null) {
                return null;
            }
            // Only E codes lose the prefix: E09 gives 09, while 02 stays 02.
            return specialType.startsWith("E") ? specialType.substring(1) : specialType;
        }

        /**
         * 特殊票种的名称，未列出的票种为 null
         */
        public static String getDescriptionByCode(String code) {
            for (InvoiceSpecialTypeEnum type : values()) {
                // A linear scan over the eight constants; a null code matches none and yields
                // null.
                if (type.code.equals(code)) {
                    return type.description;
                }
            }
            return null;
        }
    }
}
