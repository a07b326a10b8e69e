/*
 * Replacement for the sibling base-data module's all-electronic account helper (not available here). A taxpayer's
 * accounts on the tax platform are kept in the store entity "bdm_allele_auth": one record per taxpayer (taxno)
 * with the entry "accounts" (account, enable, isdefault, isissue: "1" when the account may issue invoices, drawer:
 * the name the account issues under).
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.InvoiceUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
        return accountDO == null ? "" : getBusinessAccountList(accountDO, onlyEnable, false).getLeft();
    }

    /**
     * The taxpayer's default account and its accounts (account to account), only the enabled ones when
     * onlyEnable, only those that may issue when isIssue; the default is "" when none of them is the default.
     */
    public static Pair<String, Map<String, String>> getBusinessAccountList(DynamicObject accountDO, boolean onlyEnable,
                                                                         boolean isIssue) {
        String defaultAccount = "";
        Map<String, String> accounts = new LinkedHashMap<>();
        for (DynamicObject row : accountDO.getDynamicObjectCollection("accounts")) {
            if (onlyEnable && !row.getBoolean("enable") || isIssue && !row.getBoolean("isissue")) {
                continue;
            }
            accounts.put(row.getString("account"), row.getString("account"));
            if (row.getBoolean("isdefault") && defaultAccount.isEmpty()) {
                defaultAccount = row.getString("account");
            }
        }
        return Pair.of(defaultAccount, accounts);
    }

    /** "" when the account is an enabled issuing account of the taxpayer, else why not. */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject accountDO = getAccountByTaxNo(taxNo);
        if (accountDO != null && getBusinessAccountList(accountDO, true, true).getRight().containsKey(account)) {
            return "";
        }
        return String.format(ResManager.loadKDString("数电账号%1$s不是%2$s的可开票账号", "AllEleAuthHelper_0", "imc-bdm-common"),
                account, taxNo);
    }

    /** True when the invoice is an all-electronic paper invoice ("iselepaper" is "1"). */
    public static boolean isElePaper(Object elePaper) {
        return "1".equals(String.valueOf(elePaper));
    }

    /** The default account (left) and the enabled accounts of the taxpayer. */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject accountDO, boolean onlyEnable) {
        return getBusinessAccountList(accountDO, onlyEnable, false);
    }

    /** Whether an invoice of this seller and type is an all-electronic paper invoice (bdm_enterprise_baseinfo.elepaper "1"). */
    public static boolean elePaperSetValue(Object salerTaxNo, Object invoiceType) {
        return InvoiceUtils.isAllEInvoice(invoiceType) && QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", salerTaxNo).and("elepaper", "=", "1").toArray());
    }
}
