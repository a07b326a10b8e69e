/*
 * Replacement for the sibling base-data module's open-API error codes (not available here).
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error codes and messages of the open-API replies.
 */
public enum ApiErrCodeEnum {

    OK("0000", "成功"),
    ERROR("9999", "失败"),
    NON_INV_CODE_NUM("1201", "发票代码号码有误"),
    BILL_RISK_CONTROL("1501", "单据存在风险管控"),
    BILL_RISK_UNLOCK_FAIL("1502", "风险管控记录解锁失败"),
    BILL_PUSH_NO_DATA("1101", "单据数据为空"),
    BILL_WITHDRAW_PROCESS_NULL("1112", "单据正在开票或处理中，请稍后再试"),
    REDCONFIRM_ERROR_STATUS("1113", "红字确认单状态不支持开票"),
    BILL_PUSH_BILL_ERROR("1102", "单据信息有误"),
    BILL_PUSH_ITEM_ERROR("1103", "单据明细信息有误"),
    BILL_PUSH_ITEM_DETAILID_ERROR("1104", "单据明细编号有误"),
    BILL_PUSH_BUYER_ERROR("1105", "购方信息有误"),
    BILL_PUSH_SELLER_ERROR("1106", "销方信息有误"),
    BILL_PUSH_TAXPAYERID_ERROR("1107", "销方纳税人识别号有误"),
    BILL_PUSH_BUYERRPHONE_ERROR("1108", "收票人手机号有误"),
    BILL_PUSH_BUYERREMAIL_ERROR("1109", "收票人邮箱有误"),
    REDUCTIONTAXTYPE_ERROR("1110", "减按征税类型只能为01、02、03、04、05、51、52、53"),
    REDUCTIONTAXTYPE_ERROR2("1111", "特殊票种不为空时，只有不动产经营租赁服务（E06）可以填写减按征税类型"),
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("1201", "收票人邮箱和手机号不能同时为空"),
    ALLE_INVOICE_TYPE_ERROR("1202", "发票类型只支持01、02"),
    INVOICE_OPEN_BUYERNAME_CHECK("1203", "购方名称超过最大长度100个字符"),
    INVOICE_OPEN_BUYERID_CHECK("1204", "购方纳税人识别号超过最大长度20个字符"),
    INVOICE_OPEN_BUYERACCOUNTNAME_CHECK("1205", "购方开户行超过最大长度100个字符"),
    INVOICE_OPEN_BUYERACCOUNT_CHECK("1206", "购方银行账号超过最大长度50个字符"),
    INVOICE_OPEN_BUYERADDRESS_CHECK("1207", "购方地址超过最大长度100个字符"),
    INVOICE_OPEN_BUYERTEL_CHECK("1208", "购方电话超过最大长度20个字符"),
    INVOICE_OPEN_SELLERNAME_CHECK("1209", "销方名称超过最大长度100个字符"),
    INVOICE_OPEN_SELLERID_CHECK("1210", "销方纳税人识别号超过最大长度20个字符"),
    INVOICE_OPEN_SELLERACCOUNTNAME_CHECK("1211", "销方开户行超过最大长度100个字符"),
    INVOICE_OPEN_SELLERACCOUNT_CHECK("1212", "销方银行账号超过最大长度50个字符"),
    INVOICE_OPEN_SELLERADDRESS_CHECK("1213", "销方地址超过最大长度100个字符"),
    INVOICE_OPEN_SELLERTEL_CHECK("1214", "销方电话超过最大长度20个字符");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + name(), "imc-bdm-common");
    }
}
