/*
 * Replacement for the sibling base-data module's red-reason codes (not available here): the values of the
 * bills' "redreason" field (1 return of goods, 2 invoicing error, 3 service stopped, 4 sales discount).
 */
package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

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

    /** The description of the tax platform's red reason (01 to 04), "" for an unknown one. */
    public static String getDescriptionByEleTypeCode(String eleTypeCode) {
        switch (String.valueOf(eleTypeCode)) {
            case "01":
                return ResManager.loadKDString("开票有误", "RedReasonEnum_0", "imc-bdm-common");
            case "02":
                return ResManager.loadKDString("销货退回", "RedReasonEnum_1", "imc-bdm-common");
            case "03":
                return ResManager.loadKDString("服务中止", "RedReasonEnum_2", "imc-bdm-common");
            case "04":
                return ResManager.loadKDString("销售折让", "RedReasonEnum_3", "imc-bdm-common");
            default:
                return "";
        }
    }

    /** Every red-reason code (1 to 4). */
    public static Set<String> getAllTypeCode() {
        return new HashSet<>(Arrays.asList("1", "2", "3", "4"));
    }
}
