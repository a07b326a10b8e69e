/*
 * Builds a request to confirm or refuse a red confirmation bill through the all-electronic
 * interface, adding bill identifiers and type codes to the fields of AllEleRequestDTO. Only the
 * seller tax number can be read back through a getter.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 确认或拒绝红字确认单的请求（数电接口）
 */
public class AllEleRedConfirmRefuseRequestDTO extends AllEleRequestDTO {

    private String salerTaxNo;
    private String govRedConfirmBillUuid;
    /**
     * confirmationType and confirmType are separate fields that are set independently, and neither
     * is derived from the other.
     */
    private String confirmationType;
    private String confirmType;
    private String redConfirmBillNo;

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public void setConfirmationType(String confirmationType) {
        this.confirmationType = confirmationType;
    }

    public void setConfirmType(String confirmType) {
        this.confirmType = confirmType;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }
}
