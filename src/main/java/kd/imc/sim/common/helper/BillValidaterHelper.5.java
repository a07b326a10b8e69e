package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Validates bills before invoicing.
 */
public class BillValidaterHelper {


    /**
     * Returns null when the bill passes and a failure result otherwise. An unknown red reason is
     * not rejected; it is rewritten in place to the invoice-error code before the type check runs.
     */
    private static ApiResult checkUnAutoInvoiceNormalRed(BillVo billVo) {
        if (StringUtils.isNotBlank(billVo.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(billVo.getRedReason())) {
            billVo.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
        // A blank blue invoice type passes. Otherwise it must be a normal invoice or a paper
        // volume invoice.
        if(StringUtils.isNotBlank(billVo.getBlueInvoiceType()) && !InvoiceUtils.isNormalInvoice(billVo.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getBlueInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类只能是普票或卷票", "BillValidaterHelper_18", "imc-sim-service", new Object[0]), billVo.getBillNo()));
        }
        if (StringUtils.isNotBlank(billVo.getBlueInvoiceType()) && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getBlueInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getBlueInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "BillValidaterHelper_19", "imc-sim-service", new Object[0]), billVo.getBillNo()));

        }
        return null;
    }

    /**
     * 校验收票人手机号和邮箱
     */
    public static ApiResult checkPhoneAndEmail(BillVo billVo, ValidTypeEnum validType) {
        // A null result means the checks passed. For Etc invoices a badly formatted phone fails
        // only when the org's message setting turns phone checking on. Otherwise the value is kept
        // as given.
        if (InvoiceUtils.isEtcInvoice(billVo.getInvoiceType())) {
            if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())
                    && !InvoiceValidHelper.isMobile(billVo.getBuyerRecipientPhone()) && MsgAuthSettingCacheHelper.isCheckPhone(billVo.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]格式不正确", "BillValidaterHelper_21", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientPhone()));
            }
        } else {
            // Only the exact config value "1" turns this on. A missing or any other value counts
            // as off.
            boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
            if(volumeCreatePdf && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getInvoiceType())){
                //卷票开具PDF 校验收票人的手机号码、邮箱
                checkVolumePhoneEmail(billVo);
            }else{
                // 其他发票不需要收票人手机号和邮箱
                billVo.setBuyerRecipientMail("");
                billVo.setBuyerRecipientPhone("");
            }
        }
        // This runs after the branch above, so it applies to whatever either branch kept.
        // String.split drops trailing empty parts, so "a;b;" counts as 2 phones, while "a;b;c;d"
        // counts as 4 and fails.
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())) {
            String[] phones = billVo.getBuyerRecipientPhone().split(";");
            if (phones.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]最多支持传入3个手机号", "BillValidaterHelper_22", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientPhone()));
            }
        }
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientMail())) {
            String[] mail = billVo.getBuyerRecipientMail().split(";");
            if (mail.length > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]最多支持传入10个邮箱", "BillValidaterHelper_23", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientMail()));
            }
            // Every part is checked on its own. A leading ";" or ";;" yields an empty part, which
            // is checked as well.
            for (String m : mail) {
                if (!RegexUtil.isEmail(m)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]格式不正确", "BillValidaterHelper_24", "imc-sim-service", new Object[0]), billVo.getBillNo(), m));
                }
            }
        }
        // This applies only to blue (billProperty 1) Etc invoices, and only while invoicing or
        // when the auto-invoice flag is 1.
        if ((validType == ValidTypeEnum.INVOICE || billVo.getAutoInvoice() == 1) && InvoiceUtils.isEtcInvoice(billVo.getInvoiceType()) && billVo.getBillProperty() == 1) {
            //红票和负数单据不用校验
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(billVo.getOrgId());
            //发票开具时校验邮箱、手机号码的配置：邮箱和手机号码都为空时开票失败
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                // Under the default setting, at least one of mail or phone must be present. Either
                // one alone is enough.
                if (StringUtils.isBlank(billVo.getBuyerRecipientMail()) && StringUtils.isBlank(billVo.getBuyerRecipientPhone())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(ResManager.loadKDString("单据编号:%1$s,%2$s", "BillValidaterHelper_25", "imc-sim-service", new Object[0]), billVo.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
                }
            }
        }
        return null;
    }

    /**
     * This never fails the bill. A single invalid entry clears the whole phone or mail list, valid
     * entries included.
     */
    private static void checkVolumePhoneEmail(BillVo billVo){
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())) {
            String[] phones = billVo.getBuyerRecipientPhone().split(";");
            for (String phone : phones) {
                boolean mobile = InvoiceValidHelper.isMobile(phone);
                if(!mobile){
                    billVo.setBuyerRecipientPhone("");
                }
            }
        }
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientMail())) {
            String[] mails = billVo.getBuyerRecipientMail().split(";");
            for (String mail : mails) {
                boolean email = RegexUtil.isEmail(mail);
                if(!email){
                    billVo.setBuyerRecipientMail("");
                }
            }
        }
    }

    /**
     * 校验单据日期和合同签订日期
     */
    public static ApiResult checkBillDate(BillVo billVo) {
        if (StringUtils.isNotBlank(billVo.getBillDate())) {
            // A new formatter is built on each call because SimpleDateFormat keeps state. parse
            // reads only a leading date, so trailing text is accepted. Default lenient parsing
            // also rolls an out-of-range month or day over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(billVo.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_26", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBillDate()));
            }
        }
        if(null != billVo.getContractDate()){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(billVo.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_27", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getContractDate()));
            }
        }
        return null;
    }

    /**
     * 关于差额征税校验
     */
    public static ApiResult checkDeduction(BillVo billVo, ValidTypeEnum validType, BillCheckProcessDto checkProcessDto) {
        // A blank style is defaulted before validation, so the style checks below never see blank.
        if (StringUtils.isBlank(billVo.getTaxationStyle())) {
            billVo.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }

        // The allowed style codes differ between all-e invoices and tax-control invoices.
        if(InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())){
            if(!TaxedTypeEnum.alleTaxedType(billVo.getTaxationStyle())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]数电票征税方式有误，只能为0普通征税,01差额征税-全额开票,02差额征税-差额开票,3减按征税", "BillValidaterHelper_28", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        }else {
            //校验税控发票征税方式
            if(!TaxedTypeEnum.taxControlTaxedType(billVo.getTaxationStyle())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]税控发票征税方式有误，只能为0普通征税,1减按计增,2差额征税", "BillValidaterHelper_29", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        }
        if(TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())){
            List<BillDeductionItemVo> dedectionItems = billVo.getDeductionItems();
            // The items are summed only when no nonzero deduction was given. A given deduction is
            // kept even if it differs from the items. For example, items of 30 and 20.5 give 50.5.
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(billVo.getDeduction())) {
                //所有差额明细项之和作为扣除额
                billVo.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            //扣除额不为0时，备注前加上“扣除额：XXX。”
            if (!MathUtils.isNullOrZero(billVo.getDeduction())) {
                // The value is rounded to 2 places, then trailing zeros are dropped: 50.50 gives
                // "50.5". toPlainString keeps 100 as "100" and not "1E+2". Any existing remark
                // follows on a new line.
                String remark = String.format("扣除额：%s。", billVo.getDeduction().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                billVo.setRemark(remark + (billVo.getRemark() == null ? "" : System.lineSeparator() + billVo.getRemark()));
            }
        }
        // On a non-all-e invoice, any nonzero deduction forces the deduction style, overriding
        // normal or reduced. This runs before the early return below, so it always applies.
        if (!MathUtils.isNullOrZero(billVo.getDeduction()) && !InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            //非数电票扣除额不为0时征税方式设为差额征税
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        // Everything below runs only when all-e special fields are checked. The defaulting, remark
        // and style rewrite above happen regardless.
        if(!checkProcessDto.isCheckAllESpecialFields()){
            return null;
        }
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = billVo.getDeductionItems();
            if(billVo.getAutoInvoice() == 1){
                // A negative total leaves an empty item list, not null, and skips the non-empty
                // rule.
                if(billVo.getTotalAmount().compareTo(BigDecimal.ZERO)<0){
                    //负数开票差额明细项置空
                    billVo.setDeductionItems(new ArrayList<>(1));
                }else if(CollectionUtils.isEmpty(dedectionItems)){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票差额明细不能为空", "BillValidaterHelper_30", "imc-sim-service", new Object[0]), billVo.getBillNo()));
                }
            }
        } else {
            //差额明细项置空
            billVo.setDeductionItems(null);
            // Other styles drop their items. The full-invoice deduction style also gets a zero
            // deduction, so the zero check below passes for it.
            if(TaxedTypeEnum.all_e_deduction_full.getValue().equals(billVo.getTaxationStyle())){
                //差额征税-全额开票扣除额置0
                billVo.setDeduction(BigDecimal.ZERO);
            }
        }
        // After this normalisation, a zero or null deduction is an error only for the two
        // deduction styles.
        if (MathUtils.isNullOrZero(billVo.getDeduction())) {
            //差额征税方式下扣除额不能为0
            if (TaxedTypeEnum.deduction.getValue().equals(billVo.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税扣除额不能为0", "BillValidaterHelper_31", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
            if (TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票扣除额不能为0", "BillValidaterHelper_32", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        } else {
            // The sign must match the bill: -1 rejects a positive deduction and 1 rejects a
            // negative one. Any other billProperty skips both checks.
            if (billVo.getBillProperty() == -1 && billVo.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                //负数开票扣除额不大于0
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为负数单据，差额不允许大于0", "BillValidaterHelper_33", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            } else if (billVo.getBillProperty() == 1 && billVo.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                //正数开票扣除额不小于0
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为正数单据，差额不允许小于0", "BillValidaterHelper_34", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
            // Only magnitudes are compared, and only when invoicing. For a total of -100, a
            // deduction of -80 or -100 passes and -120 fails.
            if(validType == ValidTypeEnum.INVOICE && billVo.getTotalAmount().abs().compareTo(billVo.getDeduction().abs()) < 0){
                // 差额大于发票金额
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillValidaterHelper_35", "imc-sim-service", new Object[0]), billVo.getBillNo()));

            }
        }
        return null;
    }
}
