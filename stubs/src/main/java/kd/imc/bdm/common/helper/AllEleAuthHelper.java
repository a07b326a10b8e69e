/*
 * Replacement for the sibling base-data module's all-electronic account helper (not available here). A taxpayer's
 * accounts on the tax platform are kept in the store entity "bdm_allele_auth": one record per taxpayer (taxno)
 * with the entry "accounts" (account, enable, isdefault, isissue: "1" when the account may issue invoices, drawer:
 * the name the account issues under).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * All-electronic accounts of a taxpayer.
 */
public class AllEleAuthHelper {

    private static final String AUTH = "bdm_allele_auth";

    /** The taxpayer's account record, null when the taxpayer has none. */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        return BusinessDataServiceHelper.loadSingle(AUTH, "taxno,accounts", new QFilter("taxno", "=", taxNo).toArray());
    }

    /** The drawer of the taxpayer's account; "" for an account the taxpayer does not have. */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject accountDO = getAccountByTaxNo(taxNo);
        if (accountDO != null) {
            for (DynamicObject row : accountDO.getDynamicObjectCollection("accounts")) {
                if (row.getString("account").equals(account)) {
                    return row.getString("drawer");
                }
            }
        }
        return "";
    }

    /** The taxpayer's default account (an enabled one only when onlyEnable); "" when there is none. */
    public static String getEleAccount(String taxNo, boolean onlyEnable) {
        DynamicObject accountDO = getAccountByTaxNo(taxNo);
        if (accountDO != null) {
            for (DynamicObject row : accountDO.getDynamicObjectCollection("accounts")) {
                if (row.getBoolean("isdefault") && (!onlyEnable || row.getBoolean("enable"))) {
                    return row.getString("account");
                }
            }
        }
        return "";
    }
}
