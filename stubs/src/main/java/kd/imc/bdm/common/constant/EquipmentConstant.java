/* Replacement for the sibling base-data module's equipment constants (not available here). */
package kd.imc.bdm.common.constant;

public class EquipmentConstant {

    /** The tax UKey issues its e-invoices as OFD files; the other devices as PDF. */
    public static boolean isOfdDevice(String equipmentType) {
        return "3".equals(equipmentType);
    }
}
