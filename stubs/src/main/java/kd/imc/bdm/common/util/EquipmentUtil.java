/*
 * Replacement for the sibling base-data module's device helper (not available here): tax devices are records of
 * "bdm_tax_equipment" (org, equipmentno, equipmenttype, authstatus, entry limits, isdefault, terminalno, epinfo:
 * the taxpayer by its number) in the store.
 */
package kd.imc.bdm.common.util;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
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

    /** The taxpayer's device with the machine number, null when there is none. */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String jqbh, String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                new QFilter("equipmentno", "=", jqbh).and("epinfo.number", "=", taxNo).toArray());
    }

    /** The taxpayer's devices of the number, one per terminal (terminalno). */
    public static DynamicObject[] getEquipmentListByDevNo(String jqbh, String taxNo) {
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,terminalno",
                new QFilter("equipmentno", "=", jqbh).and("epinfo.number", "=", taxNo).toArray());
    }

    /** The org's default device (isdefault), null when it has none. */
    public static DynamicObject getDefaultDev(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                new QFilter("org", "=", orgId).and("isdefault", "=", true).toArray());
    }

    /**
     * Puts the org's default device of the taxpayer, and its terminal, into the form's device and terminal
     * fields; nothing when the org has no such device.
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String deviceKey,
                                                String terminalKey, boolean isRed) {
        DynamicObject device = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", new QFilter("org", "=", orgId)
                .and("isdefault", "=", true).and("epinfo.number", "=", taxNo).toArray());
        if (device != null) {
            plugin.getView().getModel().setValue(deviceKey, device.getString("equipmentno"));
            plugin.getView().getModel().setValue(terminalKey, device.getString("terminalno"));
        }
    }


    /** The seller's enabled device of the number (the terminal belongs to the device and narrows nothing more). */
    public static DynamicObject getCommonEquipment(String jqbh, String taxNo, String terminalNo) {
        return QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmentno,equipmenttype", new QFilter("equipmentno", "=", jqbh)
                .and("epinfo.number", "=", taxNo).and("disen", "=", "1").toArray());
    }
}
