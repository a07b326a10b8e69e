/*
 * Replacement for the sibling base-data module's taxpayer helper (not available here): taxpayers are the store
 * entity "bdm_enterprise_baseinfo" (number: the tax number, org; tobacco, oil: "1" for a tobacco or a refined oil
 * enterprise).
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Kinds of taxpayer.
 */
public class TaxUtils {

    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";

    public static boolean isTobaccoEnterprise(String taxNo) {
        return QueryServiceHelper.exists(ENTERPRISE, new QFilter("number", "=", taxNo).and("tobacco", "=", "1").toArray());
    }

    public static boolean isTobaccoEnterprise(Long orgId) {
        return QueryServiceHelper.exists(ENTERPRISE, new QFilter("org.id", "=", orgId).and("tobacco", "=", "1").toArray());
    }

    public static boolean isOilEnterprise(long orgId) {
        return QueryServiceHelper.exists(ENTERPRISE, new QFilter("org.id", "=", orgId).and("oil", "=", "1").toArray());
    }

    public static boolean isOilEnterpriseByTaxNo(String taxNo) {
        return QueryServiceHelper.exists(ENTERPRISE, new QFilter("number", "=", taxNo).and("oil", "=", "1").toArray());
    }
}
