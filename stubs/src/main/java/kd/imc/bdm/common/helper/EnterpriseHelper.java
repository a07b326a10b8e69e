/*
 * Replacement for the sibling base-data module's enterprise helper (not available here). Taxpayers are the store
 * entity "bdm_enterprise_baseinfo" (number: the tax number; channel: "lqpt" for the direct-connect channel of the
 * tax platform).
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The taxpayer's settings.
 */
public class EnterpriseHelper {

    /** True when the taxpayer reaches the tax platform over the direct-connect channel. */
    public static boolean isLqptChannel(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", taxNo).and("channel", "=", "lqpt").toArray());
    }
}
