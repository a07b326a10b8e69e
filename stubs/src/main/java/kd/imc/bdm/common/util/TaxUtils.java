/*
 * Replacement for the sibling base-data module's tax helper (not available here): taxpayers are the store entity
 * "bdm_enterprise_baseinfo" (number: the tax number, org; tobacco, oil: "1" for a tobacco or a refined oil
 * enterprise).
 */
package kd.imc.bdm.common.util;

import kd.imc.bdm.common.model.SaleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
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


    /** The org of the enterprise with the tax number; throws when none has it. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(ENTERPRISE, "org", new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null || enterprise.getDynamicObject("org") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号%s未配置企业信息", "TaxUtils_0", "imc-bdm-common"), taxNo));
        }
        return enterprise.getDynamicObject("org");
    }


    /** The seller of the org; throws when the org has no enterprise. */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        DynamicObject enterprise = getEpInfoByOrg(orgId);
        if (enterprise == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未配置企业信息，请先维护销方信息", "TaxUtils_1", "imc-bdm-common"));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        saleInfo.setSaleName(enterprise.getString("name"));
        return saleInfo;
    }


    /** The enterprise of the org, or null. */
    public static DynamicObject getEpInfoByOrg(Object orgId) {
        return BusinessDataServiceHelper.loadSingle(ENTERPRISE, "number,name,qyhyxzdm",
                new QFilter("org.id", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId)).toArray());
    }
}
