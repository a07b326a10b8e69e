/*
 * Splits an address into province and city with two anchored regular expressions. The province is
 * matched first and the city is then matched on the text that follows it.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数电发票地址拆分：把“省市区”地址拆成省和市
 */
public class AllEleLqAddressSplitUtil {

    /**
     * The four municipalities are matched literally and leave group 2 empty; any other province is
     * the shortest prefix ending in one of the suffixes in group 2.
     */
    private static final Pattern PROVINCE = Pattern.compile("^(北京市|天津市|上海市|重庆市|.+?(省|自治区|特别行政区))");

    private static final Pattern CITY = Pattern.compile("^(.+?(市|自治州|地区|盟))");

    /**
     * 拆分地址，键 province、city。直辖市的省和市相同；找不到的部分为 null。
     * 例如“广东省深圳市南山区”拆为广东省、深圳市，“北京市朝阳区”拆为北京市、北京市。
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(2);
        if (address == null) {
            return result;
        }
        String rest = address.trim();
        Matcher province = PROVINCE.matcher(rest);
        if (province.find()) {
            result.put("province", province.group(1));
            // An empty group 2 means a municipality, so the city is the same name and no further
            // parsing is done.
            if (province.group(2) == null) {
                result.put("city", province.group(1));
                return result;
            }
            // The city is searched after the province. Example: "广东省深圳市南山区" leaves "深圳市南山区", whose
            // shortest prefix ending in 市 is "深圳市". Without a province match the whole address is
            // searched, so "深圳市南山区" gives only a city.
            rest = rest.substring(province.end());
        }
        Matcher city = CITY.matcher(rest);
        if (city.find()) {
            result.put("city", city.group(1));
        }
        return result;
    }
}
