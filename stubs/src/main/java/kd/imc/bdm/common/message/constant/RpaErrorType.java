/*
 * Replacement for the sibling base-data module's table of the tax platform gateway's error codes (not available
 * here): the codes whose raw description is replaced by a message for the user.
 */
package kd.imc.bdm.common.message.constant;

/**
 * Gateway error codes with their messages.
 */
public enum RpaErrorType {

    LOGIN_EXPIRED("rpa1001", "电子税务局登录已失效，请重新登录"),
    CREDIT_NOT_ENOUGH("rpa2001", "授信额度不足");

    private final String code;
    private final String message;

    RpaErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static boolean containError(String code) {
        return getMessageByCode(code) != null;
    }

    /** The message of the code; null for a code not in the table. */
    public static String getMessageByCode(String code) {
        for (RpaErrorType type : values()) {
            if (type.code.equals(code)) {
                return type.message;
            }
        }
        return null;
    }
}
