/*
 * Replacement for the sibling base-data module's conversion (BOTP) helper (not available here). A source system
 * may push bills to be checked only, not issued: the setting "only_submit_check" with the bill's system source
 * as key, "1" meaning check only.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * Conversion settings of bills.
 */
public class BotpHelper {

    /** True when the bill's source system pushes bills to be checked only. */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        return "1".equals(ImcConfigUtil.getValue("only_submit_check", bill.getString("systemsource")));
    }
}
