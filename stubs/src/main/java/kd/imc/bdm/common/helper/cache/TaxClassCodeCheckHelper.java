/*
 * Replacement for the sibling base-data module's tax-class code cache (not available here). The tax class codes
 * are the basedata "bdm_taxcode" (number: the 19-digit code; simplename: its short name, printed before the goods
 * name).
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lookup of tax class codes.
 */
public class TaxClassCodeCheckHelper {

    /** The tax class code record of the code; null for an unknown code. */
    public static DynamicObject geTaxCode(String code) {
        return BusinessDataServiceHelper.loadSingle("bdm_taxcode", "id,number,simplename",
                new QFilter("number", "=", code).toArray());
    }
}
