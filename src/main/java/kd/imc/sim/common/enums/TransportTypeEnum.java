/*
 * Lists the passenger transport vehicle types, each with a string code and a display description.
 */
package kd.imc.sim.common.enums;

/**
 * 旅客运输的交通工具类型
 */
public enum TransportTypeEnum {

    PLANE("1", "飞机"),
    TRAIN("2", "火车"),
    COACH("3", "长途汽车"),
    PUBLIC_TRANSPORT("4", "公共交通"),
    TAXI("5", "出租车"),
    CAR("6", "汽车"),
    SHIP("7", "船舶"),
    OTHER("9", "其他");

    /**
     * Codes are strings, so callers must compare with equals against the string form, for example
     * "5" for TAXI and "9" for OTHER.
     */
    private final String code;

    private final String desc;

    TransportTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
