/*
 * Replacement for the sibling base-data module's invoice remark builder (not available here).
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Remarks that the tax rules ask for.
 */
public class RemarkTemplateHelper {

    /** The remark generateRemark gives for the invoice's remark, issue type, taxing method, deduction and blue invoice. */
    public static String generateRemark(DynamicObject invoice) {
        String taxedType = invoice.getString("taxedtype");
        return generateRemark(invoice.getString("remark"), invoice.getString("issuetype"),
                taxedType.matches("\\d+") ? Integer.parseInt(taxedType) : 0, invoice.getBigDecimal("totalamount"),
                invoice.getBigDecimal("deduction"), invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno"));
    }

    /** The remark of a red all-electronic invoice: its red confirmation and the blue invoice it reverses. */
    public static String generateRedAllEleRemark(String redConfirmNo, String blueInvoiceNo) {
        return String.format(ResManager.loadKDString("红字发票信息确认单编号:%1$s 被红冲蓝字数电发票号码:%2$s ",
                "RemarkTemplateHelper_2", "imc-bdm-common"), redConfirmNo, blueInvoiceNo);
    }

    /**
     * The remark followed by the texts the invoice needs: under difference levy (taxationStyle 2) the
     * deduction, for a red invoice (issueType "1") the blue invoice it reverses.
     */
    public static String generateRemark(String remark, String issueType, int taxationStyle, BigDecimal totalAmount,
                                        BigDecimal deduction, String blueInvoiceCode, String blueInvoiceNo) {
        StringBuilder text = new StringBuilder(remark == null ? "" : remark);
        if (taxationStyle == 2 && deduction != null) {
            text.append(String.format(ResManager.loadKDString("差额征税：%s。", "RemarkTemplateHelper_0", "imc-bdm-common"),
                    deduction.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        }
        if ("1".equals(issueType)) {
            text.append(String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "RemarkTemplateHelper_1",
                    "imc-bdm-common"), blueInvoiceCode == null ? "" : blueInvoiceCode, blueInvoiceNo == null ? "" : blueInvoiceNo));
        }
        return text.toString();
    }
}
