/*
 * Replacement for the sibling base-data module's red-reason codes (not available here): the values of the
 * bills' "redreason" field (1 return of goods, 2 invoicing error, 3 service stopped, 4 sales discount).
 */
package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Red reasons of bills, by their "redreason" code.
 */
public enum RedReasonEnum {

    INVOICE_ERR("2"),
    SALES_DISCOUNTS("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /** Every red-reason code (1 to 4). */
    public static Set<String> getAllTypeCode() {
        return new HashSet<>(Arrays.asList("1", "2", "3", "4"));
    }
}
