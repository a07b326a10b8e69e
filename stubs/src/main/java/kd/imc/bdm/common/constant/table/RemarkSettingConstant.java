/*
 * Replacement for the sibling base-data module's remark-setting constants (not available here): the values of
 * the "remarktype" and "splittype" fields of the remark settings (bdm_remark, bdm_remark_select_setting).
 */
package kd.imc.bdm.common.constant.table;

/**
 * Codes of the remark settings.
 */
public class RemarkSettingConstant {

    /**
     * Where a remark setting writes: the invoice remark of the bill or the remark of each line.
     */
    public enum RemarkType {
        INVOICE_REMARK("1"),
        LINE_REMARK("2");

        private final String value;

        RemarkType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * How an over-long remark is shortened: cut at the length limit.
     */
    public enum SplitType {
        SPLIT_BY_LENGTH("1");

        private final String value;

        SplitType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
