package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 开票数量精度：数量按单价反算时允许的小数位数
 */
public class UnitPriceHelper {

    /**
     * 数量的最大长度（整数位、小数点与小数位合计）
     */
    private static final int NUM_MAX_LENGTH = 16;

    /**
     * 数量最多保留的小数位数
     */
    private static final int NUM_MAX_POINT_LENGTH = 8;

    /**
     * 由金额和单价反算数量，按 {@link #getMaxPointLength} 的小数位数四舍五入并去掉末尾的0。
     * 例如金额 100、单价 3 得 33.33333333。
     *
     * @param amount 金额
     * @param price  单价，不能为0
     */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        BigDecimal num = amount.divide(price, getMaxPointLength(amount, price), RoundingMode.HALF_UP).stripTrailingZeros();
        return num.scale() < 0 ? num.setScale(0) : num;
    }

    /**
     * 由金额和单价反算数量时，数量最多可保留的小数位数：不超过8位，且整数位、小数点与小数位合计不超过16位。
     * 例如金额 100、单价 3 时数量整数位为 2 位，可保留 8 位小数。
     *
     * @param amount 金额
     * @param price  单价，不能为0
     */
    public static int getMaxPointLength(BigDecimal amount, BigDecimal price) {
        BigDecimal integerPart = amount.abs().divide(price.abs(), 0, RoundingMode.DOWN);
        int integerLength = integerPart.toPlainString().length();
        return Math.max(0, Math.min(NUM_MAX_POINT_LENGTH, NUM_MAX_LENGTH - integerLength - 1));
    }
}
