package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（发票 taxedtype 与原始单据 taxationstyle 字段的取值）
 */
public enum TaxedTypeEnum {

    /**
     * 普通征税
     */
    normal("0"),

    /**
     * 差额征税
     */
    deduction("2"),

    /**
     * 数电票差额征税-全额开票
     */
    all_e_deduction_full("01"),

    /**
     * 数电票差额征税-差额开票
     */
    all_e_deduction("02"),

    /**
     * 数电票减按征税
     */
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否数电票的差额征税
     */
    public static boolean alleTaxedTypeDeduction(String value) {
        return all_e_deduction_full.value.equals(value) || all_e_deduction.value.equals(value);
    }
}
