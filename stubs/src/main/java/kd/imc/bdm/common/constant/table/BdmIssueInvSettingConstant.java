/*
 * Replacement for the sibling base-data module's issue-setting constants (not available here): the values of the
 * issue setting's "fieldtolong" field, what happens to a text longer than an invoice allows.
 */
package kd.imc.bdm.common.constant.table;

/**
 * Constants of the issue setting (bdm_issue_inv_setting).
 */
public class BdmIssueInvSettingConstant {

    /**
     * "fieldtolong": cut the text to the length allowed, or refuse it with a hint.
     */
    public enum FieldToLongValueEnum {

        TO_LONG_SPLIT("1"),
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
