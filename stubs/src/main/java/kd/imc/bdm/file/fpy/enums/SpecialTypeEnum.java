/*
 * Replacement for the sibling base-data module's special invoice types (not available here): the values of the
 * invoices' "specialtype" field.
 */
package kd.imc.bdm.file.fpy.enums;

/**
 * Special invoice types.
 */
public enum SpecialTypeEnum {

    PURCHASE_OF_AGRICULTURAL_PRODUCTS_02("02");

    private final String value;

    SpecialTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
