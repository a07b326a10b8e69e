/*
 * Replacement for the sibling base-data module's tax helper (not available here): taxpayers are the store entity
 * "bdm_enterprise_baseinfo" (number: the tax number, org; tobacco, oil: "1" for a tobacco or a refined oil
 * enterprise).
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tests on special invoice types and kinds of taxpayer.
 */
public class TaxUtils {

    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";

    /** Special type "02": an agricultural-products purchase invoice, issued by the buyer. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }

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
