/*
 * Replacement for the sibling base-data module's tax rates (not available here): a rate in the form kept in the
 * "taxrate" fields (a decimal fraction).
 */
package kd.imc.bdm.common.constant;

/**
 * Tax rates by their stored value.
 */
public enum TaxRate {

    ZERO_PERCENT("0");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }
}
