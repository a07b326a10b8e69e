/*
 * Replacement for the sibling base-data module's equipment types (not available here): the values of
 * bdm_tax_equipment.equipmenttype, also written into an invoice's "issuesource".
 */
package kd.imc.bdm.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public class EquipmentType {

    /** Equipment type code and name. */
    public static final Map<String, String> EQUIPMENT_MAP = new LinkedHashMap<>();

    static {
        EQUIPMENT_MAP.put("1", "税控盘");
        EQUIPMENT_MAP.put("2", "金税盘");
        EQUIPMENT_MAP.put("3", "税务UKey");
        EQUIPMENT_MAP.put("8", "百望服务器");
        EQUIPMENT_MAP.put("9", "联云托管");
    }

    /** The hosted (Ly) device server. */
    public static boolean isLyServer(String equipmentType) {
        return "9".equals(equipmentType);
    }
}
