package kd.imc.sim.common.model.invoice;

/**
 * 征税方式：发票 taxedtype 与原始单据 taxationstyle 字段的取值
 */
public enum TaxedTypeEnum {

    normal("0"),
    deduction("2"),
    all_e_deduction("01"),
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
