/* Replacement for the sibling base-data module's reduced-tax helper (not available here). */
package kd.imc.bdm.common.helper;

/**
 * Reduced taxation.
 */
public class ReducedHelper {

    /**
     * True for the taxation styles ("taxationstyle") that reduce the tax: "1" reduced levy, "3" reduced tax.
     */
    public static boolean isReduced(String taxationStyle) {
        return "1".equals(taxationStyle) || "3".equals(taxationStyle);
    }
}
