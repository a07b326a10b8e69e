/*
 * Replacement for the sibling base-data module's device helper (not available here): tax devices are records of
 * "bdm_tax_equipment" (org, equipmentno, equipmenttype, authstatus, entry limits) in the store.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tax devices.
 */
public class EquipmentUtil {

    /**
     * The org's device with the machine number, null when there is none.
     */
    public static DynamicObject getDevByCode(long orgId, String jqbh) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                new QFilter("org", "=", orgId).and("equipmentno", "=", jqbh).toArray());
    }
}
