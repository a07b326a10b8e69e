/*
 * Replacement for the sibling base-data module's mail-setting constants (not available here): the values of the
 * mail settings' "enable" field.
 */
package kd.imc.bdm.common.constant.table;

/**
 * Mail-setting field values.
 */
public class MailSettingConstant {

    /**
     * Whether a setting is in use.
     */
    public enum Status {
        ENABLE("1");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
