/* Replacement for the sibling base-data module's removed-bill DTO (not available here): a bill taken out of a merge. */
package kd.imc.bdm.common.dto.merge;

import java.math.BigDecimal;

/**
 * A bill taken out of a merge.
 */
public class MergeRemoveBillDTO {

    private Long billId;

    private String billNo;

    private BigDecimal totalAmount;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
