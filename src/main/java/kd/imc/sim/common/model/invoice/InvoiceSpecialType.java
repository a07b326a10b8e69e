package kd.imc.sim.common.model.invoice;

/**
 * 特殊票种：数电票的特定业务以 E 开头编码（如 E03 建筑服务、E04 货物运输、E05 不动产销售、E06 不动产经营租赁）
 */
public class InvoiceSpecialType {

    /**
     * 是否数电特定业务票种
     */
    public static boolean allEleSpecialType(String specialType) {
        return specialType != null && specialType.startsWith("E");
    }
}
