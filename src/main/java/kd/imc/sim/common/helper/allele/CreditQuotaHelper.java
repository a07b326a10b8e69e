/*
 * Formats a credit quota amount for display with thousands grouping and exactly two decimals.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数电授信额度
 */
public class CreditQuotaHelper {

    /**
     * 额度的展示格式：千分位、两位小数，例如 1234567.8 为 "1,234,567.80"
     */
    public static String getNumberFormat(BigDecimal quota) {
        return new DecimalFormat("#,##0.00").format(quota);
    }
}
