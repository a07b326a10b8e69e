/* Replacement for the sibling base-data module's relation helper (not available here). */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RelationHelper {

    /** The source system of the red info the buyer downloaded for this invoice (same info code), or "". */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "systemsource",
                new QFilter("infocode", "=", invoice.getString("infocode")).toArray());
        return redInfo == null ? "" : redInfo.getString("systemsource");
    }
}
