/*
 * Replacement for the sibling base-data module's split rules (not available here): the rules are the store
 * entity bdm_split_rule (org, number, name, enable, limitamount: the most an invoice carries without tax,
 * limitline: the most lines of an invoice; 0 for no limit).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Split rules of invoices.
 */
public class SplitRuleHelper {

    public static final String ENTITY = "bdm_split_rule";

    /** The org's enabled rule of the code, null when there is none. */
    public static DynamicObject getRuleByCode(long orgId, String code) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "number,name,limitamount,limitline",
                new QFilter("org", "=", orgId).and("number", "=", code).and("enable", "=", "1").toArray());
    }
}
