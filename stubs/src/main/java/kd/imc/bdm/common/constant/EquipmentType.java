/*
 * Replacement for the sibling base-data module's device-type codes (not available here): the values of the tax
 * devices' "equipmenttype" field (bdm_tax_equipment).
 */
package kd.imc.bdm.common.constant;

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
}
