/*
 * Replacement for the sibling base-data module's invoice-type code table (not available here). The type codes
 * are the values stored in the "invoicetype" fields of bills and invoices: the paper and electronic tax-device
 * types by their national codes, the all-electronic types by the codes the device sync maps them to.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoice types with the code kept in the "invoicetype" fields.
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004"),
    PAPER_NOMAL_INVOICE("007"),
    ELECTRICAL_NORMAL_INVOICE("026"),
    ELECTRICAL_SPECIAL_INVOICE("028"),
    ALL_E_SPECIAL("08xdp"),
    ALL_E_NORMAL("10xdp");

    private final String typeCode;

    InvoiceType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
