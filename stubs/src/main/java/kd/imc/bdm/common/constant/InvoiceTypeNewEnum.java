/*
 * Replacement for the sibling base-data module's invoice types of the new open API (not available here): the
 * codes that pushed bills (BillNewVo) name their invoice type with.
 */
package kd.imc.bdm.common.constant;

/**
 * Invoice type codes of the new open API.
 */
public enum InvoiceTypeNewEnum {

    /** All-electronic normal invoice. */
    A01("A01"),
    /** All-electronic special invoice. */
    A02("A02"),
    /** Electronic normal invoice. */
    B01("B01"),
    /** Electronic special invoice. */
    B02("B02"),
    /** Paper normal invoice. */
    C01("C01"),
    /** Paper special invoice. */
    C02("C02"),
    /** Paper volume invoice. */
    C03("C03");

    private final String code;

    InvoiceTypeNewEnum(String code) {
        this.code = code;
    }

    /** True when the code is one of the open API's invoice type codes. */
    public static boolean checkIsMatchInvoiceType(String code) {
        for (InvoiceTypeNewEnum type : values()) {
            if (type.code.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
