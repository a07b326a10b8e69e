package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * These checks run in a fixed order, and the first failure is returned as an ApiResult. Besides
 * validating, they also fill in or normalize some fields on the BillVo.
 */
public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * 校验单据基本通用信息
     * @param bill 单据信息
     * @param billNos 重复推送检查单据号集合，可为null
     * @param validType 校验类型
     * @param needCheckRed 需校验红字信息齐全性
     * @param process 校验结果通用数据
     * @return 校验失败时返回失败结果，通过时返回成功结果
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        // 单据校验服务
        CheckBillService billCheckService;
        // Each check throws MsgException on failure, so the chain stops at the first failing check
        // and its error code and message are returned. checkTotalAmount runs before the total
        // amount is read below.
        try {
            billCheckService = new CheckBillService(bill);
            billCheckService
                    // 单据编号校验
                    .checkBillNO()
                    // 单据类型校验
                    .checkInvoiceType(process)
                    // 价税合计校验
                    .checkTotalAmount()
                    // 购买方信息校验
                    .checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        // 设置单据性质
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }
        // Any flag value other than 1 is stored as 0. The red check relies on this when it tests
        // autoInvoice == 0, so a value such as 2 is treated like 0.
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if (bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        // 检查红字相关字段
        ApiResult normalInfoResult;
        // The red check runs only when needCheckRed is set; it returns null when it passes.
        if (needCheckRed && (normalInfoResult = checkRedNormalInfo(bill)) != null) {
            return normalInfoResult;
        }
        ApiResult apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        apiResult = checkDeduction(bill, validType, process);
        if (apiResult != null) {
            return apiResult;
        }
        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号未传入", "BillValidaterHelper_9",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
        }
        // A null or empty detail list is rejected.
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入", "BillValidaterHelper_10",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
        }
        // 效验是否重复推送
        if (validType == ValidTypeEnum.BILL) {
            // billNos covers duplicates within the current push and may be null, in which case
            // this check is skipped. The query below covers bills already saved.
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]重复推送", "BillValidaterHelper_11",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
            // Existence is checked per bill number and seller tax id together, so the same number
            // under another seller passes. This check needs the seller tax id guard above to have
            // run first.
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo())
                    .and("salertaxno", "=", bill.getSellerTaxpayerId());
            if (QueryServiceHelper.exists("sim_original_bill", qfilter.toArray())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidaterHelper_12",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
        } else if (validType == ValidTypeEnum.INVOICE) {
            // The gap is rounded to two decimals (half up) before taking its absolute value, and
            // exactly 10 is allowed. For example, 110.004 against 100 rounds to 10.00 and passes,
            // while 110.006 rounds to 10.01 and fails.
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, RoundingMode.HALF_UP).abs();
            if (extra.compareTo(new BigDecimal("10")) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]原始价税合计与价税合计相差不能超过10", "BillValidaterHelper_13",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
        }
        // 校验开票人和备注
        apiResult = drawerAndRemarkCheck(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 检查不使用字段
        apiResult = checkExtNoUseField(bill);
        if (apiResult != null) {
            return apiResult;
        }
        // 征税方式为减按征税-数电时，校验减按征税类型和发票类型
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // A reduction type is required here unless the seller uses the Lqpt channel.
            if (StringUtils.isEmpty(bill.getReductionTaxType()) && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                String first = ResManager.loadKDString("单据编号",
                        "BillValidaterHelper_142",
                        "imc-sim-service",
                        new Object[]{});
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，减按征税类型不能为空",
                        "BillValidaterHelper_143",
                        "imc-sim-service",
                        new Object[]{});
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
            }
            if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                String first = ResManager.loadKDString("单据编号",
                        "BillValidaterHelper_142",
                        "imc-sim-service",
                        new Object[]{});
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，发票类型需为数电",
                        "BillValidaterHelper_144",
                        "imc-sim-service",
                        new Object[]{});
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
            }
        }
        // Any non-empty reduction type requires the literal taxation style "3", whatever the
        // invoice type.
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())) {
            String first = ResManager.loadKDString("单据编号",
                    "BillValidaterHelper_142",
                    "imc-sim-service",
                    new Object[]{});
            String end = ResManager.loadKDString("减按征税类型不为空时，征税方式需填减按征税 3",
                    "BillValidaterHelper_145",
                    "imc-sim-service",
                    new Object[]{});
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
        }
        apiResult = checkBillExtraInfo(bill);
        if (null != apiResult) {
            return apiResult;
        }
        // Reaching this point means every check passed, and success carries an empty message.
        return ResponseVo.success("");
    }

    /**
     * Lengths are checked against the sim_original_bill field metadata. The first field that is
     * too long throws KDBizException, and that message becomes the failure text.
     */
    private static ApiResult checkExtNoUseField(BillVo bill) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        try {
            checkLength(properties, "contractno", bill, bill.getContractNo());
            checkLength(properties, "purchasername", bill, bill.getPurchaserName());
            checkLength(properties, "purchasercontact", bill, bill.getPurchaserContact());
            checkLength(properties, "purchaserphone", bill, bill.getPurchaserPhone());
            checkLength(properties, "billremark", bill, bill.getNote());
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
        return null;
    }

    /**
     * A negative bill has its extra items cleared and always passes, whatever it contained.
     */
    private static ApiResult checkBillExtraInfo(BillVo bill) {
        // 负数单据不带附加要素
        if (BigDecimalUtil.lessZero(bill.getTotalAmount())) {
            bill.setExtraInfoItems(null);
            return null;
        }
        List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
        if (null == extraInfoItems || !(extraInfoItems.size() > 0)) {
            // 可不传
            return null;
        }
        HashSet<String> nameSet = new HashSet<>();
        for (int i = 0; i < extraInfoItems.size(); i++) {
            ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
            String extraName = extraInfoItem.getExtraInfoName();
            String extraType = extraInfoItem.getExtraInfoType();
            String extraValue = extraInfoItem.getExtraInfoValue();
            // Date-type values are parsed before the type and blank checks. A parsed value is
            // written back in yyyy-MM-dd form and stored in extraDate, which the emptiness check
            // later reads for date rows. A parse failure is reported as a format error on row i +
            // 1.
            if ("2".equals(extraType)) {
                Date date;
                try {
                    date = DateUtils.stringToDate(extraValue, "yyyy-MM-dd");
                    extraInfoItem.setExtraDate(date);
                    String dateStr = DateUtils.format(date, "yyyy-MM-dd");
                    extraInfoItem.setExtraInfoValue(dateStr);
                } catch (Exception e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                }
            }
            // Only types "0", "1" and "2" are accepted; a null or blank type fails here.
            if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素类型有误", "BillValidaterHelper_162",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), i + 1));
            }
            Date extraDate = extraInfoItem.getExtraDate();
            // 日期类型以解析后的日期判断是否为空
            if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
                // For date rows, emptiness is judged by whether a parsed date exists rather than
                // by the raw value.
                if (!"2".equals(extraType)) {

                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空",
                                    "BillValidaterHelper_158",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                } else {
                    if (null == extraDate) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空",
                                        "BillValidaterHelper_158",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), i + 1));
                    }
                }
            }
            // Names and values are capped at 200 characters, and the value is checked through
            // String.valueOf.
            if (extraName.length() > 200
                    || String.valueOf(extraValue).length() > 200) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素值长度不能超过200字符",
                                        "BillValidaterHelper_159",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(),
                                i + 1));
            }
            if ("1".equals(extraType)) {
                if (!BigDecimalUtil.isNumber(extraValue)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                }
            }
            // Names must be unique within one bill, compared by exact case-sensitive string.
            if (nameSet.contains(extraName)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行已存在相同名称的附加要素，请勿重复添加",
                                "BillValidaterHelper_161",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), i + 1));
            }
            nameSet.add(extraName);
        }
        return null;
    }

    /**
     * 检查红字信息
     *
     * @param bill 单据信息
     * @return 校验失败时返回失败结果，否则返回null
     */
    public static ApiResult checkRedNormalInfo(BillVo bill) {
        // This only acts on normal-invoice bills whose property is already -1, so a direct caller
        // must set the bill property first.
        if (InvoiceUtils.isNormalInvoice(bill.getInvoiceType())) {
            if (-1 == bill.getBillProperty()) {
                // If both blue code and number are given, the full check runs. If only one is
                // given, the bill fails. If neither is given, the red fields are cleared instead.
                if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                    // 校验待冲蓝票代码和号码格式
                    if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]的待冲蓝票代码[%2$s]格式不正确", "BillValidaterHelper_14",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), bill.getBlueinvoiceCode()));
                    }
                    if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]的待冲蓝票号码[%2$s]格式不正确", "BillValidaterHelper_15",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), bill.getBlueinvoiceNo()));
                    }
                    // 校验票据是否存在
                    QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode()).and(
                            "invoiceno", "=", bill.getBlueinvoiceNo()).and("issuestatus", "=", "0").and("issuetype", "=", "0");
                    // A volume-ticket bill only matches blue invoices of the volume type; any
                    // other bill excludes the special invoice types.
                    if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                        filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
                    } else {
                        filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
                    }
                    DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                            new QFilter[]{filter});

                    // Only the first loaded invoice is used. According to the message, status "6"
                    // or "3" means it is already written off or voided.
                    if (load.length > 0) {
                        // 校验待冲蓝票是否已红冲或已作废
                        if ("6".equals(load[0].getString("invoicestatus")) || "3".equals(load[0].getString("invoicestatus"))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]待冲发票已红冲或已作废", "BillValidaterHelper_16",
                                            "imc-sim-service",
                                            new Object[]{}), bill.getBillNo()));
                        }
                        // 以待冲蓝票补充红冲信息
                        bill.setBlueInvoiceType(load[0].getString("invoicetype"));
                        // Blue type and issue date are taken from the stored blue invoice and
                        // overwrite any values the caller supplied.
                        bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(load[0].getDate("issuetime")));
                    } else {
                        // 未找到待冲蓝票且非自动开票时单独校验
                        if (bill.getAutoInvoice() == 0) {
                            return checkUnAutoInvoiceNormalRed(bill);
                        }
                        // 校验待冲红票据信息
                        if (StringUtils.isBlank(bill.getBlueInvoiceType()) || StringUtils.isBlank(bill.getOriginalIssueTime())) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类 或 待冲蓝票开票日期请补充完整", "BillValidaterHelper_17",
                                            "imc-sim-service",
                                            new Object[]{}), bill.getBillNo()));
                        }
                    }
                    // A blank or unknown red reason falls back to INVOICE_ERR instead of failing.
                    if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
                        bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
                    }
                    // The blue invoice, whether found or supplied, must be a normal invoice or a
                    // volume ticket.
                    if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类只能是普票或卷票", "BillValidaterHelper_18",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo()));
                    }
                    // 卷票校验
                    if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                            && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "BillValidaterHelper_19",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
                    }
                } else if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())
                        || StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                    // 待冲蓝票代码和号码需同时填或不填
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]的待冲蓝票代码和待冲蓝票号码需同时填或者不填", "BillValidaterHelper_20",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
                } else{
                    // 未填待冲蓝票时清空红冲相关字段
                    bill.setOriginalIssueTime(null);
                    // The type and reason are reset to empty strings, while the issue time is
                    // reset to null.
                    bill.setBlueInvoiceType("");
                    bill.setRedReason("");
                }
            }
        }
        return null;
    }

}
