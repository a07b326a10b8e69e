/*
 * Matches bill detail lines to goods-and-services (开票项) records and applies the matched record's
 * unit conversion to a bill entry. instanceMaterialInfoUtilByBillList2 gathers codes, names,
 * material types and ids from all bills and hands them, with the org, to
 * MaterialInfoUtil2.getInstance. The lookup methods then query MaterialInfoUtil2 without an org.
 * They turn the candidates into an ordered list and keep those passing their source-type rule.
 * getDynamicObject returns the first one whose filter tag matches the bill. setUnitConversion
 * checks a chain of conditions and then calls setInvoiceUintPrice to rescale quantity and prices.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.GoodsInfoItemVo;
import kd.imc.bdm.common.dto.GoodsInfoVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil2;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 *   新的物料匹配类
 *   1. 按照物料和货物及服务的关系，匹配相关开票信息 策略 以及网关编码之类的信息
 */
public class MaterialToGoodsInfoHelp2 {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp2.class);

    /**
     *  单位换算率重算开关的配置项
     */
    public static final String CALCULATION_UNIT_CONVERSION_RATE = "calculation_unit_conversion_rate";

    /**
     * 根据 bill 对象集合 预先把物料缓存起来
     * @param bills
     * @param orgId
     * @param isBotp
     */
    public static void instanceMaterialInfoUtilByBillList2(List<BillVo> bills, long orgId, boolean isBotp){
        // Sets remove duplicates across every bill and line. Blank strings are left out, and so
        // are null or zero ids.
        Set<String> codeSet = Sets.newHashSet();
        Set<String> nameSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
        Set<Long> materialIdSet = Sets.newHashSet();
        Set<Long> expenseIdSet = Sets.newHashSet();

        for(BillVo bill:bills){
            for(BillDetailVo detailVo:bill.getBillDetail()){
                String goodsCode = detailVo.getGoodsCode();
                String goodsName = detailVo.getGoodsName();
                String materialType = detailVo.getMaterialType();

                if(StringUtils.isNotBlank(goodsCode)){
                    codeSet.add(goodsCode);
                }
                if(StringUtils.isNotBlank(goodsName)){
                    nameSet.add(goodsName);
                }
                if(StringUtils.isNotBlank(materialType)){
                    materialTypeSet.add(materialType);
                }
                if(null != detailVo.getMaterialId() && 0 != detailVo.getMaterialId()){
                    materialIdSet.add(detailVo.getMaterialId());
                }
                if(null != detailVo.getExpenseId() && 0 != detailVo.getExpenseId()){
                    expenseIdSet.add(detailVo.getExpenseId());
                }
            }
        }

        // A single call covers the whole batch, so later per-line lookups need no separate query
        // per line.
        MaterialInfoUtil2.getInstance(orgId,nameSet,codeSet,materialTypeSet,isBotp,materialIdSet,expenseIdSet);
    }

    /**
     * 根据物料名称编码 获取 货物及服务信息
     * 1. 先根据货物和服务找物料
     * 2. 如果没有找到 根据物料名称编码查找物料
     * 3. 仍未找到 根据物料分类查找
     * @param billVo
     * @param goodCode
     * @param goodName
     * @param org
     * @return
     */
    @Deprecated
    public static GoodsInfoVo getGoodInfoByMaterial(BillVo billVo, String goodCode, String goodName, Long org, boolean isLogDetail)
    {
        // 货物及服务缓存
        GoodsInfoVo goodByMaterial = getGoodByGoodName(billVo, goodCode, goodName);
        // Fallback chain where the first non-null result wins. It tries the goods-and-services
        // name match, then material code/name, then material type.
        if(null == goodByMaterial){
            goodByMaterial = getGoodByMaterial(billVo, goodCode, goodName);
        }
        if(null == goodByMaterial){
            goodByMaterial = getGoodByType(billVo, goodCode, goodName, isLogDetail);
        }
        return goodByMaterial;
    }



    /**
     * 根据单据明细的货物按名称和货物及服务找物料
     */
    public static GoodsInfoVo getGoodByGoodName(BillVo billVo, String goodCode, String goodName) {
        // Candidates are ordered by sortedGoodsInfo. A record is kept when any of its used items
        // has source type "2" and a material name equal to goodName. The break adds each record at
        // most once.
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(goodCode, goodName);
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        List<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());

        for (GoodsInfoVo goodsInfoVo : goodsByMaterList) {
            List<GoodsInfoItemVo> items = goodsInfoVo.getUsedItems();
            for(GoodsInfoItemVo item : items){
                if("2".equals(item.getSourcetype())){
                    //通过货物及服务匹配
                    //先默认货物分录只存在一条
                    if(item.getMaterialName().equals(goodName)){
                        objects.add(goodsInfoVo);
                        break;
                    }
                }
            }
        }
        return getDynamicObject(billVo, objects);
    }


    /**
     * ConditionMatchHelper needs a DynamicObject, so a bean bill is copied into a fresh
     * sim_original_bill object first. The list is scanned in order and the first record whose
     * filter tag matches is returned, so the caller's ordering decides ties. Null means none
     * matched.
     */
    private static GoodsInfoVo getDynamicObject(Object billObj, List<GoodsInfoVo> goodsByMaterList) {
        //过滤条件
        DynamicObject bill;
        if (billObj instanceof DynamicObject) {
            bill = (DynamicObject) billObj;
        } else {
            bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.bean2DynamicObject(billObj, bill);
        }
        for (GoodsInfoVo good : goodsByMaterList) {
            String filterStr = good.getFilterTag();
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                return good;
            }
        }
        return null;
    }


    /**
     * 根据物料的名称和编码 从货物及服务找物料
     */
    public static GoodsInfoVo getGoodByMaterial(Object bill, String goodCode, String goodName) {
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(goodCode, goodName);
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        List<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());


        for (GoodsInfoVo goodsInfo : goodsByMaterList) {
            List<GoodsInfoItemVo> items = goodsInfo.getUsedItems();
            for(GoodsInfoItemVo item : items){
                // Source type "0" or blank counts as a material-sourced item. It matches when the
                // material's number equals goodCode or its name equals goodName; one equality is
                // enough.
                boolean isMaterial = "0".equals(item.getSourcetype()) ||StringUtils.isBlank(item.getSourcetype());
                if(isMaterial && (item.getMaterial().getString("number").equals(goodCode) || item.getMaterial().getString("name").equals(goodName))){
                    objects.add(goodsInfo);
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }



    /**
     * 根据费用项目的名称和编码 从货物及服务找物料
     */
    public static GoodsInfoVo getGoodByExpenseItem(Object bill, String goodCode, String goodName) {
        // Both code and name are required. Unlike the other lookups, the candidates are not sorted
        // here, so the first filter match follows the set's iteration order.
        if(StringUtils.isBlank(goodCode) || StringUtils.isBlank(goodName)) {
            LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            return null;
        }

        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByExpenseItem(goodCode, goodName);


        return getDynamicObject(bill, Lists.newArrayList(goodsByMaterSet));
    }

    /**
     * 根据费用项目的名称和编码 从货物及服务找物料
     */
    public static GoodsInfoVo getGoodByExpenseItem(Object bill, String goodCode, String goodName, boolean isLogDetail) {
        // Same as the overload above, except the skip message and the MaterialInfoUtil2 lookup log
        // only when isLogDetail is true.
        if(StringUtils.isBlank(goodCode) || StringUtils.isBlank(goodName)) {
            if(isLogDetail){
                LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            }
            return null;
        }

        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByExpenseItem(goodCode, goodName,isLogDetail);


        return getDynamicObject(bill, Lists.newArrayList(goodsByMaterSet));
    }

    public static GoodsInfoVo getGoodByType(Object bill, String goodCode, String goodName, boolean isLogDetail) {
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMaterType(goodCode, goodName, isLogDetail);
        // An empty candidate set returns null before any sorting or filter evaluation.
        if (CollectionUtils.isEmpty(goodsByMaterSet)) {
            return null;
        }
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);

        return getDynamicObject(bill, goodsByMaterList);
    }

    /**
     * 根据物料查找到的 做优先级排序
     * @param goodsByMaterSet
     * @return
     */
    private static List<GoodsInfoVo> sortedGoodsInfo(Set<GoodsInfoVo> goodsByMaterSet) {
        // The second sort is the primary key (ctrlstrategy, descending). Because the stream is
        // ordered after the first sort, it is stable, so priority (ascending) breaks ties.
        // Example: A(ctrl 1, priority 2), B(ctrl 1, priority 1), C(ctrl 0, priority 0) sort to B,
        // A, C.
        return goodsByMaterSet.stream().sorted(Comparator.comparing(GoodsInfoVo::getPriority))
                .sorted(Comparator.comparing(GoodsInfoVo::getCtrlstrategy, Comparator.reverseOrder())).collect(Collectors.toList());
    }


    /**
     * 单位换算回写
     * @param unitConversionConfig
     * @param goodByMaterial
     * @param billItem
     */
    public static void setUnitConversion(UnitConversionConfig unitConversionConfig, GoodsInfoVo goodByMaterial, DynamicObject billItem, boolean isAllEle) {
        // Each guard appends its reason to the config's description builder and returns. The
        // guards are: unit-to-goods switch off, match rule type not "01"/"00", benchmark "1", and
        // no material on the entry.
        StringBuilder description = unitConversionConfig.getBuilder();
        if(!unitConversionConfig.getUnitToGoodsInfo()){
            description.append(ResManager.loadKDString("计量单位没有取下游","MaterialToGoodsInfoHelp_2","imc-sim-service"));
            return;
        }else if(!"01".equals(unitConversionConfig.getMatchRulesType())
                && !"00".equals(unitConversionConfig.getMatchRulesType())){
            description.append(ResManager.loadKDString("单位换算非物料匹配或者优先级匹配","MaterialToGoodsInfoHelp_3","imc-sim-service"));
            return;
        }
        //单位换算 (物料 或者 excel 匹配类型才进行)
        //2、金额基准==自动
        String benchMark = billItem.getString("benchmark");
        if("1".equals(benchMark)){
            description.append(ResManager.loadKDString("金额基准不匹配","MaterialToGoodsInfoHelp_4","imc-sim-service"));
            return;
        }
        //3、物料flexFieldCheck 字段不为空
        DynamicObject materielfield = billItem.getDynamicObject("materielfield");
        if(null == materielfield){
            description.append(ResManager.loadKDString("单据的物料字段为空","MaterialToGoodsInfoHelp_5","imc-sim-service"));
            return;
        }
        // The bill entry's material primary key is compared against each material-sourced item's
        // material below.
        Object invoiceItemsCode = materielfield.getPkValue();

        //4、商品明细有相同的物料  若有逻辑成立
        List<GoodsInfoItemVo> usedItems = goodByMaterial.getUsedItems();
        // Every material-sourced item is visited; the loop does not stop after a conversion is
        // applied.
        for (GoodsInfoItemVo item : usedItems) {
            if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getSourcetype())) {
               continue;
            }

            //5、原始计量单位==计量单位
            //原始计量单位未取下游
            String billItemUnit = billItem.getString("oriunit");
            // A blank original unit or an item without a base unit only adds a note and moves on
            // to the next item.
            if(StringUtils.isBlank(billItemUnit) || null == item.getBaseUnit()){
                description.append(ResManager.loadKDString("单据的原始计量单位字段为空或者开票项的计量单位为空;","MaterialToGoodsInfoHelp_6","imc-sim-service"));
                continue;
            }
            DynamicObject material = item.getMaterial();
            if (invoiceItemsCode.equals(material.getPkValue())) {
                // The bill's original unit text is compared with the base unit's zh_CN name, so a
                // name in another language does not match.
                if(billItemUnit.equals(item.getBaseUnit().getLocaleString("name").getLocaleValue_zh_CN())){
                    //6、物料单位维护了换算率 (个>箱)
                    String modelnumRate = item.getModelnumRate();
                    // Without a configured rate the item is skipped with no note in the
                    // description.
                    if(StringUtils.isEmpty(modelnumRate)){
                        continue;
                    }
                    //按单据的数量以及单价来算 回写 计算方法没变 只是换算率的值变了
                    billItem.set("unitfield",material.get("baseunit"));
                    BigDecimal conversionRate = new BigDecimal(modelnumRate);
                    description.append(ResManager.loadKDString("准备进入计量单位转换;","MaterialToGoodsInfoHelp_8","imc-sim-service"));
                    setInvoiceUintPrice(conversionRate,billItem,"",unitConversionConfig.getPrecision(),unitConversionConfig.getFromPricePrecision(),isAllEle);
                }else{
                    description.append(ResManager.loadKDString("单据的原始计量单位名称和开票项的计量单位名称不等;","MaterialToGoodsInfoHelp_7","imc-sim-service"));
                }
            }
        }
    }


    /**
     * 精度不足 重新计算修正
     * @param conversionRate
     * @param billItem
     * @param hsbz
     */
    public static void setInvoiceUintPrice(BigDecimal conversionRate, DynamicObject billItem, String hsbz, int precision,int fromPricePrecision, boolean isAllEle) {
        // Returns early when num is blank, the rate is blank, or the rate equals 1, since nothing
        // would change.
        if(StringUtils.isBlank(billItem.getString("num")) || StringUtils.isBlank(conversionRate) || conversionRate.compareTo(BigDecimal.ONE) == 0){
            //没有数量，不涉及计算换算率 换算率为1 不进行反算
            LOGGER.info("没有数量，不涉及计算换算率 换算率为1 不进行反算");
            return;
        }

        BigDecimal num = billItem.getBigDecimal("num");
        //没有数量不计算
        if (BigDecimalUtil.compareZero(num)) {
            return;
        }
        // 数量 * 换算率需要保持开票项的数量小数点位数
        num = UnitPriceHelper.getNumValue(num.multiply(conversionRate),
                ResManager.loadKDString("经过单位转换率后计算的数量",
                        "MaterialToGoodsInfoHelp_9", "imc-sim-service"));
//        //保证精度 计算方法若改为数量固定 会乘以换算率
        String conversionConfig = ImcConfigUtil.getValue(CALCULATION_UNIT_CONVERSION_RATE, CALCULATION_UNIT_CONVERSION_RATE);

        // Tax-inclusive and net unit prices are recalculated from the unchanged taxamount and
        // amount and the new num.
        BigDecimal newTaxUnitPrice = PriceHelper.calcPriceOrNum(billItem.getBigDecimal("taxamount"),num,isAllEle);
        BigDecimal newUnitPrice = PriceHelper.calcPriceOrNum(billItem.getBigDecimal("amount"),num,isAllEle);
        billItem.set("num", num);
        billItem.set("taxunitprice", newTaxUnitPrice);
        billItem.set("unitprice", newUnitPrice);
        // 计算原始单价
        BigDecimal newFromTaxPrice = billItem.getBigDecimal("fromtaxprice").divide(conversionRate,fromPricePrecision,BigDecimal.ROUND_HALF_UP);
        BigDecimal newFromPrice = billItem.getBigDecimal("fromprice").divide(conversionRate,fromPricePrecision,BigDecimal.ROUND_HALF_UP);
        // 处理重算单价分录含有税额为0的行 出现原始金额为0 但原始含税金额不为0 或者原始金额不为0
        BigDecimal abs = BigDecimalUtil.abs(newFromPrice.multiply(num).subtract(billItem.getBigDecimal("fromamount")));
        // When the rescaled fromprice times the new num differs from fromamount by more than 0.01 and the
        // recalculation switch is on, both original prices are instead derived as the original
        // amount divided by the new num.
        if (abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
            newFromTaxPrice = billItem.getBigDecimal("fromtaxamount").divide(num, fromPricePrecision, BigDecimal.ROUND_HALF_UP);
            newFromPrice = billItem.getBigDecimal("fromamount").divide(num, fromPricePrecision,  BigDecimal.ROUND_HALF_UP);
        }

        billItem.set("fromtaxprice", newFromTaxPrice);
        billItem.set("fromprice",  newFromPrice);
        //将换算数量赋值给有效数量
        billItem.set("remainvalidnum",num);
        billItem.set("modelnumrate",conversionRate);
        billItem.set("orimodelnumrate",conversionRate);
        //当前单位换算率
        billItem.set("CURRENTMODELNUMRATE", 1);
    }

    /**
     * 获取单位换算的开关 未配置时默认开启
     * @param conversionConfig
     * @return
     */
    private static boolean getConversionConfig(String conversionConfig) {
        // A blank setting counts as on. Otherwise Boolean.parseBoolean applies, so any value other
        // than "true" (ignoring case) turns it off.
        return StringUtils.isBlank(conversionConfig) ? true : Boolean.parseBoolean(conversionConfig);
    }
}
