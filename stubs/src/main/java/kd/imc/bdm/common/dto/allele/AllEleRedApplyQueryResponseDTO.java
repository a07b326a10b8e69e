/*
 * Replacement for the sibling base-data module's answer to the query before a red application (not available
 * here): the invoice's use, crediting and excise states on the tax platform.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * The purpose states of one invoice.
 */
public class AllEleRedApplyQueryResponseDTO {

    private String valueAddedTaxUses;
    private String creditingStatus;
    private String exciseTaxPurposes;

    public String getValueAddedTaxUses() {
        return valueAddedTaxUses;
    }

    public String getCreditingStatus() {
        return creditingStatus;
    }

    public String getExciseTaxPurposes() {
        return exciseTaxPurposes;
    }
}
