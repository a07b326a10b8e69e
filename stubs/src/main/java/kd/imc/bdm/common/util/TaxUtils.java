/*
 * Replacement for the sibling base-data module's enterprise lookups (not available here): an org's enterprise
 * (seller) is a record of bdm_enterprise_baseinfo (number = tax number, name, org, qyhyxzdm sector code).
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

public class TaxUtils {

    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";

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
        return new SaleInfo(enterprise.getString("number"));
    }

    /** The enterprise of the org, or null. */
    public static DynamicObject getEpInfoByOrg(Object orgId) {
        return BusinessDataServiceHelper.loadSingle(ENTERPRISE, "number,name,qyhyxzdm",
                new QFilter("org.id", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId)).toArray());
    }
}
