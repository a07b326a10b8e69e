/*
 * Replacement for the sibling base-data module's callback helper (not available here).
 */
package kd.imc.bdm.common.util;

/**
 * Where a bill came from, as the callbacks to source systems see it.
 */
public class CallbackHelperUtil {

    /** System source of bills pushed by the receivables (AR) issuing of the finance cloud. */
    public static final String AR_ISSUE_SYSTEM_SOURCE = "AR";

    /** True for a bill pushed by receivables issuing, whose amounts the receivables system has settled. */
    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_SYSTEM_SOURCE.equalsIgnoreCase(systemSource);
    }
}
