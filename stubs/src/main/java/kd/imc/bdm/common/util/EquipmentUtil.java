/* Replacement for the sibling base-data module's device lookup (not available here): a record of bdm_tax_equipment. */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EquipmentUtil {

    /** The seller's enabled device of the number (the terminal belongs to the device and narrows nothing more). */
    public static DynamicObject getCommonEquipment(String jqbh, String taxNo, String terminalNo) {
        return QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmentno,equipmenttype", new QFilter("equipmentno", "=", jqbh)
                .and("epinfo.number", "=", taxNo).and("disen", "=", "1").toArray());
    }
}
