/*
 * Replacement for the sibling base-data module's counterparty types (not available here): the values of a bill's
 * counterparty type, which name the basedata entity of the counterparty.
 */
package kd.imc.bdm.common.enums;

/**
 * Counterparty types of bills.
 */
public enum AsstactTypeEnum {

    CUSTOMERS("bd_customer"),
    SUPPLIER("bd_supplier");

    private final String code;

    AsstactTypeEnum(String code) {
        this.code = code;
    }

    /** The type of a code; null for an unknown code. */
    public static AsstactTypeEnum getByCode(String code) {
        for (AsstactTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
