/*
 * Replacement for the sibling base-data module's enterprise helper (not available here): enterprises are records
 * of "bdm_enterprise_baseinfo" (number: tax number, issuechannel) in the store.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Enterprise settings.
 */
public class EnterpriseHelper {

    /**
     * True when the enterprise issues through the tax bureau's platform directly (channel "lqpt").
     */
    public static boolean isLqptChannel(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", taxNo).and("issuechannel", "=", "lqpt").toArray());
    }
}
