package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票前的发票数据校验
 */
public class InvoiceCheckService {

    /**
     * 校验开票必填信息；税控发票在 checkDevice 时还须有已登记的开票设备
     *
     * @return 校验不通过的提示，通过时为空
     */
    public static String checkParams(DynamicObject invoice, boolean checkDevice) {
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空", "InvoiceCheckService_0", "imc-sim-service");
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "InvoiceCheckService_1", "imc-sim-service");
        }
        if (invoice.getDynamicObjectCollection("items").isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_2", "imc-sim-service");
        }
        if (checkDevice && !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                && EquipmentHelper.getEquipmentTypeByNo(invoice.getString("jqbh")) == null) {
            return String.format(ResManager.loadKDString("开票设备%s不存在", "InvoiceCheckService_3", "imc-sim-service"),
                    invoice.getString("jqbh"));
        }
        return "";
    }
}
