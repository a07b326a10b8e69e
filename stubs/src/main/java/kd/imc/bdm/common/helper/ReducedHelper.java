/*
 * Replacement for the sibling base-data module's reduced-tax helper (not available here): the reduced taxation
 * styles, and the privilege policies under which the tax is levied at a reduced rate on a simplified base (减按计增),
 * with the levy rate of the base and the reduced rate.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Reduced taxation.
 */
public class ReducedHelper {

    private static final Map<String, BigDecimal[]> RATES = new HashMap<>();

    static {
        RATES.put("按3%简易征收减按2%计征", new BigDecimal[] {new BigDecimal("0.03"), new BigDecimal("0.02")});
        RATES.put("按5%简易征收减按1.5%计征", new BigDecimal[] {new BigDecimal("0.05"), new BigDecimal("0.015")});
    }

    /**
     * True for the taxation styles ("taxationstyle") that reduce the tax: "1" reduced levy, "3" reduced tax.
     */
    public static boolean isReduced(String taxationStyle) {
        return "1".equals(taxationStyle) || "3".equals(taxationStyle);
    }

    /** True when the privilege content is a reduced-levy policy. */
    public static boolean isSpecialCalc(String privilegeContent) {
        return privilegeContent != null && RATES.containsKey(privilegeContent);
    }

    /** Tax of an amount without tax: amount × reduced rate, to 2 decimals. */
    public static BigDecimal calcTaxWithoutTax(String privilegeContent, BigDecimal amount) {
        return amount.multiply(RATES.get(privilegeContent)[1]).setScale(2, RoundingMode.HALF_UP);
    }

    /** Tax of an amount with tax: amount / (1 + levy rate) × reduced rate, to 2 decimals. */
    public static BigDecimal calcTaxWithTax(String privilegeContent, BigDecimal includeTaxAmount) {
        BigDecimal[] rates = RATES.get(privilegeContent);
        return includeTaxAmount.multiply(rates[1]).divide(BigDecimal.ONE.add(rates[0]), 2, RoundingMode.HALF_UP);
    }
}
