/*
 * Static factories for open-API results that set the error code and message on ApiResult.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 开放接口的返回结果
 */
public class ResponseVo {

    /**
     * 成功结果，错误码为成功码
     */
    public static ApiResult success(String message, Object data) {
        ApiResult result = ApiResult.success(data);
        // Success results always carry the OK code from ApiErrCodeEnum, whatever data is passed.
        result.setErrorCode(ApiErrCodeEnum.OK.getCode());
        result.setMessage(message);
        return result;
    }

    /**
     * 成功结果，不带数据
     */
    public static ApiResult success(String message) {
        // Delegates with null data.
        return success(message, null);
    }

    /**
     * 失败结果
     */
    public static ApiResult fail(String errorCode, String message) {
        ApiResult result = ApiResult.fail(message);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * 按错误码枚举返回失败结果，提示信息取枚举的描述
     */
    public static ApiResult fail(ApiErrCodeEnum errCode) {
        // The message comes from the enum's getMsg.
        return fail(errCode.getCode(), errCode.getMsg());
    }
}
