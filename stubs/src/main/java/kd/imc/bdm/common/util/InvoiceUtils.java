/*
 * Replacement for the sibling base-data module's invoice helper (not available here).
 */
package kd.imc.bdm.common.util;

import kd.imc.bdm.common.enums.CacheKeyEnum;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import java.util.Map;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;

/**
 * Invoice-type tests and remark cuts. Settings: "normal_row_check" (type and key) "0" lets a discount row stand
 * without a normal row above it; an org's issue setting that cuts over-long texts also cuts remarks.
 */
public class InvoiceUtils {

    /**
     * True for the all-electronic invoice types.
     */
    public static boolean isAllEInvoice(String invoiceType) {
        return InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /**
     * True for the special (VAT-deductible) invoice types.
     */
    public static boolean isSpecialInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /**
     * True for the vehicle sales invoice types (tax-device paper, all-electronic paper and electronic).
     */
    public static boolean isVehicleInvoice(String invoiceType) {
        return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType);
    }

    /**
     * The countries (host basedata "bd_country") with this number.
     */
    public static DynamicObject[] queryNations(String number) {
        return BusinessDataServiceHelper.load("bd_country", "id,number,name", new QFilter("number", "=", number).toArray());
    }

    /**
     * Copies the bill's special-business rows (freights, estate rows) onto the invoice.
     */
    public static void setSpecialItemToInvoiceByBill(DynamicObject bill, DynamicObject invoice) {
        for (String entry : new String[] {"freights", "estatesales"}) {
            if (bill.getValueMap().get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    DynamicObjectUtil.copyDynamicObject(row, invoice.getDynamicObjectCollection(entry).addNew());
                }
            }
        }
    }

    /**
     * The remark cut to at most maxLength characters (an all-electronic remark is limited in characters, not
     * bytes); no character is split.
     */
    public static String cutRemarkChar(String remark, int maxLength) {
        if (remark == null || remark.length() <= maxLength) {
            return remark;
        }
        int end = maxLength;
        if (end > 0 && Character.isHighSurrogate(remark.charAt(end - 1))) {
            end--;
        }
        return remark.substring(0, end);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** True for the all-electronic vehicle sales invoice types (paper and electronic). */
    public static boolean isAllEVehicleInv(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType);
    }

    /** True for the used-car sales invoice types (all-electronic paper and electronic). */
    public static boolean isUsedCarInvoice(String invoiceType) {
        return InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }

    public static boolean isAllEPaperVehicleInvoice(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType);
    }

    public static boolean isAllEPapperUsedCarInvoice(String invoiceType) {
        return InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType);
    }

    /** True for the paper invoice types of the tax devices. */
    public static boolean isPaperInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** The normal (not special) invoice types issued on tax devices: paper, volume and electronic normal invoices. */
    public static boolean isNormalInvoice(String invoiceType) {
        return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** True for a red invoice (issue type "1"). */
    public static boolean isRed(String issueType) {
        return "1".equals(issueType);
    }

    /** True for a red all-electronic invoice, which is issued against a red confirmation. */
    public static boolean isRedConfirmInvoice(String issueType, String invoiceType) {
        return isRed(issueType) && isAllEInvoice(invoiceType);
    }

    /** True for a negative special invoice of a tax device, which is issued against a red info sheet. */
    public static boolean isRedInfo(BigDecimal invoiceAmount, String invoiceType) {
        return invoiceAmount != null && invoiceAmount.signum() < 0 && isSpecialInvoice(invoiceType) && !isAllEInvoice(invoiceType);
    }

    /**
     * Marks the invoices of more than 8 lines as issued with a list of goods (inventorymark "1"), the others "0";
     * the map is the caller's cache and is not needed here.
     */
    public static void dealInvoicesListMark(Map<Object, Object> cache, List<DynamicObject> invoices) {
        for (DynamicObject invoice : invoices) {
            invoice.set("inventorymark", invoice.getDynamicObjectCollection("items").size() > 8 ? "1" : "0");
        }
    }

    /** The special invoice types: paper, electronic and all-electronic special invoices. */
    public static List<String> getSpecialInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    /** The electronic invoice types, delivered to the receiver's mail or phone. */
    public static boolean isEtcInvoice(String invoiceType) {
        return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || isAllEInvoice(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }

    /**
     * True when both the seller and the buyer of the record are taxpayers of this system
     * (bdm_enterprise_baseinfo).
     */
    public static boolean isBothEpExist(DynamicObject redConfirm) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", redConfirm.getString("salertaxno")).toArray())
                && QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", redConfirm.getString("buyertaxno")).toArray());
    }

    /**
     * The unit price of a red line after an earlier sales discount: what is left to red-flush on the blue line
     * over its quantity; "" when the line has no quantity.
     */
    public static String calculateRedPrice(DynamicObject item, DynamicObject invoice) {
        BigDecimal num = item.getBigDecimal("num");
        if (num.signum() == 0) {
            return "";
        }
        return item.getBigDecimal("itemremainredamount").divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** True when the org's issue setting cuts over-long texts instead of refusing them. */
    public static boolean isCutRemark(Long orgId) {
        return BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(IssueInvSettingHelper.getDefaultIssueInvSetting(orgId).getString("fieldtolong"));
    }

    /** Whether a discount row must follow a normal row; on unless the setting says "0". */
    public static boolean normalRowCheck() {
        return !"0".equals(ImcConfigUtil.getValue("normal_row_check", "normal_row_check"));
    }

    /**
     * The nation (bd_country) that a certificate names: a mainland resident identity card (type "201") is of
     * China ("CN"); other certificates name no nation by themselves (null).
     */
    public static DynamicObject getNation(String cardType, String cardNo) {
        if (!"201".equals(cardType)) {
            return null;
        }
        DynamicObject[] nations = queryNations("CN");
        return nations.length == 0 ? null : nations[0];
    }


    public static boolean isAllEInvoice(Object invoiceType) {
        return invoiceType != null && isAllEInvoice(invoiceType.toString());
    }


    /** The all-electronic invoice type codes. */
    public static List<String> getAllEInvoiceType() {
        return Arrays.asList(InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }




    /** True for the all-electronic vehicle and used-car invoices, paper or electronic. */
    public static boolean isAllEVehicleOrAllEUsedCar(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }


    /** A volume invoice that gets a PDF file (setting VOLUME_INVOICE_CREATE_PDF). */
    public static boolean isVolumeInvCreatePdf(DynamicObject invoice) {
        return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getString("invoicetype"))
                && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
    }


    /** Drops the item rows that carry no goods: no goods name and no amount. */
    public static void filterOneInvoiceIllegalItems(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        items.removeIf(item -> StringUtils.isBlank(item.getString("goodsname")) && item.getBigDecimal("amount").signum() == 0);
    }


    /** The rows with every value as text, as the custom controls of a form read them. */
    public static JSONArray convertField2String(JSONArray rows) {
        JSONArray converted = new JSONArray();
        if (rows != null) {
            for (Object row : rows) {
                JSONObject text = new JSONObject(true);
                for (Map.Entry<String, Object> value : ((JSONObject) row).entrySet()) {
                    Object v = value.getValue();
                    text.put(value.getKey(), v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
                }
                converted.add(text);
            }
        }
        return converted;
    }
}
