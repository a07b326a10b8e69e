package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxationstyle）
 */
public enum TaxedTypeEnum {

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
    all_e_deduction("02");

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
