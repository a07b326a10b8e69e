/*
 * Replacement for the sibling base-data module's invoice query helper (not available here).
 */
package kd.imc.bdm.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/**
 * Filters of invoices.
 */
public class InvoiceQueryUtil {

    /** The invoice with the number, and with the code when one is given (all-electronic invoices have none). */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
