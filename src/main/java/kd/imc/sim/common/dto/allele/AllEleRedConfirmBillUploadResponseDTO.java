/*
 * Holds the tax bureau's reply to a red-confirmation-bill application: entry date, bureau UUID,
 * bill number and status. All are raw strings with getters only.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 税局（数电接口）申请红字确认单的返回：录入日期、确认单uuid、编号和状态
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    /**
     * Entry date as text; no parsing or format is applied here.
     */
    private String redConfirmEnterDate;
    /**
     * Bureau-side UUID, kept apart from the human-readable redConfirmBillNo.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * Status code as returned, not mapped to a local enum here.
     */
    private String redConfirmBillStatus;

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }
}
