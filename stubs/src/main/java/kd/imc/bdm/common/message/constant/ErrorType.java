/*
 * Replacement for the sibling base-data module's message error types (not available here): the codes of the
 * replies of the module's services and of the tax platform ("0000" success).
 */
package kd.imc.bdm.common.message.constant;

/**
 * Reply codes with their descriptions.
 */
public enum ErrorType {

    SUCCESS("0000", "成功"),
    FAIL("9999", "失败"),
    EMPTY_PARAM("1001", "参数为空");

    private final String code;
    private final String description;

    ErrorType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
