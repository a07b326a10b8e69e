/*
 * Holds the constants of match bills; the nested enum gives the match-status codes shared by
 * header, line and source-bill status fields.
 */
package kd.imc.sim.common.constant.table;

/**
 * 匹配单（sim_match_bill）的常量
 */
public class MatchBillConstant {

    /**
     * 匹配状态，用于匹配单表头 matchstatus、明细 itemmatchstatus 及原始单据的 matchstatus
     */
    public enum MatchStatusEnum {
        /**
         * 匹配成功
         */
        MATCH_SUCCESS("1"),
        /**
         * 部分匹配成功
         */
        MATCH_PART_SUCCESS("2"),
        /**
         * 匹配失败
         */
        MATCH_FAIL("3"),
        /**
         * 未处理（未匹配或已取消匹配）
         */
        UN_PROCESS("0");

        /**
         * Stored code; UN_PROCESS is "0" but declared last, so ordinal() does not equal the code
         * and only getCode() should be persisted.
         */
        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
