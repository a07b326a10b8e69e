package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    public static ApiResult validBillSeller(BillVo bill, DynamicObject seller,
                                            DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号不能为空",
                    "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }
        // In BILL mode the master-data seller name, when present, replaces the passed name. This
        // happens before the GBK and length checks, so those checks apply to the replacement.
        if (validType == ValidTypeEnum.BILL && null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
            bill.setSellerName(seller.getString("name"));
        }
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerName())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_64", "imc-sim-service"), bill.getBillNo(), bill.getSellerName()));
            }

            // The 100-byte GBK length limit applies only to tax invoice types. The same holds for
            // bank and address below.
            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerName()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_65", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerName(), 100));
            }
        } else {
            // A blank seller name passes for a plain BILL push unless auto-invoicing is set.
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]销方名称不能为空",
                        "BillValidaterHelper_66", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // Address and bank are filled from the invoice setting only in BILL mode and only when
        // blank. This is done before their checks below. A blank setting value yields "", which
        // still counts as blank.
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerAddressAndTel()) && null != sellerInvoiceSetting) {
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_67", "imc-sim-service"), bill.getBillNo(), bill.getSellerBankAndAccount()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_68", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerBankAndAccount(), 100));
            }
        } else {
            // Unlike address, a blank bank account fails only for auto-invoice bills, not for
            // INVOICE mode. Both are exempt when the type is all-e-invoice and the seller is on
            // the Lqpt channel.
            if (bill.getAutoInvoice() == 1) {
                if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]销方名称银行账号不能为空",
                            "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }

        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_70", "imc-sim-service"), bill.getBillNo(), bill.getSellerAddressAndTel()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_71", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerAddressAndTel(), 100));
            }
        } else {
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]销方地址电话不能为空",
                            "BillValidaterHelper_72", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }
        return ResponseVo.success("");
    }

    /**
     * 单据明细校验，并汇总明细金额与单据合计金额比对
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // A null or empty detail list is rejected before any setting is loaded.
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入",
                    "BillValidaterHelper_10", "imc-sim-service"), bill.getBillNo()));
        }
        ApiResult apiResult;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;

        int inx = 1;
        DynamicObject issueInvSetting;

        // BILL mode uses the org's issue setting, and other modes use the org's default setting.
        if (validType == ValidTypeEnum.BILL) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
        } else {
            issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
        }
        bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
        bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
        bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));

        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            if (validType == ValidTypeEnum.BILL) {
                // In BILL mode, row numbers are reassigned from the list position, starting at 0.
                detail.setDetailRowNo(i);
            }
            apiResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
            if (!apiResult.getSuccess()) {
                return apiResult;
            }
            if (null == detail.getGift() || detail.getGift() != true) {
                if (validType == ValidTypeEnum.BILL && null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
                    // 折扣拆成单独的折扣行插入到当前行之后
                    BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(),
                        detail.getTaxRate(), detail.getDiscountTaxAmount(), detail.getRevenueCode(),
                        detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                    discountLine.setTaxCodeId(detail.getTaxCodeId());
                    discountLine.setBillSourceId(detail.getBillSourceId());
                    // Row numbers follow list positions. After an insert, the next original row
                    // gets i + 2 at line 158, which matches its shifted index.
                    discountLine.setDetailRowNo(i + 1);
                    discountLine.setCoalTypeCode(detail.getCoalTypeCode());
                    // The discount line is inserted right after its source row, and i is advanced
                    // past it. So validBillDetail never sees it, and it is not split again. The
                    // loop bound re-reads size(), so rows after it are still visited.
                    bill.getBillDetail().add(i + 1, discountLine);
                    i = i + 1;
                    // Discount line amounts are added without the per-row 2-decimal rounding used
                    // at line 185. Only the final rounding at lines 199-201 applies to them.
                    totalAmount = totalAmount.add(discountLine.getAmount());
                    totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                    includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());

                    // The discount now lives on its own line, so it is cleared on the source row.
                    // Otherwise it would be counted twice, and a repeat run would split it again.
                    detail.setDiscountAmount(BigDecimal.ZERO);
                    detail.setDiscountTaxAmount(BigDecimal.ZERO);
                    detail.setDiscountRate("");
                }

                // Each row is rounded to 2 decimals before summing, so the total is the sum of
                // rounded rows. Example: two rows of 1.005 give 1.01 + 1.01 = 2.02, not
                // round(2.010) = 2.01.
                totalAmount = totalAmount.add(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                detail.setGoodsName(detail.getGoodsName().trim());
                // inx advances once per original row, gift or not, and never for inserted discount
                // lines. After a split, inx and i + 1 no longer match.
                inx++;
            } else {
                // Gift rows are kept out of all three totals, but they must carry a quantity.
                if (StringUtils.isBlank(detail.getQuantity())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString(" 第%d行赠品行数量不能为0",
                            "BillValidaterHelper_73", "imc-sim-service"), i + 1));
                }
                inx++;
            }
        }
        totalTaxAmount = totalTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        includeTaxAmount = includeTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        totalAmount = totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (validType == ValidTypeEnum.BILL) {
            if (bill.getIncludeTaxFlag() == 1) {
                // With tax included and no included-tax total given, the passed totalAmount is
                // taken as the tax-included total. The net amount is then derived from the detail
                // tax sum. Example: total 113 and detail tax 13 give includeTaxAmount 113 and
                // totalAmount 100.
                if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    bill.setIncludeTaxAmount(bill.getTotalAmount());
                    bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                }
                // A header total of zero skips its comparison. Only non-zero header values must
                // match the detail sums.
                if (!MathUtils.isZero(bill.getIncludeTaxAmount()) && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]明细合计含税金额与传入单据合计含税金额不一致",
                            "BillValidaterHelper_74", "imc-sim-service"), bill.getBillNo()));
                }
            }
            if (bill.getIncludeTaxFlag() == 0 && !MathUtils.isZero(bill.getTotalAmount()) && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入单据合计金额不一致",
                        "BillValidaterHelper_75", "imc-sim-service"), bill.getBillNo()));
            }
            if (!MathUtils.isZero(bill.getTotalTaxAmount()) && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计税额与传入单据合计税额不一致",
                        "BillValidaterHelper_76", "imc-sim-service"), bill.getBillNo()));
            }
            // After BILL validation the header totals are always replaced by the rounded detail
            // sums.
            bill.setTotalAmount(totalAmount);
            bill.setTotalTaxAmount(totalTaxAmount);
            bill.setIncludeTaxAmount(includeTaxAmount);
            bill.setOriginalIncludeTaxAmount(includeTaxAmount);
        } else {
            // Outside BILL mode there is no zero exemption. All three header totals must equal the
            // detail sums exactly.
            if (bill.getTotalAmount().compareTo(totalAmount) != 0 || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0 ||
                bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入合计金额不一致",
                        "BillValidaterHelper_77", "imc-sim-service"), bill.getBillNo()));
            }
        }
        return ResponseVo.success("");
    }

    /**
     * Settings are grouped by tax number, and tax numbers with no setting are absent from the map.
     * Each group is sorted ascending by the string value of ischeck, and matchSalerAddrAndBank
     * receives them in that order.
     */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet) {
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
            String.join(",", "taxno", "invoiceaddr", "openuserbank", "filter_tag", "ischeck", "shop_no"),
            qFilter.toArray());
        Map<Object, List<DynamicObject>> settingMap = Stream.of(settings)
            .collect(Collectors.groupingBy(e -> e.get("taxno")));
        settingMap.forEach((k, v) -> v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        return settingMap;
    }

    public static void setSaleInfoByTaxNo(List<Map<String, Object>> bills, SaleAddrAndPayeeDTO saleAddrAndPayee) {
        // bills must be non-empty, because only bills.get(0) is matched. Its bank and address then
        // serve every bill.
        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // 只转换第一条单据，用来匹配销方地址和银行
        Map<String, Object> billMap = bills.get(0);
        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, billHead);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
        billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));
        for (Map<String, Object> bill : bills) {
            // Seller tax number and name are always overwritten, while bank and address are filled
            // only when blank.
            bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
            bill.put("salername", saleAddrAndPayee.getSaleName());
            if (StringUtils.isBlank(bill.get("salerbank"))) {
                bill.put("salerbank", billHead.getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.get("saleraddr"))) {
                bill.put("saleraddr", billHead.getString("saleraddr"));
            }
        }
    }

    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Any exception is only logged at info level. Bills handled before the failure keep their
        // filled values, and the rest stay unchanged.
        try {
            Set<String> taxNoSet = new HashSet<>(bills.size());
            for (BillVo bill : bills) {
                taxNoSet.add(bill.getSellerTaxpayerId());
            }
            Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s", SerializationUtils.toJsonString(settingByTaxNo), SerializationUtils.toJsonString(taxNoSet)));
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            for (BillVo billVo : bills) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                // Each BillVo is matched on a fresh copy, and only blank bank or address values
                // are copied back to it.
                DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(billVo.getSellerTaxpayerId(), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
                if (StringUtils.isBlank(billVo.getSellerBankAndAccount())) {
                    billVo.setSellerBankAndAccount(bill.getString("salerbank"));
                }
                if (StringUtils.isBlank(billVo.getSellerAddressAndTel())) {
                    billVo.setSellerAddressAndTel(bill.getString("saleraddr"));
                }
            }
        } catch (Exception e) {
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }
    }

    public static void setSaleInfo(DynamicObject bill) {
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // The bill itself goes to the matcher, so nothing here limits its changes to blank fields.
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }
}
