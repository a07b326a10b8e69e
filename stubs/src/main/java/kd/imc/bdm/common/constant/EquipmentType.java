/*
 * Replacement for the sibling base-data module's device-type codes (not available here): the values of the tax
 * devices' "equipmenttype" field (bdm_tax_equipment).
 */
package kd.imc.bdm.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tax device types.
 */
public class EquipmentType {

    /**
     * The device types that accept a tax deviation of at most 0.01 on the whole invoice (per row on average);
     * the others accept 0.06 on each row.
     */
    public static final Set<String> taxDiff01Set = Set.of("1");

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
