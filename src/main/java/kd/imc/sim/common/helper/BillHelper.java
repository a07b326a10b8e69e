package kd.imc.sim.common.helper;

import kd.imc.bdm.common.constant.BillStatusEnum;

/**
 * 开票申请单的公共方法
 */
public class BillHelper {

    /**
     * 批次号的序号后缀，四位补零，例如 1 为 "0001"
     */
    public static String getBatchNumbersuffix(int index) {
        return String.format("%04d", index);
    }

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
