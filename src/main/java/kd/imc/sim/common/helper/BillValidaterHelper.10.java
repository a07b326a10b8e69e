package kd.imc.sim.common.helper;
import com.google.common.collect.ImmutableSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceCheckService;

/**
 * 单据校验辅助类
 */
public class BillValidaterHelper {

    /**
     * 校验企业通用字段[规格、计量单位], 超字节数配置 fieldToLong
     */
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int lineNo, DynamicObject issueInvSetting) {
        // This uses the same rules as checkSpecificationAndUnitAndRemark for specification and
        // units, but it does not check the line remark.
        String invoiceType = bill.getInvoiceType();

        // 规格型号
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_111",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, detail.getSpecification()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大40位
                if (String.valueOf(detail.getSpecification()).length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setSpecification(detail.getSpecification().substring(0, 40));
                } else if (String.valueOf(detail.getSpecification()).length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getSpecification(), 40));
                }
            } else {
                // 非全电以字节计算, 最大40位
                if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
                } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getSpecification(), 40));
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_113",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, detail.getUnits()));
            }
            // Units on all-E invoices are counted in characters, and on other types in GBK bytes,
            // both against a limit of 22.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大22位
                if (detail.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_114", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getUnits(), 22));
                }
            } else {
                // 非全电以字节计算, 最大22位
                if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_115", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getUnits(), 22));
                }
            }
        }
    }

    /**
     * 校验机动车明细行, 调用已有的校验入口, 校验异常转为 MsgException
     * @param bill 单据信息
     * @param detail 待校验明细项
     * @param lineNo 待校验明细项行号
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int lineNo) {
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        String lineProperty = String.valueOf(detail.getLineProperty());
        String quantity = detail.getQuantity();
        String price = detail.getPrice();
        String units = detail.getUnits();
        // Any exception from the shared vehicle check is rethrown as a MsgException with
        // BILL_PUSH_ITEM_ERROR. Only its message is kept; the original exception is not attached
        // as the cause.
        try {
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, lineProperty, lineNo, quantity, price, units);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * 校验企业通用字段[规格、计量单位、行备注], 超字节数配置 fieldToLong
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int lineNo, DynamicObject issueInvSetting, BillDetailVo billDetailVo) {
        // Mutates billDetailVo in place: with the split setting, an over-long specification, unit
        // or line remark is replaced by its truncated value on the caller's object. Each field is
        // checked only when it is not blank, and blank fields pass untouched.
        String invoiceType = bill.getInvoiceType();

        // 规格型号
        if (StringUtils.isNotBlank(billDetailVo.getSpecification())) {
            // The GBK check runs before any length check, so a value with non-GBK characters
            // always throws, even when the setting is to truncate.
            if (!GBKUtils.checkValidGbk(billDetailVo.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_111",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getSpecification()));
            }
            // The limit depends on invoice type. For all-E invoices the specification is counted
            // in characters; otherwise it is counted in GBK bytes, where a Chinese character takes
            // 2 bytes. For example, 25 Chinese characters pass as 25 characters on an all-E
            // invoice, but they are 50 bytes on other types, so the split setting cuts them to 40
            // bytes and the hint setting throws.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大40位
                if (billDetailVo.getSpecification().length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setSpecification(billDetailVo.getSpecification().substring(0, 40));
                } else if (billDetailVo.getSpecification().length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_116", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getSpecification(), 40));
                }
            } else {
                // 非全电以字节计算, 最大40位
                if (GBKUtils.getGBKLength(billDetailVo.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setSpecification(GBKUtils.cutGBKString(billDetailVo.getSpecification(), 40));
                } else if (GBKUtils.getGBKLength(billDetailVo.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getSpecification(), 40));
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(billDetailVo.getUnits())) {
            if (!GBKUtils.checkValidGbk(billDetailVo.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_113",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getUnits()));
            }
            // Units follow the same rule with a limit of 22: characters for all-E invoices, GBK
            // bytes for other types. If fieldtolong is neither the split value nor the hint value,
            // an over-long unit passes unchanged.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大22位
                if (billDetailVo.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setUnits(billDetailVo.getUnits().substring(0, 21));
                } else if (billDetailVo.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_114", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getUnits(), 22));
                }
            } else {
                // 非全电以字节计算, 最大22位
                if (GBKUtils.getGBKLength(billDetailVo.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setUnits(GBKUtils.cutGBKString(billDetailVo.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(billDetailVo.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_115", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getUnits(), 22));
                }
            }
        }
        // 行备注
        if (StringUtils.isNotBlank(billDetailVo.getLineRemark())) {
            // GBK编码
            if (!GBKUtils.checkValidGbk(billDetailVo.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_117",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getLineRemark()));
            }
            // The line remark is always counted in GBK bytes with a limit of 100, whatever the
            // invoice type. For example, 60 Chinese characters are 120 bytes and exceed the limit.
            if (GBKUtils.getGBKLength(billDetailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // The split setting truncates the remark here. The hint setting throws in the next
                // branch. Any other setting value leaves an over-long remark as it is.
                billDetailVo.setLineRemark(GBKUtils.cutGBKString(billDetailVo.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(billDetailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // 企业通用配置中 超字节数 配置 为 超限提示
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]超过最大字节数[%4$s]",
                                "BillValidaterHelper_118", "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getLineRemark(), 100));
            }
        }
    }

    /**
     * 校验商品名称: 不能为空、GBK编码及长度
     */
    private static void checkGoodsName(BillVo bill, BillDetailVo billDetailVo, int lineNo) {
        // 商品名称
        if (StringUtils.isBlank(billDetailVo.getGoodsName())) {
            // A blank goods name is always rejected. The GBK and length checks below only run for
            // a non-blank name.
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                            "BillValidaterHelper_119",
                            "imc-sim-service", new Object[]{}),
                            bill.getBillNo(), lineNo));
        }
        if (StringUtils.isNotBlank(billDetailVo.getGoodsName())) {
            // GBK编码
            if (!GBKUtils.checkValidGbk(billDetailVo.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_88",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getGoodsName()));
            }
            // 拼接为 *简称*商品名称
            String tempGoodsName = "*" + billDetailVo.getRevenueName() + "*" + billDetailVo.getGoodsName();
            // 全电 100 个字符
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // All-E invoices are identified here by the ALL_E_SPECIAL and ALL_E_NORMAL type
                // codes. For them only the bare goods name is limited, to 100 characters, and the
                // revenue name is not counted.
                if (billDetailVo.getGoodsName() != null && billDetailVo.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_139", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getGoodsName(), 100));
                }
                // 非全电 92 个字节
            } else if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细简称+商品名称[%3$s]超过最大字节数[%4$s]",
                                "BillValidaterHelper_120", "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), lineNo, tempGoodsName, 92));
            }
        }
    }

    /**
     * 补齐发票分类代码 19位
     */
    private static String paddingRevenueCode(String revenueCode) {
        // A blank code yields an empty string rather than 19 zeros.
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        // Codes of 19 or more characters are returned unchanged and are never cut.
        if (revenueCode.length() >= 19) {
            return revenueCode;
        } else {
            // Appends one "0" per call until the length reaches 19. For example, a 7-character
            // code becomes that code followed by 12 zeros.
            return paddingRevenueCode(revenueCode + "0");
        }
    }

    /**
     * 是否检测金额合计一致性
     */
    private static boolean isCheckAmountDiff001(BillVo bill) {
        // AR开票来源的单据不检测
        if (CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource())) {
            // Bills from AR issuing are never checked, whatever the config value is.
            return false;
        }
        // sim_bill_save_check_amount 未配置时检测
        String billSaveAmountCheck = ImcConfigUtil.getValue("sim_bill_save_check_amount", bill.getSellerTaxpayerId());
        // The check runs only when sim_bill_save_check_amount is blank for this seller. Any
        // non-blank value, including "0", turns it off.
        return StringUtils.isBlank(billSaveAmountCheck);
    }

    /**
     * 是否检测税额合计一致性
     */
    private static boolean isCheckTaxDiff006(BillVo bill) {
        // This has the opposite default to the amount check: the tax check is off unless enabled.
        String billSaveTaxCheck = ImcConfigUtil.getValue("sim_bill_save_check_tax", bill.getSellerTaxpayerId());
        // True only when the value is exactly "1". A missing value or any other value means no
        // check.
        return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
    }

    /**
     * 依据 减税类型校验 减税类型字段不为空时候，发票的特殊票种字段为空或为 差额征收（E06）
     *
     * @param invoiceDTO
     */
    public static void checkReductionTaxType(BillVo invoiceDTO) {
        //如果减除类型字段不为空，则校验减除类型字段
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            //定义减除类型字段的值
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            // An empty reduction type skips all checks. A non-empty one must be one of the listed
            // codes, and this is checked before the special type, so an unlisted code reports
            // REDUCTIONTAXTYPE_ERROR even if the special type is also wrong.
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            // An empty special type accepts any listed reduction type. A non-empty special type
            // must be exactly E06.
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType())) {
                //特殊票种不为空时，只有 E06 才能选择减除类型
                if (!"E06".equals(invoiceDTO.getSpecialType())) {
                    throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
                }
            }
        }
    }
}
