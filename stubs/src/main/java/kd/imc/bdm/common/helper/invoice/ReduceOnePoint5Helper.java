/*
 * Replacement for the sibling base-data module's helper for the 1.5 % reduced levy (not available here):
 * levied at 5 % on a simplified base and reduced to 1.5 %.
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tax of lines levied at 5 % reduced to 1.5 %.
 */
public class ReduceOnePoint5Helper {

    private static final BigDecimal LEVY_RATE = new BigDecimal("0.05");

    /** Tax of an amount without tax: amount × rate, to 2 decimals. */
    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal taxRate, String goodsCode) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** Tax of an amount with tax: amount / 1.05 × rate, to 2 decimals. */
    public static BigDecimal getTaxAmountHS(BigDecimal includeTaxAmount, BigDecimal taxRate, String goodsCode) {
        return includeTaxAmount.multiply(taxRate).divide(BigDecimal.ONE.add(LEVY_RATE), 2, RoundingMode.HALF_UP);
    }
}
