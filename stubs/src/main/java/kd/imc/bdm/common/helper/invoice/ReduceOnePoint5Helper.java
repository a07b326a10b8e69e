/*
 * Replacement for the sibling base-data module's reduced 1.5% levy helper (not available here): the tax of an
 * amount taxed at 5% and levied at 1.5% (the second-hand goods and rental reductions).
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tax under the reduced 1.5% levy.
 */
public class ReduceOnePoint5Helper {

    /**
     * The tax of an amount without tax at the reduced rate. The tax is the amount with tax over 1.05 times the
     * rate, so tax = amount × rate / (1.05 − rate), to two places; e.g. 1035 at 0.015 gives 15.00.
     */
    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal taxRate, String goodsCode) {
        return amount.multiply(taxRate).divide(new BigDecimal("1.05").subtract(taxRate), 2, RoundingMode.HALF_UP);
    }
}
