/*
 * Replacement for the sibling base-data module's parameters of the invoicing module (not available here): an org's
 * parameter is the config row with the parameter's name as type and the org's id as key.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * Parameters of the invoicing module by org.
 */
public class SystemParameterHelper {

    /** The org's parameter as a number, 0 when it is not set. */
    public static BigDecimal getSimParameterBigDecimal(long orgId, String key) {
        String value = ImcConfigUtil.getValue(key, String.valueOf(orgId));
        return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
    }
}
