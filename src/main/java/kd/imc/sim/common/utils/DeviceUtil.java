package kd.imc.sim.common.utils;

import kd.imc.bdm.common.helper.EquipmentHelper;

/**
 * 开票设备相关
 */
public class DeviceUtil {

    /**
     * 设备编号对应的设备类型（作为发票的开票来源），未登记的设备为空
     */
    public static String getDevType(String jqbh) {
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(jqbh);
        return equipmentType == null ? "" : equipmentType;
    }
}
