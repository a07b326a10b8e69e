/* Replacement for the sibling base-data module's all-electronic account helper (not available here). */
package kd.imc.bdm.common.helper;

/**
 * All-electronic issuing.
 */
public class AllEleAuthHelper {

    /**
     * True for a bill or invoice issued as electronic paper ("iselepaper" = "1").
     */
    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }
}
