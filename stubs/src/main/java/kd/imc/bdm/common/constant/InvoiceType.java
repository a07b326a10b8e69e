/*
 * Replacement for the sibling base-data module's invoice-type code table (not available here). The type codes
 * are the values stored in the "invoicetype" fields of bills and invoices: the paper and electronic tax-device
 * types by their national codes, the all-electronic types by the codes the device sync maps them to. The base
 * code is the national invoice-type code that the tax platform's interfaces take; the description is the type's
 * name as shown and as written in import files.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoice types with the code kept in the "invoicetype" fields.
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", "01", "增值税专用发票"),
    PAPER_NOMAL_INVOICE("007", "04", "增值税普通发票"),
    ELECTRICAL_NORMAL_INVOICE("026", "10", "增值税电子普通发票"),
    ELECTRICAL_SPECIAL_INVOICE("028", "08", "增值税电子专用发票"),
    PAPER_VEHICLE_INVOICE("006", "03", "机动车销售统一发票"),
    ALL_E_SPECIAL("08xdp", "81", "全电发票（增值税专用发票）"),
    ALL_E_NORMAL("10xdp", "82", "全电发票（普通发票）"),
    ALL_E_VEHICLE_NORMAL("03xdp", "87", "机动车销售统一发票（数电纸票）"),
    ALL_E_VEHICLE_NORMAL_ELE("03xd", "83", "电子发票（机动车销售统一发票）"),
    ALL_E_PAPER_USED_CAR("15xdp", "88", "二手车销售统一发票（数电纸票）"),
    ALL_E_PAPER_USED_CAR_ELE("15xd", "84", "电子发票（二手车销售统一发票）");

    private final String typeCode;
    private final String baseCode;
    private final String description;

    InvoiceType(String typeCode, String baseCode, String description) {
        this.typeCode = typeCode;
        this.baseCode = baseCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description of the type with this code, null for an unknown code.
     */
    public static String getDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.description;
            }
        }
        return null;
    }

    /**
     * The type code of the type with this description (as an import file names it), null for none.
     */
    public static String getCodeByDesc(String description) {
        for (InvoiceType type : values()) {
            if (type.description.equals(description)) {
                return type.typeCode;
            }
        }
        return null;
    }

    /**
     * The national code the all-electronic platform takes for the type code, null for an unknown type.
     */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.baseCode;
            }
        }
        return null;
    }

    /**
     * The code the direct-connect platform takes for the type code: the same national code.
     */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        return getBaseCodeByInvoiceTypeCode(typeCode);
    }
}
