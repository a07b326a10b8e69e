/*
 * Replacement for the sibling base-data module's invoice-title settings (not available here). An org's setting
 * is the record of "bdm_invtitle_setting" with its org ("org"): which bills are mapped to invoice titles (the
 * boolean fields named by InvTitleMappingEnum), "forcemapping" (a bill no title fits is refused) and
 * "iscomplete" (a buyer's missing tax number, address and bank are completed from its title).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Invoice-title settings of orgs.
 */
public class InvTitleSettingHelper {

    /** The org's setting; null when it has none. */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", "", new QFilter("org", "=", orgId).toArray());
    }

    /**
     * Which bills are mapped to invoice titles; each code is a boolean field of the setting.
     */
    public enum InvTitleMappingEnum {

        /** Imported and pushed bills. */
        TIT_MAPP_BILL_IMPORT("billimportmapping"),
        /** Bills pushed by the open API again. */
        TIT_MAPP_BILL_PUSH("billpushmapping"),
        /** Bills from scanned invoices. */
        TIT_MAPP_SCAN_INVOICE("scanmapping");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
