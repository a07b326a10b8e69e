/*
 * Replacement for the sibling base-data module's goods-info lookup (not available here). Goods-and-services records
 * (bdm_goods_info, with "filter_tag", "priority", "ctrlstrategy" and the entry "items") say what goods they are
 * issued for: each item has a "sourcetype" (GoodsInfoConstant.SourceTypeEnum): "0" or blank a material
 * ("material", bd_material with number, name, baseunit, materialtype), "1" a material type ("materialtype"), "2" a
 * goods name ("materialname"), "3" an expense item ("expenseitem", with number and name). getInstance loads the
 * records an org may use for the bills about to be mapped; the lookups then answer from them.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.GoodsInfoVo;

/**
 * Goods-and-services records by the material, material type, goods name or expense item they are used for.
 */
public class MaterialInfoUtil2 {

    private static final Log LOGGER = LogFactory.getLog(MaterialInfoUtil2.class);

    private static final ThreadLocal<List<DynamicObject>> GOODS_INFOS = ThreadLocal.withInitial(ArrayList::new);

    /** Loads the goods-and-services records the org may use (the names, codes and ids narrow nothing here). */
    public static void getInstance(long orgId, Set<String> names, Set<String> codes, Set<String> materialTypes,
                                   boolean isBotp, Set<Long> materialIds, Set<Long> expenseIds) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", orgId);
        List<DynamicObject> goodsInfos = new ArrayList<>();
        for (DynamicObject goodsInfo : BusinessDataServiceHelper.load("bdm_goods_info", "", filter.toArray())) {
            goodsInfos.add(goodsInfo);
        }
        GOODS_INFOS.set(goodsInfos);
    }

    /** Records used for the material of the code or name, or for the goods name. */
    public static Set<GoodsInfoVo> getGoodsByMater(String code, String name) {
        return find(item -> {
            String sourceType = item.getString("sourcetype");
            DynamicObject material = item.getDynamicObject("material");
            if ("2".equals(sourceType)) {
                return Objects.equals(name, item.getString("materialname"));
            }
            return ("0".equals(sourceType) || sourceType.isEmpty()) && material != null
                    && (Objects.equals(code, material.getString("number")) || Objects.equals(name, material.getString("name")));
        });
    }

    /** Records used for the type of the material of the code or name. */
    public static Set<GoodsInfoVo> getGoodsByMaterType(String code, String name, boolean isLogDetail) {
        DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "materialtype",
                new QFilter("number", "=", code).or("name", "=", name).toArray());
        if (material == null || material.getDynamicObject("materialtype") == null) {
            if (isLogDetail) {
                LOGGER.info(String.format("getGoodsByMaterType 物料[%s %s]没有物料分类", code, name));
            }
            return new LinkedHashSet<>();
        }
        Object typeId = material.getDynamicObject("materialtype").getPkValue();
        return find(item -> "1".equals(item.getString("sourcetype"))
                && String.valueOf(typeId).equals(String.valueOf(item.get("materialtype_id"))));
    }

    public static Set<GoodsInfoVo> getGoodsByExpenseItem(String code, String name) {
        return getGoodsByExpenseItem(code, name, false);
    }

    /** Records used for the expense item of the code and name. */
    public static Set<GoodsInfoVo> getGoodsByExpenseItem(String code, String name, boolean isLogDetail) {
        return find(item -> "3".equals(item.getString("sourcetype")) && item.getDynamicObject("expenseitem") != null
                && code.equals(item.getDynamicObject("expenseitem").getString("number"))
                && name.equals(item.getDynamicObject("expenseitem").getString("name")));
    }

    private static Set<GoodsInfoVo> find(Predicate<DynamicObject> usedFor) {
        Set<GoodsInfoVo> found = new LinkedHashSet<>();
        for (DynamicObject goodsInfo : GOODS_INFOS.get()) {
            if (goodsInfo.getDynamicObjectCollection("items").stream().anyMatch(usedFor)) {
                found.add(DynamicObjectUtil.dynamicObject2Bean(GoodsInfoVo.class, goodsInfo));
            }
        }
        return found;
    }
}
