/*
 * Computes per-row figures for the original bill form: tax under difference taxation, and the
 * quantity, amount and tax a row can still invoice. Every method works on the form model reached
 * through the view. The tax helpers pass the header deduction only for row 0 or for the pair made
 * of rows 0 and 1, so the deduction is applied once. setRowValueWithCache wraps one model write in
 * a page-cache marker keyed by prefix plus row, which change handlers can test to skip their
 * linked recalculation.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 原始单据表单的行计算：差额征税的税额、剩余可开金额
 */
public class OriginalBillPluginBaseControl {

    /**
     * 是否差额征税（征税方式 2、01、02）
     */
    public static boolean isCETaxStyle(IFormView view) {
        // The value is compared as a string, so a null or any other style code gives false.
        Object taxationStyle = view.getModel().getValue("taxationstyle");
        return "2".equals(taxationStyle) || "01".equals(taxationStyle) || "02".equals(taxationStyle);
    }

    /**
     * 差额征税不含税时折扣行（第二行）税额：两行合计金额扣除扣除额后计税，减去被折扣行税额
     *
     * @param bzkTax 被折扣行（第一行）税额
     */
    public static BigDecimal getZKItemTaxAmountByDeductionBHS(IFormView view, BigDecimal taxRate, BigDecimal bzkTax) {
        IDataModel model = view.getModel();
        // Rows 0 and 1 are summed so the deduction is applied once to the pair, and the discount
        // row's tax is the pair's tax minus the first row's. For example, amounts 100 and -10 are
        // taxed as 90 less the deduction. Both cells must hold a BigDecimal for the cast and add
        // to work.
        BigDecimal amount = ((BigDecimal) model.getValue("amount", 0)).add((BigDecimal) model.getValue("amount", 1));
        return TaxCalcUtil.calTax(amount, deduction(view), taxRate.toPlainString(), false).subtract(bzkTax);
    }

    /**
     * 差额征税含税时折扣行（第二行）税额：两行合计含税金额扣除扣除额后计税，减去被折扣行税额
     *
     * @param bzkTax 被折扣行（第一行）税额
     */
    public static BigDecimal getZKItemTaxAmountByDeductionHS(IFormView view, BigDecimal taxRate, BigDecimal bzkTax) {
        IDataModel model = view.getModel();
        // Same pairing as the non-inclusive variant, but on the tax-inclusive amounts, with true
        // passed to calTax.
        BigDecimal taxAmount = ((BigDecimal) model.getValue("taxamount", 0)).add((BigDecimal) model.getValue("taxamount", 1));
        return TaxCalcUtil.calTax(taxAmount, deduction(view), taxRate.toPlainString(), true).subtract(bzkTax);
    }

    /**
     * 差额征税含税时行税额：第一行按含税金额扣除扣除额后计税，其余行按含税金额计税
     */
    public static BigDecimal updateDeductionTaxHS(IFormView view, int row, BigDecimal taxAmount, BigDecimal taxRate) {
        // Only row 0 carries the deduction; every other row is taxed on its full tax-inclusive
        // amount with a zero deduction.
        return TaxCalcUtil.calTax(taxAmount, row == 0 ? deduction(view) : BigDecimal.ZERO, taxRate.toPlainString(), true);
    }

    /**
     * 差额征税不含税时行税额：第一行按金额扣除扣除额后计税，其余行按金额计税
     */
    public static BigDecimal updateDeductionTaxBHS(IFormView view, int row, BigDecimal taxRate, BigDecimal amount) {
        // Same row rule as updateDeductionTaxHS, but on the amount and with false passed to
        // calTax.
        return TaxCalcUtil.calTax(amount, row == 0 ? deduction(view) : BigDecimal.ZERO, taxRate.toPlainString(), false);
    }

    /**
     * 行的剩余可开数量、金额（含税单据含税）、税额：行值减去已开值
     */
    public static void updateRowSurplusAndCanCommitAmountNumTax(IFormView view, BigDecimal num, BigDecimal amount,
                                                               BigDecimal tax, int row) {
        IDataModel model = view.getModel();
        // Each remaining value is the row value minus what has already been issued on that same
        // row.
        model.setValue("remainvalidnum", num.subtract((BigDecimal) model.getValue("issuednum", row)), row);
        BigDecimal remainAmount = amount.subtract((BigDecimal) model.getValue("issuedamount", row));
        // When hsbz is "1", the remaining amount also adds the unissued tax: (amount -
        // issuedamount) + (tax - issuedtax). For example, amount 100, tax 13, issued 40 and 5.2
        // give 67.8; otherwise the result is 60.
        model.setValue("remainvalidamount", "1".equals(model.getValue("hsbz"))
                ? remainAmount.add(tax).subtract((BigDecimal) model.getValue("issuedtax", row)) : remainAmount, row);
        model.setValue("remainvalidtax", tax.subtract((BigDecimal) model.getValue("issuedtax", row)), row);
    }

    /**
     * 设置行字段值，设值期间用页面缓存 cacheKeyPrefix + 行号 标记，字段变化事件据此不再联动计算
     */
    public static void setRowValueWithCache(AbstractFormPlugin formPlugin, IFormView view, Object value, int row,
                                            String cacheKeyPrefix, String field) {
        // The marker is set before setValue so handlers fired by this write can see it, and it is
        // removed right after so later user edits recalculate normally.
        formPlugin.getPageCache().put(cacheKeyPrefix + row, "1");
        view.getModel().setValue(field, value, row);
        formPlugin.getPageCache().remove(cacheKeyPrefix + row);
    }

    /**
     * Reads the header deduction field as stored, so an empty field stays null.
     */
    private static BigDecimal deduction(IFormView view) {
        return (BigDecimal) view.getModel().getValue("deduction");
    }
}
