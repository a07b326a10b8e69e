/*
 * Replacement for the sibling base-data module's red-information constants (not available here): the applicant
 * codes of red information and red confirmations ("applicant"): "2" the seller, "1" the buyer who did not deduct.
 */
package kd.imc.bdm.common.constant.table;

/**
 * Red-information field values.
 */
public class RedInfoConstant {

    /**
     * Who applies for the red document.
     */
    public enum ApplicantEnum {
        SALER("2"),
        BUYERNODEDUCTED("1");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
