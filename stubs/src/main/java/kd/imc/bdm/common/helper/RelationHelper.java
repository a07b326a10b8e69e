/* Replacement for the sibling base-data module's relation helper (not available here). */
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public class RelationHelper {

    /** The invoices (sim_vatinvoice) the bill-to-invoice relations point at. */
    public static DynamicObject[] loadInvoiceByRelation(DynamicObject[] relations) {
        return loadTargets("sim_vatinvoice", relations);
    }

    /** The red confirmations (sim_red_confirm_bill) the bill-to-invoice relations point at. */
    public static DynamicObject[] loadRedConfirmByRelation(DynamicObject[] relations) {
        return loadTargets("sim_red_confirm_bill", relations);
    }

    private static DynamicObject[] loadTargets(String entity, DynamicObject[] relations) {
        Object[] ids = Arrays.stream(relations).map(relation -> relation.get("tbillid")).distinct().toArray();
        return BusinessDataServiceHelper.load(entity, PropertieUtil.getAllPropertiesSplitByComma(entity, true),
                new QFilter("id", "in", ids).toArray());
    }

    /** The source system of the red info the buyer downloaded for this invoice (same info code), or "". */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "systemsource",
                new QFilter("infocode", "=", invoice.getString("infocode")).toArray());
        return redInfo == null ? "" : redInfo.getString("systemsource");
    }
}
