/*
 * Validates the rows of a vehicle invoice Excel import one ImportBillData row at a time, logging
 * each problem against the row's start index through ImportLogger. issuedCheck checks the identity
 * of an already issued invoice (code, number, issue date, the original invoice for red rows, and a
 * duplicate lookup in sim_vatinvoice_vehicles). commonCheck dispatches on the invoice type
 * description to a type-specific check, then runs shared vehicle checks and the amount, tax rate
 * and tax policy checks. Along the way the row JSON is rewritten in place: date strings become
 * Date objects, descriptions become codes, tax rates take their DB form, the policy mark becomes 0
 * or 1, nation numbers become loaded records and issuetype follows the sign of the total. A single
 * boolean is threaded through every step and can only turn from true to false; a failure is
 * written back to both the row's AsyncCheckDTO and the shared VehicleInvoiceCheckDTO, which are
 * never set back to true here.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;

public class VehicleImportHelper {
    /**
     * Only getCurrentOrgTaxNo writes to this logger.
     */
    private static Log LOGGER = LogFactory.getLog(VehicleImportHelper.class);

    /**
     * 已开发票校验
     *
     * @param logger         日志记录器
     * @param billData       Excel行数据
     * @param checkDto       单行校验结果信息
     * @param totalCheckDto  总校验结果信息
     * @return 校验是否通过
     */
    public static boolean issuedCheck(ImportLogger logger, ImportBillData billData,
                                      AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {
        // The check starts from the row's current state, so a row that already failed stays
        // failed, and the format, date and duplicate steps gated on this flag below are skipped
        // for it.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();
        String invoiceCode = json.getString("invoicecode");
        String invoiceNo = json.getString("invoiceno");
        String issueTime = json.getString("issuetime");
        String originalInvoiceCode = json.getString("originalinvoicecode");
        String originalInvoiceNo = json.getString("originalinvoiceno");
        String originalIssueTime = json.getString("originalissuetime");
        // issuetype is read as it stands in the row; checkAmount, called from commonCheck,
        // rewrites it from the sign of totalamount, so what the red branch below sees depends on
        // which check runs first on the row.
        String issueType = json.getString("issuetype");

        // 必填参数检查和格式检查
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceCode, 12, ResManager.loadKDString("发票代码", "VehicleImportHelper_8", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceNo, 8, ResManager.loadKDString("发票号码", "VehicleImportHelper_9", "imc-sim-service", new Object[0])), isValidSuccess);
        // 红票的原发票校验
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceCode, 12, ResManager.loadKDString("原发票代码", "VehicleImportHelper_10", "imc-sim-service", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceNo, 8, ResManager.loadKDString("原发票号码", "VehicleImportHelper_11", "imc-sim-service", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalIssueTime, 10, ResManager.loadKDString("原开票日期", "VehicleImportHelper_12", "imc-sim-service", new Object[0])), isValidSuccess);

            // Format checks run only while every earlier check has passed, so a missing value is
            // reported once as missing and not again as badly formatted.
            if (isValidSuccess) {
                if (!RegexUtil.isInvoiceCode(originalInvoiceCode)) { // 发票代码长度格式检查
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票代码格式有误", "VehicleImportHelper_13", "imc-sim-service", new Object[0]), isValidSuccess);
                }
                if (!RegexUtil.isInvoiceNo(originalInvoiceNo)) { // 发票号码长度格式检查
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票号码格式有误", "VehicleImportHelper_14", "imc-sim-service", new Object[0]), isValidSuccess);
                }
                // On success the original issue date string in the row is replaced by a Date
                // object under the same key.
                isValidSuccess = dealTime(index, logger, originalIssueTime, "originalissuetime", json, ResManager.loadKDString("原开票日期", "VehicleImportHelper_15", "imc-sim-service", new Object[0]), isValidSuccess); //开票时间格式检查
            }
        } else {
            // Rows that are not red have their original invoice fields cleared, so values typed
            // into the sheet for a blue row do not stay in the row.
            json.put("originalinvoicecode", null);
            json.put("originalinvoiceno", null);
            json.put("originalissuetime", null);
        }

        // The label is formatted with the raw issue date text, so the logged message shows the
        // value that was rejected.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(issueTime, 10, String.format(ResManager.loadKDString("开票日期%s", "VehicleImportHelper_16", "imc-sim-service", new Object[0]), issueTime)), isValidSuccess);
        // 日期字段转换格式和是否为空校验和开票日期检查
        if (isValidSuccess) {
            if (!RegexUtil.isInvoiceCode(invoiceCode)) { // 发票代码长度格式检查
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票代码格式有误", "VehicleImportHelper_17", "imc-sim-service", new Object[0]), isValidSuccess);
            }
            if (!RegexUtil.isInvoiceNo(invoiceNo)) { // 发票号码长度格式检查
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票号码格式有误", "VehicleImportHelper_18", "imc-sim-service", new Object[0]), isValidSuccess);
            }
            // After this call the issuetime value in the row is a Date and no longer the sheet
            // text.
            isValidSuccess = dealTime(index, logger, issueTime, "issuetime", json, ResManager.loadKDString("开票日期", "VehicleImportHelper_19", "imc-sim-service", new Object[0]), isValidSuccess); //开票时间格式检查
        }

        // The duplicate lookup costs one exists query per row and is skipped for rows that already
        // failed; a match needs both the code and the number to be equal.
        if (isValidSuccess) {
            QFilter existFilter = new QFilter("invoicecode", QCP.equals, invoiceCode).and("invoiceno", QCP.equals, invoiceNo);
            if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", existFilter.toArray())) {
                isValidSuccess = false;
                logger.log(index, String.format(ResManager.loadKDString("该发票代码%1$s号码%2$s在系统中已经存在", "VehicleImportHelper_20", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo));
            }
        }

        // Only a failure is written back; a passing row leaves both DTOs untouched, so an earlier
        // failure of this row or of the batch is never cleared.
        if (!isValidSuccess) {
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }

        return isValidSuccess;
    }


    /**
     * Parses timeStr with pattern yyyy-MM-dd and stores the Date under key; any exception, such as
     * a null or unparsable string, is turned into a logged message built from description and a
     * false result. On success the incoming flag is returned unchanged, so an earlier failure is
     * kept.
     */
    private static boolean dealTime(int index, ImportLogger logger, String timeStr, String key, JSONObject invoice, String description, boolean isValidSuccess) {
        try {
            Date issueDate = DateUtils.stringToDate(timeStr, "yyyy-MM-dd");
            invoice.put(key, issueDate);
        } catch (Exception e) {
            logger.log(index, String.format(ResManager.loadKDString("%s格式有误", "VehicleImportHelper_56", "imc-sim-service", new Object[0]), description));
            isValidSuccess = false;
        }

        return isValidSuccess;
    }

    /**
     * 校验发票
     *
     * @param logger         日志记录器
     * @param billData       Excel行数据
     * @param checkDto       单行校验结果信息
     * @param totalCheckDto  总校验结果信息
     * @return 校验是否通过
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData billData,
                                      AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {
        // Same starting rule as issuedCheck: an earlier failure of the row carries through every
        // check below.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();
        // invoicetype arrives as the description text from the sheet; the local keeps that text
        // for the dispatch below after the row value is replaced by a code.
        String invoiceType = json.getString("invoicetype");
        String buyerTaxNo = json.getString("buyertaxno");

        // 必填字段检查
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(invoiceType, ResManager.loadKDString("发票种类", "VehicleImportHelper_22", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleImportHelper_21", "imc-sim-service", new Object[0])), isValidSuccess);
        // 参数检查
        String totalAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalamount"), ResManager.loadKDString("价税合计", "VehicleImportHelper_23", "imc-sim-service", new Object[0]));
        // From here on the helpers read invoicetype as a code, while the branches below still
        // compare the description held in the local.
        json.put("invoicetype", InvoiceType.getCodeByDesc(invoiceType));

        // 增加发票编码及数据校验。
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getDescription().equals(invoiceType) || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getDescription().equals(invoiceType)) {
            // 增值税电子普通发票（机动车销售统一发票）
            isValidSuccess = checkAllEVehicle(logger, totalCheckDto, isValidSuccess, json, index, buyerTaxNo, totalAmountValidMessage);
        } else if ("机动车发票".equals(invoiceType)) {
            // 增值税机动车专用发票
            isValidSuccess = checkTaxVehicleInvoice(logger, totalCheckDto, isValidSuccess, json, index, buyerTaxNo);
        } else if (InvoiceType.ALL_E_PAPER_USED_CAR.getDescription().equals(invoiceType) || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getDescription().equals(invoiceType)) {
            // 增值税电子(二手车发票)
            isValidSuccess = checkUsedCarInvoice(logger, totalCheckDto, isValidSuccess, json, index);
        } else {
            // The flag is set false first, so the call below only logs the message; any other
            // description fails the row.
            isValidSuccess = false;
            appendErrorMessage(index, logger, ResManager.loadKDString("发票种类不合法", "VehicleImportHelper_42", "imc-sim-service", new Object[0]), isValidSuccess);
        }


        // This test reads the code now in the row, written by getCodeByDesc or by
        // checkTaxVehicleInvoice, so the shared vehicle checks run only when InvoiceUtils accepts
        // that code.
        if (InvoiceUtils.isVehicleInvoice(json.getString("invoicetype"))) {
            isValidSuccess = checkAllVehicle(logger, isValidSuccess, json, index);
        }
        // The common checks run for every row, even one with an invalid type, so amount and tax
        // errors are reported alongside the type error.
        isValidSuccess = checkCommonInfo(logger, isValidSuccess, json, index, totalAmountValidMessage);

        // As in issuedCheck, only a failure is written back to the row and batch results.
        if (!isValidSuccess) { // 更新结果参数
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }

        return isValidSuccess;
    }

    //增值税电子(二手车发票)
    private static boolean checkUsedCarInvoice(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index) {
        //开票
        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            // All checks in this method run only when the batch comes from issuing; for any other
            // source the incoming flag is returned unchanged. The account is checked against the
            // issuing party's tax number here, while checkAllEVehicle uses the seller's.
            isValidSuccess = appendErrorMessage(index, logger, checkAccount(json.getString("account"), json.getString("issuetaxno")), isValidSuccess);
            // These checks use the CharLength variant with their own limits and formplugin
            // resource keys, separate from the Length variant used by checkTaxVehicleInvoice.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("registernumber"), 50, ResManager.loadKDString("登记证号", "VehicleInvoiceValidator_45", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleadminname"), 100, ResManager.loadKDString("转入地车管所", "VehicleInvoiceValidator_46", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("licenseplatenumber"), 100, ResManager.loadKDString("车牌照号", "VehicleInvoiceValidator_47", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin", new Object[0])), isValidSuccess);

            // Unlike its neighbours, the drawer check uses checkNullAndLengthMessage with a limit
            // of 10, the same call checkTaxVehicleInvoice makes.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleImportHelper_37", "imc-sim-service", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuename"), 100, ResManager.loadKDString("开票方单位", "VehicleInvoiceValidator_48", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuetaxno"), 20, ResManager.loadKDString("开票方纳税人识别号", "VehicleInvoiceValidator_49", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issueaddress"), 80, ResManager.loadKDString("开票方单位地址", "VehicleInvoiceValidator_50", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuephone"), 50, ResManager.loadKDString("开票方电话", "VehicleInvoiceValidator_51", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuebankname"), 80, ResManager.loadKDString("开票方开户行", "VehicleInvoiceValidator_52", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuebankaccount"), 50, ResManager.loadKDString("开票方开户银行账号", "VehicleInvoiceValidator_53", "imc-sim-formplugin", new Object[0])), isValidSuccess);

            // With issueway "0" the buyer's property is required, and with any other value, a
            // blank one included, the seller's property is required instead.
            String issueWay = json.getString("issueway");
            if ("0".equals(issueWay)) {
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(json.getString("buyerproperty"), ResManager.loadKDString("买方性质", "VehicleInvoiceValidator_65", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            } else {
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(json.getString("salerproperty"), ResManager.loadKDString("卖方性质", "VehicleInvoiceValidator_70", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            }
            // issueway itself is null-checked only after it was used for the branch above, so a
            // blank issueway logs both this message and the missing seller property.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(json.getString("issueway"), ResManager.loadKDString("开票方式", "VehicleInvoiceValidator_59", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(json.getString("usedcarenterprisenature"), ResManager.loadKDString("企业资质", "VehicleInvoiceValidator_64", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("salername"), 100, ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceValidator_60", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("salertaxno"), 30, ResManager.loadKDString("卖方单位代码/身份证号码(卖方自然人证件号码)", "VehicleInvoiceValidator_61", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("saleraddress"), 100, ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceValidator_62", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("salerphone"), 30, ResManager.loadKDString("卖方电话", "VehicleInvoiceValidator_63", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("buyertaxno"), 30, ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceValidator_66", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("buyeraddr"), 100, ResManager.loadKDString("买方单位/个人住址", "VehicleInvoiceValidator_67", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("buyerphone"), 50, ResManager.loadKDString("买方电话", "VehicleInvoiceValidator_68", "imc-sim-formplugin", new Object[0])), isValidSuccess);

            //买方/卖方国籍
            try {
                // A present nation number is resolved through InvoiceUtils.queryNations and the
                // nested JSON object is replaced by the first record loaded; an empty result or a
                // failing lookup throws into the catch below, which logs the exception message and
                // fails the row.
                JSONObject buyerNationJson = json.getJSONObject("buyernation");
                String buyerNationCode = null != buyerNationJson ? buyerNationJson.getString("number") : "";
                if (StringUtils.isNotBlank(buyerNationCode)) {
                    DynamicObject[] array = InvoiceUtils.queryNations(buyerNationCode);
                    json.put("buyernation", array[0]);
                } else {
                    // Per its message, buyerproperty "1" marks an individual buyer, who must give
                    // a nationality; other values allow a blank one.
                    if ("1".equals(json.getString("buyerproperty"))) {
                        logger.log(index, ResManager.loadKDString("购买方为个人,必须填写国籍", "VehicleInvoiceValidator_76", "imc-sim-formplugin", new Object[0]));
                        isValidSuccess = false;
                    }
                }
            } catch (Exception e) {
                // The exception message is logged as it stands, so its text depends on what
                // queryNations or the array access threw.
                logger.log(index, e.getMessage());
                isValidSuccess = false;
            }
            try {
                // The seller's nationality lives under the key nation, not salernation, and
                // follows the same lookup and replacement as the buyer's.
                JSONObject salerNationJson = json.getJSONObject("nation");
                String salerNationCode = null != salerNationJson ? salerNationJson.getString("number") : "";
                if (StringUtils.isNotBlank(salerNationCode)) {
                    DynamicObject[] array = InvoiceUtils.queryNations(salerNationCode);
                    json.put("nation", array[0]);
                } else {
                    if ("1".equals(json.getString("salerproperty"))) {
                        logger.log(index, ResManager.loadKDString("销售方为个人，必须填写国籍", "VehicleInvoiceValidator_78", "imc-sim-formplugin", new Object[0]));
                        isValidSuccess = false;
                    }
                }
            } catch (Exception e) {
                logger.log(index, e.getMessage());
                isValidSuccess = false;
            }
            // 证件类型
            if ("1".equals(json.getString("buyerproperty"))) {
                Object buyerCardType = json.get("buyercardtype");
                if (StringUtils.isBlank(buyerCardType)) {
                    logger.log(index, ResManager.loadKDString("购买方为个人，必须填写证件类型", "VehicleInvoiceValidator_77", "imc-sim-formplugin", new Object[0]));
                    isValidSuccess = false;
                }
            }
            if ("1".equals(json.getString("salerproperty"))) {
                Object salerCardType = json.get("cardtype");
                if (StringUtils.isBlank(salerCardType)) {
                    logger.log(index, ResManager.loadKDString("销售方为个人，必须填写证件类型", "VehicleInvoiceValidator_79", "imc-sim-formplugin", new Object[0]));
                    isValidSuccess = false;
                }
            }

            //开票企业为二手车市场，开票方式只能为正向开票时
            if ("07".equals(json.get("usedcarenterprisenature")) && !"0".equals(json.getString("issueway"))) {
                logger.log(index, ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_109", "imc-sim-formplugin", new Object[0]));
                isValidSuccess = false;
            }

            // The return value is not used here. Amount errors are logged, and this call also
            // rewrites taxrate and issuetype in json before the checks below read them. It runs
            // only when all three amounts are numbers; number errors are logged in checkCommonInfo.
            if (StringUtils.isBlank(VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("invoiceamount"), ResManager.loadKDString("合计金额", "VehicleImportHelper_46", "imc-sim-service", new Object[0])))
                    && StringUtils.isBlank(VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalamount"), ResManager.loadKDString("价税合计", "VehicleImportHelper_23", "imc-sim-service", new Object[0])))
                    && StringUtils.isBlank(VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totaltax"), ResManager.loadKDString("合计税额", "VehicleImportHelper_47", "imc-sim-service", new Object[0])))) {
                checkAmount(json, logger, index, isValidSuccess);
            }

            // 优惠政策和检查
            String zzstsgl = json.getString("zzstsgl");
            // This holds the DB form written by checkAmount just above, when it ran.
            String taxRate = json.getString("taxrate");
            String taxPremark = json.getString("taxpremark");

            // taxpremark is still the incoming text here. The 使用/不使用 to 1/0 mapping happens later
            // in checkCommonInfo, so both 使用 and 1 count as use.
            boolean isUse = "使用".equals(taxPremark) || "1".equalsIgnoreCase(taxPremark);
            // The three contents that mean a zero rate; when the policy is used with one of them,
            // the rate must equal the ZERO_PERCENT rate value by String.equals, so it must be the
            // same text.
            boolean isZeroZZSTSGL = "免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "普通零税率".equals(zzstsgl);
            if (isZeroZZSTSGL && isUse && !TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)) {
                // false is passed in, so a mismatch fails the row whatever the flag held before.
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("税率和优惠政策不匹配", "VehicleInvoiceValidator_69", "imc-sim-formplugin", new Object[0]), false);
            }

            // 备注不能超过200字
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("remark"), 200, "备注"), isValidSuccess);
        }

        return isValidSuccess;
    }

    private static boolean checkCommonInfo(ImportLogger logger, boolean isValidSuccess, JSONObject json, int index, String totalAmountValidMessage) {
        // goodscode is the tax classification code that must match a record known to
        // TaxClassCodeCheckHelper.
        String goodsCode = json.getString("goodscode");
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(goodsCode, 19, ResManager.loadKDString("税收分类编码", "VehicleImportHelper_43", "imc-sim-service", new Object[0])), isValidSuccess);
        // String.valueOf turns a null code into the four-character "null", so a missing code logs
        // both the empty message above and this length message.
        if (String.valueOf(goodsCode).length() != 19) {
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("税收分类编码长度应该为19位", "VehicleImportHelper_44", "imc-sim-service", new Object[0]), isValidSuccess);
        } else {
            // The lookup runs only for a 19-character code; a null result means no such
            // classification code and fails the row with the code in the message.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (null == taxClassCode) {
                isValidSuccess = appendErrorMessage(index, logger, String.format(ResManager.loadKDString("税收分类编码有误%s", "VehicleImportHelper_45", "imc-sim-service", new Object[0]), goodsCode), isValidSuccess);
            }
        }

        // The amount and tax number messages are built here, and the total's message comes from
        // commonCheck; all three are logged just below.
        String invoiceAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("invoiceamount"), ResManager.loadKDString("合计金额", "VehicleImportHelper_46", "imc-sim-service", new Object[0]));
        String totalTaxValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totaltax"), ResManager.loadKDString("合计税额", "VehicleImportHelper_47", "imc-sim-service", new Object[0]));

        isValidSuccess = appendErrorMessage(index, logger, invoiceAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalTaxValidMessage, isValidSuccess);

        // ExcelHelper decides which rate texts are accepted; an unaccepted rate skips both
        // checkAmount and checkZZSTSGL and only logs the rate error.
        String taxRate = json.getString("taxrate");
        if (ExcelHelper.isNormalTaxRate(taxRate)) {
            String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
            // The DB form is written back before checkAmount and checkZZSTSGL read taxrate from
            // the row.
            json.put("taxrate", dbTaxRate);
            // checkAmount builds BigDecimals from all three strings, so it is called only when
            // every one passed the number check.
            if (StringUtils.isBlank(invoiceAmountValidMessage) && StringUtils.isBlank(totalAmountValidMessage)
                    && StringUtils.isBlank(totalTaxValidMessage)) {
                isValidSuccess = checkAmount(json, logger, index, isValidSuccess);
            }
            // Runs before the 使用/不使用 mapping below, so it reads taxpremark in its incoming form,
            // treating 使用 like "1".
            isValidSuccess = checkZZSTSGL(json, logger, index, isValidSuccess);
        } else {
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("传入税率有误", "VehicleImportHelper_48", "imc-sim-service", new Object[0]), isValidSuccess);
        }

        // 优惠政策标识
        String taxPremark = json.getString("taxpremark");
        if ("使用".equals(taxPremark)) {
            json.put("taxpremark", "1");
        }
        if ("不使用".equals(taxPremark) || StringUtils.isBlank(taxPremark)) {
            json.put("taxpremark", "0");
        }

        return isValidSuccess;
    }

    private static boolean checkAllVehicle(ImportLogger logger, boolean isValidSuccess, JSONObject json, int index) {
        // 旧版 maps to "0" and 新版 to "1"; any other text, or a value already given as a code, is
        // kept unchanged.
        String version = json.getString("version");
        if ("旧版".equals(version)) {
            json.put("version", "0");
        } else if ("新版".equals(version)) {
            json.put("version", "1");
        }
        //非增值税电子普通发票，开票套数默认值为6联
        String invoiceType = json.getString("invoicetype");
        // Only the electronic normal vehicle type keeps a chosen copy type, mapping the localized
        // 六联 text to "6"; other text is kept as it is.
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)) {
            String invoiceCopyType = json.getString("invoicecopytype");
            if (ResManager.loadKDString("六联", "VehicleImportHelper_64", "imc-sim-service", new Object[0]).equals(invoiceCopyType)) {
                json.put("invoicecopytype", "6");
            }
        } else {
            // Every other vehicle type is forced to six copies, whatever the sheet said.
            json.put("invoicecopytype", "6");
        }

        //校验进口证明书号、商检单号长度
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("importcertificate"), 36, ResManager.loadKDString("进口证明书号", "VehicleImportHelper_51", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("commodityinspectionnum"), 32, ResManager.loadKDString("商检单号", "VehicleImportHelper_52", "imc-sim-service", new Object[0])), isValidSuccess);
        return isValidSuccess;
    }

    private static boolean checkTaxVehicleInvoice(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index, String buyerTaxNo) {
        String invoiceType;
        // The copy type is cleared and invoicetype is set to the paper vehicle code;
        // checkAllVehicle later sets the copy type to "6" if InvoiceUtils counts this code as a
        // vehicle invoice.
        json.put("invoicecopytype", null);
        invoiceType = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode();
        json.put("invoicetype", invoiceType);

        String version = json.getString("version");
        // The old version changes the buyer tax number label below and also requires buyercardno,
        // up to 22 characters.
        boolean isOldVersion = "旧版".equals(version);
        // version is compared against 旧版 before this null check, so a blank version is treated
        // like the new one in the steps that follow.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(version, ResManager.loadKDString("版本号", "VehicleImportHelper_25", "imc-sim-service", new Object[0])), isValidSuccess);
        // When issuing, the buyer tax number is optional and validated only when given, and the
        // default remark is prepended; for other sources the number is required, up to 20
        // characters.
        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            // 开票时备注补充缺省的“一车一票”内容
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误", "VehicleImportHelper_26", "imc-sim-service", new Object[0]), isValidSuccess);
            }
            concatDefaultRemark(json);
        } else {
            // 购买方识别号
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(buyerTaxNo, 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleImportHelper_57", "imc-sim-service", new Object[0]) : ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleImportHelper_58", "imc-sim-service", new Object[0])), isValidSuccess); //check非空、非空字符串
            // The format check runs only while everything so far has passed, so an empty or
            // overlong number is not reported twice.
            if (isValidSuccess && StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误", "VehicleImportHelper_26", "imc-sim-service", new Object[0]), isValidSuccess);
            }
        }
        if (isOldVersion) {
            // The old version also needs the buyer's ID or organization code, required and at most
            // 22 characters long.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyercardno"), 22, ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleImportHelper_59", "imc-sim-service", new Object[0])), isValidSuccess);
        }

        String jqbh = json.getString("jqbh");
        // jqbh is the device number; when it is blank this check fails the row and the device
        // checks below are skipped.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(jqbh, ResManager.loadKDString("设备编号", "VehicleImportHelper_27", "imc-sim-service", new Object[0])), isValidSuccess);
        // 设备须为该组织维护的金税盘，且设备类型为2或3
        if (isValidSuccess) {
            // With no set on the batch DTO only the device type is checked; with a set, jqbh must
            // be in it and must also be of type "2" or "3", otherwise the same message is logged.
            Set<String> jspSet = totalCheckDto.getJspEquipmentNoSet();
            if (null == jspSet || jspSet.contains(jqbh)) {
                String equipmentType = DeviceUtil.getDevType(json.getString("jqbh"));
                if (!"2".equals(equipmentType) && !"3".equals(equipmentType)) {
                    isValidSuccess = false;
                    logger.log(index, ResManager.loadKDString("仅支持该组织维护的金税盘开具的机动车销售统一发票。", "VehicleImportHelper_28", "imc-sim-service", new Object[0]));
                }
            } else {
                isValidSuccess = false;
                logger.log(index, ResManager.loadKDString("仅支持该组织维护的金税盘开具的机动车销售统一发票。", "VehicleImportHelper_28", "imc-sim-service", new Object[0]));
            }

        }

        // Vehicle fields are required here with the limits of the paper vehicle form: 40, 60, 32,
        // 50, 60 and 23 characters.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleImportHelper_30", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleImportHelper_32", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleImportHelper_33", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("certificatenum"), 50, ResManager.loadKDString("合格证号", "VehicleImportHelper_34", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleImportHelper_35", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicleidcode"), 23, ResManager.loadKDString("车辆识别代号/车架号码不能为空", "VehicleImportHelper_36", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleImportHelper_37", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleImportHelper_38", "imc-sim-service", new Object[0])), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleImportHelper_38", "imc-sim-service", new Object[0])), isValidSuccess);
        //限乘人数、吨位 必须是数字
        if (StringUtils.isNotBlank(json.getString("limitepeople"))) {
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("limitepeople"), ResManager.loadKDString("限乘人数", "VehicleImportHelper_39", "imc-sim-service", new Object[0])), isValidSuccess);
        }
        if (StringUtils.isNotBlank(json.getString("totalton"))) {
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalton"), ResManager.loadKDString("吨位", "VehicleImportHelper_40", "imc-sim-service", new Object[0])), isValidSuccess);
        }
        return isValidSuccess;
    }

    private static void concatDefaultRemark(JSONObject json) {
        // String.valueOf maps a null remark to "null", which lacks the marker, so a null remark
        // becomes just 一车一票; a remark "A" becomes "一车一票 A", and a remark already holding the
        // marker is kept unchanged, so repeated calls do not stack it.
        String remark = json.getString("remark");
        if (!String.valueOf(remark).contains("一车一票")) {
            remark = StringUtils.isBlank(remark) ? "一车一票" : "一车一票".concat(" ").concat(remark);
        }
        json.put("remark", remark);
    }

    private static boolean checkAllEVehicle(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index, String buyerTaxNo, String totalAmountValidMessage) {
        // 开票
        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            // The default remark is prepended before any check, so it is in the row even when the
            // row fails.
            concatDefaultRemark(json);
            // The account is checked against the seller's tax number; a blank account fails with
            // its own message.
            isValidSuccess = appendErrorMessage(index, logger, checkAccount(json.getString("account"), json.getString("salertaxno")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingarea"), 50, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("certificatenum"), 30, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("enginenum"), 50, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicletype"), 20, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingname"), 100, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("uuid"), 30, ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            // These optional fields are length-checked only, with no required check.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("importcertificate"), 30, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("commodityinspectionnum"), 30, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("totalton"), 10, ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("limitepeople"), 5, ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin", new Object[0])), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("overtaxcode"), 30, ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin", new Object[0])), isValidSuccess);

            // The buyer tax number is optional; a non-blank value must pass RegexUtil.isNsrsbh
            // with its second argument true.
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                appendErrorMessage(index, logger, ResManager.loadKDString("纳税人识别号格式有误", "VehicleImportHelper_24", "imc-sim-service", new Object[0]), isValidSuccess);
                isValidSuccess = false;
            }

            //增值税电子普通发票时，价税合计必须大于0
            if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(json.getString("invoicetype"))) {
                // A non-numeric total was already reported, so it is not parsed here; a numeric
                // total of 0 or -100 fails with the blue-only message, while 11300 passes.
                if (!StringUtils.isNotBlank(totalAmountValidMessage) && !BigDecimalUtil.greaterZero(new BigDecimal(json.getString("totalamount")))) { // 价税合计不是数字时已报错，不再计算
                    appendErrorMessage(index, logger, ResManager.loadKDString("机动车销售统一发票（数电纸票）暂只支持开具蓝字发票", "VehicleInvoiceValidator_44", "imc-sim-formplugin", new Object[0]), isValidSuccess);
                    isValidSuccess = false;
                }
            }
        }
        return isValidSuccess;
    }

    /**
     * 校验数电开票账号
     *
     * @param account 数电账号
     * @param taxNo   税号
     * @return 错误信息
     */
    private static String checkAccount(String account, String taxNo) {
        // A non-blank account is checked by AllEleAuthHelper against the tax number, and its
        // returned text is used as the error message, blank meaning pass in appendErrorMessage; a
        // blank account always yields the required message.
        if (StringUtils.isNotBlank(account)) {
            return AllEleAuthHelper.checkIssueAccount(taxNo, account);
        } else {
            return ResManager.loadKDString("数电账号不能为空", "VehicleImportHelper_7", "imc-sim-service", new Object[0]);
        }
    }

    /**
     * 校验税率与优惠政策标识、优惠政策内容是否匹配
     *
     * @param isValidSuccess 当前校验结果
     * @return 最新校验状态
     */
    private static boolean checkZZSTSGL(JSONObject json, ImportLogger logger, int index, boolean isValidSuccess) {
        // taxrate is in DB form here, written by checkCommonInfo just before this call, and is
        // parsed as a BigDecimal below.
        String taxRate = json.getString("taxrate");
        String zzstsgl = json.getString("zzstsgl");
        String taxpremark = json.getString("taxpremark");
        // Only the local is mapped; the row keeps 使用 until checkCommonInfo maps it after this
        // method returns.
        if ("使用".equals(taxpremark)) {
            taxpremark = "1";
        }

        // compareTo ignores scale, so a DB rate of "0" and "0.00" both count as zero.
        if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) { // 明细税率是零：不使用时视为普通零税率，使用时内容必须是零税率相关字段
            // Only the exact "0" takes this branch, setting the content to 普通零税率 in the local and
            // in the row; 使用, "1", blank and 不使用 all fall into the else, where the content must be
            // 免税, 不征税 or 出口退税.
            if ("0".equals(taxpremark)) {
                zzstsgl = "普通零税率";
                json.put("zzstsgl", zzstsgl);
            } else {
                if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                    logger.log(index, ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "VehicleImportHelper_60", "imc-sim-service", new Object[0]));
                    isValidSuccess = false;
                }
            }
        } else {
            // With a non-zero rate and the policy used, the three zero-rate contents are rejected.
            if ("1".equals(taxpremark)) {
                // 明细税率不为零且使用优惠政策，但优惠政策内容是零税率关联字段，直接报错
                if ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl)) {
                    logger.log(index, ResManager.loadKDString("享受优惠内容不合法", "VehicleImportHelper_61", "imc-sim-service", new Object[0]));
                    isValidSuccess = false;
                }
            }
        }

        // 使用优惠政策和优惠政策内容多种情况下的组合判断
        if ("1".equals(taxpremark)) { // 使用优惠政策，则根据优惠政策标识判断: 没有写优惠政策内容
            // A used policy always needs some content, whatever the rate.
            if (StringUtils.isBlank(zzstsgl)) {
                logger.log(index, ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "VehicleImportHelper_62", "imc-sim-service", new Object[0]));
                isValidSuccess = false;
            }
        } else { // 不使用优惠政策的情况
            // Example: a rate of 0.13 with a blank mark resets taxpremark to "0" and clears
            // zzstsgl in the row.
            if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0) { // 明细税率不为零, 不享受优惠政策的情况，则自动修正
                json.put("taxpremark", "0");
                json.put("zzstsgl", "");
            }
            // zzstsgl 乱填的情况下，直接报错。
            if (StringUtils.isNotBlank(zzstsgl)) {
                if (!"普通零税率".equals(zzstsgl)) {
                    logger.log(index, ResManager.loadKDString("不享受优惠政策时，优惠政策内容必须为空", "VehicleImportHelper_63", "imc-sim-service", new Object[0]));
                    isValidSuccess = false;
                }
            }
        }
        return isValidSuccess;
    }

    /**
     * The common step of every check: a non-blank message is logged against the row and the result
     * becomes false, while a blank or null message returns the incoming flag unchanged, so the
     * flag can only move from true to false.
     */
    private static boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage, boolean isSuccess) {
        if (StringUtils.isNotBlank(errorMessage)) {
            logger.log(rowIndex, errorMessage);
            isSuccess = false;
        }
        return isSuccess;
    }

    private static boolean checkAmount(JSONObject json, ImportLogger logger, int index, boolean isSuccess) {
        // Callers reach this only after all three values passed the number check, so the String
        // casts and BigDecimal parsing below rely on that.
        String totalTaxStr = (String) json.get("totaltax");
        String totalAmountStr = (String) json.get("totalamount");
        String invoiceAmountStr = (String) json.get("invoiceamount");
        String taxRate = (String) json.get("taxrate");

        BigDecimal invoiceAmount = new BigDecimal(invoiceAmountStr);
        BigDecimal totalTax = new BigDecimal(totalTaxStr);
        BigDecimal totalAmount = new BigDecimal(totalAmountStr);
        // A total of zero or less is logged with the tax difference message and also fails the
        // dedicated total check below.
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service", new Object[0]), isSuccess);
        }
        // The rate is converted again and written back, so after this call the row holds the DB
        // form whichever caller ran it.
        String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
        json.put("taxrate", dbTaxRate);
        // Example: amount 10000.00 at rate 0.13 gives 1300.00; an imported tax of 1300.05 differs
        // by 0.05 and passes, 1300.07 differs by 0.07 and fails.
        BigDecimal calTax = invoiceAmount.multiply(new BigDecimal(dbTaxRate)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal taxDiff = calTax.subtract(totalTax).abs();
        if (taxDiff.compareTo(new BigDecimal("0.06")) > 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service", new Object[0]), isSuccess);
        }
        // The sum must equal the total exactly by compareTo, which ignores scale: 10000 plus
        // 1300.00 equals a total of 11300, while 11300.01 fails.
        BigDecimal addAll = invoiceAmount.add(totalTax);
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计必须大于0", "VehicleImportHelper_1", "imc-sim-service", new Object[0]), isSuccess);
        }
        if (addAll.compareTo(totalAmount) != 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额加合计税额不等于价税合计;", "VehicleImportHelper_2", "imc-sim-service", new Object[0]), isSuccess);
        }
        // MathUtils.isNullOrZero catches a zero total or amount; a zero total thus logs several
        // messages.
        if (MathUtils.isNullOrZero(totalAmount)) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计不能为0;", "VehicleImportHelper_3", "imc-sim-service", new Object[0]), isSuccess);
        }
        if (MathUtils.isNullOrZero(invoiceAmount)) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额不能为0;", "VehicleImportHelper_4", "imc-sim-service", new Object[0]), isSuccess);
        }
        // issuetype is derived from the total alone: above zero is blue, zero or below is red, and
        // the sheet's value is overwritten.
        String issueType = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
        json.put("issuetype", issueType);
        return isSuccess;
    }

    /**
     * 获取jsp设备列表
     *
     * @param epTaxNo         企业税号
     * @param jspEquipmentNos 已有设备编号集合，为空时新建
     * @return Set<String>
     */
    public static Set<String> getJspSet(String epTaxNo, Set<String> jspEquipmentNos) {
        // A null set is replaced by a new one; a given set is filled in place and returned, so the
        // caller's set grows.
        if (null == jspEquipmentNos) {
            jspEquipmentNos = new HashSet<>(4);
        }

        // Only equipment of type "2" registered under the given tax number is collected.
        QFilter filter = new QFilter("epinfo.number", QCP.equals, epTaxNo).and("equipmenttype", QCP.equals, "2");
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", filter.toArray());
        // Each equipment number is added once, since a Set collapses duplicates.
        for (DynamicObject equipment : dynamicObject) {
            jspEquipmentNos.add(equipment.getString("equipmentno"));
        }
        return jspEquipmentNos;
    }

    public static String getCurrentOrgTaxNo() {
        // The org comes from the current request context.
        long orgId = RequestContext.get().getOrgId();
        QFilter[] filters = new QFilter("id", QCP.equals, orgId).toArray();
        // The filter built above is only serialized into this info log.
        LOGGER.info("currentorgid:" + orgId + "getCurrentOrgTaxNo" + SerializationUtils.toJsonString(filters));
        // The load builds its own filter on the same org id and reads only the epinfo field of
        // bdm_org.
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "epinfo", new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        // An org with no bdm_org record stops the caller with a business exception rather than
        // returning a value.
        if (array.length == 0) {
            throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织!", "VehicleImportHelper_5", "imc-sim-service", new Object[0]));
        }
        // The org record exists but may have no enterprise info linked, which is also a business
        // exception.
        DynamicObject epInfo = array[0].getDynamicObject("epinfo");
        if (null == epInfo) {
            throw new KDBizException(ResManager.loadKDString("当前组织为添加企业信息，请联系管理员添加企业信息", "VehicleImportHelper_6", "imc-sim-service", new Object[0]));
        }
        // String.valueOf turns a null number into the text "null" rather than returning null.
        return String.valueOf(epInfo.get("number"));
    }
}
