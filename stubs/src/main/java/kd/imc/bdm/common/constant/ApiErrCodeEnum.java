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
    BILL_RISK_UNLOCK_FAIL("1502", "风险管控记录解锁失败");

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
