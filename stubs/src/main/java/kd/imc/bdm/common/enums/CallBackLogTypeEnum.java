/*
 * Replacement for the sibling base-data module's callback-log types (not available here): what a callback to a
 * source system reports.
 */
package kd.imc.bdm.common.enums;

/**
 * Kinds of callback.
 */
public enum CallBackLogTypeEnum {

    invoiceError("invoice_error");

    private final String value;

    CallBackLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
