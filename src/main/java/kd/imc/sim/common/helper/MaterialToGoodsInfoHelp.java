/*
 * Maps pushed bill detail lines to an organization's invoicing items and fills the line fields
 * from them. A caller loads one lookup map per organization, finds each line's item by code or by
 * name depending on the match rule, then copies item values into the line, either overwriting or
 * only filling blanks.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;

/**
 * 推送单据的开票项映射：按名称或编码把明细对应到开票项（bdm_goods_info：number 编码、name 名称、taxcode 税收分类编码、
 * taxrate 税率、privilegeflag 是否享受优惠、privilegetype 优惠政策、specifications 规格型号、unit 计量单位），
 * 并用开票项的值补充明细
 */
public class MaterialToGoodsInfoHelp {

    /**
     * The two prefixes let names and codes share one map without clashing, so the name "A01" and
     * the code "A01" stay separate keys.
     */
    private static final String NAME_KEY = "name#";

    private static final String NUMBER_KEY = "number#";

    /**
     * 组织可用的开票项，键为“name#名称”和“number#编码”
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(Long orgId, List<BillVo> bills) {
        // Limits loading to the invoicing items that the base-data filter makes available to the
        // given organization.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", orgId);
        Map<String, DynamicObject> goodsInfos = new HashMap<>(16);
        for (DynamicObject goodsInfo : BusinessDataServiceHelper.load("bdm_goods_info", "", filter.toArray())) {
            // putIfAbsent keeps the first item loaded when several share a name or a code. Later
            // duplicates are ignored.
            goodsInfos.putIfAbsent(NAME_KEY + goodsInfo.getString("name"), goodsInfo);
            goodsInfos.putIfAbsent(NUMBER_KEY + goodsInfo.getString("number"), goodsInfo);
        }
        return goodsInfos;
    }

    /**
     * 按匹配规则取明细的开票项：1 按明细的商品编码，其他按商品名称；没有时为 null
     */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules, Map<String, DynamicObject> goodsInfos) {
        // Rule "1" matches by goods code. Any other value, including null, matches by name. A null
        // code or name builds the key "number#null" or "name#null".
        if ("1".equals(pushMatchRules)) {
            return goodsInfos.get(NUMBER_KEY + detail.getGoodsCode());
        }
        return goodsInfos.get(NAME_KEY + detail.getGoodsName());
    }

    /**
     * 用开票项的税收分类编码、简称、税率、优惠政策、规格型号和计量单位补充明细：取值规则为 1 时覆盖明细已有的值，否则只补空值
     */
    public static void setDetail(BillDetailVo detail, DynamicObject goodsInfo, String fillValueRule) {
        // With cover set to true, every group below is overwritten. Otherwise each group is filled
        // only when its gating field is blank.
        boolean cover = "1".equals(fillValueRule);
        // The code and its short name move together, based only on whether the revenue code is
        // blank.
        if (cover || StringUtils.isBlank(detail.getRevenueCode())) {
            detail.setRevenueCode(goodsInfo.getString("taxcode.number"));
            detail.setRevenueName(goodsInfo.getString("taxcode.simplename"));
        }
        // Copies the item's rate text as it is stored. The value is not normalized here.
        if (cover || StringUtils.isBlank(detail.getTaxRate())) {
            detail.setTaxRate(goodsInfo.getString("taxrate"));
        }
        // The flag and the policy text move together, based only on whether the privilege content
        // is blank.
        if (cover || StringUtils.isBlank(detail.getPrivilegeContent())) {
            detail.setPrivilegeFlag(goodsInfo.getInt("privilegeflag"));
            detail.setPrivilegeContent(goodsInfo.getString("privilegetype"));
        }
        if (cover || StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goodsInfo.getString("specifications"));
        }
        if (cover || StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goodsInfo.getString("unit"));
        }
    }
}
