/*
 * Replacement for the sibling base-data module's answer of an asynchronous purpose-state query (not available
 * here).
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * The invoices of a batch that were answered and those that failed.
 */
public class AllEleRedApplyQueryAsyncResponseDTO {

    private List<AllEleRedApplyQueryAsyncResponseItemDTO> success;
    private List<AllEleRedApplyQueryAsyncResponseItemDTO> fail;

    public List<AllEleRedApplyQueryAsyncResponseItemDTO> getSuccess() {
        return success;
    }

    public List<AllEleRedApplyQueryAsyncResponseItemDTO> getFail() {
        return fail;
    }
}
