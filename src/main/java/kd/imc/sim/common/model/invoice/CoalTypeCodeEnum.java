package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 煤炭产品：煤炭商品的税收分类编码和煤炭类型代码
 */
public class CoalTypeCodeEnum {

    /**
     * 煤炭商品的税收分类编码（原煤、洗选煤、其他煤炭制品）
     */
    public static final Set<String> coalTypeGoodsCode = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "1020101000000000000", "1020102000000000000", "1020103000000000000")));

    /**
     * 煤炭类型代码
     */
    public static final Set<String> coalTypeCodeSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "0100", "0201", "0202", "0203", "0204", "0300")));
}
