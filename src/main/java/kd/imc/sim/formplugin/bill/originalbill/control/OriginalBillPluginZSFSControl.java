/*
 * Static helpers that a bill form plugin calls when the taxation-style field or the deduction
 * field changes on an original bill. They recalculate line amounts, taxes, unit prices and the
 * invoice remark. Header fields are read and written through the view's data model, and line data
 * lives in the sim_original_bill_item entry, where the discount-row methods treat rows 0 and 1
 * specially. Around programmatic writes to those rows the code sets do_not_change_* page-cache
 * flags keyed by row index and clears them afterwards, so each putCache call is paired with a
 * removeCache call. Style switches that would clear lines open a confirmation tagged ZSFS_NORMAL
 * or ZSFS_REDUCED_TAX and return without changing the lines.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 处理征税方式 按差额征税时的处理逻辑
 */
public class OriginalBillPluginZSFSControl extends OriginalBillPluginBaseControl {

    /**
     * 差额征税 不含税时重算折扣行（第二行）税额
     */
    public static void changeZKTaxBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        // Stays null unless index is 0 and row 1 already holds a tax; a null result leaves row 1
        // untouched.
        BigDecimal zkTax = null;
        // A zero bzkTax forces the row-1 tax to zero as well.
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // Row 1 has no tax yet, so it is derived from the deduction through the base-class
            // helper for the exclusive-of-tax case.
            zkTax = getZKItemTaxAmountByDeductionBHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            // If the old row-1 tax already outweighs bzkTax, it is capped at -bzkTax so that the
            // two sum to zero; e.g. bzkTax 13 and old tax -20 sum to -7 < 0, so zkTax becomes -13.
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                zkTax = bzkTax.negate();
            } else {
                BigDecimal zkAmount = ((BigDecimal) view.getModel().getValue("amount", 1));
                // Otherwise the tax is recomputed from the row-1 amount at the given rate, without
                // rounding, and the same cap is applied: an amount of -50 at 0.13 gives -6.50, and
                // since -6.50 + 13 ≥ 0 that value is kept.
                zkTax = zkAmount.multiply(taxRate);
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    zkTax = bzkTax.negate();
                }
            }
        }
        //只有第一行才计算不含税的时候才需要计算折扣行
        if (zkTax != null) {
            BigDecimal zkAmount = ((BigDecimal) view.getModel().getValue("amount", 1));
            // Exclusive-of-tax mode keeps the row-1 amount and derives the tax-inclusive amount
            // from it.
            BigDecimal zkTaxAmount = zkAmount.add(zkTax);
            // Rows 0 and 1 are flagged only for these two writes, and the flags are cleared before
            // the surplus update.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("taxamount", zkTaxAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            // The quantity argument is passed as zero for row 1.
            updateRowSurplusAndCanCommitAmountNumTax(view, BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    /**
     * 差额征税 含税时重算折扣行（第二行）税额
     */
    public static void changeZKTaxHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        BigDecimal zkTax = null;
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // Same branch structure as the exclusive version, but the first-time tax comes from
            // the inclusive-of-tax deduction helper.
            zkTax = getZKItemTaxAmountByDeductionHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                zkTax = bzkTax.negate();
            } else {
                BigDecimal zkTaxAmount = ((BigDecimal) view.getModel().getValue("taxamount", 1));
                // Splits the row-1 tax-inclusive amount: -113 at 0.13 gives an amount of -100.00
                // (two places, half-up) and a tax of -13.00, after which the same -bzkTax cap
                // applies.
                BigDecimal amount = zkTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                zkTax = zkTaxAmount.subtract(amount);
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    zkTax = bzkTax.negate();
                }
            }
        }
        //只有第一行才计算含税的时候才需要计算折扣行
        if (zkTax != null) {
            BigDecimal zkTaxAmount = ((BigDecimal) view.getModel().getValue("taxamount", 1));
            // Inclusive mode keeps the row-1 taxamount fixed and rewrites the net amount as
            // taxamount minus the new tax.
            BigDecimal zkAmount = zkTaxAmount.subtract(zkTax);

            putCache(formPlugin, 0);
            putCache(formPlugin, 1);

            view.getModel().setValue("amount", zkAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);

            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            updateRowSurplusAndCanCommitAmountNumTax(view, BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    /**
     * 如果是差额征税，检查明细金额是否小于扣除额
     *
     * @param taxAmount 明细金额
     */
    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        // Only difference taxation is checked; every other style returns true.
        if (isCETaxStyle(view)) {
            // 明细金额不为零且绝对值小于扣除额
            if (BigDecimal.ZERO.compareTo(taxAmount) != 0
                    && taxAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0) {
                // A zero line amount passes; with a deduction of 100, a line amount of -50 fails
                // because |-50| < |100|.
                view.showTipNotification(ResManager.loadKDString("差额征税，明细金额不能小于扣除额", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}),
                        3000);
                return false;
            }
        }
        return true;
    }

    /**
     * 征税方式切换处理，切换到差额征税时只能包含一行项目
     */
    public static void changeZSFS(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue) {
        // Remembers the previous style; of the paths below, only the checkDifferenceLevy failure
        // path removes it again.
        formPlugin.getView().getPageCache().put("oldZSFS", String.valueOf(oldValue));
        // reductiontaxtype starts hidden and is shown again only for style 3, when
        // EnterpriseHelper.isLqptChannel is false for the seller tax number.
        view.setVisible(false, "reductiontaxtype");
        // Leaving style 3 clears the reduction type, but only on bills whose billproperties is 1.
        if (!"3".equals(newValue) && view.getModel().getValue("billproperties").equals("1")) {
            view.getModel().setValue("reductiontaxtype", null);
        }
        // When OriginalBillPluginControl.isBotpOrBusinessSystem is true, styles 0, 1 and 3 stop
        // after the visibility step and lines are kept; other style values still go through the
        // switch.
        boolean isNotClearEntry = OriginalBillPluginControl.isBotpOrBusinessSystem(view);
        if (isNotClearEntry && ("1".equals(newValue) || "3".equals(newValue) || "0".equals(newValue))) {
            if ("3".equals(newValue) && !EnterpriseHelper.isLqptChannel((String) view.getModel().getValue("salertaxno"))) {
                view.setVisible(true, "reductiontaxtype");
            }
            return;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sim_original_bill_item");
        switch (String.valueOf(newValue)) {
            case "0":
                // Moving from style 3 to style 0 with lines present asks for confirmation and
                // returns; with no lines, or from any other style, the lines are recalculated
                // directly.
                if ("3".equals(oldValue) && entryEntity.size() > 0) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,是否继续操作？",
                            "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_NORMAL");
                    return;
                } else {
                    change2Normal(formPlugin, oldValue);
                    break;
                }
            case "1": {
                Object invoiceType = view.getModel().getValue("invoicetype");
                // Special invoices refuse style 1, so the field is reverted to oldValue and a tip
                // is shown; otherwise the deduction remark is removed and the lines are cleared.
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType))) {
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    view.showTipNotification(ResManager.loadKDString("专票不能减按计征",
                            "OriginalBillPluginZSFSControl_2", "imc-sim-service", new Object[]{}));
                } else {
                    changeInvoiceRemarkByDeduction(view);
                }
                break;
            }
            case "2":
            case "01":
            case "02": {
                // Styles 2, 01 and 02 require checkDifferenceLevy to pass; on failure the style is
                // reverted and the stored old style is discarded, and on success the deduction and
                // its detail entry are reset and taxadjust is locked.
                if (!checkDifferenceLevy(view)) {
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    formPlugin.getView().getPageCache().remove("oldZSFS");
                    return;
                }
                view.setEnable(false, "taxadjust");
                IDataModel model = view.getModel();
                model.setValue("deduction", 0);
                model.deleteEntryData("deductions");
                break;
            }
            case "3":
                // Entering style 3 from another style with lines present asks for confirmation and
                // returns; otherwise the reduction type is shown (subject to the channel test) and
                // specialtype is reset.
                if (!"3".equals(oldValue) && entryEntity.size() > 0) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,是否继续操作？",
                            "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_REDUCED_TAX");
                    return;
                } else {
                    if (!EnterpriseHelper.isLqptChannel((String) view.getModel().getValue("salertaxno"))) {
                        view.setVisible(true, "reductiontaxtype");
                    }
                    //重置优惠政策标识
                    view.getModel().setValue("specialtype", "00");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 去掉发票备注中的差额征税备注，并清空明细
     */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        // The remark text is built from the deduction's own string form, so scale matters: a
        // deduction of 100.00 only removes 差额征税：100.00。 and not 差额征税：100。.
        Object deduction = view.getModel().getValue("deduction");
        if (BigDecimal.ZERO.compareTo((BigDecimal) deduction) != 0) {
            String deductionRemark;
            deductionRemark = String.format("差额征税：%s。", deduction);
            String invoiceRemark = String.valueOf(view.getModel().getValue("invoiceremark"));
            if (invoiceRemark.contains(deductionRemark)) {
                view.getModel().setValue("invoiceremark", invoiceRemark.replace(deductionRemark, ""));
            }
        }

        // Lines are deleted whether or not the deduction was zero; taxadjust stays locked only
        // while taxationstyle is 2.
        deleteBillOriginalItem(view);
        view.setEnable(!"2".equals(view.getModel().getValue("taxationstyle")), "taxadjust");
    }

    /**
     * 切换为普通征税，按税率重算各行金额和税额
     */
    public static void change2Normal(AbstractFormPlugin formPlugin, Object oldValue) {
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        // Both the deduction and its detail entry are reset before the lines are recalculated at
        // their plain tax rates.
        model.setValue("deduction", 0);

        Object invoiceType = view.getModel().getValue("invoicetype");
        Object isElePaper = view.getModel().getValue("iselepaper");
        //是否按全电规则计算单价
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
        // 清空扣除明细
        model.deleteEntryData("deductions");
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // With no lines, only taxadjust is re-enabled and init mode is never entered.
        if (items.isEmpty()) {
            view.setEnable(true, "taxadjust");
            return;
        }
        // The row writes below run in the model's init mode, which endInit closes, and the grid is
        // refreshed once at the end through updateView.
        model.beginInit();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Zero-amount rows are left as they are.
            if (MathUtils.isZero(item.getBigDecimal("amount"))) {
                continue;
            }

            BigDecimal num = item.getBigDecimal("num");
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            BigDecimal amount;
            BigDecimal tax;
            if ("1".equals(model.getValue("hsbz"))) { //含税
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                // Inclusive: a taxamount of 113 at 0.13 gives an amount of 113/1.13 = 100.00 (two
                // places, half-up) and a tax of 13.00; the unit price is rederived from the net
                // amount only when the row has a non-zero tax-inclusive unit price and quantity.
                amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                tax = taxAmount.subtract(amount);

                model.setValue("amount", amount, i);
                if (!MathUtils.isZero(item.getBigDecimal("taxunitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, item.getBigDecimal("num"), isAllEle);
                    model.setValue("unitprice", unitPrice, i);
                }
            } else {
                amount = item.getBigDecimal("amount");
                // Exclusive: an amount of 100 at 0.13 gives a tax of 13.00 and a taxamount of
                // 113.00, with the product left unrounded; the tax-inclusive unit price is
                // rederived only when the unit price and quantity are non-zero.
                tax = amount.multiply(taxRate);
                BigDecimal taxAmount = item.getBigDecimal("amount").add(tax);

                model.setValue("taxamount", taxAmount, i);
                if (!MathUtils.isZero(item.getBigDecimal("unitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, item.getBigDecimal("num"), isAllEle);
                    model.setValue("taxunitprice", taxUnitPrice, i);
                }
            }
            model.setValue("tax", tax, i);
            // Each row's surplus and committable figures follow its new quantity, amount and tax.
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, i);
        }

        view.setEnable(true, "taxadjust");
        model.endInit();
        view.updateView("sim_original_bill_item");
    }

    /**
     * 清空所有项目数据
     */
    public static void deleteBillOriginalItem(IFormView view) {
        IDataModel model = view.getModel();
        // Clears every line, then zeroes the header totals and surplus fields that summarise them.
        model.deleteEntryData("sim_original_bill_item");

        model.setValue("oldtotalamount", BigDecimal.ZERO);
        model.setValue("invoiceamount", BigDecimal.ZERO);
        model.setValue("totalamount", BigDecimal.ZERO);
        model.setValue("totaltax", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplustax", BigDecimal.ZERO);
    }

    public static boolean checkDifferenceLevy(IFormView view) {
        // Passes with zero or one line, or when row 1 has rowtype 1; only row 1 is inspected, so
        // three rows whose row 1 has rowtype 1 also pass.
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        if (items.size() > 1 && !"1".equals(items.get(1).getString("rowtype"))) {
            view.showTipNotification(ResManager.loadKDString("差额征税只支持一行商品明细", "OriginalBillPluginZSFSControl_3", "imc-sim-service", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    /**
     * 征税方式回显
     */
    private static void setValueDoNotChangeZSFS(AbstractFormPlugin that, Object oldValue) {
        // Writing the old value back in init mode restores the style, and updateView then
        // redisplays the field.
        that.getView().getModel().beginInit();
        that.getView().getModel().setValue("taxationstyle", oldValue);
        that.getView().getModel().endInit();
        that.getView().updateView("taxationstyle");
    }

    /**
     * 修改扣除额，重算明细金额、税额和发票备注
     *
     * @param newValue 新的扣除额
     * @param oldValue 原扣除额
     */
    public static boolean editDeduction(AbstractFormPlugin formPlugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        // Outside difference taxation the remark is rebuilt with a zero deduction, no line is
        // touched, and false is returned.
        if (!isCETaxStyle(view)) {
            setDeductionRemark(formPlugin.getView(), BigDecimal.ZERO);
            return false;
        }
        IDataModel model = formPlugin.getView().getModel();

        //检查扣除额正负
        Object billProperty = model.getValue("billproperties");
        // Bills with billproperties -1 reject a positive deduction, and every other value rejects
        // a negative one; both cases reset the deduction to zero and return false.
        if ("-1".equals(billProperty)) {
            if (BigDecimalUtil.greaterZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("负数单据扣除额不能大于0",
                        "OriginalBillPluginZSFSControl_4", "imc-sim-service", new Object[]{}));
                model.setValue("deduction", BigDecimal.ZERO);
                return false;
            }
        } else {
            if (BigDecimalUtil.lessZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("正数单据扣除额不能小于0",
                        "OriginalBillPluginZSFSControl_5", "imc-sim-service", new Object[]{}));
                model.setValue("deduction", BigDecimal.ZERO);
                return false;
            }
        }

        // 按单据正负统一扣除额符号
        if ("1".equals(view.getModel().getValue("billproperties"))) {
            newValue = newValue.abs();
        } else {
            newValue = new BigDecimal("-" + newValue.abs());
        }

        DynamicObjectCollection goodsItems = view.getModel().getEntryEntity("sim_original_bill_item");
        // The header total is read before the lines are recalculated, and it alone decides the
        // final return value.
        BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");

        if (goodsItems.size() > 0) {
            // 校验项目金额和扣除额大小关系
            BigDecimal itemAmount;
            // Only row 0 is checked: its amount when hsbz is 0, otherwise its taxamount, against
            // the deduction currently in the model; a zero row amount skips the check.
            if ("0".equals(view.getModel().getValue("hsbz"))) {
                itemAmount = (BigDecimal) goodsItems.get(0).get("amount");
            } else {
                itemAmount = (BigDecimal) goodsItems.get(0).get("taxamount");
            }
            if (itemAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0 && !MathUtils.isZero(itemAmount)) {
                view.showTipNotification(ResManager.loadKDString("差额征税，明细金额不能小于扣除额", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}), 3000);
                //恢复原扣除额
                view.getModel().setValue("deduction", oldValue);
                return false;
            }
            // Rows 0 and 1 stay flagged for the whole loop and are cleared after it.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);

            Object invoiceType = view.getModel().getValue("invoicetype");
            Object isElePaper = view.getModel().getValue("iselepaper");
            //是否按全电规则计算单价
            boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
            for (int i = 0; i < goodsItems.size(); i++) {
                DynamicObject item = goodsItems.get(i);
                BigDecimal taxRate = item.getBigDecimal("taxrate");
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal tax;
                BigDecimal num = item.getBigDecimal("num");
                if ("1".equals(view.getModel().getValue("hsbz"))) { //含税
                    // Inclusive: the tax comes from the base-class deduction helper, and the net
                    // amount is taxamount minus tax at two places; the unit price is rewritten
                    // only when quantity and unit price are non-zero.
                    tax = updateDeductionTaxHS(view, i, taxAmount, taxRate);
                    amount = taxAmount.subtract(tax).setScale(2, RoundingMode.HALF_UP);
                    view.getModel().setValue("amount", amount, i);

                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("unitprice"))) {
                        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
                        setRowValueWithCache(formPlugin, view, unitPrice, i, "do_not_change_unit_price", "unitprice");
                    }
                } else { //不含税
                    // Exclusive: the net amount stays and taxamount becomes amount plus the
                    // deduction-based tax; the tax-inclusive unit price is rewritten under the
                    // same non-zero condition.
                    tax = updateDeductionTaxBHS(view, i, taxRate, amount);
                    taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);
                    view.getModel().setValue("taxamount", taxAmount, i);

                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("taxunitprice"))) {
                        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                        setRowValueWithCache(formPlugin, view, taxUnitPrice, i, "do_not_change_tax_unit_price", "taxunitprice");
                    }
                }
                // The tax goes through setRowValueWithCache with the do_not_change_tax key, like
                // the unit prices above.
                setRowValueWithCache(formPlugin, view, tax, i, "do_not_change_tax", "tax");
                updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, i);
            }
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);

            // 设置发票备注
            setDeductionRemark(view, newValue);
            return !MathUtils.isZero(billTaxAmount);
        } else {
            //没有项目明细直接反写备注
            setDeductionRemark(view, newValue);
            // Without lines only the remark changes.
            return false;
        }
    }

    private static void setDeductionRemark(IFormView view, BigDecimal newValue) {
        //处理发票备注
        String invoiceType = (String) view.getModel().getValue("invoicetype");
        // Fully-electronic invoices edit the remark in place with the deduction at two places;
        // others replace the whole remark with a generated one, passing "0" for billproperties 1
        // and "1" otherwise, plus the header total, the deduction and the blue invoice code and
        // number.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) { // 全电发票直接更新备注中的扣除额
            String remark = (String) view.getModel().getValue("invoiceremark");
            view.getModel().setValue("invoiceremark", createDeductionRemark(remark, newValue.setScale(2, RoundingMode.HALF_UP)));
        } else {
            BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");
            Object billProperties = view.getModel().getValue("billproperties");
            String generateRemark = RemarkTemplateHelper.generateRemark("", "1".equals(billProperties) ? "0" : "1", 2,
                    billTaxAmount, newValue,
                    (String) view.getModel().getValue("blueinvoicecode"),
                    (String) view.getModel().getValue("blueinvoiceno"));
            view.getModel().setValue("invoiceremark", generateRemark);
        }
    }

    /**
     * 在备注中替换或添加扣除额说明
     */
    public static String createDeductionRemark(String remark, BigDecimal deductionAmount) {
        // A null remark is treated as empty, so the result is never null.
        if (null == remark) {
            remark = "";
        }
        // The first four characters of the template give the label 扣除额：, which prefixes both
        // regexes below.
        String kce = "扣除额：%s。".substring(0, 4);
        // 扣除额为零时，删除“扣除额：0。”
        if (deductionAmount.compareTo(BigDecimal.ZERO) == 0) {
            // A zero deduction removes the first entry, with its trailing 。 and whitespace,
            // instead of writing "扣除额：0。". The pattern matches digits with an optional minus
            // sign and an optional fraction.
            return remark.replaceFirst(kce + "-?\\d+(?:\\.\\d+)?[。]*(?:\\s*)", "").trim();
        }
        // Trailing zeros are stripped, so 100.00 prints as 100 and 100.50 as 100.5. The first
        // label-and-number entry is replaced; the second replaceFirst matches the empty start only
        // when no label exists and prepends the entry plus a space, e.g. ABC becomes 扣除额：100。 ABC,
        // and an empty remark becomes 扣除额：100。 followed by a space.
        String newPrefix = kce + deductionAmount.stripTrailingZeros().toPlainString() + "。";
        return remark
                .replaceFirst(kce + "-?\\d+(?:\\.\\d+)?[。]*", newPrefix)
                .replaceFirst("^(?!.*" + kce + ")", newPrefix + " ");
    }

    private static void putCache(AbstractFormPlugin formPlugin, int i) {
        // Sets five flags for row i, each with the value 1, e.g. do_not_change_tax1 for row 1.
        formPlugin.getPageCache().put("do_not_change_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax" + i, "1");
    }

    private static void removeCache(AbstractFormPlugin formPlugin, int i) {
        // Removes exactly the five keys that putCache sets for the same row.
        formPlugin.getPageCache().remove("do_not_change_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax" + i);
    }
}
