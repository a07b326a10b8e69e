/*
 * Replacement for the sibling base-data module's invoice limits (not available here): the most one invoice of a
 * type may carry on a device, from the device record's entry "limits" (invoicetype, limitamount).
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Amount limits of one invoice, by invoice type.
 */
public class LimitAmountsDTO {

    private Map<String, BigDecimal> limitAmounts = new HashMap<>();

    /**
     * No limits.
     */
    public LimitAmountsDTO() {
    }

    /**
     * The limits of all-electronic invoices, which no device sets: none.
     */
    public LimitAmountsDTO(boolean allEle) {
    }

    public LimitAmountsDTO(DynamicObject device) {
        for (DynamicObject limit : device.getDynamicObjectCollection("limits")) {
            limitAmounts.put(limit.getString("invoicetype"), limit.getBigDecimal("limitamount"));
        }
    }

    /**
     * The limit of the invoice type without tax, null when there is none.
     */
    public BigDecimal getLimitAmount(String invoiceType) {
        return limitAmounts.get(invoiceType);
    }

    /**
     * The limits by invoice type, as the workbench sends and reads them (JSON).
     */
    public Map<String, BigDecimal> getLimitAmounts() {
        return limitAmounts;
    }

    public void setLimitAmounts(Map<String, BigDecimal> limitAmounts) {
        this.limitAmounts = limitAmounts;
    }
}
