package kd.imc.sim.common.helper;

import kd.imc.bdm.common.constant.BillStatusEnum;

/**
 * 单据状态相关处理
 */
public class BillHelper {

    /**
     * 按审批方式取单据状态：审批方式 "2" 为无需审批，其他须走审核（暂存）
     *
     * @param tableName 单据标识
     * @param approvalType 审批方式
     */
    public static String getBillStatusByTableName(String tableName, String approvalType) {
        return "2".equals(approvalType) ? BillStatusEnum.NO_APPROVAL_REQUIRED.getCode() : "A";
    }
}
