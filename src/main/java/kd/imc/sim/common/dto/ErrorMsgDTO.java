package kd.imc.sim.common.dto;

/**
 * 校验的错误信息（已废弃的特殊类型备注校验的返回类型）
 */
public class ErrorMsgDTO {
}
