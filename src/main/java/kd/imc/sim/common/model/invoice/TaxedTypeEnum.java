package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxedtype）：普通征税、数电减按征收
 */
public enum TaxedTypeEnum {

    normal("0"),
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
