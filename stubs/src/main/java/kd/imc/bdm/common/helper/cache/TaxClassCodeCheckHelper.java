/*
 * Replacement for the sibling base-data module's tax classification code lookup (not available here): the codes
 * are the basedata "bdm_taxclasscode" of the store (fields number, name, simplename: the short name printed
 * before a goods name, mergecode).
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tax classification codes.
 */
public class TaxClassCodeCheckHelper {

    /** The tax classification code record with this number, null for an unknown code. */
    public static DynamicObject geTaxCode(String number) {
        return BusinessDataServiceHelper.loadSingle("bdm_taxclasscode", "number,name,simplename",
                new QFilter("number", "=", number).toArray());
    }

    /** The tax classification code record with this id, null for an unknown id. */
    public static DynamicObject geTaxCodeById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bdm_taxclasscode");
    }
}
