/*
 * Holds an immutable id and name pair for a workbench scheme, with both values fixed at
 * construction.
 */
package kd.imc.sim.common.dto.bill.workbench;

/**
 * 工作台可选的拆分、合并或匹配方案：标识和名称
 */
public class SplitOrMergeRuleDTO {

    private final String id;

    private final String name;

    public SplitOrMergeRuleDTO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
