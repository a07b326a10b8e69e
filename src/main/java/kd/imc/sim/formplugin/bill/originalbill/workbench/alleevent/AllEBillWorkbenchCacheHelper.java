/*
 * Static accessors turn page-cache strings, read through
 * AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal, into typed values. Id lists are stored as
 * comma-joined strings under "pks", "mergebillPks", "matchbillPks" and their "save_" variants.
 * Per-bill data sits under the bill id alone or the bill id plus a suffix such as "invoice" or
 * "relation". None of the methods writes to the cache.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 全数字化发票工作台缓存交互类
 */
public class AllEBillWorkbenchCacheHelper {


    /**
     * 获取组织
     *
     * @return
     */
    static Long getCurrentOrg(AbstractFormPlugin that) {
        // A missing or non-numeric "currentOrg" makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg"));
    }

    /**
     * 获取销方税号
     *
     * @return
     */
    static String getCurrentSellerTaxNo(AbstractFormPlugin that) {
        // Returned raw, so it may be null or blank when nothing was cached.
        return AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentSalerTaxNo");
    }

    /**
     * 获取缓存中的正数合并清单关系
     *
     * @return
     */
    static List<BillRelationDTO> getCacheMergeBillRelations(AbstractFormPlugin that) {
        // Positive and negative relations come from the same "mergeRelations" list and differ only
        // in which id key filters them.
        return getCacheMergeRelations(that, "mergebillPks");
    }


    /**
     * 获取缓存中的负数匹配单关系
     *
     * @return
     */
    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin that) {
        return getCacheMergeRelations(that, "matchbillPks");
    }

    /**
     * 获取缓存中的合并关系
     *
     * @param that
     * @param key  存储合并关系id的key
     * @return
     */
    private static List<BillRelationDTO> getCacheMergeRelations(AbstractFormPlugin that, String key) {
        String mergeRelationStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
        // A blank cache yields an empty, mutable list instead of a parse of nothing.
        if (StringUtils.isBlank(mergeRelationStr)) {
            return new ArrayList<>(1);
        }
        List<BillRelationDTO> billRelations = JSONArray.parseArray(mergeRelationStr, BillRelationDTO.class);
        //只保留目标单据id在缓存id列表中的关系
        List<String> idList = getIdList(that, key);
        // Keeps a relation only if its tBillId as a string is in the trimmed id list. With
        // tBillIds 1, 2, 3 and a key value of "1, 3", relations 1 and 3 remain.
        return billRelations.stream().filter(relation -> idList.contains(relation.gettBillId().toString())).collect(Collectors.toList());
    }


    /**
     * 获取缓存中的合并清单编号映射
     *
     * @return
     */
    public static JSONObject getCacheBillNoMap(AbstractFormPlugin that) {
        String mergeBillNoMap = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "billNoMap");
        // A blank cache yields an empty JSONObject, so callers can look up keys without a null
        // check.
        if (StringUtils.isBlank(mergeBillNoMap)) {
            return new JSONObject();
        }
        return JSONObject.parseObject(mergeBillNoMap);
    }


    /**
     * 获取缓存中的单据id列表
     *
     * @param that
     * @return
     */
    public static List<String> getCacheBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "pks");
    }

    /**
     * 获取缓存中的合并清单id列表
     *
     * @param that
     * @return
     */
    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "mergebillPks");
    }

    /**
     * 获取缓存中已保存的合并清单id列表
     *
     * @param that
     * @return
     */
    static List<String> getSavedMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_mergebillPks");
    }

    /**
     * 获取缓存中的合并清单获取相关联的蓝票的json串
     *
     * @param that
     * @return
     */
    static String getCacheBillInvoiceStr(AbstractFormPlugin that, String mergeBillId) {
        // The value may be null or blank; callers check it before parsing.
        return AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "invoice");
    }

    /**
     * 获取缓存中的合并清单蓝票的拆分信息
     *
     * @return
     */
    static String getCacheBillInvoiceRelations(AbstractFormPlugin that, String mergeBillId) {
        String splitRelationStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "relation");
        // Falls back to "[]", so callers always get a string that parses as a JSON array.
        if (StringUtils.isBlank(splitRelationStr)) {
            return "[]";
        }
        return splitRelationStr;
    }

    /**
     * 获取缓存中的匹配单id列表
     *
     * @param that
     * @return
     */
    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "matchbillPks");
    }

    /**
     * 获取缓存中已保存的匹配单id列表
     *
     * @param that
     * @return
     */
    public static List<String> getSavedMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_matchbillPks");
    }

    /**
     * 通过id获取缓存中的匹配单
     *
     * @return
     */
    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin that, Long matchBillId) {
        // The match bill is cached under its bare id. Its JSON, line items included, is copied
        // into a new sim_match_bill entity.
        String matchBillStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, String.valueOf(matchBillId));
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
        return matchBill;
    }

    /**
     * 根据缓存key获取id列表
     *
     * @return
     */
    static List<String> getIdList(AbstractFormPlugin that, String cachekey) {

        String pkCacheStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, cachekey);
        List<String> idList = new ArrayList<>(16);
        if (StringUtils.isNotBlank(pkCacheStr)) {
            // The split trims pieces and drops empty ones, so " 1, ,2 " gives ["1", "2"]. A blank
            // value gives an empty list, and the list returned is a mutable ArrayList.
            idList.addAll(Splitter.on(",").trimResults().omitEmptyStrings().splitToList(pkCacheStr));
        }
        return idList;
    }

    /**
     * 根据缓存key获取发票id列表
     */
    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin that, String key) {
        String pkCacheStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, key);
        if (StringUtils.isBlank(pkCacheStr)) {
            return new ArrayList<>(1);
        }
        // Unlike getIdList, nothing is trimmed, and each piece must parse as a long. "11,12" gives
        // [11, 12], while "11, 12" throws NumberFormatException.
        return Arrays.stream(pkCacheStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
    }

}
