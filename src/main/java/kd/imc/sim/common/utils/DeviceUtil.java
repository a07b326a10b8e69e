/*
 * Looks up a tax device's type by its device number in bdm_tax_equipment.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备工具
 */
public class DeviceUtil {

    /**
     * 设备编号对应的设备类型（bdm_tax_equipment.equipmenttype），设备不存在时为空串
     */
    public static String getDevType(String jqbh) {
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype",
                new QFilter("equipmentno", "=", jqbh).toArray());
        // Returning an empty string instead of null lets callers compare the result without a null
        // check.
        return equipment == null ? "" : equipment.getString("equipmenttype");
    }
}
