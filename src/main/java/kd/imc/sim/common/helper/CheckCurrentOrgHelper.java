/*
 * Guards list operations on selected records. It collects the distinct organization ids of the
 * selection, rejects a selection that spans more than one organization, then checks that the user
 * holds the given permission item in each organization. Both public checks share the same id
 * extraction.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 列表操作前检查：当前用户在所选数据的组织有操作权限，且所选数据属于同一组织
 */
public class CheckCurrentOrgHelper {

    /**
     * The single-organization rule is checked before permissions, so a mixed selection fails with
     * that message even where permissions are missing. An empty array has no org ids and passes
     * both checks.
     */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] invoices) {
        Set<Long> orgIds = orgIds(invoices);
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择同一组织的数据进行操作", "CheckCurrentOrgHelper_0", "imc-sim-service"));
        }
        checkSelectRowsCurrentAuthor(plugin, permItem, invoices);
    }

    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] invoices) {
        // Stops at the first organization lacking permission and reports the permission item's
        // description.
        for (Long orgId : orgIds(invoices)) {
            if (!PermissionHelper.checkOrgPermission(plugin, permItem, orgId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有所选数据组织的“%s”权限", "CheckCurrentOrgHelper_1",
                        "imc-sim-service"), permItem.getDescription()));
            }
        }
    }

    /**
     * Collecting into a Set removes repeats, so ten rows from one organization yield a single id.
     */
    private static Set<Long> orgIds(DynamicObject[] invoices) {
        return Arrays.stream(invoices).map(invoice -> DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")))
                .collect(Collectors.toSet());
    }
}
