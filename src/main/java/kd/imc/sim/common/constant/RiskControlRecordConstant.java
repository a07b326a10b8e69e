/*
 * Holds the constants of risk-control records; the nested enum gives the code stored as the
 * execute action of each record.
 */
package kd.imc.sim.common.constant;

/**
 * 风险管控记录（sim_risk_control_record）的常量
 */
public class RiskControlRecordConstant {

    /**
     * 触发风控校验的执行动作，编码存于风控记录的 executeaction 字段
     */
    public enum ExecuteActionEnum {
        /**
         * 开票
         */
        EXECUTE_ACTION_ISSUE("1"),
        /**
         * 红冲（开具负数发票）
         */
        EXECUTE_ACTION_REVERSAL("2"),
        /**
         * 录入（手工录入或生成红字确认单）
         */
        EXECUTE_ACTION_ENTRY("3"),
        /**
         * 确认（获取红字确认结果）
         */
        EXECUTE_ACTION_CONFIRM("4");

        /**
         * One-digit code "1" to "4" written to executeaction.
         */
        private final String code;

        ExecuteActionEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
