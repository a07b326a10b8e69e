/*
 * Replacement for the sibling base-data module's drawer-strategy helper (not available here).
 * The drawer strategies are the records of "bdm_drawer_strategy" with their org ("org"), their condition
 * ("filter_tag") and their order ("priority").
 * A drawer strategy record names, for the drawer, the payee and the reviewer, where the name comes from
 * (fields drawertype, payeetype, reviewertype) and a fixed name (fields drawer, payee, reviewer):
 *   "2"  the fixed name of the strategy,
 *   "3"  the name set on the tax device (bdm_tax_equipment, fields drawer, payee, reviewer): the device with
 *        the bill's device number (equipmentno), or the org's default device (org, isdefault) when the bill
 *        has none,
 *   else the name already on the bill.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;

/**
 * Picks drawer, payee and reviewer of a bill by a drawer strategy.
 */
public class DrawerStrategyHelper {

    private static final String FIXED = "2";

    private static final String DEVICE = "3";

    private static final String DEVICE_ENTITY = "bdm_tax_equipment";

    /** The org of a bill (its "orgid"). */
    public static Long getOrgId(DynamicObject bill) {
        return DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
    }

    /** The device number given, else the bill's own ("jqbh"). */
    public static String getJqbh(Object jqbh, DynamicObject bill) {
        return jqbh == null || StringUtils.isBlank(jqbh.toString()) ? bill.getString("jqbh") : jqbh.toString();
    }

    /** The org's drawer strategies in their order. */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "", new QFilter("org", "=", orgId).toArray(), "priority");
    }

    /** The default strategy: drawer, payee and reviewer stay as the bill has them. */
    public static DrawerStrategyDTO getDefaultStrategy() {
        return new DrawerStrategyDTO();
    }

    public static DrawerStrategyDTO getSpecialStrategy(DynamicObject strategy) {
        DrawerStrategyDTO dto = new DrawerStrategyDTO();
        dto.setDrawerType(strategy.getString("drawertype"));
        dto.setDrawer(strategy.getString("drawer"));
        dto.setPayeeType(strategy.getString("payeetype"));
        dto.setPayee(strategy.getString("payee"));
        dto.setReviewerType(strategy.getString("reviewertype"));
        dto.setReviewer(strategy.getString("reviewer"));
        return dto;
    }

    /**
     * Sets the drawer; returns the device record when it was read (else null), for dealPayee and dealReviewer.
     */
    public static DynamicObject dealDrawer(Long orgId, Object jqbh, String billDrawer, DrawerInfo drawerInfo,
                                           DrawerStrategyDTO strategy) {
        DynamicObject device = null;
        if (DEVICE.equals(strategy.getDrawerType())) {
            device = getDevice(orgId, jqbh);
        }
        drawerInfo.setDrawer(pick(strategy.getDrawerType(), billDrawer, strategy.getDrawer(), device, "drawer"));
        return device;
    }

    /**
     * Sets the payee; reuses the device record already read. Returns the device record (or null).
     */
    public static DynamicObject dealPayee(Long orgId, Object jqbh, String billPayee, DrawerInfo drawerInfo,
                                          DynamicObject device, DrawerStrategyDTO strategy) {
        if (device == null && DEVICE.equals(strategy.getPayeeType())) {
            device = getDevice(orgId, jqbh);
        }
        drawerInfo.setPayee(pick(strategy.getPayeeType(), billPayee, strategy.getPayee(), device, "payee"));
        return device;
    }

    /**
     * Sets the reviewer; reuses the device record already read. Returns the device record (or null).
     */
    public static DynamicObject dealReviewer(Long orgId, Object jqbh, String billReviewer, DrawerInfo drawerInfo,
                                             DynamicObject device, DrawerStrategyDTO strategy) {
        if (device == null && DEVICE.equals(strategy.getReviewerType())) {
            device = getDevice(orgId, jqbh);
        }
        drawerInfo.setReviewer(pick(strategy.getReviewerType(), billReviewer, strategy.getReviewer(), device, "reviewer"));
        return device;
    }

    /**
     * The drawer of red documents on the direct-connect channel: the drawer set on the org's default device
     * (empty when the org has none).
     */
    public static DrawerInfo getLeQiRedDrawerInfo(Long orgId) {
        DrawerInfo drawerInfo = new DrawerInfo();
        DynamicObject device = getDevice(orgId, null);
        drawerInfo.setDrawer(device == null ? "" : device.getString("drawer"));
        return drawerInfo;
    }

    private static String pick(String type, String billValue, String fixedValue, DynamicObject device, String deviceField) {
        if (FIXED.equals(type)) {
            return fixedValue;
        }
        if (DEVICE.equals(type)) {
            return device == null ? null : device.getString(deviceField);
        }
        return billValue;
    }

    private static DynamicObject getDevice(Long orgId, Object jqbh) {
        QFilter filter = jqbh != null && StringUtils.isNotBlank(jqbh.toString()) ? new QFilter("equipmentno", "=", jqbh.toString())
                : new QFilter("org", "=", orgId).and("isdefault", "=", true);
        return BusinessDataServiceHelper.loadSingle(DEVICE_ENTITY, "drawer,payee,reviewer", filter.toArray());
    }
}
