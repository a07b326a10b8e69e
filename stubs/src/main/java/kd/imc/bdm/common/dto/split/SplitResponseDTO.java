/* Replacement for the sibling base-data module's split result (not available here). */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * The invoices a bill was split into and the links of their rows to the bill's rows.
 */
public class SplitResponseDTO {

    private final List<DynamicObject> invoices;

    private final List<BillRelationDTO> relations;

    public SplitResponseDTO(List<DynamicObject> invoices, List<BillRelationDTO> relations) {
        this.invoices = invoices;
        this.relations = relations;
    }

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
