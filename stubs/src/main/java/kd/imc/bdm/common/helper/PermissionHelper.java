/*
 * Replacement for the sibling base-data module's permission helper (not available here): the orgs the user may
 * act in are the data folder's settings "permOrgs" (the run's org when none are given).
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

public class PermissionHelper {

    /** The stand-in's temp files are open to the run's user, so there is no permission to attach to them. */
    public static void checkTempFilePermission(String url, String appId, String entity, String permItemId) {
    }

    /** Whether the user may do the permission item's operations in the org. */
    public static boolean hasOrgPermission(ImcPermItemEnum permItem, long orgId) {
        JSONArray orgs = DataStore.get().getSettings().getJSONArray("permOrgs");
        return orgs == null ? orgId == RequestContext.get().getOrgId() : orgs.contains(orgId) || orgs.contains((int) orgId);
    }
}
