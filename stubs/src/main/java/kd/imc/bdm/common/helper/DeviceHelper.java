/* Replacement for the sibling base-data module's device-kind helper (not available here). */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentConstant;

public class DeviceHelper {

    public static boolean isOfdDevice(String equipmentType) {
        return EquipmentConstant.isOfdDevice(equipmentType);
    }
}
