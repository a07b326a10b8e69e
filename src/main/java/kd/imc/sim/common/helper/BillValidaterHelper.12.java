package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static validators for bills before issuing. Each method stops at the first problem and reports
 * only that one.
 */
public class BillValidaterHelper {

    /**
     * 校验煤炭产品明细-煤炭类型代码和煤炭产品-煤炭质量相关信息
     */
    public static ApiResult checkCoalTypeCodeAndQuality(BillVo bill, boolean autoMergeOrAutoIssue) {
        // Sellers for which isLqptChannel is true skip every coal check. Their coal quality data
        // is left as it was, not cleared.
        if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
            return ResponseVo.success("");
        }
        // A bill property of -1 also returns success before any line is read, so its coal quality
        // is kept unchanged.
        if (-1 == bill.getBillProperty()) {
            return ResponseVo.success("");
        }
        //是否煤炭
        boolean isCoal = false;

        // The loop stops at the first bad line. The row in the message is 1-based, so index 0 is
        // reported as row 1.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            //判断该明细行是否属于煤炭商品
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
                isCoal = true;
                // The coal type code is required only for auto merge or auto issue. Otherwise a
                // blank code is accepted, but a filled one must still be in the allowed set below.
                if (autoMergeOrAutoIssue) {
                    //自动合并或自动开票时，煤炭类型代码必填
                    if (StringUtils.isEmpty(detail.getCoalTypeCode())) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭类型代码必填",
                                        "BillValidaterHelper_163", "imc-sim-service", new Object[]{}), bill.getBillNo(),
                                        (i + 1)));
                    }
                }

                if (StringUtils.isNotBlank(detail.getCoalTypeCode()) &&
                !CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭类型代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一",
                                    "BillValidaterHelper_164", "imc-sim-service", new Object[]{}), bill.getBillNo(),
                                    (i + 1)));
                }

            }
        }
        // This changes the caller's bill. It runs before the length checks, so a bill with no coal
        // lines never fails on coal quality fields.
        if (!isCoal) {
            //如果非煤炭，则删除煤炭质量信息
            bill.setCoalQuality(null);
        }
        // Each quality field may hold at most 10 characters. They are checked in the order heat,
        // dry total sulfur, volatile matter, and only the first one that is too long is reported.
        if (null != bill.getCoalQuality()) {
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getCoalHeat())
                    && bill.getCoalQuality().getCoalHeat().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息每千克煤炭发热量(千卡)长度不能超过10个字符",
                                "BillValidaterHelper_175", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getTotalSulfurInDry())
                    && bill.getCoalQuality().getTotalSulfurInDry().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息干基全硫长度不能超过10个字符",
                                "BillValidaterHelper_176", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getDryAshFreeVolatileMatter())
                    && bill.getCoalQuality().getDryAshFreeVolatileMatter().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息干燥无灰基挥发分长度不能超过10个字符",
                                "BillValidaterHelper_177", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
        }
        return ResponseVo.success("");
    }

    /**
     * 效验数电发票购销方长度
     */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject originBillDynamicObject) {
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        // 纸票不控制
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }
        String billNo = originBillDynamicObject.getString("billno");
        String buyerName = originBillDynamicObject.getString("buyername");
        // 数电票购方名称长度作校验，超出，阻止开票
        if (StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
            // The limit is passed as the third format argument. If a limit changes, change it both
            // in the check and in the message.
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_165", "imc-sim-service", new Object[]{}),billNo,buyerName,100);
            return errorMsg;
        }
        String buyerTaxNo = originBillDynamicObject.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方税号[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_166", "imc-sim-service", new Object[]{}),billNo,buyerTaxNo,20);
            return errorMsg;
        }
        String buyerBankAndAccount = originBillDynamicObject.getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBankAndAccount)) {
            // The limits apply to the two split parts, not to the combined string. The bank name
            // may be at most 100 characters and the account at most 50, so a 120-character
            // combined value passes when both parts fit.
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
            String buyerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerBankName) && buyerBankName.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方开户行名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_167", "imc-sim-service", new Object[]{}),billNo,buyerBankName,100);
                return errorMsg;
            }
            String buyerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerBankNo) && buyerBankNo.length() > 50) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_56", "imc-sim-service", new Object[]{}),billNo,buyerBankNo,50);
                return errorMsg;
            }
        }
        String buyerAddressAndTel = originBillDynamicObject.getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddressAndTel)) {
            // Address and phone are split in the same way. The address may be at most 100
            // characters and the phone at most 20.
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(buyerAddressAndTel);
            String buyerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方地址[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_168", "imc-sim-service", new Object[]{}),billNo,buyerAddress,100);
                return errorMsg;
            }
            String buyerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerTel) && buyerTel.length() > 20) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_60", "imc-sim-service", new Object[]{}),billNo,buyerTel,20);
                return errorMsg;
            }
        }
        String sellerName = originBillDynamicObject.getString("salername");
        if (StringUtils.isNotBlank(sellerName) && sellerName.length() > 100) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_169", "imc-sim-service", new Object[]{}),billNo,sellerName,100);
            return errorMsg;
        }
        String sellerTaxNo = originBillDynamicObject.getString("salertaxno");
        if (StringUtils.isNotBlank(sellerTaxNo) && sellerTaxNo.length() > 20) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方税号[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_170", "imc-sim-service", new Object[]{}),billNo,sellerTaxNo,20);
            return errorMsg;
        }
        String sellerBankAndAccount = originBillDynamicObject.getString("salerbank");
        if (StringUtils.isNotBlank(sellerBankAndAccount)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(sellerBankAndAccount);
            String sellerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerBankName) && sellerBankName.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方开户行名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_171", "imc-sim-service", new Object[]{}),billNo,sellerBankName,100);
                return errorMsg;
            }
            String sellerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerBankNo) && sellerBankNo.length() > 50) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_172", "imc-sim-service", new Object[]{}),billNo,sellerBankNo,50);
                return errorMsg;
            }
        }
        String sellerAddressAndTel = originBillDynamicObject.getString("saleraddr");
        if (StringUtils.isNotBlank(sellerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(sellerAddressAndTel);
            String sellerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerAddress) && sellerAddress.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方地址[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_173", "imc-sim-service", new Object[]{}),billNo,sellerAddress,100);
                return errorMsg;
            }
            String sellerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerTel) && sellerTel.length() > 20) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_174", "imc-sim-service", new Object[]{}),billNo,sellerTel,20);
                return errorMsg;
            }
        }
        return null;
    }
}
