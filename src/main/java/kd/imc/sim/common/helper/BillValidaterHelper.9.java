package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detailVO, int firstLine) {
        // isExp is true for all-electronic invoices or when isElePaper is "1". It is passed on to
        // the price calculation.
        boolean isExp = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        String quantity = detailVO.getQuantity();
        String price = detailVO.getPrice();
        // If the amount is zero and the price or quantity is blank, nothing is derived. The same
        // holds when the amount is set and both are blank.
        if (MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isNotBlank(price)) {
            // With no amount given, it is derived from price × quantity rounded half-up to 2
            // places. Example: 3.333 × 3 = 9.999 gives 10.00.
            detailVO.setAmount(new BigDecimal(price).multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP));
        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isNotBlank(price)) {
            // The quantity's sign is forced to follow the amount, so a negative amount gets a
            // negative quantity before price × quantity is compared against it.
            detailVO.setQuantity(getQuantityByAmount(detailVO.getAmount(), quantity));
            BigDecimal mutiplyRst = new BigDecimal(detailVO.getQuantity()).multiply(new BigDecimal(price)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal diffRst = mutiplyRst.subtract(detailVO.getAmount()).abs();
            // The difference is only enforced when the bill asks for it. The tolerance is
            // InvoiceConstant.DIFF_01.
            if (bill.isCheckAmountDiff() && diffRst.compareTo(InvoiceConstant.DIFF_01) > 0) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品单价*数量[%3$s]与金额[%4$s]误差大于0.01", "BillValidaterHelper_96", "imc-sim-service"),
                        bill.getBillNo(), firstLine, mutiplyRst, detailVO.getAmount()));
            }
        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isBlank(price)) {
            try {
                detailVO.setQuantity(getQuantityByAmount(detailVO.getAmount(), quantity));
                BigDecimal price2 = PriceHelper.calcPriceOrNum(detailVO.getAmount(), new BigDecimal(detailVO.getQuantity()), isExp);
                detailVO.setPrice(price2.toPlainString());
            } catch (KDBizException ex) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "BillValidaterHelper_97", "imc-sim-service"), bill.getBillNo(), firstLine, ex.getMessage()));
            }

        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isBlank(quantity) && StringUtils.isNotBlank(price)) {
            try {
                BigDecimal quantity2 = UnitPriceHelper.calcNum(detailVO.getAmount(), new BigDecimal(price));
                detailVO.setQuantity(quantity2.toPlainString());
            } catch (KDBizException ex) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "BillValidaterHelper_97", "imc-sim-service"), bill.getBillNo(), firstLine, ex.getMessage()));
            }
        }
    }

    /**
     * Returns the quantity string with its sign matched to the amount. Example: amount -10 and "2"
     * give "-2"; amount 10 and "-2" give "2". A zero amount counts as non-positive, but callers
     * only pass non-zero amounts.
     */
    private static String getQuantityByAmount(BigDecimal amount, String quantity) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            if (quantity.startsWith("-")) {
                quantity = quantity.replaceFirst("-", "");
            }
        } else {
            if (!quantity.startsWith("-")) {
                quantity = "-".concat(quantity);
            }
        }
        return quantity;
    }

    /**
     * k is the zero-based row index used to find the previous row; firstLine is only used in
     * messages. Without the normal row check, parentDetail stays null and only the amount sign
     * rules apply.
     */
    private static void checkDiscountRow(BillVo billvo, BillDetailVo detailVO, int k, int firstLine, ValidTypeEnum validType) {
        boolean isNormalCheck = billvo.isNormalRowCheck();
        if (isNormalCheck && k == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]第一行不允许为折扣行", "BillValidaterHelper_98", "imc-sim-service"), billvo.getBillNo()));
        }
        BillDetailVo parentDetail = null;
        if (isNormalCheck) {
            // The row above is the one this discount applies to.
            parentDetail = billvo.getBillDetail().get(k - 1);
        }
        if (isNormalCheck && (parentDetail != null && parentDetail.getLineProperty() == 1)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行不能为折扣行", "BillValidaterHelper_99", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // This rule applies only to ValidTypeEnum.BILL validation.
        if (isNormalCheck && (parentDetail != null && validType == ValidTypeEnum.BILL && !MathUtils.isNullOrZero(parentDetail.getDiscountAmount()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行折扣金额不能有值", "BillValidaterHelper_100", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // A discount row must carry a strictly negative amount.
        if (MathUtils.isNullOrZero(detailVO.getAmount())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能为0", "BillValidaterHelper_101", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        if (detailVO.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于0", "BillValidaterHelper_102", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        if (isNormalCheck && (parentDetail != null && MathUtils.isNullOrZero(parentDetail.getAmount()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行金额不能为0", "BillValidaterHelper_103", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // For tax-inclusive bills the discount is measured against the previous row's
        // tax-inclusive amount, otherwise against its net amount. Both sides are compared as
        // absolute values.
        if (billvo.getIncludeTaxFlag() == 1 && parentDetail != null) {
            if (isNormalCheck && detailVO.getAmount().abs().compareTo(parentDetail.getIncludeTaxAmount().abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行", "BillValidaterHelper_104", "imc-sim-service"), billvo.getBillNo(), firstLine));
            }
        } else if (parentDetail != null && isNormalCheck && detailVO.getAmount().abs().compareTo(parentDetail.getAmount().abs()) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行", "BillValidaterHelper_104", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
    }

    private static void checkPrivilegeFlag(BillVo billvo, BillDetailVo detailVO, int firstLine) {
        // A row that does not claim the privilege may still carry the literal "普通零税率" content.
        if (detailVO.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detailVO.getPrivilegeContent()) && !"普通零税率".equals(detailVO.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不享受优惠不允许有享受优惠内容", "BillValidaterHelper_105", "imc-sim-service"),
                    billvo.getBillNo(), firstLine));
        }
        if (detailVO.getPrivilegeFlag() == 1 && StringUtils.isBlank(detailVO.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细享受优惠时享受优惠内容不能为空", "BillValidaterHelper_106", "imc-sim-service"),
                    billvo.getBillNo(), firstLine));
        }
        if (TaxUtils.isPurchaseInvoice(billvo.getSpecialType())) {
            // This is a string comparison, so "0.00" or "0.0" is rejected.
            if (!StringUtils.equals(detailVO.getTaxRate(), "0")) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行农产品收购发票的税率须为0", "BillValidaterHelper_107", "imc-sim-service"),
                        billvo.getBillNo(), firstLine));
            }
            if (!StringUtils.equals(detailVO.getPrivilegeContent(), "免税") || detailVO.getPrivilegeFlag() != 1) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行收购票商品必须为享受优惠政策和免税", "BillValidaterHelper_108", "imc-sim-service"),
                        billvo.getBillNo(), firstLine));
            }
        }
        // Under the reduced taxation style, the rate check runs before the content check. A row
        // with the right content but the wrong rate gets the rate message first.
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(billvo.getTaxationStyle())) {
            if ("按5%简易征收减按1.5%计征".equals(detailVO.getPrivilegeContent()) && !"0.015".equals(detailVO.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015", "BillValidaterHelper_146", "imc-sim-service"));
            }
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(detailVO.getPrivilegeContent())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税，优惠政策必须是按5%简易征收减按1.5%计征", "BillValidaterHelper_147", "imc-sim-service"));
            }
        }
    }

    private static void checkTaxRate(BillVo bill, BillDetailVo detailVO, int firstLine) {
        // A blank rate is rejected here before BillPushSetValueHelper.setDetailTaxRate is given
        // the row.
        if (StringUtils.isBlank(detailVO.getTaxRate())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细税率未传入", "BillValidaterHelper_109", "imc-sim-service"),
                    bill.getBillNo(), firstLine));
        }
        BillPushSetValueHelper.setDetailTaxRate(bill, detailVO, firstLine);
    }

    private static void checkZSFS(BillVo bill, BillDetailVo detailVO, int firstLine) {
        // The tax rate must be a numeric string at this point, or the BigDecimal constructor
        // throws.
        BigDecimal tempTaxRate = new BigDecimal(detailVO.getTaxRate());
        BigDecimal tempTax;
        String privilegeContent = detailVO.getPrivilegeContent();
        // On all-electronic invoices a 0.015 rate is accepted only with privilege flag 1 and the
        // ZzstsglEnum.TEN content.
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detailVO.getTaxRate()) && (detailVO.getPrivilegeFlag() != 1 || !ZzstsglEnum.TEN.getDescription().equals(detailVO.getPrivilegeContent()))) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("第%s行明细,税率为减按1.5,优惠政策必须为享受,优惠政策内容必须为按5%%简易征收减按1.5%%计征", "OriginalBillPluginControl_35", "imc-sim-service"), firstLine));
        }
        // Both the deduction style and the all-electronic deduction style take the deduction path.
        boolean cezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) || TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        BigDecimal diffTax;
        if (cezs) {
            BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, detailVO);
            LOGGER.info("BillPush 差额征税明细 原税额： " + detailVO.getTaxAmount());
            LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
            if (bill.getIncludeTaxFlag() == 1) {
                tempTax = BillPushSetValueHelper.getCETaxHS(detailVO, deduction, tempTaxRate);
            } else {
                tempTax = BillPushSetValueHelper.getCETaxBHS(detailVO, deduction, tempTaxRate);
            }
            // In the deduction styles the recomputed tax is compared with the stored tax amount.
            // The other branches compare amount + tax with the tax-inclusive amount.
            diffTax = tempTax.subtract(detailVO.getTaxAmount());
        } else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(privilegeContent)) {
            int hsbz = bill.getIncludeTaxFlag();
            if (0 == hsbz) {
                tempTax = ReducedHelper.calcTaxWithoutTax(privilegeContent, detailVO.getAmount());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            } else {
                tempTax = ReducedHelper.calcTaxWithTax(privilegeContent, detailVO.getIncludeTaxAmount());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            }
        } else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detailVO.getTaxRate()) && ZzstsglEnum.TEN.getDescription().equals(privilegeContent)) {
            if (0 == bill.getIncludeTaxFlag()) {
                tempTax = ReduceOnePoint5Helper.getTaxAmountBHS(detailVO.getAmount(), new BigDecimal(detailVO.getTaxRate()), detailVO.getRevenueCode());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            } else {
                tempTax = ReduceOnePoint5Helper.getTaxAmountHS(detailVO.getIncludeTaxAmount(), new BigDecimal(detailVO.getTaxRate()), detailVO.getRevenueCode());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            }
        } else {
            tempTax = TaxCalcUtil.calTax(detailVO.getAmount(), BigDecimal.ZERO, detailVO.getTaxRate(), false, 6);
            diffTax = detailVO.getAmount().add(tempTax).subtract(detailVO.getIncludeTaxAmount());
        }
        // The tax is still recomputed when the check is switched off, so errors thrown while
        // computing it can still surface.
        if (bill.isNotCheckTaxDiff()) {
            return;
        }
        if (diffTax.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额与税额计算有误，存在误差，请查正，商品名称[%3$s]，金额[%4$s]，税额[%5$s]!", "BillValidaterHelper_110", "imc-sim-service"),
                bill.getBillNo(), firstLine, detailVO.getGoodsName(), detailVO.getAmount().setScale(2, RoundingMode.HALF_UP),
                detailVO.getTaxAmount().setScale(2, RoundingMode.HALF_UP)));
        }
    }

}
