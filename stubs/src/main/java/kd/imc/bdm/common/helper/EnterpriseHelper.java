/* Replacement for the sibling base-data module's enterprise helper (not available here): bdm_enterprise_baseinfo (see TaxUtils), lqpt "1" for the direct channel. */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnterpriseHelper {

    /** Whether the seller issues on the tax bureau's direct channel ("lqpt"). */
    public static boolean isLqptChannel(String taxNo) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", taxNo).and("lqpt", "=", "1").toArray());
    }
}
