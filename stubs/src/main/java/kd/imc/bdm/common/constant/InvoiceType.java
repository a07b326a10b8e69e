/*
 * Replacement for the sibling base-data module's invoice-type code table (not available here). Each type has
 * the code kept in the "invoicetype" fields of bills and invoices (the tax-device types by their national codes,
 * the all-electronic types by the "xdp" codes the device sync maps them to), the base code of the invoice-type
 * basedata, the code of the tax devices (typeCodeHx), the tax platform's code of the kind (01 special, 02 normal,
 * 03 vehicle, 04 used car) and a description.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoice types with the code kept in the "invoicetype" fields.
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", "01", "0", "01", "增值税专用发票"),
    PAPER_NOMAL_INVOICE("007", "04", "2", "02", "增值税普通发票"),
    PAPER_VEHICLE_INVOICE("006", "03", "12", "03", "机动车销售统一发票"),
    PAPER_VOLUME_INVOICE("025", "11", "41", "02", "增值税普通发票（卷票）"),
    ELECTRICAL_NORMAL_INVOICE("026", "10", "51", "02", "增值税电子普通发票"),
    ELECTRICAL_SPECIAL_INVOICE("028", "08", "61", "01", "增值税电子专用发票"),
    ALL_E_SPECIAL("08xdp", "81", "08xdp", "01", "全电发票（增值税专用发票）"),
    ALL_E_NORMAL("10xdp", "82", "10xdp", "02", "全电发票（普通发票）"),
    ALL_E_VEHICLE_NORMAL("03xdp", "83", "03xdp", "03", "全电纸质发票（机动车销售统一发票）"),
    ALL_E_PAPER_USED_CAR("04xdp", "84", "04xdp", "04", "全电纸质发票（二手车销售统一发票）"),
    ALL_E_VEHICLE_NORMAL_ELE("13xdp", "85", "13xdp", "03", "全电发票（机动车销售统一发票）"),
    ALL_E_PAPER_USED_CAR_ELE("14xdp", "86", "14xdp", "04", "全电发票（二手车销售统一发票）");

    private final String typeCode;
    private final String baseCode;
    private final String typeCodeHx;
    private final String lqptCode;
    private final String description;

    InvoiceType(String typeCode, String baseCode, String typeCodeHx, String lqptCode, String description) {
        this.typeCode = typeCode;
        this.baseCode = baseCode;
        this.typeCodeHx = typeCodeHx;
        this.lqptCode = lqptCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getTypeCodeHx() {
        return typeCodeHx;
    }

    public String getLqptCode() {
        return lqptCode;
    }

    public String getDescription() {
        return description;
    }

    private static InvoiceType byTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    private static InvoiceType byBaseCode(String baseCode) {
        for (InvoiceType type : values()) {
            if (type.baseCode.equals(baseCode)) {
                return type;
            }
        }
        return null;
    }

    /**
     * True for the types issued on tax devices (paper and electronic), whose texts the devices limit.
     */
    public static boolean checkIsTaxInvoice(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type != null && !type.typeCode.endsWith("xdp");
    }

    /** The description of a type code; blank for an unknown code. */
    public static String getDescription(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? "" : type.description;
    }

    public static String getInvoiceDescription(String typeCode) {
        return getDescription(typeCode);
    }

    /** The type code of a description; null for an unknown description. */
    public static String getCodeByDesc(String description) {
        for (InvoiceType type : values()) {
            if (type.description.equals(description)) {
                return type.typeCode;
            }
        }
        return null;
    }

    /** The tax platform's code of the type's kind; null for an unknown code. */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.lqptCode;
    }

    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.baseCode;
    }

    public static String getInvoiceTypeCodeByBaseCode(String baseCode) {
        InvoiceType type = byBaseCode(baseCode);
        return type == null ? null : type.typeCode;
    }

    public static String getTypeCodeByBase(String baseCode) {
        return getInvoiceTypeCodeByBaseCode(baseCode);
    }

    /**
     * The all-electronic type that a red document of a blue invoice of this type takes: an all-electronic type
     * stays, a special invoice becomes the all-electronic special one, any other the all-electronic normal one.
     */
    public static String blueTypeToAllEType(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        if (type != null && type.typeCode.endsWith("xdp")) {
            return type.typeCode;
        }
        return "01".equals(type == null ? null : type.lqptCode) ? ALL_E_SPECIAL.typeCode : ALL_E_NORMAL.typeCode;
    }
}
