package kd.imc.sim.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Static checks that validate the drawer, payee, reviewer and remark of a bill, and the buyer fields
 * (name, bank account and address with telephone), returning a failure result when a
 * value breaks the GBK encoding or length rules.
 */
public class BillValidaterHelper {

    /**
     * 	校验开票人及其它字段
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum type) {
        // Returns the first broken rule as a failure, or null when every check passes, so callers
        // must treat null as success. The 16 GBK byte drawer limit applies to every bill type, and
        // a blank drawer skips it.
        if (StringUtils.isNotBlank(bill.getDrawer()) && (!GBKUtils.checkValidGbk(bill.getDrawer()) || GBKUtils.getGBKLength(bill.getDrawer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                    "BillValidaterHelper_36","imc-sim-service"),bill.getBillNo(),bill.getDrawer(),16));
        }
        String invType = bill.getInvoiceType();
        // Checks run unless all of these hold: the bill is validated for invoicing or
        // auto-invoiced, is neither an all-electronic invoice nor an electronic paper bill, and
        // has a blank drawer. Only that combination makes the drawer mandatory and leads to the
        // failure at the end.
        if (!(type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) || InvoiceUtils.isAllEInvoice(invType) || AllEleAuthHelper.isElePaper(bill.getIsElePaper())
                || !StringUtils.isBlank(bill.getDrawer())) {
            // All-electronic invoices count payee and reviewer in characters. Other types count
            // GBK bytes, where a double-byte character uses two of the 16, so eight Chinese
            // characters already reach the limit.
            if(InvoiceUtils.isAllEInvoice(invType)) {
                if(StringUtils.isNotBlank(bill.getPayee())){
                    if (!GBKUtils.checkValidGbk(bill.getPayee()) || String.valueOf(bill.getPayee()).length() > 16) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符",
                                "BillValidaterHelper_38","imc-sim-service"),bill.getBillNo(),bill.getPayee(),16));
                    }
                }
                if(StringUtils.isNotBlank(bill.getReviewer())){
                    if (!GBKUtils.checkValidGbk(bill.getReviewer()) || String.valueOf(bill.getReviewer()).length() > 16) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符",
                                "BillValidaterHelper_39","imc-sim-service"),bill.getBillNo(),bill.getReviewer(),16));
                    }
                }

            } else {
               if(StringUtils.isNotBlank(bill.getPayee())) {
                   if (!GBKUtils.checkValidGbk(bill.getPayee()) || GBKUtils.getGBKLength(bill.getPayee()) > 16) {
                       return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                               "BillValidaterHelper_40","imc-sim-service"),bill.getBillNo(),bill.getPayee(),16));
                   }
               }
               if(StringUtils.isNotBlank(bill.getReviewer())) {
                   if (!GBKUtils.checkValidGbk(bill.getReviewer()) || GBKUtils.getGBKLength(bill.getReviewer()) > 16) {
                       return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                               "BillValidaterHelper_41","imc-sim-service"),bill.getBillNo(),bill.getReviewer(),16));
                   }
               }
            }
            // The GBK check comes before the length check, so a remark with unencodable characters
            // is rejected even when the organisation allows truncation.
            if(StringUtils.isNotBlank(bill.getRemark())) {
                if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]发票备注包含非GBK编码字符",
                            "BillValidaterHelper_42","imc-sim-service"), bill.getBillNo()));
                }
                // All-electronic invoices and bills with the electronic paper flag "1" allow 450
                // characters. Other types allow 230 GBK bytes.
                if (InvoiceUtils.isAllEInvoice(invType) || "1".equals(bill.getIsElePaper())) {
                    if (String.valueOf(bill.getRemark()).length() > 450) {
                        // When the organisation permits cutting, an over-long remark is not an
                        // error. It is shortened and written back, so this method changes the bill
                        // passed in.
                        if(!InvoiceUtils.isCutRemark(bill.getOrgId())){
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注[%3$s]超过发票可开具最大长度[%2$s]字符",
                                    "BillValidaterHelper_43","imc-sim-service"),bill.getBillNo(), 450,bill.getRemark()));
                        }
                        String remark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                        bill.setRemark(remark);
                    }
                } else {
                    if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                        if(!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注[%3$s]超过发票可开具最大长度[%2$s]字节",
                                    "BillValidaterHelper_44","imc-sim-service"),bill.getBillNo(), 230,bill.getRemark()));
                        }
                        String remark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                        bill.setRemark(remark);
                    }
                }
            }
        }else{
            // Reached only when the drawer is mandatory under the condition above and is blank.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开票人必填",
                    "BillValidaterHelper_37","imc-sim-service"), bill.getBillNo()));
        }
        return null;
    }

    /**
     * 	校验购方信息
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum type) {
        // Returns the first failure found, or a success result. Unlike drawerAndRemarkCheck it
        // never returns null.
        String invType = bill.getInvoiceType();
        //校验购方信息
        if (StringUtils.isBlank(bill.getBuyerName())
                && !"5".equals(bill.getBillSource()) && bill.getAutoInvoice() == 1) {
            // A blank buyer name is rejected only for auto-invoiced bills whose source is not "5".
            // Otherwise it still goes on to the GBK check.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]购方名称未传入",
                    "BillValidaterHelper_50","imc-sim-service"), bill.getBillNo()));
        } else if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]包含非GBK编码字符",
                    "BillValidaterHelper_51","imc-sim-service"),bill.getBillNo(), bill.getBuyerName()));
        } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerName()) > 100)) {
            // The 100 byte name limit applies only to tax invoice types. Other types are checked
            // for encoding alone.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字节",
                    "BillValidaterHelper_52","imc-sim-service"),bill.getBillNo(), bill.getBuyerName(), 100));
        }
        //购方属性
        int buyerProperty = bill.getBuyerProperty();
        // All-electronic invoices allow 150 characters here and tax invoice types allow 100 GBK
        // bytes. Any other type has no length limit.
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_55","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount()));
            } else if (InvoiceUtils.isAllEInvoice(invType)) {
                if (String.valueOf(bill.getBuyerBankAndAccount()).length() > 150) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                            "BillValidaterHelper_56","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount(), 150));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节",
                        "BillValidaterHelper_57","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount(), 100));
            }
        } else if ((type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && buyerProperty == 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()))) {
            // A blank bank account is an error only for paper or electronic special invoices with
            // buyer property 0 that are validated for invoicing or auto-invoiced.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方银行账号不能为空",
                    "BillValidaterHelper_58","imc-sim-service"), bill.getBillNo()));
        }

        // Follows the bank account rules, except that all-electronic invoices allow 120
        // characters.
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_59","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel()));
            } else if (InvoiceUtils.isAllEInvoice(invType)) {
                if (String.valueOf(bill.getBuyerAddressAndTel()).length() > 120) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                            "BillValidaterHelper_60","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel(), 120));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节",
                        "BillValidaterHelper_61","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel(), 100));
            }
        } else if ((type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && buyerProperty == 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()))) {
            // Uses the same required-field rule as the bank account above.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方地址电话不能为空",
                    "BillValidaterHelper_62","imc-sim-service"), bill.getBillNo()));
        }

        return ResponseVo.success("");
    }
}
