/* Replacement for the sibling base-data module's merge result (not available here). */
package kd.imc.bdm.common.dto.merge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * The merged bills, the links of their rows to the original rows, the batch numbers by merged bill number, and
 * the bills taken out of the merge.
 */
public class MergeResponseDTO {

    private final List<DynamicObject> bills;

    private final List<BillRelationDTO> relations;

    private final Map<String, String> billNoMap;

    private List<MergeRemoveBillDTO> removeBills;

    public MergeResponseDTO(List<DynamicObject> bills, List<BillRelationDTO> relations, Map<String, String> billNoMap) {
        this.bills = bills;
        this.relations = relations;
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRemoveBills(List<MergeRemoveBillDTO> removeBills) {
        this.removeBills = removeBills;
    }
}
