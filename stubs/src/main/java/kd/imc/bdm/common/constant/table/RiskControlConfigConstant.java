/*
 * Replacement for the sibling base-data module's risk-control config constants (not available here): the
 * values of the "scopeunit" field of bdm_risk_control_config.
 */
package kd.imc.bdm.common.constant.table;

/**
 * Codes of the risk-control configs.
 */
public class RiskControlConfigConstant {

    /**
     * Unit of an anti-replay config's date window.
     */
    public enum ScopeUnitEnum {
        SCOPE_UNIT_DAY("day"),
        SCOPE_UNIT_MONTH("month");

        private final String code;

        ScopeUnitEnum(String code) {
            this.code = code;
        }

        public static ScopeUnitEnum getScopeUnitEnumByCode(String code) {
            for (ScopeUnitEnum unit : values()) {
                if (unit.code.equals(code)) {
                    return unit;
                }
            }
            return null;
        }
    }
}
