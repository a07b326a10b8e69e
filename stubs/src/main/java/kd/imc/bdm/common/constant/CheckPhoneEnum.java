/*
 * Replacement for the sibling base-data module's phone-check settings (not available here): the codes of an
 * org's "check the receiver's mail and phone on issue" setting.
 */
package kd.imc.bdm.common.constant;

/**
 * How the receiver's mail and phone are checked when an invoice is issued.
 */
public enum CheckPhoneEnum {

    /** At least one of mail or phone is required. */
    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
