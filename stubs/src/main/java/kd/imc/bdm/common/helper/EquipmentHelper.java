/*
 * Replacement for the sibling base-data module's tax-device helper (not available here). Devices are the store
 * entity "bdm_tax_equipment" (equipmentno, equipmenttype, epinfo: the taxpayer by its number, disen "1" enabled);
 * whether a device is connected is the device stand-in's state, the store entity "device_status" (jqbh, online "1").
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;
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

    /** Tax disk, golden tax disk and tax UKey are reached through the local component. */
    public static boolean isComponentDevice(String equipmentType) {
        return "1".equals(equipmentType) || "2".equals(equipmentType) || "3".equals(equipmentType);
    }

    public static boolean isDevOnline(String jqbh) {
        return QueryServiceHelper.exists("device_status", new QFilter("jqbh", "=", jqbh).and("online", "=", "1").toArray());
    }

    public static String getEquipmentTypeByNo(String jqbh) {
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype",
                new QFilter("equipmentno", "=", jqbh).toArray());
        return equipment == null ? null : equipment.getString("equipmenttype");
    }

    /** True when the device of the seller is disabled. */
    public static boolean isDisableJQBH(String taxNo, String jqbh) {
        return StringUtils.isNotBlank(jqbh) && QueryServiceHelper.exists("bdm_tax_equipment", new QFilter("equipmentno", "=", jqbh)
                .and("epinfo.number", "=", taxNo).and("disen", "=", "0").toArray());
    }
}
