/*
 * Lists this module's error codes with their descriptions. It is separate from
 * kd.imc.bdm.common.message.constant.ErrorType, which the async handlers use.
 */
package kd.imc.sim.common.constant;

/**
 * 开票模块的错误码与错误描述
 */
public enum ErrorType {

    /**
     * Success uses the four-digit code "0000", while the generic failure uses "1".
     */
    SUCCESS("0000", "成功"),
    FAIL("1", "处理失败"),
    PARAM_IS_NULL("1001", "参数为空"),
    /**
     * Returned when no handler class is configured for the request's source system.
     */
    SYSTEM_TYPE_IS_ENDINFUN("1002", "系统来源未配置处理类");

    private final String errcode;

    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
