/*
 * Holds tax method codes as strings and checks which codes each invoice kind accepts.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;

/**
 * 征税方式（发票 taxedtype 与原始单据 taxationstyle 字段的取值）：税控发票可用 0 普通征税、1 减按计增、2 差额征税；
 * 数电发票可用 0 普通征税、01 差额征税-全额开票、02 差额征税-差额开票、3 减按征税
 */
public enum TaxedTypeEnum {

    /**
     * 普通征税
     */
    normal("0"),

    /**
     * 减按计增
     */
    subtract("1"),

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
     * 数电发票可用的征税方式
     */
    public static boolean alleTaxedType(String value) {
        // Codes compare as text, so 01 and 1 differ: 1 is a tax-control code and fails here, while
        // 01 passes.
        return Arrays.asList(normal.value, all_e_deduction_full.value, all_e_deduction.value, all_e_reduced_tax.value).contains(value);
    }

    /**
     * 税控发票可用的征税方式
     */
    public static boolean taxControlTaxedType(String value) {
        // 0 passes both this check and alleTaxedType; null passes neither.
        return Arrays.asList(normal.value, subtract.value, deduction.value).contains(value);
    }

    /**
     * 是否数电票的差额征税
     */
    public static boolean alleTaxedTypeDeduction(String value) {
        // Only 01 and 02 count; the tax-control deduction code 2 returns false.
        return all_e_deduction_full.value.equals(value) || all_e_deduction.value.equals(value);
    }
}
