/* Replacement for the sibling base-data module's currency helper (not available here). */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Currencies of bills.
 */
public class CurrencyHelper {

    /** True for a foreign currency: a currency set and not the yuan (number "CNY"). */
    public static boolean isFrom(DynamicObject currency) {
        return currency != null && !"CNY".equals(currency.getString("number"));
    }
}
