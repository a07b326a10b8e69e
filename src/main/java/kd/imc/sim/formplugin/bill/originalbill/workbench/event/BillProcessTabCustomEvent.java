/*
 * Handles shared events of the workbench processing tab. changeSplitRule and queryMergeDeviation
 * both rebuild a merge bill from the JSON cached under its id, in the form splitCacheBill writes.
 * The first re-splits that bill with a new rule, using the cached mergeRelations and billNoMap,
 * and the second computes the tax deviation of each item. openBuyerList caches its request and
 * opens the invoice title list for the org held in currentOrg. Results reach the custom control
 * through AbstractBillWorkbenchCustomEvent.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillCalcMethod;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作台处理页签的公共事件：修改合并单据的拆分规则后重新拆票、查询合并单据的税额尾差、打开购方抬头列表
 */
public class BillProcessTabCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillProcessTabCustomEvent.class);

    /**
     * 按新的拆分规则重新拆分缓存中的合并单据，缓存并回传拆出的发票、拆分关系和税差单据
     *
     * @param param {id: 合并单据id, splitrule: 拆分规则编码}
     */
    public void changeSplitRule(AbstractFormPlugin plugin, String param, String eventKey) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            DynamicObject mergeBill = getCacheMergeBill(plugin, json.getString("id"));
            // The new rule is set only on the rebuilt copy, and that single bill is then re-split
            // as a one-bill merge response.
            mergeBill.set("splitrule", json.getString("splitrule"));
            String relations = AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "mergeRelations");
            String billNoMap = AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "billNoMap");
            // Missing cached relations or a missing bill-number map become empty collections so
            // the split can still run.
            MergeResponseDTO mergeResponse = new MergeResponseDTO(Collections.singletonList(mergeBill),
                    StringUtils.isBlank(relations) ? new ArrayList<>(0) : JSONArray.parseArray(relations, BillRelationDTO.class),
                    StringUtils.isBlank(billNoMap) ? new HashMap<>(0) : JSONObject.parseObject(billNoMap, new TypeReference<Map<String, String>>() {}));
            AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin,
                    AbstractAllEBillWorkbenchCustomEvent.splitCacheAllEBill(plugin, mergeResponse), eventKey);
        } catch (Exception e) {
            // Any failure is logged, shown to the user and reported with success false, so the
            // page leaves its processing state.
            LOGGER.error("修改拆分规则失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(plugin, e);
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(plugin, null, eventKey);
        }
    }

    /**
     * 合并单据的税额尾差：各明细的税额与按金额重算的税额之差，回传 {id, taxdeviation, items: 明细id到尾差}
     *
     * @param param 合并单据id
     */
    public void queryMergeDeviation(AbstractFormPlugin plugin, String param, String eventKey) {
        DynamicObject mergeBill = getCacheMergeBill(plugin, param);
        Map<String, BigDecimal> itemDeviations = new HashMap<>(8);
        BigDecimal taxDeviation = BigDecimal.ZERO;
        for (DynamicObject item : mergeBill.getDynamicObjectCollection("sim_original_bill_item")) {
            // Each item's deviation is rounded to 2 places half-up before it is added, so the
            // total equals the sum of the values shown. For example, 0.004 and 0.006 round to 0.00
            // and 0.01, for a total of 0.01.
            BigDecimal itemDeviation = BillCalcMethod.getTaxDeviation(mergeBill, item, item.getBigDecimal("remainvalidamount"),
                    item.getBigDecimal("remainvalidtax")).setScale(2, RoundingMode.HALF_UP);
            // Keys are item ids as text.
            itemDeviations.put(item.getString("id"), itemDeviation);
            taxDeviation = taxDeviation.add(itemDeviation);
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("id", param);
        returnMap.put("taxdeviation", taxDeviation);
        returnMap.put("items", itemDeviations);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, returnMap, eventKey);
    }

    /**
     * 打开当前组织的购方抬头列表，选中的抬头回到回调 process/openbuyerlist，请求参数缓存在同名的键下
     */
    public void openBuyerList(AbstractFormPlugin plugin, String param) {
        // The raw param is cached under the same key that the list page uses as its callback id.
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "process/openbuyerlist", param);
        // currentOrg must already be in the page cache as a numeric id, and the title filter is
        // built for that org.
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "currentOrg")));
        ViewUtil.openListPage(plugin, filter, "bdm_invice_title_strate", "process/openbuyerlist");
    }

    private static DynamicObject getCacheMergeBill(AbstractFormPlugin plugin, String mergeBillId) {
        // Builds a fresh sim_merge_bill and fills it from the cached map, so later changes to it,
        // such as a new split rule, are not written back to the cache here.
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.map2DynamicObject(SerializationUtils.fromJsonString(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, mergeBillId), Map.class), mergeBill);
        return mergeBill;
    }
}
