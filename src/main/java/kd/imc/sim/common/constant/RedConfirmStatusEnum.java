/*
 * Holds the confirmation status codes of red confirmation bills. Only the two "waiting for
 * confirmation" statuses are enum constants; names for 01–04 come from a static map, and 05–10 are
 * grouped as voided for the rule on resubmission. The static methods decide whether a bill can be
 * red-issued yet and give a display name for any status code.
 */
package kd.imc.sim.common.constant;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 红字确认单确认状态（confirmstatus）：01 无需确认、02 销方录入待购方确认、03 购方录入待销方确认、04 购销双方已确认、
 * 05 至 10 作废。
 */
public enum RedConfirmStatusEnum {

    /**
     * 待购方确认
     */
    BUYER_CONFIRM("02"),

    /**
     * 待销方确认
     */
    SELLER_CONFIRM("03");

    /**
     * 须重新提交的确认状态：已作废（05 至 10）的确认单须重新申请
     */
    public static final Set<String> validConfirmStatus = Set.of("05", "06", "07", "08", "09", "10");

    /**
     * Display names for the four live statuses; 05–10 are not in the map and are handled through
     * validConfirmStatus.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.of("01", "无需确认", "02", "销方录入待购方确认",
            "03", "购方录入待销方确认", "04", "购销双方已确认");

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * 确认单不能立即开具红票的确认状态：只有无需确认（01）和购销双方已确认（04）的可以开具
     */
    public static boolean isNotInvoiceByNumber(String confirmStatus) {
        // Example: "02" gives true, and null or an unknown code also gives true, because only "01"
        // and "04" return false.
        return !"01".equals(confirmStatus) && !"04".equals(confirmStatus);
    }

    /**
     * 确认状态的名称，05 至 10 为作废
     */
    public static String getBillCodeByDesc(String confirmStatus) {
        // Example: "04" gives the name from the map, "07" gives "已作废", and an unknown "99" gives
        // "99" itself; a null status throws NullPointerException because Set.of rejects null
        // lookups.
        String desc = DESCRIPTIONS.getOrDefault(confirmStatus, validConfirmStatus.contains(confirmStatus) ? "已作废" : confirmStatus);
        // The resource key is built from the raw status, for example "RedConfirmStatusEnum_07".
        return ResManager.loadKDString(desc, "RedConfirmStatusEnum_" + confirmStatus, "imc-sim-service");
    }
}
