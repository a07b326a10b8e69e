/*
 * Derives an item's zero-tax-rate mark from its tax rate and its preferential-policy text.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 发票明细的零税率标识（zerotaxmark）：0 出口退税，1 免税，2 不征税，3 普通零税率；非零税率为空
 */
public class ZeroTaxMarkUtil {

    /**
     * 按税率和优惠政策内容（zzstsgl）设置明细的零税率标识
     */
    public static void handlerZeroTaxMark(DynamicObject item) {
        String taxRate = item.getString("taxrate");
        // A blank rate or any nonzero rate clears the mark; signum treats "0.00" as zero.
        if (StringUtils.isBlank(taxRate) || BigDecimalUtil.transDecimal(taxRate).signum() != 0) {
            item.set("zerotaxmark", "");
            return;
        }
        String policy = item.getString("zzstsgl");
        if ("出口退税".equals(policy)) {
            item.set("zerotaxmark", "0");
        } else if ("免税".equals(policy)) {
            item.set("zerotaxmark", "1");
        } else if ("不征税".equals(policy)) {
            item.set("zerotaxmark", "2");
        } else {
            // A zero rate with any other policy text, blank included, gets the ordinary zero-rate
            // mark "3".
            item.set("zerotaxmark", "3");
        }
    }
}
