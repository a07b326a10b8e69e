/*
 * Replacement for the sibling base-data module's all-electronic account helper (not available here): a seller's
 * tax-platform accounts are the record of bdm_allele_account (taxno, entry "accounts": account, isdefault "1");
 * a seller issuing all-electronic invoices on paper has elepaper "1" in bdm_enterprise_baseinfo.
 */
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

public class AllEleAuthHelper {

    /** Whether an invoice of this seller and type is an all-electronic paper invoice. */
    public static boolean elePaperSetValue(Object salerTaxNo, Object invoiceType) {
        return InvoiceUtils.isAllEInvoice(invoiceType) && QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", salerTaxNo).and("elepaper", "=", "1").toArray());
    }

    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }

    public static DynamicObject getAccountByTaxNo(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_allele_account", new QFilter("taxno", "=", taxNo).toArray());
    }

    /** The default account (left) and every account by itself (right). */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject accountRecord, boolean withDefault) {
        Map<String, String> accounts = new LinkedHashMap<>();
        String defaultAccount = null;
        for (DynamicObject row : accountRecord.getDynamicObjectCollection("accounts")) {
            accounts.put(row.getString("account"), row.getString("account"));
            if (withDefault && "1".equals(row.getString("isdefault"))) {
                defaultAccount = row.getString("account");
            }
        }
        return Pair.of(defaultAccount, accounts);
    }
}
