/*
 * Replacement for the sibling base-data module's permission helper (not available here): the orgs the user may
 * act in are the data folder's settings "permOrgIds" (the run's org alone when they are not set).
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * Permission checks of the user.
 */
public class PermissionHelper {

    /** True when the user may do the permission item in the org. */
    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem, long orgId) {
        JSONArray orgIds = DataStore.get().getSettings().getJSONArray("permOrgIds");
        if (orgIds == null) {
            return RequestContext.get().getOrgId() == orgId;
        }
        return orgIds.stream().anyMatch(id -> Long.parseLong(String.valueOf(id)) == orgId);
    }
}
