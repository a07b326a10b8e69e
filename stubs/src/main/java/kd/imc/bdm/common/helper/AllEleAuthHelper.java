/*
 * Replacement for the sibling base-data module's all-electronic authorisation helper (not available here).
 */
package kd.imc.bdm.common.helper;

/**
 * Tests of the all-electronic issuing mode of a bill.
 */
public class AllEleAuthHelper {

    /** True when the bill's "iselepaper" flag is "1": a paper type issued as an all-electronic paper invoice. */
    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }
}
