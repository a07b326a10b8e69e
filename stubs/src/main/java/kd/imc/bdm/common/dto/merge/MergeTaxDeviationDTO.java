/* Replacement for the sibling base-data module's row tax-deviation DTO (not available here). */
package kd.imc.bdm.common.dto.merge;

import java.math.BigDecimal;

/**
 * The tax deviation of one original row in a merge, with its row type.
 */
public class MergeTaxDeviationDTO {

    private final String rowType;

    private final BigDecimal taxDeviation;

    public MergeTaxDeviationDTO(String rowType, BigDecimal taxDeviation) {
        this.rowType = rowType;
        this.taxDeviation = taxDeviation;
    }

    public String getRowType() {
        return rowType;
    }

    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }
}
