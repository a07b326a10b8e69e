/*
 * Replacement for the sibling base-data module's callback helper (not available here): the invoice as a callback
 * value object, and the original bills it was issued for (relation entity "sim_bill_inv_relation": sbillid,
 * sbillno of the bill, tbillid of the invoice).
 */
package kd.imc.bdm.common.helper.callback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;

/**
 * Callback data of invoices.
 */
public class ApiCallBackHelper {

    public static InvoiceVo invoiceDynamicConvert2InvoiceVo(DynamicObject invoice, String interfaceCode) {
        InvoiceVo invoiceVo = new InvoiceVo();
        invoiceVo.setInterfaceCode(interfaceCode);
        invoiceVo.setBillNo(invoice.getString("billno"));
        invoiceVo.setSystemSource(invoice.getString("systemsource"));
        invoiceVo.setBatch(invoice.getString("batchbelong"));
        invoiceVo.setInvoiceCode(invoice.getString("invoicecode"));
        invoiceVo.setInvoiceNum(invoice.getString("invoiceno"));
        invoiceVo.setInvoiceProperty(invoice.getString("iselepaper"));
        invoiceVo.setInvoiceType(invoice.getString("invoicetype"));
        invoiceVo.setTotalAmount(invoice.getBigDecimal("invoiceamount"));
        invoiceVo.setTotalTaxAmount(invoice.getBigDecimal("totaltax"));
        invoiceVo.setIncludeTaxAmount(invoice.getBigDecimal("totalamount"));
        invoiceVo.setInvoiceDate(invoice.getDate("issuetime"));
        invoiceVo.setBuyerName(invoice.getString("buyername"));
        invoiceVo.setBuyerTaxpayerId(invoice.getString("buyertaxno"));
        invoiceVo.setBuyerAddressAndTel(invoice.getString("buyeraddr"));
        invoiceVo.setBuyerBankAndAccount(invoice.getString("buyerbank"));
        invoiceVo.setBuyerRecipientMail(invoice.getString("buyeremail"));
        invoiceVo.setBuyerRecipientPhone(invoice.getString("buyerphone"));
        invoiceVo.setBuyerProperty(invoice.getInt("buyerproperty"));
        return invoiceVo;
    }

    /**
     * The relation rows (sbillid, sbillno) of the original bills the invoice was issued for.
     */
    public static DynamicObject[] getOriBillRelation(DynamicObject invoice) {
        return QueryServiceHelper.query("sim_bill_inv_relation", "sbillid,sbillno",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray()).toArray(new DynamicObject[0]);
    }
}
