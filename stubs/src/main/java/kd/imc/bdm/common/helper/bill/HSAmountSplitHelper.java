/*
 * Replacement for the sibling base-data module's split setting helper (not available here): how an org splits a
 * bill's rows by tax-inclusive amounts, from the store entity "bdm_hs_amount_split" (org, splitrule,
 * splitpricefixednum).
 */
package kd.imc.bdm.common.helper.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Amount split settings.
 */
public class HSAmountSplitHelper {

    /**
     * The org's setting, null when it has none.
     */
    public static DynamicObject getHSAmountSplitConfigDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_hs_amount_split", new QFilter("org", "=", orgId).toArray());
    }
}
