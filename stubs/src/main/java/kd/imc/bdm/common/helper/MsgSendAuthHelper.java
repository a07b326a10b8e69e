/*
 * Replacement for the sibling base-data module's message permission (not available here): an org may send
 * invoice text messages when the config row of type "msg_send_auth" with the org's id as key is "1".
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * Text-message service of orgs.
 */
public class MsgSendAuthHelper {

    public static boolean msgSendAuthByOrgId(long orgId) {
        return "1".equals(ImcConfigUtil.getValue("msg_send_auth", String.valueOf(orgId)));
    }
}
