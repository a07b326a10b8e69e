/*
 * Runs a background job that automatically matches pending match bills against red confirmation
 * forms and blue invoices, and reports progress and a JSON result to the caller. execute holds a
 * per-organization distributed lock, loads the red and blue rule records named in the request, and
 * rebuilds each bill from its JSON form. It then hands the bills that are not yet fully matched to
 * autoMatchDataFormat. That method sorts the bills into red, blue and finished groups and runs red
 * matching before blue matching, so bills the red step leaves unmatched still get a blue attempt.
 * buildMatchConfigByDynamicObject turns a blue rule record into the MinusBillMatchConfig that the
 * blue matching step consumes.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

/**
 * 自动匹配进度
 *
 */
public class AutoBillMatchTask extends AbstractJobTask {

    /**
     * Every early exit reports a map with success false and an errMsg through feedbackCustomdata,
     * instead of throwing. The lock is released in the finally block on all paths.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始自动匹配","AutoBillMatchTask_0",
                "imc-sim-formplugin", new Object[0]), null);
        Map<String, Object> request = (Map<String, Object>) map.get("request");
        // The lock key holds only the current organization id, so two auto-match runs for the same
        // organization exclude each other, while other organizations are not blocked.
        DLock lock = DLock.create("AutoMatchLock" + RequestContext.get().getOrgId());
        Throwable throwable = null;
        try {
            // If the lock cannot be taken within the 1000 timeout, the job stops at once and
            // reports that the organization is already matching.
            if (!lock.tryLock(1000L)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success",false);
                result.put("errMsg", String.format(ResManager.loadKDString("组织%s正在自动匹配，请匹配完成后再进行操作","AutoBillMatchTask_1",
                        "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }
            Map<String, DynamicObject> blueConfigMap = Maps.newHashMapWithExpectedSize(3);
            Object redPK = request.get(("redConfig"));
            Object bluePK = request.get("blueConfig");
            // Both rule keys are required, even when the blue key is the system-default marker
            // handled below.
            if (StringUtils.isBlank(redPK) || StringUtils.isBlank(bluePK)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success",false);
                result.put("errMsg", String.format(ResManager.loadKDString("未找到匹配蓝票/匹配红字确认单规则，请先配置","AutoBillMatchTask_5",
                        "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }
            DynamicObject blueConfig = null;
            boolean isBlueConfigMap = false;
            // With the system-default marker, one blue rule is looked up per red-reason code "1",
            // "3" and "4" for the data organization, and a rule is picked per bill later.
            // Otherwise a single bdm_match_ori_inv_setting record applies to every bill.
            if ("systemDefaultMatchByRedReasonCode".equals(bluePK.toString())) {
                long currentDataOrgId = Long.parseLong(request.get("currentDataOrgId").toString());
                blueConfigMap.put("1", BillMatchHelper.checkCtrlConfig("1", currentDataOrgId));
                blueConfigMap.put("3", BillMatchHelper.checkCtrlConfig("3", currentDataOrgId));
                blueConfigMap.put("4", BillMatchHelper.checkCtrlConfig("4", currentDataOrgId));
                isBlueConfigMap = true;
            } else {
                blueConfig = BusinessDataServiceHelper.loadSingle(bluePK,
                        "bdm_match_ori_inv_setting");
            }
            DynamicObject redConfig = BusinessDataServiceHelper.loadSingle(redPK,
                    "bdm_match_redconfirm");
            String redReason = (String) request.get("redReason");
            List<String> matchBillListStr = (List<String>) request.get("matchBills");
            List<DynamicObject> matchBillList = Lists.newArrayListWithCapacity(0);
            // Each request entry is a JSON string that is parsed into a new sim_match_bill object,
            // including its entries. Bills already in MATCH_SUCCESS status are dropped here, so
            // they are neither matched again nor returned.
            for (String matchBillStr : matchBillListStr) {
                DynamicObject matchBill =  BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr),
                        matchBill, true);
                if(!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode()
                        .equals(matchBill.getString("matchstatus"))){
                    matchBillList.add(matchBill);
                }
            }
            // This check also guarantees a non-zero size for calculateProcess later on.
            if(matchBillList.size() == 0){
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("errMsg", String.format(ResManager.loadKDString("匹配完成，无需再次匹配",
                        "AutoBillMatchTask_4", "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }
            autoMatchDataFormat(redConfig,blueConfig,redReason,matchBillList,blueConfigMap,isBlueConfigMap,null);
        } catch (Throwable e) {
            throwable = e;
            throw e;
        } finally {
            if (lock != null) {
                // When the try block failed, a failure from close is attached to the original
                // exception as suppressed, so the first error is the one that propagates.
                if (throwable != null) {
                    try {
                        lock.close();
                    } catch (Throwable ignore) {
                        throwable.addSuppressed(ignore);
                    }
                } else {
                    lock.close();
                }
            }
        }
    }

    /**
     * Mutates the given bills in place: it sets matchConfig, redreason, matchstatus, matchtarget
     * and matchtype. It sends one final success result listing every bill it placed in the success
     * list, serialized to JSON. matchBillLogList is not read here.
     */
    private void autoMatchDataFormat(DynamicObject redConfig,DynamicObject blueConfig,
                                     String redReason, List<DynamicObject> matchBillList
        , Map<String, DynamicObject> blueConfigMap,boolean isBlueConfigMap,List<DynamicObject> matchBillLogList) {
        int num = 1;
        feedbackProgress(calculateProcess(num, matchBillList.size()),
                String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2",
                        "imc-sim-formplugin", new Object[0]), matchBillList.size(), num), null);
        List<DynamicObject> matchBillBlueList = Lists.newArrayListWithCapacity(0);
        List<DynamicObject> matchBillRedList = Lists.newArrayListWithCapacity(0);
        List<DynamicObject> matchBillSuccessList = Lists.newArrayListWithCapacity(0);
        // The request-level red reason only fills bills that have an empty redreason. A bill's own
        // reason always takes precedence.
        for (DynamicObject matchBill : matchBillList) {
            matchBill.set("matchConfig", redConfig);
            if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                matchBill.set("redreason", redReason);
            }
        }
        //分组
        for (DynamicObject matchBill : matchBillList) {
            if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(matchBill.getString("redreason"))) {
                matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                matchBill.set("matchtarget", "0");
                matchBill.set("matchtype", "1");
                matchBillSuccessList.add(matchBill);
            } else if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                    && "0".equals(matchBill.getString("matchtarget"))) {
                matchBillBlueList.add(matchBill);
            } else if (StringUtils.isNotBlank(matchBill.getString("blueinvoiceno"))) {
                matchBillBlueList.add(matchBill);
            } else {
                matchBillRedList.add(matchBill);
            }
        }
        //红字确认单匹配
        if (redConfig != null) {
            RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
            redConfirmMatchHelper.matchRedConfirm(matchBillRedList);
            // Bills that red matching left without partial or full success fall through to blue
            // matching. Those that reached either status are returned as they are.
            for (DynamicObject matchBill : matchBillRedList) {
                if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        && !MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                    matchBillBlueList.add(matchBill);
                } else {
                    matchBillSuccessList.add(matchBill);
                }
            }
        } else {
            // Without a red rule, only partly matched bills with target "1" are held back. They
            // are not sent to blue matching and are not returned either.
            for (DynamicObject matchBill : matchBillRedList) {
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        && "1".equals(matchBill.getString("matchtarget"))) {
                    continue;
                }
                matchBillBlueList.add(matchBill);
            }
        }
        if (matchBillSuccessList.size() != 0) {
            // Progress resumes from the number of bills already finished. For example, with 10
            // bills and 4 finished it reports 4*100/10 = 40.
            num = matchBillSuccessList.size();
            feedbackProgress(calculateProcess(num, matchBillList.size()),
                    String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2",
                            "imc-sim-formplugin", new Object[0]), matchBillList.size(), num), null);
        }
        //蓝字发票匹配
        if(blueConfig != null || isBlueConfigMap){
            MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
            MinusBillMatchConfig minusBillMatchConfig = null;
            if(!isBlueConfigMap){
                minusBillMatchConfig = buildMatchConfigByDynamicObject(blueConfig);
            }

            // The same id set is given to every bill's DTO and to updateMatchBill. After the loop,
            // whatever ids it holds are passed to updateInvoiceOccupyStatus with "1" on
            // sim_vatinvoice in a single call.
            Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillBlueList.size());
            List<String> isvExtFieldList = minusBillMatchHelper.getIsvExtFieldList();
            for (DynamicObject matchBillDynamic : matchBillBlueList) {
                feedbackProgress(calculateProcess(num, matchBillList.size()),
                        String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2",
                                "imc-sim-formplugin", new Object[0]), matchBillList.size(), num++), null);
                if(isBlueConfigMap){
                    DynamicObject config = blueConfigMap.get(matchBillDynamic.getString("redreason"));
                    // When no default rule exists for a bill's red reason, the bill is skipped. It
                    // is not matched and is left out of the result.
                    if(config==null) {
                        continue;
                    }
                    minusBillMatchConfig = buildMatchConfigByDynamicObject(config);
                }
                MinusBillDTO minusBillDTO = minusBillMatchHelper.createMinusBillByMatchBill(minusBillMatchConfig, matchBillDynamic);
                minusBillDTO.setMergebillId(matchBillDynamic.getLong("id"));
                minusBillDTO.setConfig(minusBillMatchConfig);
                // The bill's redreason is copied only when the DTO built from the bill did not
                // already carry a reason.
                if (StringUtils.isEmpty(minusBillDTO.getRedreason())) {
                    minusBillDTO.setRedreason(matchBillDynamic.getString("redreason"));
                }
                minusBillDTO.setMatchInvoiceIds(oriInvoiceIdSet);
                minusBillMatchHelper.match(minusBillDTO);
                // matchtarget "0" and matchtype "1" are set after matching, whatever the outcome,
                // and every bill that reaches this point is returned.
                matchBillDynamic.set("matchtarget", "0");
                matchBillDynamic.set("matchtype", "1");
                minusBillMatchHelper.updateMatchBill(isvExtFieldList, minusBillDTO, matchBillDynamic, oriInvoiceIdSet);
                matchBillSuccessList.add(matchBillDynamic);
            }
            if(!CollectionUtils.isEmpty(oriInvoiceIdSet)){
                minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet,"1","sim_vatinvoice");
            }
        }
        Map<String, Object> result = new HashMap<>(3);
        List<String> matchBillSuccessListStr = Lists.newArrayListWithCapacity(0);
        for (DynamicObject dynamicObject : matchBillSuccessList) {
            matchBillSuccessListStr.add(SerializationUtils.toJsonString(dynamicObject));
        }
        result.put("success", true);
        result.put(("matchBillList"), matchBillSuccessListStr);
        result.put("errMsg", ResManager.loadKDString("匹配完成","AutoBillMatchTask_3",
                "imc-sim-formplugin", new Object[0]));
        super.feedbackCustomdata(result);
    }

    /**
     * Integer percentage that rounds down. For example, num 3 of size 8 gives 300/8 = 37. The
     * caller must keep size above zero.
     */
    private int calculateProcess(int num, int size) {
        return num * 100 / size;
    }

    /**
     * Copies fields of a blue match-rule record into a new config. amountStandard is true unless
     * matchstandard is "2". Blank discountmatchamount and matchpricetype fall back to
     * itemremainredamount and unitprice.
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject matchConfig) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(matchConfig.getLong("id"));
        config.setStart(matchConfig.getInt("starttime"));
        config.setEnd(matchConfig.getInt("endtime"));
        config.setTimeType(matchConfig.getString("timerange"));
        config.setUnitPriceAffectType(matchConfig.getString("deviationtype"));
        config.setUnitPriceAffect(matchConfig.getBigDecimal("deviation"));
        config.setBlueOrder(matchConfig.getString("redrule"));
        config.setMatchSkp(matchConfig.getBoolean("canredtaxcontrol"));
        config.setIgnorePrice(matchConfig.getBoolean("ignoreprice"));
        config.setDiscountMatchPrice(matchConfig.getBoolean("discountmatchprice"));
        config.setMatchMultiRow(matchConfig.getBoolean("matchmulti"));
        config.setQuantityLimit(matchConfig.getInt("quantitylimit"));
        config.setHeadField(matchConfig.getString("invoicematchkey"));
        config.setItemField(matchConfig.getString("itemmatchkey"));
        config.setAmountStandard(!"2".equals(matchConfig.getString("matchstandard")));
        config.setMatchAmountField(StringUtils.isBlank(matchConfig.getString("discountmatchamount")) ? "itemremainredamount" : matchConfig.getString("discountmatchamount"));
        config.setMatchPriceField(StringUtils.isBlank(matchConfig.getString("matchpricetype")) ? "unitprice" : matchConfig.getString("matchpricetype"));
        config.setMatchValueAddedTaxuses(matchConfig.getString("valueaddedtaxuses"));
        config.setMatchCreditingStatus(matchConfig.getString("creditingstatus"));
        config.setMatchExciseTaxPurposes(matchConfig.getString("excisetaxpurposes"));
        config.setBlueItemCanMatchMultiRow(matchConfig.getBoolean("matchmultinega"));
        return config;

    }
}
