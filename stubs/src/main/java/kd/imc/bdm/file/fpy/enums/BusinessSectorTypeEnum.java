/* Replacement for the sibling base-data module's business sector codes of an enterprise (not available here). */
package kd.imc.bdm.file.fpy.enums;

public enum BusinessSectorTypeEnum {

    HOUSING_LEASING_COMPANIES("7040");

    private final String value;

    BusinessSectorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
