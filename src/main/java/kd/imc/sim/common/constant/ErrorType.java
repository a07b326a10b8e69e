package kd.imc.sim.common.constant;

/**
 * 接口返回结果编码
 */
public enum ErrorType {

    SUCCESS("0000");

    private final String errcode;

    ErrorType(String errcode) {
        this.errcode = errcode;
    }

    public String getErrcode() {
        return errcode;
    }
}
