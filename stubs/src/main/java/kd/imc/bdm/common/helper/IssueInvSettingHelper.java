/*
 * Replacement for the sibling base-data module's issue-setting helper (not available here). An org's issue
 * setting is the record of "bdm_issue_inv_setting" with its org ("org"); its field "fieldtolong" says what
 * happens to over-long texts (BdmIssueInvSettingConstant.FieldToLongValueEnum). An org without one gets the
 * default setting: refuse with a hint.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;

/**
 * Issue settings of orgs.
 */
public class IssueInvSettingHelper {

    public static final String ENTITY = "bdm_issue_inv_setting";

    /** The org's issue setting, or the default one. */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY, "fieldtolong",
                new QFilter("org", "=", orgId).toArray());
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            setting.set("fieldtolong", BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue());
        }
        return setting;
    }

    public static DynamicObject getDefaultIssueInvSetting(Long orgId) {
        return getIssueInvSetting(orgId);
    }
}
