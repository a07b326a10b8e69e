package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：发票 issuetype 字段的取值
 */
public enum IssueTypeEnum {

    red(1);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
