package kd.imc.sim.common.helper;

/**
 * 开票申请单的公共方法
 */
public class BillHelper {

    /**
     * 批次号的序号后缀，四位补零，例如 1 为 "0001"
     */
    public static String getBatchNumbersuffix(int index) {
        return String.format("%04d", index);
    }
}
