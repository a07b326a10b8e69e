/* Replacement for the sibling base-data module's print types (not available here): invoice or list print. */
package kd.imc.bdm.common.constant;

public enum PrintTypeEnum {

    INVOICE_PRINT("1"),
    QD_PRINT("2");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
