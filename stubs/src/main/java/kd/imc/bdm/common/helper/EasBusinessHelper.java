/* Replacement for the sibling base-data module's helper of the source (EAS) bills (not available here): frontsys_eas_bill (invoiceid, closed "1"). */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EasBusinessHelper {

    /** An invoice may be cancelled unless a source bill linked to it is closed. */
    public static boolean billCanCancel(DynamicObject invoice) {
        return !QueryServiceHelper.exists("frontsys_eas_bill", new QFilter("invoiceid", "=", invoice.getPkValue())
                .and("closed", "=", "1").toArray());
    }
}
