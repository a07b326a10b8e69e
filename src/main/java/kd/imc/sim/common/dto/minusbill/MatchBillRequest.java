/*
 * Bundles what saving new match bills needs: relations from original bills to match bills, and the
 * original bills whose match result is written back. Both lists start empty, so callers can add to
 * them directly.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 保存新建匹配单的请求：原始单据到匹配单的关联关系，以及要回写匹配结果的原始单据
 */
public class MatchBillRequest {

    private List<BillRelationDTO> relations = new ArrayList<>();
    private List<DynamicObject> noMatchOriginalBills = new ArrayList<>();

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    /**
     * Replaces the list, so passing null makes the getter return null.
     */
    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public List<DynamicObject> getNoMatchOriginalBills() {
        return noMatchOriginalBills;
    }

    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) {
        this.noMatchOriginalBills = noMatchOriginalBills;
    }
}
