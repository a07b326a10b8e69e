package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：蓝票、红票
 */
public enum IssueTypeEnum {

    blue,
    red
}
