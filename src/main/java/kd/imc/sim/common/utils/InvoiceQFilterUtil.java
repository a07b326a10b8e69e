/*
 * Builds the invoice lookup condition from code and number.
 */
package kd.imc.sim.common.utils;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询条件工具
 */
public class InvoiceQFilterUtil {

    /**
     * 按发票代码和号码查询发票的条件；代码为空时（数电票）只按号码查询。返回新的条件对象，调用方可继续追加条件。
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        // The number is always part of the condition; the code is added only when it is not blank.
        QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            qFilter.and("invoicecode", "=", invoiceCode);
        }
        return qFilter;
    }
}
