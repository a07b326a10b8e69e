/*
 * Validates invoice data before issuing, in two styles. The check*Params and checkExtraItems
 * methods return the first error message or an empty string. The item, deduction and special-type
 * checks throw KDBizException or MsgException instead. checkParams builds on checkBaseParams; the
 * others take a DynamicObject invoice or a BaseInvoice model, and each stops at the first problem
 * found.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票数据校验：check*Params 返回错误信息（通过时为空串），其余校验不通过时抛出异常
 */
public class InvoiceCheckService {

    /**
     * 单据错误提示模板：单据编号、错误信息
     */
    public static String BILL_ERROR_TEMPLATE() {
        // A method rather than a constant, so the localized text is loaded on each call; the
        // placeholders are the bill number and then the message.
        return ResManager.loadKDString("单据编号[%1$s]%2$s", "InvoiceCheckService_18", "imc-sim-service");
    }

    /**
     * 基础信息：发票种类、开票类型、销方税号、购方名称，税控发票校验设备编号
     *
     * @param checkDevice 是否校验设备
     */
    public static String checkBaseParams(DynamicObject invoice, boolean checkDevice) {
        // Checks run in a fixed order and return the first failure, so an invoice missing both
        // type and buyer reports only the type.
        if (StringUtils.isBlank(invoice.getString("invoicetype"))) {
            return ResManager.loadKDString("发票种类不能为空", "InvoiceCheckService_0", "imc-sim-service");
        }
        if (StringUtils.isBlank(invoice.getString("issuetype"))) {
            return ResManager.loadKDString("开票类型不能为空", "InvoiceCheckService_1", "imc-sim-service");
        }
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空", "InvoiceCheckService_2", "imc-sim-service");
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "InvoiceCheckService_3", "imc-sim-service");
        }
        // A device number is needed only when checkDevice is on, the type is not fully electronic,
        // and isElePaper is false for the iselepaper value.
        if (checkDevice && !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(invoice.getString("iselepaper")) && StringUtils.isBlank(invoice.getString("jqbh"))) {
            return ResManager.loadKDString("设备编号不能为空", "InvoiceCheckService_4", "imc-sim-service");
        }
        return "";
    }

    /**
     * 完整校验：基础信息、明细不能为空、蓝票价税合计大于0、红票价税合计小于0且有原发票号码
     */
    public static String checkParams(DynamicObject invoice, boolean checkDevice) {
        String errorMsg = checkBaseParams(invoice, checkDevice);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // Empty items are reported before any amount rule is applied.
        if (invoice.getDynamicObjectCollection("items").isEmpty()) {
            return ResManager.loadKDString("明细行不能为空", "InvoiceCheckService_5", "imc-sim-service");
        }
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        // A red invoice at -100 with an original number passes, and at 0 it fails; any other issue
        // type is checked as blue and needs a total above 0.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            if (totalAmount.signum() >= 0) {
                return ResManager.loadKDString("红字发票价税合计必须小于0", "InvoiceCheckService_6", "imc-sim-service");
            }
            if (StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
                return ResManager.loadKDString("红字发票的原发票号码不能为空", "InvoiceCheckService_7", "imc-sim-service");
            }
        } else if (totalAmount.signum() <= 0) {
            return ResManager.loadKDString("蓝字发票价税合计必须大于0", "InvoiceCheckService_8", "imc-sim-service");
        }
        return "";
    }

    /**
     * 附加信息每行都要有名称和值
     */
    public static String checkExtraItems(DynamicObject invoice) {
        DynamicObjectCollection extraItems = invoice.getDynamicObjectCollection("extra");
        for (int i = 0; i < extraItems.size(); i++) {
            if (StringUtils.isBlank(extraItems.get(i).getString("extrainfoname"))
                    || StringUtils.isBlank(extraItems.get(i).getString("extrainfovalue"))) {
                // Row numbers in the message start at 1, so the third row reports as 3.
                return String.format(ResManager.loadKDString("第%d行附加信息的名称和值不能为空", "InvoiceCheckService_9", "imc-sim-service"), i + 1);
            }
        }
        return "";
    }

    /**
     * 机动车发票和代收车船税（E07）的商品行：单位必须为“辆”，数量必须为整数
     *
     * @param index 行号，从0开始
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String rowType, int index, String num,
                                        String price, String unit) {
        // && binds tighter than ||, so rows with row type 1 are always skipped, and other rows are
        // checked only for vehicle invoices or E07.
        if (!InvoiceUtils.isVehicleInvoice(invoiceType) && !"E07".equals(specialType) || "1".equals(rowType)) {
            return;
        }
        // The unit must equal the vehicle unit text exactly; a null unit fails.
        if (!"辆".equals(unit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%d行明细单位必须为：辆", "InvoiceCheckService_10", "imc-sim-service"), index + 1));
        }
        // Stripping zeros lets 2.00 pass as whole while 2.5 fails; a blank num skips the test, and
        // non-numeric text throws NumberFormatException.
        if (StringUtils.isNotBlank(num) && new BigDecimal(num).stripTrailingZeros().scale() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%d行明细数量必须为整数", "InvoiceCheckService_11", "imc-sim-service"), index + 1));
        }
    }

    /**
     * 差额扣除凭证：每行本次扣除金额必须大于0；checkEvidenceAmount 时还不能大于凭证合计金额
     */
    public static void checkEleDeduction(BaseInvoice invoice, boolean checkEvidenceAmount) {
        List<BillDeductionItemVo> deductionItems = invoice.getDeductionItems();
        // A null deduction list has no rows and passes.
        for (int i = 0; deductionItems != null && i < deductionItems.size(); i++) {
            BillDeductionItemVo item = deductionItems.get(i);
            // A null, zero or negative deduction fails before the evidence comparison.
            if (item.getDeduction() == null || item.getDeduction().signum() <= 0) {
                throw new MsgException(String.format(ResManager.loadKDString("差额扣除第%d行本次扣除金额必须大于0", "InvoiceCheckService_12", "imc-sim-service"), i + 1));
            }
            // Deduction 120 against evidence 100 fails; a null evidence amount skips the
            // comparison.
            if (checkEvidenceAmount && item.getEvidenceAmount() != null && item.getDeduction().compareTo(item.getEvidenceAmount()) > 0) {
                throw new MsgException(String.format(ResManager.loadKDString("差额扣除第%d行本次扣除金额不能大于凭证合计金额", "InvoiceCheckService_13", "imc-sim-service"), i + 1));
            }
        }
    }

    /**
     * 数电特定业务：建筑服务（E03）要有建筑服务发生地，货物运输（E04）要有运输明细，
     * 不动产销售（E05）和经营租赁（E06）要有不动产信息，租赁还要有租赁起止日期
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        String specialType = invoice.getSpecialtype();
        // Each type is checked on its own; codes other than E03 to E06 pass with no checks.
        if ("E03".equals(specialType) && StringUtils.isBlank(invoice.getSimpleaddress())) {
            throw new MsgException(ResManager.loadKDString("建筑服务发生地不能为空", "InvoiceCheckService_14", "imc-sim-service"));
        }
        if ("E04".equals(specialType) && (invoice.getFreightItems() == null || invoice.getFreightItems().isEmpty())) {
            throw new MsgException(ResManager.loadKDString("货物运输明细不能为空", "InvoiceCheckService_15", "imc-sim-service"));
        }
        if ("E05".equals(specialType) || "E06".equals(specialType)) {
            List<BillEstateSaleItemVo> estateItems = invoice.getEstateSaleItems();
            if (estateItems == null || estateItems.isEmpty()) {
                throw new MsgException(ResManager.loadKDString("不动产信息不能为空", "InvoiceCheckService_16", "imc-sim-service"));
            }
            for (BillEstateSaleItemVo item : estateItems) {
                // For E06 every estate row needs both lease dates; E05 rows need none.
                if ("E06".equals(specialType) && (StringUtils.isBlank(item.getStartLeaseDate()) || StringUtils.isBlank(item.getEndLeaseDate()))) {
                    throw new MsgException(ResManager.loadKDString("不动产租赁起止日期不能为空", "InvoiceCheckService_17", "imc-sim-service"));
                }
            }
        }
    }

    /**
     * 是否为 yyyy-MM 格式的年月
     */
    public static boolean isValidDateFormat(String text) {
        // The month needs two digits from 01 to 12, so a single-digit month or 13 fails; the year
        // may be any four digits.
        return text != null && text.matches("\\d{4}-(0[1-9]|1[0-2])");
    }
}
