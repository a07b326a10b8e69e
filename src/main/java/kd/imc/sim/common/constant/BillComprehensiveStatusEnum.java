/*
 * Holds comprehensive-status code sets of invoicing applications and is never instantiated.
 */
package kd.imc.sim.common.constant;

import java.util.Set;

/**
 * 开票申请单综合状态（comprehensivestatus）
 */
public final class BillComprehensiveStatusEnum {

    /**
     * 负数单据仍处于匹配阶段（工作台负数第二页）的综合状态：32 部分匹配、33 已匹配蓝票、34 匹配失败、35 待匹配、
     * 40 部分匹配红字确认单、41 已匹配红字确认单；其余状态已生成红字确认单，进入预览页
     */
    public static final Set<String> SECOND_NEGATIVE_PAGE_STATUS = Set.of("32", "33", "34", "35", "40", "41");

    /**
     * Private constructor, so the class only serves its static constants.
     */
    private BillComprehensiveStatusEnum() {
    }
}
