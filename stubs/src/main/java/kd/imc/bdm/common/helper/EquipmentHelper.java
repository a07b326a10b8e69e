/*
 * Replacement for the sibling base-data module's tax-device helper (not available here). Devices are the store
 * entity "bdm_tax_equipment" (equipmentno, equipmenttype, epinfo: the taxpayer by its number).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tax devices of the sellers.
 */
public class EquipmentHelper {

    /** Refuses invoices whose device (jqbh) is not a device of their seller (salertaxno). */
    public static void checkIssueJQBH(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            String jqbh = invoice.getString("jqbh");
            String taxNo = invoice.getString("salertaxno");
            if (!QueryServiceHelper.exists("bdm_tax_equipment",
                    new QFilter("equipmentno", "=", jqbh).and("epinfo.number", "=", taxNo).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("设备%1$s不是销方%2$s的开票设备",
                        "EquipmentHelper_0", "imc-bdm-common"), jqbh, taxNo));
            }
        }
    }
}
