/*
 * Carries the result of a confirm or refuse call: the bill's new status and confirm date as
 * strings, left null unless written by reflection.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 确认或拒绝红字确认单的返回：确认单状态和确认日期
 */
public class AllEleRedConfirmRefuseResponseDTO {

    private String redConfirmBillStatus;
    private String confirmDate;

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public String getConfirmDate() {
        return confirmDate;
    }
}
