/*
 * Replacement for the sibling base-data module's scheme helper (not available here). The merge rules are the
 * records of bdm_merge_rule_strategy; the default one of an org is a rule with "isdefault" set that the org may
 * use, its own before a shared one.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Split and merge schemes of an org.
 */
public class SchemeHelper {

    private static final String MERGE_RULE_ENTITY = "bdm_merge_rule_strategy";

    /**
     * The id of the org's default merge rule, null when it has none.
     */
    public static Long getDefaultMergeRuleByOrg(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(MERGE_RULE_ENTITY, orgId).and("isdefault", "=", true);
        Long defaultRule = null;
        for (DynamicObject rule : QueryServiceHelper.query(MERGE_RULE_ENTITY, "id,createorg", filter.toArray(), "id")) {
            if (DynamicObjectUtil.getDynamicObjectLongValue(rule.get("createorg")) == orgId) {
                return rule.getLong("id");
            }
            if (defaultRule == null) {
                defaultRule = rule.getLong("id");
            }
        }
        return defaultRule;
    }
}
