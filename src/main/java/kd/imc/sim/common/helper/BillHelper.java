/*
 * Offers stateless checks and small builders for invoice application bills. They read fields from
 * a bill DynamicObject to decide whether a negative bill is issued against a red-letter
 * information form or a red-letter confirmation, and they build a filter on related-invoice
 * records and the status for a new bill.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单的公共方法
 */
public class BillHelper {

    /**
     * 批次号的序号后缀，四位补零，例如 1 为 "0001"
     */
    public static String getBatchNumbersuffix(int index) {
        // Widths only pad and never truncate: 12 gives "0012", 12345 stays "12345", and -1 gives
        // "-001".
        return String.format("%04d", index);
    }

    /**
     * 负数的税控专票单据：按红字信息表开具
     */
    public static boolean isRedInfo(DynamicObject bill) {
        // The negative test here reads invoiceamount, while isAllERedConfirm reads totalamount. A
        // paper-electronic bill is never a red-info bill, because the second condition excludes
        // it.
        return InvoiceUtils.isRedInfo(bill.getBigDecimal("invoiceamount"), bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
    }

    /**
     * 负数的数电（含纸电）单据：按红字确认单开具
     */
    public static boolean isAllERedConfirm(DynamicObject bill) {
        // A negative total together with either the all-electronic invoice type or the
        // paper-electronic flag is enough. A zero or positive total always gives false.
        return bill.getBigDecimal("totalamount").signum() < 0 && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /**
     * 负数单据是否填写了红冲的依据：红字信息表（确认单）编号或原蓝票号码
     */
    public static boolean isFilledBlue(DynamicObject bill) {
        // Either field being non-blank is enough. Whitespace-only values count as not filled.
        return StringUtils.isNotBlank(bill.getString("infocode")) || StringUtils.isNotBlank(bill.getString("blueinvoiceno"));
    }

    /**
     * 未作废的单据关联发票记录
     */
    public static QFilter notCancelFilter() {
        // Keeps related-invoice records whose iscancel differs from the YES constant.
        return new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
    }

    /**
     * 按审批方式取单据状态：审批方式 "2" 为无需审批，其他须走审核（暂存）
     *
     * @param tableName 单据标识
     * @param approvalType 审批方式
     */
    public static String getBillStatusByTableName(String tableName, String approvalType) {
        // Writing "2".equals puts the literal first, so a null approval type gives "A" rather than
        // failing.
        return "2".equals(approvalType) ? BillStatusEnum.NO_APPROVAL_REQUIRED.getCode() : "A";
    }
}
