/*
 * Lists the seat grades for passenger transport. Each constant pairs the grade text with the
 * vehicle it belongs to, and that vehicle text matches the descriptions in TransportTypeEnum.
 */
package kd.imc.sim.common.enums;

/**
 * 旅客运输座位等级：名称（票面填写的等级）与交通工具
 */
public enum SeatClassTypeEnum {

    FLIGHT_BUS_CLASS("公务舱", "飞机"),
    FLIGHT_FIRST_CLASS("头等舱", "飞机"),
    FLIGHT_ECONOMY_CLASS("经济舱", "飞机"),
    TRAIN_ONE_CLASS("一等座", "火车"),
    TRAIN_TWO_CLASS("二等座", "火车"),
    TRAIN_SOFT_CLASS("软席", "火车"),
    TRAIN_HARD_CLASS("硬席", "火车"),
    SHIP_ONE_CLASS("一等舱", "船舶"),
    SHIP_TWO_CLASS("二等舱", "船舶"),
    SHIP_THREE_CLASS("三等舱", "船舶");

    /**
     * This is the grade text, such as 公务舱. It differs from the built-in name(), which returns the
     * constant name, such as FLIGHT_BUS_CLASS.
     */
    private final String name;

    private final String desc;

    SeatClassTypeEnum(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
