/* Replacement for the sibling base-data module's split request (not available here): a bill to split into invoices. */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A (merged) bill to split into invoices.
 */
public class SplitRequestDTO {

    private DynamicObject bill;

    /**
     * The batch number of the invoices by the bill's number.
     */
    private Map<String, String> billNoMap;

    /**
     * The quantity of all rows of the bill.
     */
    private BigDecimal totalBillNum;

    public DynamicObject getBill() {
        return bill;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setTotalBillNum(BigDecimal totalBillNum) {
        this.totalBillNum = totalBillNum;
    }
}
