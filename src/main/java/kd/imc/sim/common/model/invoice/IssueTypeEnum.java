/*
 * Maps issue types to int codes: blue 0, red 1, and 2 for red information forms.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：发票 issuetype 字段的取值（0 蓝票、1 红票）；红字信息表为 2
 */
public enum IssueTypeEnum {

    blue(0),
    red(1),
    RED_INFO(2);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
