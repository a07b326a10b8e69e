package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并规则中明细行的处理
 */
public class ItemMerge2OneHelper {

    /**
     * 负数行冲抵方式：1 同税率冲抵，2 同税率且单价在偏差内冲抵，3 按明细合并规则冲抵；其余为不冲抵
     */
    private static final Set<String> NEGATIVE_OFFSET_TYPES = Set.of("1", "2", "3");

    /**
     * 合并规则是否允许负数行与正数行冲抵
     */
    public static boolean isNegativeRowMerge(DynamicObject rule) {
        return NEGATIVE_OFFSET_TYPES.contains(rule.getString("negativeoffset"));
    }

    /**
     * 明细数量置为正负一：负数行为-1，其余为1
     */
    public static void dealNumOne(DynamicObject item) {
        BigDecimal num = item.getBigDecimal("remainvalidamount").signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        item.set("num", num);
        item.set("remainvalidnum", num);
    }
}
