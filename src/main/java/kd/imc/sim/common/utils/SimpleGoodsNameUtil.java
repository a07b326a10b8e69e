/*
 * Removes a leading "*category*" prefix from an item's goods name, in place on the item.
 */
package kd.imc.sim.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 简式商品名称工具。开具时商品名称前会加上“*简称*”，明细上的商品名称本身不应再带这个前缀。
 */
public class SimpleGoodsNameUtil {

    /**
     * 商品名称开头的“*简称*”部分（含两端的星号）
     */
    public static final Pattern REGEX_GOODS_NAME = Pattern.compile("^\\*[^*]+\\*");

    /**
     * 去掉明细商品名称（goodsname）开头的“*简称*”，例如“*电子产品*手机”改为“手机”；
     * 去掉后名称为空时保持原值。
     */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        String goodsName = item.getString("goodsname");
        // Names that are blank or do not start with an asterisk return at once, before the regex
        // runs.
        if (StringUtils.isBlank(goodsName) || !goodsName.startsWith("*")) {
            return;
        }
        Matcher matcher = REGEX_GOODS_NAME.matcher(goodsName);
        // Without a closing asterisk, as in "*手机", the pattern does not match and the name is
        // unchanged.
        if (!matcher.find()) {
            return;
        }
        String name = goodsName.substring(matcher.end());
        // A name that is only the prefix, such as "*电子产品*", would become empty, so it is kept as
        // it was.
        if (StringUtils.isNotBlank(name)) {
            item.set("goodsname", name);
        }
    }
}
