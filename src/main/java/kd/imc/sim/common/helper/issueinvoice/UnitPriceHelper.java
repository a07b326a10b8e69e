/*
 * Back-calculates invoice quantities from amount and price, within 16 characters in total and at
 * most 8 decimals. calcNum takes the decimal count from getMaxPointLength and divides. It then
 * passes the result through getNumValue, which rounds again, strips trailing zeros and rejects
 * values longer than 16 characters.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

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
        if (price == null || price.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("单价为0，无法计算数量", "UnitPriceHelper_0", "imc-sim-service"));
        }
        // The empty description means an overlong result is reported without a field name.
        return getNumValue(amount.divide(price, getMaxPointLength(amount, price), RoundingMode.HALF_UP), "");
    }

    /**
     * 由金额和单价反算数量时，数量最多可保留的小数位数：不超过8位，且整数位、小数点与小数位合计不超过16位。
     * 例如金额 100、单价 3 时数量整数位为 2 位，可保留 8 位小数。
     *
     * @param amount 金额
     * @param price  单价，不能为0
     */
    public static int getMaxPointLength(BigDecimal amount, BigDecimal price) {
        // The integer part is truncated: amount 123456789012 over price 1 has 12 digits, leaving
        // 16 - 12 - 1 = 3 decimal places.
        BigDecimal integerPart = amount.abs().divide(price.abs(), 0, RoundingMode.DOWN);
        int integerLength = integerPart.toPlainString().length();
        // If the integer part takes 15 or more digits, the count is clamped to 0 instead of going
        // negative.
        return Math.max(0, Math.min(NUM_MAX_POINT_LENGTH, NUM_MAX_LENGTH - integerLength - 1));
    }

    /**
     * 数量保留最多8位小数（四舍五入，去掉末尾的0）；整数位、小数点与小数位合计超过16位时无法开具。
     *
     * @param num       数量
     * @param fieldDesc 数量的说明，用于提示
     */
    public static BigDecimal getNumValue(BigDecimal num, String fieldDesc) {
        // The scale is never raised: a value with 3 decimals keeps 3, while one with 10 is rounded
        // to 8.
        BigDecimal value = num.setScale(Math.min(NUM_MAX_POINT_LENGTH, Math.max(num.scale(), 0)), RoundingMode.HALF_UP).stripTrailingZeros();
        value = value.scale() < 0 ? value.setScale(0) : value;
        // Length is measured without the sign, so -12.5 counts as 4 characters; a 17-digit integer
        // fails even with no decimals.
        if (value.abs().toPlainString().length() > NUM_MAX_LENGTH) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]超过最大长度%3$s位", "UnitPriceHelper_1",
                    "imc-sim-service"), fieldDesc, value.toPlainString(), NUM_MAX_LENGTH));
        }
        return value;
    }
}
