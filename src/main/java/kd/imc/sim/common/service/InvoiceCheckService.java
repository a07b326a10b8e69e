package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 发票校验：数电特殊票种信息、差额扣除信息、机动车明细、税款所属期格式
 */
public class InvoiceCheckService {

    /**
     * 单据错误提示模板：单据编号、错误信息
     */
    public static String BILL_ERROR_TEMPLATE() {
        return ResManager.loadKDString("单据编号[%1$s]%2$s", "InvoiceCheckService_0", "imc-sim-service");
    }

    /**
     * 数电特殊票种信息校验：建筑服务（E03）的发生地、详细地址、跨地市标志、项目名称，货物运输（E04）的起运地、到达地、
     * 运输工具种类、运输货物名称，不动产销售（E05）和租赁（E06）的省、市、详细地址、跨地市标志、面积单位，
     * 租赁另有租赁期起止。缺项时抛出 MsgException。
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        String specialType = invoice.getSpecialtype();
        if ("E03".equals(specialType)) {
            required(invoice, invoice.getSimpleaddress(), ResManager.loadKDString("建筑服务发生地", "InvoiceCheckService_9", "imc-sim-service"));
            required(invoice, invoice.getDetailaddress(), ResManager.loadKDString("建筑服务详细地址", "InvoiceCheckService_10", "imc-sim-service"));
            required(invoice, invoice.getCrosscitysign(), ResManager.loadKDString("跨地市标志", "InvoiceCheckService_11", "imc-sim-service"));
            required(invoice, invoice.getBuildingname(), ResManager.loadKDString("建筑项目名称", "InvoiceCheckService_12", "imc-sim-service"));
        } else if ("E04".equals(specialType)) {
            List<BillFreightItemVo> freights = invoice.getFreightItems();
            if (freights == null || freights.isEmpty()) {
                fail(invoice, ResManager.loadKDString("货物运输信息不能为空", "InvoiceCheckService_1", "imc-sim-service"));
            }
            for (BillFreightItemVo freight : freights) {
                required(invoice, freight.getStartPlace(), ResManager.loadKDString("起运地", "InvoiceCheckService_13", "imc-sim-service"));
                required(invoice, freight.getEndPlace(), ResManager.loadKDString("到达地", "InvoiceCheckService_14", "imc-sim-service"));
                required(invoice, freight.getTransportType(), ResManager.loadKDString("运输工具种类", "InvoiceCheckService_15", "imc-sim-service"));
                required(invoice, freight.getTransportGoods(), ResManager.loadKDString("运输货物名称", "InvoiceCheckService_16", "imc-sim-service"));
            }
        } else if ("E05".equals(specialType) || "E06".equals(specialType)) {
            List<BillEstateSaleItemVo> estates = invoice.getEstateSaleItems();
            if (estates == null || estates.isEmpty()) {
                fail(invoice, ResManager.loadKDString("不动产信息不能为空", "InvoiceCheckService_2", "imc-sim-service"));
            }
            for (BillEstateSaleItemVo estate : estates) {
                required(invoice, estate.getProvinceAdress(), ResManager.loadKDString("不动产地址（省）", "InvoiceCheckService_17", "imc-sim-service"));
                required(invoice, estate.getCityAdreess(), ResManager.loadKDString("不动产地址（市）", "InvoiceCheckService_18", "imc-sim-service"));
                required(invoice, estate.getDetailAddress(), ResManager.loadKDString("不动产详细地址", "InvoiceCheckService_19", "imc-sim-service"));
                required(invoice, estate.getCrossCitySign(), ResManager.loadKDString("跨地市标志", "InvoiceCheckService_20", "imc-sim-service"));
                required(invoice, estate.getAreaunit(), ResManager.loadKDString("面积单位", "InvoiceCheckService_21", "imc-sim-service"));
                if ("E06".equals(specialType)) {
                    required(invoice, estate.getStartLeaseDate(), ResManager.loadKDString("租赁期起", "InvoiceCheckService_22", "imc-sim-service"));
                    required(invoice, estate.getEndLeaseDate(), ResManager.loadKDString("租赁期止", "InvoiceCheckService_23", "imc-sim-service"));
                }
            }
        }
    }

    /**
     * 数电差额征税扣除信息校验：差额开票（02）时扣除凭证必填（自动开票），每张凭证的扣除额不能大于凭证金额，
     * 扣除额合计须等于单据扣除额；扣除额不能大于金额。全额开票（01）不校验凭证。
     */
    public static void checkEleDeduction(BaseInvoice invoice, boolean auto) {
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(invoice.getTaxedtype())) {
            return;
        }
        List<BillDeductionItemVo> items = invoice.getDeductionItems();
        if (items == null || items.isEmpty()) {
            if (auto) {
                fail(invoice, ResManager.loadKDString("差额扣除凭证不能为空", "InvoiceCheckService_3", "imc-sim-service"));
            }
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            BigDecimal deduction = BigDecimalUtil.transDecimal(items.get(i).getDeduction());
            if (deduction.abs().compareTo(BigDecimalUtil.abs(items.get(i).getEvidenceAmount())) > 0) {
                fail(invoice, String.format(ResManager.loadKDString("第%s行扣除凭证的扣除额大于凭证金额", "InvoiceCheckService_4",
                        "imc-sim-service"), i + 1));
            }
            total = total.add(deduction);
        }
        if (total.compareTo(BigDecimalUtil.transDecimal(invoice.getDeduction())) != 0) {
            fail(invoice, ResManager.loadKDString("扣除凭证的扣除额合计与扣除额不一致", "InvoiceCheckService_5", "imc-sim-service"));
        }
        if (total.abs().compareTo(BigDecimalUtil.abs(invoice.getInvoiceamount())) > 0) {
            fail(invoice, ResManager.loadKDString("扣除额大于发票金额", "InvoiceCheckService_6", "imc-sim-service"));
        }
    }

    /**
     * 机动车（特殊票种 18）的商品行：数量为正整数、单价为正数、单位为“辆”，折扣行除外。lineNo 从 0 起。
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String lineProperty, int lineNo,
                                        String quantity, String price, String unit) {
        if (!"18".equals(specialType) || "1".equals(lineProperty)) {
            return;
        }
        if (!RegexUtil.isIntegerLargeZero(quantity) || !RegexUtil.isFloatLargeZero(price) || !"辆".equals(unit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行机动车明细数量须为正整数、单价须为正数、单位须为辆",
                    "InvoiceCheckService_7", "imc-sim-service"), lineNo + 1));
        }
    }

    /**
     * 是否为 yyyy-MM 格式的年月
     */
    public static boolean isValidDateFormat(String text) {
        return text != null && text.matches("\\d{4}-(0[1-9]|1[0-2])");
    }

    private static void required(BaseInvoice invoice, String value, String field) {
        if (StringUtils.isBlank(value)) {
            fail(invoice, String.format(ResManager.loadKDString("%s不能为空", "InvoiceCheckService_8", "imc-sim-service"), field));
        }
    }

    private static void fail(BaseInvoice invoice, String message) {
        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(BILL_ERROR_TEMPLATE(), invoice.getBillno(), message));
    }
}
