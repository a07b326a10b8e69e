/*
 * Replacement for the sibling base-data module's original-bill constants (not available here): the values of
 * the original bills' "billsourcetype" field.
 */
package kd.imc.bdm.common.constant.table;

import org.apache.commons.lang3.StringUtils;

/**
 * Original-bill source types.
 */
public class OriginalBillConstant {

    /**
     * True for bills that were not entered or pushed as plain bills (source type "A"), e.g. bills made from red
     * information or from matching.
     */
    public static boolean isSpecialSourcType(String billSourceType) {
        return StringUtils.isNotBlank(billSourceType) && !"A".equals(billSourceType);
    }
}
