/*
 * Normalizes and completes the amounts on pushed bill detail lines. A caller first normalizes the
 * tax rate with setDetailTaxRate. Then, depending on whether amounts arrive tax-inclusive or not,
 * it calls setDetailHS or setDetailBHS. These derive the missing amount, tax and price and the
 * discount tax, and use the bill's taxation style to switch to deduction-based tax. Both read the
 * rate text left by setDetailTaxRate.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 推送单据明细的取值：税率规范化、含税和不含税的金额、税额、单价，差额征税的税额，折扣行和剩余金额
 */
public class BillPushSetValueHelper {

    /**
     * 折扣行不带数量、单价、规格型号、计量单位，也不带自己的折扣
     */
    public static void clearAndFillDiscountData(BillVo bill, BillDetailVo detail, int i) {
        // Blanks the per-unit fields and the line's own discount, so that only the amount fields
        // carry the discount value.
        detail.setQuantity("");
        detail.setPrice("");
        detail.setSpecification("");
        detail.setUnits("");
        detail.setDiscountAmount(BigDecimal.ZERO);
        detail.setDiscountRate("");
    }

    /**
     * 税率规范为小数："13%"、"13" 和 "0.13" 都为 "0.13"，"0.00" 为 "0"。税率须为不小于0且小于1的数。
     */
    public static void setDetailTaxRate(BillVo bill, BillDetailVo detail, int lineNo) {
        // Trimming first lets inputs such as " 13% " parse.
        String text = detail.getTaxRate().trim();
        boolean percent = text.endsWith("%");
        String number = percent ? text.substring(0, text.length() - 1) : text;
        if (!BigDecimalUtil.isNumber(number)) {
            throw invalidTaxRate(bill, detail, lineNo);
        }
        BigDecimal rate = new BigDecimal(number);
        // Worked cases: "13%" gives 0.13, "13" gives 0.13, "0.13" stays as it is, and "1" is
        // treated as a percentage and becomes 0.01. Division by 100 always terminates, so no
        // rounding mode is needed.
        if (percent || rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.divide(new BigDecimal("100"));
        }
        // "100%" becomes 1 and "150" becomes 1.5, and both are rejected here. "-5" stays below 1
        // at the previous step and is rejected here for its sign.
        if (rate.signum() < 0 || rate.compareTo(BigDecimal.ONE) >= 0) {
            throw invalidTaxRate(bill, detail, lineNo);
        }
        // Zero is written as "0" at any scale. Other values drop trailing zeros, so "0.130"
        // becomes "0.13" and "6" becomes "0.06".
        detail.setTaxRate(rate.signum() == 0 ? "0" : rate.stripTrailingZeros().toPlainString());
    }

    /**
     * The message shows the rate text as it was received, because it is built before setTaxRate
     * overwrites the field.
     */
    private static MsgException invalidTaxRate(BillVo bill, BillDetailVo detail, int lineNo) {
        return new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
                "单据编号[%1$s]第[%2$s]行明细税率[%3$s]不合法", "BillPushSetValueHelper_0", "imc-sim-service"),
                bill.getBillNo(), lineNo, detail.getTaxRate()));
    }

    /**
     * 传入含税：金额为含税金额；未传税额时按税率（差额征税时扣除扣除额后）计算，不含税金额 = 含税金额 - 税额；
     * 传入的单价为含税单价，不含税单价由不含税金额和数量算出；有折扣时算出折扣（含税）的税额
     */
    public static void setDetailHS(BillVo bill, BillDetailVo detail, int index) {
        // The incoming amount is tax-inclusive. It must be copied into includeTaxAmount before the
        // net amount overwrites amount below.
        detail.setIncludeTaxAmount(BigDecimalUtil.transDecimal(detail.getAmount()));
        // A tax amount the caller supplied that is not zero is kept as it is. Only a missing or
        // zero tax is computed.
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            BigDecimal rate = new BigDecimal(detail.getTaxRate());
            detail.setTaxAmount(isDeduction(bill) ? getCETaxHS(detail, getDeduction(bill, detail), rate)
                    : TaxCalcUtil.calTax(detail.getIncludeTaxAmount(), BigDecimal.ZERO, detail.getTaxRate(), true));
        }
        // Net amount is the inclusive amount minus tax, for example 113 minus 13 gives 100.
        detail.setAmount(detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()));
        setDiscountTax(detail, true);
        // The incoming price is the tax-inclusive price. It is saved before price is replaced with
        // the net price. Without both quantity and price, price keeps the inclusive value.
        detail.setIncludeTaxPrice(detail.getPrice());
        if (StringUtils.isNotBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
            detail.setPrice(PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), isAllE(bill)).toPlainString());
        }
    }

    /**
     * 传入不含税：未传税额时按税率（差额征税时扣除扣除额后）计算，含税金额 = 金额 + 税额，含税单价由含税金额和数量算出；
     * 有折扣时算出折扣（不含税）的税额
     */
    public static void setDetailBHS(BillVo bill, BillDetailVo detail, int index) {
        // Here the incoming amount is already net and only needs converting to a decimal.
        detail.setAmount(BigDecimalUtil.transDecimal(detail.getAmount()));
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            BigDecimal rate = new BigDecimal(detail.getTaxRate());
            detail.setTaxAmount(isDeduction(bill) ? getCETaxBHS(detail, getDeduction(bill, detail), rate)
                    : TaxCalcUtil.calTax(detail.getAmount(), BigDecimal.ZERO, detail.getTaxRate(), false));
        }
        // The inclusive amount is net plus tax, for example 100 plus 13 gives 113.
        detail.setIncludeTaxAmount(detail.getAmount().add(detail.getTaxAmount()));
        setDiscountTax(detail, false);
        // The inclusive price is derived only when both quantity and price are present. Otherwise
        // includeTaxPrice is left untouched.
        if (StringUtils.isNotBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
            detail.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(detail.getIncludeTaxAmount(), new BigDecimal(detail.getQuantity()), isAllE(bill)).toPlainString());
        }
    }

    /**
     * The discount is taxed on its absolute value, so a negative discount amount still yields a
     * non-negative tax input. taxIncluded tells the calculation whether the discount includes tax.
     */
    private static void setDiscountTax(BillDetailVo detail, boolean taxIncluded) {
        if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
            detail.setDiscountTaxAmount(TaxCalcUtil.calTax(detail.getDiscountAmount().abs(), BigDecimal.ZERO, detail.getTaxRate(), taxIncluded));
        }
    }

    /**
     * 剩余可开金额
     */
    public static void setRemainAmount(BillDetailVo detail, BigDecimal amount) {
        // The caller decides the remaining amount. The value is stored without any check.
        detail.setRemainValidAmount(amount);
    }

    /**
     * 明细的扣除额：差额征税单据只有一行商品行，扣除额在商品行上，折扣行为0
     */
    public static BigDecimal getDeduction(BillVo bill, BillDetailVo detail) {
        // Lines whose property is 1 get zero. Every other line gets the full bill-level deduction,
        // and a missing deduction is converted by transDecimal.
        return detail.getLineProperty() == 1 ? BigDecimal.ZERO : BigDecimalUtil.transDecimal(bill.getDeduction());
    }

    /**
     * 差额征税的税额（含税）：(含税金额 - 扣除额) × 税率 / (1 + 税率)
     */
    public static BigDecimal getCETaxHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // toPlainString keeps the rate free of exponent notation, such as "1E-2", when it is
        // passed as text.
        return TaxCalcUtil.calTax(detail.getIncludeTaxAmount(), deduction, taxRate.toPlainString(), true);
    }

    /**
     * 差额征税的税额（不含税）：(金额 - 扣除额) × 税率
     */
    public static BigDecimal getCETaxBHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // Mirrors getCETaxHS but works from the net amount, with taxIncluded set to false.
        return TaxCalcUtil.calTax(detail.getAmount(), deduction, taxRate.toPlainString(), false);
    }

    /**
     * Either the deduction style or the all-electronic deduction style selects deduction-based
     * tax.
     */
    private static boolean isDeduction(BillVo bill) {
        return TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())
                || TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
    }

    private static boolean isAllE(BillVo bill) {
        // Either an all-electronic invoice type or an iselepaper value of "1" selects the rounding
        // that PriceHelper applies to these invoices.
        return InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
    }
}
