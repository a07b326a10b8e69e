/*
 * Replacement for the sibling base-data module's message settings (not available here). An org's setting of how
 * the receiver's mail and phone are checked is the config row of type "check_phone" with the org's id as key
 * (CheckPhoneEnum codes).
 */
package kd.imc.bdm.common.helper.cache;

import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * The org's check of receivers' phones.
 */
public class MsgAuthSettingCacheHelper {

    /** The org's check code (CheckPhoneEnum); null when not set. */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        return ImcConfigUtil.getValue("check_phone", String.valueOf(orgId));
    }

    /** True when the org checks receivers' phones. */
    public static boolean isCheckPhone(Long orgId) {
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
