/*
 * Validates invoice request data before it is accepted: pushed original bills with their detail
 * lines, older bills for batch and merge-rule consistency, and buyer and seller fields for the
 * issuing and QuickRed entry points. For new bills, the public entry runs the field checks first
 * and the pattern checks second. The field checks also query sim_original_bill for a duplicate.
 * Running them first means the pattern checks can rely on each bill already having a non-empty
 * detail list. Every method stops at the first problem it finds and returns null when everything
 * passes: the String-returning ones give a localized message, and the ApiResult-returning ones
 * wrap a failure from ResponseVo.fail. The class holds no state, so its static methods can be
 * called in any order.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.BillDetailNewVo;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 原始单据验证Helper类
 *
 */
public class OriginalBillValidateHelper {


    /**
     * 校验BillNewVo参数及规则
     * @param billNewVos 单据列表
     * @return {@link ApiResult}
     */
    public static ApiResult dealValidateBillNewVoMethod(List<BillNewVo> billNewVos) {

        // Field checks run first. They reject a bill whose detail list is null or empty, and the
        // pattern check below iterates that list without its own null test. They also perform the
        // duplicate lookup in sim_original_bill.
        String errorMsg = dealCheckBillNewVoParamMethod(billNewVos);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
        }

        // Reached only when every bill has passed the field checks. Both steps fail with the same
        // error code, so a caller can tell them apart only by the message.
        errorMsg = dealCheckBillMatchRuleMethod(billNewVos);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
        }

        // Null means valid, so callers must treat a null result as success rather than as a
        // missing response.
        return null;
    }

    /**
     * 校验BillNewVo参数基本类型
     * @param billNewVos 单据列表
     * @return 错误信息
     */
    private static String dealCheckBillNewVoParamMethod(List<BillNewVo> billNewVos) {
        // Collects the distinct batch numbers across the whole list so that, after the loop, a
        // request mixing batches can be rejected.
        Set<String> batchNoSet = new HashSet<>(8);
        for (BillNewVo billNewVo : billNewVos) {

            // The source system code is optional, but when present its length must be 2 to 50
            // characters: "A" fails and "AB" passes. The same code later narrows the duplicate
            // lookup.
            String businessSystemCode = billNewVo.getBusinessSystemCode();
            if (StringUtils.isNotBlank(businessSystemCode)) {
                if (businessSystemCode.length() < 2 || businessSystemCode.length() > 50) {
                    return ResManager.loadKDString("来源业务系统简称长度限制范围[2-50]个字符！",
                            "OriginalBillValidateHelper_0", "imc-sim-service");
                }
            }

            // Batch number and bill number are both required and capped at 50 characters. Together
            // they form the key of the duplicate lookup below, so they are checked before it runs.
            String batchNo = billNewVo.getBatchNo();
            if (StringUtils.isBlank(batchNo)) {
                return ResManager.loadKDString("批次号不能为空！", "OriginalBillValidateHelper_1",
                        "imc-sim-service");

            } else if (batchNo.length() > 50) {
                return ResManager.loadKDString("批次号长度不能够超过50个字符！", "OriginalBillValidateHelper_2",
                        "imc-sim-service");
            }

            String billNo = billNewVo.getBillNo();
            if (StringUtils.isBlank(billNo)) {
                return ResManager.loadKDString("单据编号不能为空！", "OriginalBillValidateHelper_3",
                        "imc-sim-service");

            } else if (billNo.length() > 50) {
                return ResManager.loadKDString("单据编号长度不能够超过50个字符！", "OriginalBillValidateHelper_4",
                        "imc-sim-service");
            }

            //验证如果单据已经存在，则报错
            QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("billno", "=", billNo).and("validstate", "=", "2");
            // Without a source system code, the lookup matches a bill in state 2 with this batch
            // and bill number from any source system. The same pair pushed by two systems
            // therefore clashes unless each one sends its code.
            if (StringUtils.isNotBlank(businessSystemCode)) {
                qFilter = qFilter.and("systemsource", "=", businessSystemCode);
            }

            // A non-null result means a bill with this batch and bill number is already stored in
            // state 2, and the message names both values.
            DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill", qFilter.toArray());
            if (originalBill != null) {
                return String.format(ResManager.loadKDString("当前批次号:%1$s，下的订单号:%2$s数据已存在！", "OriginalBillValidateHelper_5",
                        "imc-sim-service"), batchNo, billNo);
            }

            // Only the presence of the total amount is checked; its value is never compared with
            // the detail lines.
            BigDecimal totalAmount = billNewVo.getTotalAmount();
            if (totalAmount == null) {
                return ResManager.loadKDString("单据价税合计总金额不能为空！", "OriginalBillValidateHelper_6",
                        "imc-sim-service");
            }

            // A null count and a zero count produce the same "cannot be empty" message. A non-zero
            // value is compared with the real detail count further down.
            Integer totalRows = billNewVo.getTotalRows();
            if (totalRows == null || totalRows == 0) {
                return ResManager.loadKDString("单据合计明细行数不能为空！", "OriginalBillValidateHelper_7",
                        "imc-sim-service");
            }

            // The two organization codes are optional but capped at 20 characters when non-blank.
            // Lengths are String.length() values, so each Chinese character counts as one.
            String applyOrgCode = billNewVo.getApplyOrgCode();
            if (StringUtils.isNotBlank(applyOrgCode) && applyOrgCode.length() > 20) {
                return ResManager.loadKDString("单据提交的组织编码长度不能够超过20个字符！", "OriginalBillValidateHelper_8",
                        "imc-sim-service");
            }

            String invoiceOrgCode = billNewVo.getInvoiceOrgCode();
            if (StringUtils.isNotBlank(invoiceOrgCode) && invoiceOrgCode.length() > 20) {
                return ResManager.loadKDString("单据开票的组织编码长度不能够超过20个字符！", "OriginalBillValidateHelper_9",
                        "imc-sim-service");
            }

            // Phone numbers and bank accounts of both parties are capped at 30 characters here,
            // which is wider than the 20-character phone limit used by the buyer and seller checks
            // further down.
            String sellerTelephone = billNewVo.getSellerTelephone();
            if (StringUtils.isNotBlank(sellerTelephone) && sellerTelephone.length() > 30) {
                return ResManager.loadKDString("销方电话长度不能够超过30个字符！", "OriginalBillValidateHelper_10",
                        "imc-sim-service");
            }


            String sellerAccountNumber = billNewVo.getSellerAccountNumber();
            if (StringUtils.isNotBlank(sellerAccountNumber) && sellerAccountNumber.length() > 30) {
                return ResManager.loadKDString("销方银行账号长度不能够超过30个字符！", "OriginalBillValidateHelper_11",
                        "imc-sim-service");
            }

            String buyerTelephone = billNewVo.getBuyerTelephone();
            if (StringUtils.isNotBlank(buyerTelephone) && buyerTelephone.length() > 30) {
                return ResManager.loadKDString("购买方电话长度不能够超过30个字符！", "OriginalBillValidateHelper_12",
                        "imc-sim-service");
            }

            String buyerAccountNumber = billNewVo.getBuyerAccountNumber();
            if (StringUtils.isNotBlank(buyerAccountNumber) && buyerAccountNumber.length() > 30) {
                return ResManager.loadKDString("购买方银行账号长度不能够超过30个字符！", "OriginalBillValidateHelper_13",
                        "imc-sim-service");
            }

            // Issuer, cashier and reviewer are each capped at 10 characters when given: a
            // 10-character name passes and an 11-character one fails.
            String issuer = billNewVo.getIssuer();
            if (StringUtils.isNotBlank(issuer) && issuer.length() > 10) {
                return ResManager.loadKDString("开票人长度不能够超过10个字符！", "OriginalBillValidateHelper_14",
                        "imc-sim-service");
            }

            String cashier = billNewVo.getCashier();
            if (StringUtils.isNotBlank(cashier) && cashier.length() > 10) {
                return ResManager.loadKDString("收款人长度不能够超过10个字符！", "OriginalBillValidateHelper_15",
                        "imc-sim-service");
            }

            String reviewer = billNewVo.getReviewer();
            if (StringUtils.isNotBlank(reviewer) && reviewer.length() > 10) {
                return ResManager.loadKDString("复核人长度不能够超过10个字符！", "OriginalBillValidateHelper_16",
                        "imc-sim-service");
            }

            // A bill must carry at least one detail line. This guard also protects both the detail
            // loop here and the one in dealCheckBillMatchRuleMethod.
            List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
            if (billDetailNewVoList == null || billDetailNewVoList.isEmpty()) {
                return String.format(ResManager.loadKDString("当前订单号:%s，不含有任何单据明细数据！", "OriginalBillValidateHelper_17",
                        "imc-sim-service"), billNo);
            }

            // The Integer is unboxed for comparison with size(), so the values compare
            // numerically. A count of 3 with 2 detail lines fails. A negative count passes the
            // earlier check but always fails here, because the list holds at least one line.
            if (totalRows != billDetailNewVoList.size()) {
                return String.format(ResManager.loadKDString("当前订单号:%s，合计明细行数与实际单据明细数量不一致！", "OriginalBillValidateHelper_18",
                        "imc-sim-service"), billNo);
            }

            // Detail lines are checked in list order, and the first bad line ends validation. The
            // messages do not say which line failed.
            for(BillDetailNewVo billDetailNewVo : billDetailNewVoList) {
                String lineId = billDetailNewVo.getLineid();
                if (StringUtils.isBlank(lineId)) {
                    return ResManager.loadKDString("单据明细的行号为空！", "OriginalBillValidateHelper_19",
                            "imc-sim-service");
                }

                // The line id must be a plain decimal integer. Integer.parseInt throws
                // NumberFormatException for anything else, such as "1a" or " 1", and such a
                // value is treated as out of range.
                int lineRow;
                try {
                    lineRow = Integer.parseInt(lineId);
                } catch (NumberFormatException e) {
                    lineRow = 0;
                }
                // Worked cases: "1" and "9999" pass, while "0", "-5" and "10000" fail. Line ids
                // are not checked for uniqueness or for being consecutive.
                if (lineRow < 1 || lineRow > 9999) {
                    return ResManager.loadKDString("单据明细的行号限制范围[1-9999]", "OriginalBillValidateHelper_20",
                            "imc-sim-service");
                }

                // The detail id is required and capped at 50 characters. Its allowed characters
                // are checked later by the pattern rules.
                String detailId = billDetailNewVo.getDetailId();
                if (StringUtils.isBlank(detailId)) {
                    return ResManager.loadKDString("业务系统明细id为空！", "OriginalBillValidateHelper_21",
                            "imc-sim-service");
                }
                if (detailId.length() > 50) {
                    return ResManager.loadKDString("业务系统明细id值长度超过50个字符！", "OriginalBillValidateHelper_22",
                            "imc-sim-service");
                }

                // A line property of 0 is the value reported as missing.
                if (billDetailNewVo.getLineProperty() == 0) {
                    return ResManager.loadKDString("行类型字段不能为空！", "OriginalBillValidateHelper_23",
                            "imc-sim-service");
                }
            }

            // Only a bill that passed every check above reaches this point, so after the loop the
            // set holds the batch numbers of the whole list.
            batchNoSet.add(batchNo);
        }

        // Batch quantity is read from the first bill only, so the list must be non-empty, and
        // quantities on later bills are never consulted.
        Integer batchQuantity = billNewVos.get(0).getBatchQuantity();
        // Once a single batch is enforced, the quantity is checked against the number of bills
        // (the Integer is unboxed for the comparison). Quantity 3 with 3 bills passes, quantity 5
        // with 3 bills fails, 0 or a negative value fails, and a null quantity skips both checks.
        if (batchNoSet.size() > 1) {
            return ResManager.loadKDString("不允许出现多个不同批次号订单！", "OriginalBillValidateHelper_24",
                    "imc-sim-service");

        } else if (batchNoSet.size() == 1 && batchQuantity != null && batchQuantity <= 0) {
            return ResManager.loadKDString("当前批次号下，数量必须大于0！", "OriginalBillValidateHelper_35",
                    "imc-sim-service");

        }
        if (batchQuantity != null && batchQuantity > 0) {
            if (batchQuantity != billNewVos.size()) {
                return ResManager.loadKDString("同一批次号，单据数量不一致！", "OriginalBillValidateHelper_25",
                        "imc-sim-service");
            }
        }
        return null;
    }

    /**
     * 校验BillVo参数基本类型
     *
     * @param bills 单据列表
     * @return 错误信息
     */
    public static String dealCheckBillVoMethod(List<BillVo> bills) {
        // Only consistency across the list is tested here. Blank batch numbers are ignored, so a
        // mix of one batch number and blanks passes.
        Set<String> batchNoSet = new HashSet<>(8);
        Set<Integer> autoMergeSet = new HashSet<>(8);
        for (BillVo billVo : bills) {
            String batchNo = billVo.getBatchNo();
            if (StringUtils.isNotBlank(batchNo)) {
                batchNoSet.add(batchNo);
            }
            // Every bill's merge-rule value goes into the set, so two bills with different values,
            // such as 0 and 1, are rejected.
            int autoMerge = billVo.getAutoMerge();
            autoMergeSet.add(autoMerge);
        }

        String errorMsg = null;
        if (batchNoSet.size() > 1) {
            errorMsg = ResManager.loadKDString("不允许出现多个不同批次号订单！", "OriginalBillValidateHelper_24",
                    "imc-sim-service");

        }

        // This check runs after the batch check and assigns the same variable, so when both
        // conflicts occur only the merge-rule message is returned.
        if (autoMergeSet.size() > 1) {
            errorMsg = ResManager.loadKDString("不允许出现多种合并规则！", "OriginalBillValidateHelper_34",
                    "imc-sim-service");

        }
        // Null means the list is consistent, which includes an empty list.
        return errorMsg;

    }

    /**
     * 校验单据参数是否符合规则
     * @param billNewVos 单据列表
     * @return 错误信息
     */
    private static String dealCheckBillMatchRuleMethod(List<BillNewVo> billNewVos) {
        // Each code may contain only ASCII letters, digits, underscore and hyphen. Blank values
        // are skipped by checkIsMatchRule, so optional codes such as the contract number pass when
        // absent.
        for (BillNewVo billNewVo : billNewVos) {
            String businessSystemCode = billNewVo.getBusinessSystemCode();
            // Example: "ERP_01-a" matches, while "ERP 01" or a code containing a Chinese character
            // fails.
            boolean flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", businessSystemCode);
            if (!flag) {
                return ResManager.loadKDString("来源业务系统不符合规则！", "OriginalBillValidateHelper_26",
                        "imc-sim-service");
            }

            String batchNo = billNewVo.getBatchNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", batchNo);
            if (!flag) {
                return ResManager.loadKDString("批次号不符合规则！", "OriginalBillValidateHelper_27",
                        "imc-sim-service");
            }

            String billNo = billNewVo.getBillNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", billNo);
            if (!flag) {
                return ResManager.loadKDString("单据编号不符合规则！", "OriginalBillValidateHelper_28",
                        "imc-sim-service");
            }

            String contractNo = billNewVo.getContractNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", contractNo);
            if (!flag) {
                return ResManager.loadKDString("单据对应合同编号不符合规则！", "OriginalBillValidateHelper_29",
                        "imc-sim-service");
            }

            String applyOrgCode = billNewVo.getApplyOrgCode();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", applyOrgCode);
            if (!flag) {
                return ResManager.loadKDString("单据提交的组织编码不符合规则！", "OriginalBillValidateHelper_30",
                        "imc-sim-service");
            }

            String invoiceOrgCode = billNewVo.getInvoiceOrgCode();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", invoiceOrgCode);
            if (!flag) {
                return ResManager.loadKDString("单据开票的组织编码不符合规则！", "OriginalBillValidateHelper_31",
                        "imc-sim-service");
            }


            // A blank invoice type is checked as "A01". The default applies only to this check and
            // is not written back to the bill.
            String invoiceType = billNewVo.getInvoiceType();
            if (StringUtils.isBlank(invoiceType)) {
                invoiceType = "A01";
            }
            flag = InvoiceTypeNewEnum.checkIsMatchInvoiceType(invoiceType);

            if (!flag) {
                return ResManager.loadKDString("发票类型参数未匹配到！", "OriginalBillValidateHelper_32",
                        "imc-sim-service");
            }

            // There is no null test on the detail list here. It relies on
            // dealCheckBillNewVoParamMethod having already rejected bills without details.
            List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
            for(BillDetailNewVo billDetailNewVo : billDetailNewVoList) {
                String detailId = billDetailNewVo.getDetailId();
                flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", detailId);
                if (!flag) {
                    return ResManager.loadKDString("业务系统明细id不符合规则！", "OriginalBillValidateHelper_33",
                            "imc-sim-service");
                }
            }

        }
        return null;
    }

    /**
     * Returns true when the text or the regex is blank, so every pattern rule applies only to
     * values that are present. The pattern is compiled anew on each call.
     */
    private static boolean checkIsMatchRule(String regex, String text) {
        // 空值不做规则校验
        if (StringUtils.isBlank(text) || StringUtils.isBlank(regex)) {
            return true;
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        // matches() requires the whole text to fit the pattern, so a valid prefix followed by a
        // space still fails.
        return matcher.matches();
    }

    /**
     * 处理校验购销方信息
     *
     * @param bill 单据VO
     * @return {@link ApiResult}
     */
    public static ApiResult dealValidateBuyerSellerInfo(BillVo bill) {

        String invoiceType = bill.getInvoiceType();
        // When InvoiceType.checkIsTaxInvoice returns true for this type, all buyer and seller
        // limits are skipped and the bill is accepted at once.
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }

        // Buyer fields are checked before seller fields, and the first breach is returned with its
        // own ApiErrCodeEnum code and message. Names are capped at 100 characters and taxpayer ids
        // at 20.
        String strValue = bill.getBuyerName();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
        }

        strValue = bill.getBuyerTaxpayerId();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
        }

        // The combined bank-and-account text is split by AddressSplitHelper into a bank part (the
        // key, up to 100 characters) and an account part (the value, up to 50). Each part is
        // checked on its own.
        strValue = bill.getBuyerBankAndAccount();
        if (StringUtils.isNotBlank(strValue)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(strValue);
            strValue = pairMap.getKey();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
            }
            strValue = pairMap.getValue();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
            }
        }

        // The combined address-and-phone text is split the same way, with the address part capped
        // at 100 characters and the phone part at 20. A 21-character phone part fails.
        strValue = bill.getBuyerAddressAndTel();
        if (StringUtils.isNotBlank(strValue)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(strValue);
            strValue = pairMap.getKey();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
            }
            strValue = pairMap.getValue();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
            }
        }

        // The seller checks mirror the buyer checks, with the same limits and the seller-specific
        // error codes.
        strValue = bill.getSellerName();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
        }

        strValue = bill.getSellerTaxpayerId();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
        }

        strValue = bill.getSellerBankAndAccount();
        if (StringUtils.isNotBlank(strValue)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(strValue);
            strValue = pairMap.getKey();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
            }
            strValue = pairMap.getValue();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
            }
        }

        strValue = bill.getSellerAddressAndTel();
        if ( StringUtils.isNotBlank(strValue)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(strValue);
            strValue = pairMap.getKey();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
            }
            strValue = pairMap.getValue();
            if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
            }
        }

        // Null means every buyer and seller field is within its limit.
        return null;
    }

    /**
     * Checks the buyer fields of an issue request, where bank, account, address and phone arrive
     * as separate values. The limits match the split parts in dealValidateBuyerSellerInfo. Only
     * invoice types "01" and "02" are accepted; any other value, including null, fails before any
     * field is checked.
     */
    public static ApiResult dealCheckBuyerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {
        String invoiceType = invoiceDTO.getInvoiceType();
        //目前只支持发票类型01和02
        ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01","02");
        if (!invoiceTypeSet.contains(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(),
                    ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
        }

        // Example: a 101-character buyer name fails with INVOICE_OPEN_BUYERNAME_CHECK, while a
        // blank one passes, because every field here is optional.
        String strValue = invoiceDTO.getBuyerName();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
        }

        strValue = invoiceDTO.getBuyerTaxpayerId();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
        }

        strValue = invoiceDTO.getBuyerBank();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
        }

        strValue = invoiceDTO.getBuyerBankAccount();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
        }

        strValue = invoiceDTO.getBuyerAddress();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
        }

        strValue = invoiceDTO.getBuyerTel();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
        }

        // Null means the type is supported and every buyer field fits.
        return null;
    }

    /**
     * Seller counterpart of dealCheckBuyerInfoByIssueInvoice: the same type gate and the same
     * limits, applied to the seller fields with seller error codes.
     */
    public static ApiResult dealCheckSellerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {

        String invoiceType = invoiceDTO.getInvoiceType();
        //目前只支持发票类型01和02
        ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01","02");
        if (!invoiceTypeSet.contains(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(),
                    ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
        }

        String strValue = invoiceDTO.getSellerName();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
        }

        strValue = invoiceDTO.getSellerTaxpayerId();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
        }

        strValue = invoiceDTO.getSellerBank();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
        }

        strValue = invoiceDTO.getSellerBankAccount();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
        }

        strValue = invoiceDTO.getSellerAddress();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
        }

        strValue = invoiceDTO.getSellerTel();
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
        }

        return null;
    }

    /**
     * Uses the same buyer limits as the issue-request check but has no invoice-type gate. The
     * parameter order puts the phone before the address, so callers must pass them in that order.
     */
    public static ApiResult dealCheckBuyerInfoByQuickRed(String buyerName, String buyerTaxpayerId, String buyerBank,
                                                         String buyerBankAccount, String buyerTel, String buyerAddress) {

        String strValue = buyerName;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
        }

        strValue = buyerTaxpayerId;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
        }

        strValue = buyerBank;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
        }

        strValue = buyerBankAccount;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
        }

        strValue = buyerAddress;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
        }

        strValue = buyerTel;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
        }

        return null;
    }

    /**
     * Seller counterpart of dealCheckBuyerInfoByQuickRed, with the same limits and the same
     * parameter order (phone before address).
     */
    public static ApiResult dealCheckSellerInfoByQuickRed(String sellerName, String sellerTaxpayerId, String sellerBank,
                                                          String sellerBankAccount, String sellerTel, String sellerAddress) {

        String strValue = sellerName;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
        }

        strValue = sellerTaxpayerId;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
        }

        strValue = sellerBank;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
        }

        strValue = sellerBankAccount;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 50) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
        }

        strValue = sellerAddress;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
        }

        strValue = sellerTel;
        if (StringUtils.isNotBlank(strValue) && strValue.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
        }

        // Null means every seller field fits its limit.
        return null;
    }

}
