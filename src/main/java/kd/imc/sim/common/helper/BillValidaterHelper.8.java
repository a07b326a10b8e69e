package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * Each field is copied only when the goods record holds a value for it, so a null field leaves
     * what the detail already had.
     */
    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegeflag"));
        }
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }

    /**
     * 单据明细校验
     *
     * @param bill 账单
     * @param detail 明细
     * @param i 第i笔
     * @param index 第i个明细
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType,
        DynamicObject issueInvSetting) {
        // A MsgException thrown anywhere in this block, including by the check helpers, is caught
        // at the end and returned as a failure result. Other runtime exceptions are not caught
        // here and reach the caller.
        try {
            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不能为空", "BillValidaterHelper_78",
                            "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行性质不支持", "BillValidaterHelper_79",
                            "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            // A blank id is allowed. A non-blank id must be at most 50 characters long and may
            // contain only letters, digits, underscore and hyphen.
            if (StringUtils.isNotBlank(detail.getBillSourceId()) && (detail.getBillSourceId().length() > 50
                || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                if (detail.getBillSourceId().length() > 50) {
                    // 单据号[{}]: 第[{}]行明细Id: [{}]超过最大长度[{}]
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号超过最大长度[%3$s]",
                                "BillValidaterHelper_80", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index, 50));
                } else {
                    // 单据号[{}]: 第[{}]行明细Id: [{}]传入不合法，只能包含数字、字符及下划线
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号传入不合法，只能包含数字、字符及下划线",
                                "BillValidaterHelper_81", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index));
                }
            }
            // The 200 limit is compared against GBKUtils.getGBKLength, not against the character
            // count.
            if (StringUtils.isNotBlank(detail.getLineRemark()) && (!GBKUtils.checkValidGbk(detail.getLineRemark())
                || GBKUtils.getGBKLength(detail.getLineRemark()).intValue() > 200)) {
                // 单据号{}: 第{}行明细行备注{} 包含非GBK编码或超过最大字节长度{}
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码或超过最大字节长度[%4$s]",
                            "BillValidaterHelper_82", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            checkGoodsName(bill, detail, index);
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);
            checkVehicleItem(bill, detail, i);
            checkTaxRate(bill, detail, index);
            checkPrivilegeFlag(bill, detail, index);

            // 金额、税额、折扣金额保留两位小数
            if (validType == ValidTypeEnum.BILL) {
                // Rounding happens before the discount is derived below, so the discount is
                // computed from the two-decimal amount. Null and zero values are skipped, since
                // setScale on null would throw.
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }

            // 带折扣属性的明细
            if (detail.getLineProperty() == 1) {
                // KDBizException is caught separately here because the outer catch handles only
                // MsgException.
                try {
                    checkDiscountRow(bill, detail, i, index, validType);
                } catch (KDBizException e) {
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                // 是否折扣行，如果是，对指定数据清空，同时对折扣金额和折扣率填充到对应行
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);
            }

            // 单价、数量属性
            checkAmountPriceQuanlity(bill, detail, index);

            // 折扣金额首先优先赋值,其次折扣率赋值
            if (validType == ValidTypeEnum.BILL) {
                // The rate is compared as text, so only "0" and "0E-10" count as zero. A value
                // such as "0.0" or "0%" goes on to the format check.
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate())
                        && !"0".equals(detail.getDiscountRate()))) {
                    // A nonzero discount amount takes precedence, and the rate is used only when
                    // no amount was given.
                    if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                        && (!"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate()))) {
                        if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                // 单据编号{}: 第{}行明细折扣率{}不合法
                                String.format(
                                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣率[%3$s]不合法",
                                        "BillValidaterHelper_83", "imc-sim-service",
                                        new Object[0]),
                                    bill.getBillNo(), index, detail.getDiscountRate()));
                        }
                        // 算出折扣金额
                        BigDecimal discountOriginal;
                        // A non-integer without "%" is taken as a fraction: amount 200.00 with
                        // "0.1" gives 20.00. An integer or a "%" value is divided by 100: "10" and
                        // "10%" both give 200.00*10/100 = 20.00, so "1" means 1%, not 100%.
                        if (!detail.getDiscountRate().contains("%") && !RegexUtil.isInteger(detail.getDiscountRate())) {
                            // 输入是个经过转换的值，不做除100处理
                            discountOriginal =
                                detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountOriginal = detail.getAmount()
                                .multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", "")))
                                .divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                        }
                        // The rate is cleared so that only the derived amount carries the discount
                        // from here on.
                        detail.setDiscountRate("");
                        detail.setDiscountAmount(discountOriginal);
                    }
                    // The absolute value is used so a negative discount is held to the same bound.
                    // Both errors are MsgExceptions and are turned into failures by the outer
                    // catch.
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            // 单据编号{}: 第{}行明细金额为0时，不能填写折扣
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，不能填写折扣", "BillValidaterHelper_84",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index));
                        }
                        // 单据编号{}: 第{}行明细折扣金额大于商品金额
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣金额大于商品金额", "BillValidaterHelper_85",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index));
                    }
                }
            }

            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // 不够19位，补全
                if (detail.getRevenueCode().length() <= 19) {
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }

                // An unknown code yields null and is rejected. A found code supplies the revenue
                // name and tax code id.
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    // 分类编码[{}]不正确
                    return ResponseVo
                        .fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码[%3$s]不正确", "BillValidaterHelper_86",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, detail.getRevenueCode()));
                }
                detail.setRevenueName(revenueCode.getString("simplename"));
                detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
            } else if (validType == ValidTypeEnum.INVOICE) {
                // 单据编号{}: 第{}行明细分类编码未传入或不正确
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码未传入或不正确",
                        "BillValidaterHelper_87", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }

            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // 商品名称校验
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    // 单据编号{}: 第{}行明细商品名称{}包含非GBK编码字符
                    return ResponseVo
                        .fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                                    "BillValidaterHelper_88", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                // Name format is "*revenueName*goodsName". A null revenue name is concatenated as
                // the text "null".
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();

                // For the two all-electronic types, only the goods name itself is limited, to 100
                // characters. Other types limit the combined name to 92 GBK bytes.
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                        // 单据编号{}: 第{}行明细商品名称{}超过最大字符数{}
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_139", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, gName, 100));
                    }
                } else {
                    // issueInvSetting is read only when the combined name exceeds 92, because &&
                    // short-circuits. With any other fieldtolong value, an over-long name passes
                    // unchanged.
                    if (GBKUtils.getGBKLength(gName).intValue() > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT
                        .getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        // The truncated combined name, including its "*revenueName*" prefix,
                        // replaces the goods name.
                        detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                    } else if (GBKUtils.getGBKLength(gName).intValue() > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT
                        .getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        // 单据编号{}: 第{}行明细商品名称{}超过最大字节数{}
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_89", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, gName, 92));
                    }
                }
            }

            // 差额征税发票 只能有一行
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource())) {
                // index is 1-based. A deduction bill may hold row 1 plus, at most, a discount row
                // at position 2. Bills from the "KINGDEE_FI" system source are exempt.
                if (index > 2 || (index == 2 && detail.getLineProperty() != 1)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        // 单据编号[%s]差额发票明细只能有一行
                        String.format(ResManager.loadKDString("单据编号[%s]差额发票明细只能有一行", "BillValidaterHelper_90",
                            "imc-sim-service", new Object[0]), bill.getBillNo()));
                }
            }

            // 1 marks a discount row and 2 a normal row. 0 was already rejected at the top.
            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                // 单据编号{}: 第{}行明细行性质不合法[1-折扣行，2-正常商品行]
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行性质不合法[1-折扣行，2-正常商品行]",
                            "BillValidaterHelper_91", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            if (bill.isNormalRowCheck()) {
                if (validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                    if (index <= 1) {
                        // 单据编号[%s]首行明细不能为折扣行
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]首行明细不能为折扣行",
                                "BillValidaterHelper_92", "imc-sim-service", new Object[0]),
                                bill.getBillNo()));
                    }
                    // Because index is 1-based, index - 2 is the previous row: index 3 reads list
                    // element 1, the second row. A discount row must directly follow a normal row.
                    if (bill.getBillDetail().get(index - 2).getLineProperty() != 2) {
                        // 单据编号[%s]为折扣行对应的被折扣行行性质不正确
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]为折扣行对应的被折扣行行性质不正确",
                                "BillValidaterHelper_93", "imc-sim-service", new Object[0]),
                                bill.getBillNo()));
                    }
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                // The incoming price is saved before setDetailHS or setDetailBHS runs.
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    // 传入含税
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    // 传入不含税
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                // A null tax is treated as zero so the check below and the rounding further down
                // do not fail on null.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                // 校验明细金额加税额与价税合计是否一致,不含税金额+税额=含税金额
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount())
                    .setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0) {
                    // compareTo ignores scale: 113.00 - 13.00 = 100.00 matches an amount of 100 or
                    // 100.00, while 99.99 fails.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        // 单据编号{}: 第{}行明细金额+税额与价税合计不一致
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额+税额与价税合计不一致",
                                "BillValidaterHelper_94", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index));
                }
            }

            // 负数单据不允许有折扣
            if (bill.getBillProperty() == -1) {
                // On a negative bill, any nonzero discount amount or any discount row is rejected.
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1) {
                    // 单据编号[%s]为负数单据，不允许有折扣行
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]为负数单据，不允许有折扣行",
                            "BillValidaterHelper_95", "imc-sim-service", new Object[0]),
                            bill.getBillNo()));
                }
            }
            // 两位小数
            detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            // From here on, the amount, tax and total must be non-null. With HALF_UP rounding,
            // 1.005 becomes 1.01.
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));

            // 征收方式
            checkZSFS(bill, detail, index);

            // 剩余价税合计或者不含税金额
            if (bill.getIncludeTaxFlag() == 1) {
                // 存入含税剩余金额
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                // 存入不含税剩余金额
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }
        } catch (MsgException msgException) {
            // The code and message of the MsgException are passed through unchanged in the failure
            // result.
            LOGGER.error(msgException.getErrorMsg(), msgException);
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        // Success carries an empty message. The detail may have been changed along the way:
        // rounding, derived discount, padded code, revenue name and truncated goods name.
        return ResponseVo.success("");
    }
}
