/*
 * Lists the identity document types a traveler may hold, each with a three-digit string code and a
 * description.
 */
package kd.imc.sim.common.enums;

/**
 * 旅客证件类型
 */
public enum TravelerCardTypeEnum {

    ID_CARD("201", "居民身份证"),
    PASSPORT("208", "外国护照"),
    HK_MACAO_PASS("210", "港澳居民来往内地通行证"),
    TAIWAN_PASS("213", "台湾居民来往大陆通行证");

    /**
     * Codes are strings such as "201", so lookups must compare strings rather than numbers.
     */
    private final String code;

    private final String desc;

    TravelerCardTypeEnum(String code, String desc) {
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
