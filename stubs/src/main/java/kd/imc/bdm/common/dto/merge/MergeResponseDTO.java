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

    private List<DynamicObject> bills;

    private List<BillRelationDTO> relations;

    private Map<String, String> billNoMap;

    private List<MergeRemoveBillDTO> removeBills;

    /**
     * How red-info bills are issued (the workbench's choice), handed on to the split.
     */
    private String invoiceContent;

    public MergeResponseDTO() {
    }

    public MergeResponseDTO(List<DynamicObject> bills, List<BillRelationDTO> relations, Map<String, String> billNoMap) {
        this.bills = bills;
        this.relations = relations;
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public List<MergeRemoveBillDTO> getRemoveBills() {
        return removeBills;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }

    public void setRemoveBills(List<MergeRemoveBillDTO> removeBills) {
        this.removeBills = removeBills;
    }
}
