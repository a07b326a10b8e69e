/*
 * Replacement for the sibling base-data module's enterprise helper (not available here). An enterprise is a
 * record of "bdm_enterprise_baseinfo" (number: its tax number; issuechannel: how it reaches the tax platform,
 * "lqpt" for the direct connection).
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the enterprises that issue invoices.
 */
public class EnterpriseHelper {

    /** True when the enterprise of the tax number issues through the direct connection to the tax platform. */
    public static boolean isLqptChannel(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", taxNo).and("issuechannel", "=", "lqpt").toArray());
    }
}
