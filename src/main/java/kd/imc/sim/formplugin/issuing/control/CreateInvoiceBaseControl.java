package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 开票页面（手工开票、复制开票）的公共初始化
 */
public class CreateInvoiceBaseControl {

    /**
     * 组织的销方信息（企业信息 bdm_enterprise_baseinfo 的税号、名称）；组织未配置企业信息时为 null
     */
    public static SaleInfo getSaleInfoByOrg(long orgId, IFormView view) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,name",
                new QFilter("org.id", "=", orgId).toArray());
        if (enterprise == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        saleInfo.setSaleName(enterprise.getString("name"));
        return saleInfo;
    }
}
