/*
 * Runs configurable risk checks on billing documents before an action such as issuing, saves each
 * hit as a locked risk-control record, and later unlocks those records. The public entry points
 * resolve a range enum from the form id and call the per-document riskControl. That method filters
 * by document status, returns early on records already stored for the business number, and loads
 * the enabled configs for the document's org. Under a distributed lock on the business number it
 * runs anti-replay, buyer-blacklist and tax-rate checks, which add messages to shared high and
 * middle sets and new records to a shared list. Results travel as a JSONObject from getRsJson with
 * keys intensity, ERROR_SET, RISK_PRIMARY_KEY_ARR, DATA_BIZ_NO_MAP and DATA_BIZ_KEY_ARR. Form
 * callers show errors or a confirm dialog and put record ids in the page cache, which
 * unlockRiskRecord(AbstractFormPlugin) reads back, so the cache write must come first.
 */
package kd.imc.sim.formplugin.risk.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.RiskControlConfigConstant;
import kd.imc.bdm.common.constant.table.RiskControlConfigConstant.ScopeUnitEnum;
import kd.imc.bdm.common.constant.table.RiskControlRangeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.GoodsInfo;
import kd.imc.bdm.common.model.GoodsInfoRuquest;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections.CollectionUtils;

import static kd.imc.bdm.common.constant.table.RiskControlRangeEnum.SIM_INVOICE_WAIT;
import static kd.imc.bdm.common.constant.table.RiskControlRangeEnum.SIM_ORIGINAL_BILL;
import static kd.imc.bdm.common.constant.table.RiskControlRangeEnum.SIM_RED_CONFIRM_BILL;
import static kd.imc.bdm.common.constant.table.RiskControlRangeEnum.SIM_VAT_INVOICE;
import static kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_CONFIRM;
import static kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY;
import static kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE;
import static kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL;

/**
 * All members are static and the fields are constants, so calls share no in-memory state; the
 * state they share is the sim_risk_control_record table and the distributed lock per business
 * number.
 */
public class BillRiskControlService {

    private static final Log LOGGER = LogFactory.getLog(BillRiskControlService.class);

    /**
     * The business number is appended to this prefix, so two checks of the same number run one at
     * a time while different numbers run in parallel; for number B001 the key is
     * SIM:RISK:CONTROL:B001.
     */
    private static final String LOCK_KEY_PRE = "SIM:RISK:CONTROL:";
    /**
     * The unlock paths set riskstatus, unlockuser and unlocktime, and unlockRiskRecordApi also
     * reads bizno, so each of these fields must stay in this list for the loaded objects to carry
     * them.
     */
    private static final String QUERY_FIELDS = "id,bizno,riskstatus,unlockuser,unlocktime";

    /**
     * Entry point for forms that hold only primary keys; returns true when any risk message was
     * produced, so the caller stops its own action. Only the first id's org decides whether any
     * enabled config exists, so in a mixed-org batch the first document's org gates the whole
     * batch.
     */
    public static boolean riskControl(Object[] ids, String formId, ExecuteActionEnum executeActionEnum, AbstractFormPlugin that, String callBackKey) {
        if (ids == null || ids.length == 0) {
            return false;
        }

        // A form id with no range enum has no risk checks, so the method returns false without
        // loading anything.
        RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
        if (riskControlRangeEnum == null) {
            return false;
        }
        // recordMap maps risk-record field names to the form's own field names; the "bizorg" entry
        // names the field that holds the document's org.
        String orgField = riskControlRangeEnum.getRecordMap().get("bizorg");

        // Only the org field is loaded here, which keeps the early exit cheap when no config
        // applies.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(formId, orgField, new QFilter("id", "=", ids[0]).toArray());
        DynamicObject[] riskControlConfigArr = getRiskControlConfigArr(data, formId, orgField);
        if (riskControlConfigArr == null || riskControlConfigArr.length == 0) {
            return false;
        }

        // The full documents are loaded only after a config is known to exist, because the checks
        // read item entries, buyer fields, amounts and statuses.
        DynamicObject[] list = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(formId));

        return riskControl(Arrays.stream(list).collect(Collectors.toList()), formId, executeActionEnum, that, callBackKey);
    }

    /**
     * 风险管控，校验不通过，直接erro提示
     *
     * @param dataList
     * @param formId
     * @param that
     */
    public static boolean riskControl(List<DynamicObject> dataList, String formId, ExecuteActionEnum executeActionEnum, AbstractFormPlugin that, String callBackKey) {
        // The flag is true whenever any message exists, for both intensities. For middle
        // intensity, whether the action continues is decided later by the confirm dialog's
        // callback under callBackKey.
        boolean antiReplayControlFlag = false;
        JSONObject checkJson = riskControl(dataList, formId, executeActionEnum);
        // The list version of riskControl always returns a JSON with ERROR_SET set by getRsJson,
        // so this set is never null here.
        Set<String> errorMsgSet = (Set)checkJson.get("ERROR_SET");
        String intensity = checkJson.getString("intensity");
        if (!errorMsgSet.isEmpty()) {
            // The messages come from a HashSet, so they are sorted to give the same display order
            // every time.
            List<String> errorMsgList = errorMsgSet.stream().sorted().collect(Collectors.toList());
            // High intensity only shows one error notification per message and offers no way to
            // continue; the records stay locked until they are unlocked in the risk-control
            // records.
            if ("high".equals(intensity)) {
                errorMsgList.forEach(errorMsg -> that.getView().showErrorNotification(errorMsg));
            } else if ("middle".equals(intensity)) {
                // For middle intensity the ids of the records just created are cached under
                // RISK_PRIMARY_KEY_ARR, so that unlockRiskRecord(AbstractFormPlugin) can unlock
                // them when the user confirms.
                Object[] primaryKeyValues =  (Object[])checkJson.get("RISK_PRIMARY_KEY_ARR");
                if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                    that.getView().getPageCache().put("RISK_PRIMARY_KEY_ARR", SerializationUtils.toJsonString(primaryKeyValues));
                }
                // The dialog asks whether to continue issuing and shows the messages as its detail
                // text, one per line.
                ViewUtil.openConfirm(callBackKey, ResManager.loadKDString("存在以下中风险控制，是否继续开票？", "BillRiskControlService_2", "imc-sim-service"), that, ResManager.loadKDString("取消", "BillRiskControlService_3", "imc-sim-service"), ResManager.loadKDString("确认", "BillRiskControlService_4", "imc-sim-service"), errorMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
            }
            antiReplayControlFlag = true;
        }

        return antiReplayControlFlag;
    }

    /**
     * 风险管控单个校验API
     *
     * @param data
     * @param formId
     */
    public static ApiResult riskControlSingleApi(DynamicObject data, String formId, ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControlSingleApi start ");
        JSONObject dataBizJson = riskControlSingle(data, formId, executeActionEnum);
        LOGGER.info("riskControlSingleApi end{}", dataBizJson);
        // A null result means the document passed; otherwise getApiResult returns a failure that
        // lists every business number with its trimmed message.
        return getApiResult(dataBizJson);
    }

    /**
     * 风险管控单个校验API
     *
     * @param data
     * @param formId
     */
    public static ApiResult riskControlSingleOpenApi(DynamicObject data, String formId, ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControlSingleOpenApi start");
        JSONObject dataBizJson = riskControlSingle(data, formId, executeActionEnum);
        LOGGER.info("riskControlSingleOpenApi end{}", dataBizJson);
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        LOGGER.info("存在被风控的数据{}", dataBizJson);
        // Unlike riskControlSingleApi, this stops at the first entry with a non-blank message and
        // returns a failure whose data is only that business number. For "单据【B3】与已开票单据【B1】数据完全一致"
        // the message becomes "与已开票单据【B1】数据完全一致", the text after the first 】.
        for (Map.Entry<String, Object> entry : dataBizJson.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String riskMsg = getSubstringAfterKey(value, String.valueOf('】'));
            if (StringUtils.isNotBlank(riskMsg)) {
                ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL.getCode(), riskMsg);
                fail.setData(key);
                return fail;
            }
        }
        // Reached only when every entry's message is blank.
        return null;
    }

    /**
     * Keeps only DATA_BIZ_NO_MAP. That map is null when the status check or config lookup returns
     * null, when getRsJson found no errors, or when the result is the marker JSON for a number
     * whose records are all unlocked, since that JSON has no such key.
     */
    private static JSONObject riskControlSingle(DynamicObject data, String formId, ExecuteActionEnum executeActionEnum) {
        RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
        if (riskControlRangeEnum == null) {
            return null;
        }
        JSONObject riskResult = riskControl(data, formId, riskControlRangeEnum, executeActionEnum);
        if (riskResult == null) {
            return null;
        }
        return riskResult.getJSONObject("DATA_BIZ_NO_MAP");
    }

    /**
     * 风控校验批量数据
     *
     * @param dataList 需要进行风控校验的数据
     * @param formId   需要进行风控校验的数据所属表单标识
     */
    public static JSONObject riskControl(List<DynamicObject> dataList, String formId, ExecuteActionEnum executeActionEnum) {
        // intensity stays null until the first document that produced messages; the merge below
        // then decides which intensity and which message set win.
        String intensity = null;
        Set<Object> highErrorSet = new HashSet<>(8);
        Set<Object> middleErrorSet = new HashSet<>(8);
        Set<Object> dataKeySet = new HashSet<>(8);
        Map<String, String> dataBizMap = new HashMap<>(8);
        // The array starts with eight null slots. Each concatenation drops nulls, so after the
        // first merge it holds only real record ids.
        Object[] primaryKeyValues = new Object[8];
        for (DynamicObject dynamicObject : dataList) {
            // formId is the same on every pass, so either every document is checked or none is.
            RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
            if (riskControlRangeEnum == null) {
                continue;
            }
            JSONObject errorMsgJson = riskControl(dynamicObject, formId, riskControlRangeEnum, executeActionEnum);
            if (errorMsgJson == null) {
                continue;
            }
            Set errorStringSet = errorMsgJson.getObject("ERROR_SET", Set.class);
            // A document with no messages adds nothing to the result. This includes the marker
            // JSON for a number whose records are all unlocked, because it has no ERROR_SET.
            if (errorStringSet == null || errorStringSet.isEmpty()) {
                continue;
            }
            String bizNo = dynamicObject.getString(riskControlRangeEnum.getRecordMap().get("bizno"));
            JSONObject errorMap = errorMsgJson.getJSONObject("DATA_BIZ_NO_MAP");
            // This document's messages are merged into dataBizMap under its business number
            // through setRiskMsg, which skips text already present.
            if (StringUtils.isNotEmpty(bizNo) && errorMap != null && !errorMap.isEmpty()) {
                String riskMsg = errorMap.getString(bizNo);
                setRiskMsg(bizNo, riskMsg, dataBizMap);
            }

            // The key set gets the primary key of every document with messages, even when its
            // messages are dropped by the intensity rule below.
            dataKeySet.add(dynamicObject.getPkValue());
            // Once a high result has been seen, later middle results are skipped before their
            // messages and keys are merged. Example: A is middle, B is high, C is middle; A fills
            // the middle set, B sets intensity to high and fills the high set, C is skipped. The
            // ids come from A and B only, though dataBizMap still holds C's text.
            String currentIntensity = errorMsgJson.getString("intensity");
            // 优先级相同的需要合并，不同然选择高的
            if ("high".equals(intensity) && !"high".equals(currentIntensity)) {
                continue;
            }
            intensity = currentIntensity;
            if ("high".equals(currentIntensity)) {
                highErrorSet.addAll(errorStringSet);
            } else {
                middleErrorSet.addAll(errorStringSet);
            }
            Object[] currentPrimaryKeyValues = (Object[])errorMsgJson.get("RISK_PRIMARY_KEY_ARR");
            if (currentPrimaryKeyValues != null) {
                primaryKeyValues = Stream.concat(Arrays.stream(primaryKeyValues), Arrays.stream(currentPrimaryKeyValues)).filter(Objects :: nonNull).toArray(Object[] :: new);
            }
        }
        // The high set wins when it is non-empty, so middle messages gathered before a high result
        // are not returned in ERROR_SET.
        return getRsJson(intensity, highErrorSet.isEmpty() ? middleErrorSet : highErrorSet, primaryKeyValues, dataBizMap, dataKeySet);
    }

    /**
     * 风控校验数据
     *
     * @param data
     * @param formId
     */
    private static JSONObject riskControl(DynamicObject data, String formId, RiskControlRangeEnum riskControlRangeEnum, ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControl start");
        // A document whose status puts it out of scope for this action returns null and creates no
        // records.
        boolean checkFlag = checkDataStatus(data, riskControlRangeEnum, executeActionEnum);
        if (!checkFlag) {
            return null;
        }
        ImmutableMap<String, String> recordMap = riskControlRangeEnum.getRecordMap();
        // An issue on a document with a negative total is treated as a reversal. That changes
        // which checks run, since anti-replay needs issue, and which action code is stored on new
        // records.
        ExecuteActionEnum currentExecuteActionEnum = getExecuteAction(data, recordMap, executeActionEnum);
        String number = data.getString(recordMap.get("bizno"));
        // Stored records for this number are checked before configs and outside the lock. Locked
        // high records are returned first, then locked middle records. If records exist but none
        // is locked, a marker JSON with only riskstatus is returned, so a number whose records
        // were all unlocked is not checked again.
        JSONObject lockRiskRecord = getLockRiskRecord(number);
        if (lockRiskRecord != null) {
            return lockRiskRecord;
        }
        String orgField = recordMap.get("bizorg");
        // With no enabled config for this org and form, the document passes without taking the
        // lock.
        DynamicObject[] riskControlConfigArr = getRiskControlConfigArr(data, formId, orgField);
        if (riskControlConfigArr == null || riskControlConfigArr.length == 0) {
            return null;
        }
        DLock riskLock = null;
        String riskLockKey = LOCK_KEY_PRE + number;
        try {
            riskLock = DLock.create(riskLockKey);
            // If the lock for this number is not acquired within the tryLock wait, a business
            // exception asks the user to retry later instead of running a second check at the same
            // time.
            if (riskLock.tryLock(500)) {
                Set<Object> highErrorSet = new HashSet<>(8);
                Set<Object> middleErrorSet = new HashSet<>(8);
                Map<String, String> dataBizMap = new HashMap<>(8);
                Set<Object> dataKeySet = new HashSet<>(8);
                List<DynamicObject> riskRecordList = new ArrayList<>(8);
                for (DynamicObject riskControlConfig : riskControlConfigArr) {
                    // The config array holds only ids, so each config is reloaded in full to read
                    // filter_tag, type, intensity and its entries. A config that no longer loads
                    // is skipped.
                    DynamicObject riskControlConfigFull = BusinessDataServiceHelper.loadSingle(riskControlConfig.getPkValue(), "bdm_risk_control_config");
                    if (riskControlConfigFull != null) {
                        String filterTag = riskControlConfigFull.getString("filter_tag");
                        // ConditionMatchHelper must accept the document against the config's
                        // filter_tag, otherwise that config does not apply to this document.
                        boolean verify = ConditionMatchHelper.verify(filterTag, data);
                        if (!verify) {
                            continue;
                        }
                        String riskControlType = riskControlConfigFull.getString("type");
                        // Each config is dispatched by its type string, and unknown types add
                        // nothing. Anti-replay runs only for issue, so reversals and entry or
                        // confirm actions never run duplicate detection.
                        if ("antiReplay".equals(riskControlType)) {
                            if (EXECUTE_ACTION_ISSUE == currentExecuteActionEnum) {
                                // 防重管控
                                antiReplayControl(riskControlConfigFull, data, riskControlRangeEnum, riskRecordList, highErrorSet, middleErrorSet,currentExecuteActionEnum);
                            }
                        } else if ("buyerBlackList".equals(riskControlType)) {
                            // 购方黑名单管控
                            buyerBlackListControl(riskControlConfigFull, data, riskControlRangeEnum, riskRecordList, highErrorSet, middleErrorSet,currentExecuteActionEnum);
                        } else if ("taxrateControl".equals(riskControlType)) {
                            // 蓝票税率控制
                            blueInvoiceTaxRateControl(riskControlConfigFull, data, riskControlRangeEnum, riskRecordList, highErrorSet, middleErrorSet,currentExecuteActionEnum);
                        }
                    }
                }
                // Stays null when no new record was created, so form callers then have no ids to
                // cache.
                Object[] primaryKeyValues = null;
                if (!riskRecordList.isEmpty()) {
                    // 保存风控记录（后续需要批量操作根据风控范围分批保存）
                    primaryKeyValues = saveRiskRecordList(riskRecordList);
                }
                String bizNo = data.getString(recordMap.get("bizno"));
                // Both intensities are joined with "|" for this number's map entry, and empty
                // strings are dropped. Messages M1 and M2 give "M1|M2" in HashSet order.
                Set<Object> errorMsgSet = new HashSet<>(highErrorSet);
                errorMsgSet.addAll(middleErrorSet);
                String result = errorMsgSet.stream().filter(element -> StringUtils.isNotEmpty(element.toString())).map(Object :: toString).collect(Collectors.joining("|"));
                //需要将当前校验数据原来的风控信息也附带返回
                dataBizMap.put(bizNo, result);
                // The document's key is added even when no message was found; getRsJson then sets
                // both the map and the key set to null.
                dataKeySet.add(data.getPkValue());

                // Any high message makes the result "high" and carries only the high set.
                // Otherwise the result is "middle", even when there are no messages at all, in
                // which case ERROR_SET is empty.
                boolean middle = highErrorSet.isEmpty();
                LOGGER.info("riskControl end");
                return getRsJson(middle ? "middle" : "high", middle ? middleErrorSet : highErrorSet, primaryKeyValues, dataBizMap, dataKeySet);
            } else {
                throw new KDBizException(ResManager.loadKDString("当前单据正在风控校验，请稍候再试", "BillRiskControlService_0", "imc-sim-service"));
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("antiReplayControl error:", data, e);
            throw new KDBizException(ResManager.loadKDString("当前单据风控校验出现异常，请稍候再试", "BillRiskControlService_1", "imc-sim-service"));
        } finally {
            // Runs on every exit path, including thrown exceptions, so the lock on this business
            // number is never left held by this call.
            if (riskLock != null) {
                riskLock.unlock();
            }
        }
    }


    /**
     * 蓝票税率校验。
     *
     * @param riskControlConfigFull    风控配置
     * @param invoice                  蓝票
     * @param riskControlRangeEnum     风控范围
     * @param riskRecordList           风控记录集合
     * @param highErrorSet             高风险报错信息集合
     * @param middleErrorSet           中风险报错信息集合
     * @param currentExecuteActionEnum 执行动作
     */
    private static void blueInvoiceTaxRateControl(DynamicObject riskControlConfigFull, DynamicObject invoice, RiskControlRangeEnum riskControlRangeEnum, List<DynamicObject> riskRecordList, Set<Object> highErrorSet, Set<Object> middleErrorSet, ExecuteActionEnum currentExecuteActionEnum) {

        // Only VAT invoices, pending invoices and original bills are checked against the tax
        // platform; other entity types, such as red confirmation bills, return at once.
        String entityName = invoice.getDataEntityType().getName();
        if (!"sim_vatinvoice".equals(entityName)
                && !"sim_invoice_wait".equals(entityName)
                && !"sim_original_bill".equals(entityName)) {
            return;
        }
        // Documents with a negative total are skipped, so red or reversal amounts never get a
        // tax-rate check.
        if (BigDecimalUtil.lessZero(invoice.getBigDecimal("totalamount"))) {
            return;
        }
        // Original bills keep their items in a different entry and their special-management text
        // in policycontants instead of zzstsgl.
        boolean isOriginalBill = "sim_original_bill".equals(entityName);
        String intensity = riskControlConfigFull.getString("intensity");
        boolean highIntensity = "high".equals(intensity);
        Set<Object> errorMsgSet = highIntensity ? highErrorSet : middleErrorSet;
        ImmutableMap<String, String> recordMap = riskControlRangeEnum.getRecordMap();
        // Caches the platform answer per tax class code, so each distinct code is queried once per
        // document, however many rows use it.
        Map<String, List<GoodsInfo>> taxClassCodeGoodsInfosMap = new HashMap<>();
        DynamicObjectCollection items;
        if (!isOriginalBill) {
            items = invoice.getDynamicObjectCollection("items");
        } else {
            items = invoice.getDynamicObjectCollection("sim_original_bill_item");
        }
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        // Both maps gain a key for a code at the same moment, on that code's first mismatch, so
        // getEnableTaxRate always finds a list for any code in the row map.
        Map<String, List<Integer>> taxClassCodeRowMap = new HashMap<>();
        Map<String, List<String>> taxClassCodeTaxRateMap = new HashMap<>();
        // Row numbers in messages are 1-based, because i + 1 is what gets stored.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = (DynamicObject)items.get(i);
            String taxClassCode = item.getString("goodscode");
            String taxRate = item.getString("taxrate");
            String zzstsgl;
            if (!isOriginalBill) {
                zzstsgl = item.getString("zzstsgl");
            } else {
                zzstsgl = item.getString("policycontants");
            }
            List<GoodsInfo> matchedGoods = taxClassCodeGoodsInfosMap.get(taxClassCode);
            if (null == matchedGoods) {
                // 没查询过商品平台能否拿到拿到税率
                GoodsInfoRuquest request = new GoodsInfoRuquest();
                request.setTaxClassCode(taxClassCode);
                request.setTaxRate(taxRate);
                String orgNumber = null;
                // The org number is looked up through bdm_org on each cache miss, so a document
                // with many distinct codes repeats this lookup per code.
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "number", new QFilter("id", "=", orgId).toArray());
                if (orgs.length > 0) {
                    orgNumber = orgs[0].getString("number");
                }
                request.setOrgNumber(orgNumber);
                // The platform answer is cached as returned. An empty list never matches, so every
                // row with that code is flagged and the message shows no allowed rate.
                matchedGoods = openInvoiceService.queryTaxRate(request);
                taxClassCodeGoodsInfosMap.put(taxClassCode, matchedGoods);
            }
            // A row passes only if one platform entry has the same tax rate string and the same
            // special-management text.
            boolean isMatchSuccess = matchGoodsInfoTaxRate(matchedGoods, taxRate, zzstsgl);
            // 当不包含时候生成提示消息
            if (!isMatchSuccess) {
                List<Integer> rowList = taxClassCodeRowMap.get(taxClassCode);
                if (rowList == null) {
                    rowList = new ArrayList<>();
                    taxClassCodeRowMap.put(taxClassCode, rowList);
                    List<String> taxRateList = new ArrayList<>(rowList.size());
                    taxClassCodeTaxRateMap.put(taxClassCode, taxRateList);
                    for (GoodsInfo matchedGood : matchedGoods) {
                        // Each allowed rate is shown as the rate alone, or as rate(special
                        // management) when the platform entry has that text; R and S give "R(S)".
                        String key = StringUtils.isBlank(matchedGood.getZzstsgl()) ? matchedGood.getTaxRate() : matchedGood.getTaxRate() + "(" + matchedGood.getZzstsgl() + ")";
                        taxRateList.add(key);
                    }
                }
                // Rows are added in item order, so each code's list is ascending.
                rowList.add(i + 1);
            }
        }

        // All mismatched codes of one document go into a single message. For code C with rows 2
        // and 5 and allowed rates R1 and R2 the text is "单据:B的行号2、5行税率有误,税编C可用税率为[R1][R2],"
        // followed by the intensity suffix.
        if (taxClassCodeRowMap.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, List<Integer>> entry : taxClassCodeRowMap.entrySet()) {
                buildBillRowDescription(invoice, builder, entry);
                String taxClassCode = entry.getKey();
                String taxRateStr = getEnableTaxRate(taxClassCodeTaxRateMap, taxClassCode);
                builder.append(String.format(ResManager.loadKDString("行税率有误,税编%1$s可用税率为%2$s,", "BillRiskControlService_5"
                        , "imc-sim-service"), taxClassCode, taxRateStr));
            }
            // High intensity tells the user to release the risk in the risk-control records;
            // middle intensity only asks them to verify.
            if (highIntensity) {
                builder.append(ResManager.loadKDString("如需继续操作，请进入开票管理》风险管控记录中解除风险。", "BillRiskControlService_8"
                        , "imc-sim-service"));
            } else {
                builder.append(ResManager.loadKDString("请核实。", "BillRiskControlService_7", "imc-sim-service"));
            }

            String errorMsg = builder.toString();
            LOGGER.error("riskControlErrorMsg:" + errorMsg);
            // The full text goes to the error set and to riskmsg_tag, while riskmsg gets
            // GBKUtils.cutGBKString(errorMsg, 200). Lookups that later read riskmsg, such as
            // getLockRiskRecordByNumberAndIntensity, see that cut value.
            errorMsgSet.add(builder.toString());
            DynamicObject riskControlRecord = getRiskControlRecord(riskControlConfigFull, invoice, recordMap);
            riskControlRecord.set("riskmsg_tag", errorMsg);
            riskControlRecord.set("riskmsg", GBKUtils.cutGBKString(errorMsg, 200));
            // An empty oribizno means saveRiskRecordList allows one tax-rate record per config and
            // business number.
            riskControlRecord.set("oribizno","");
            riskControlRecord.set("executeaction",currentExecuteActionEnum.getCode());
            riskRecordList.add(riskControlRecord);
        }
    }

    /**
     * 构建蓝票描述
     *
     * @param invoice 蓝票动态对象
     * @param builder 字符串构造器
     * @param entry   行数据
     */
    private static void buildBillRowDescription(DynamicObject invoice, StringBuilder builder, Map.Entry<String, List<Integer>> entry) {
        List<Integer> rowList = entry.getValue();
        builder.append(String.format(ResManager.loadKDString("单据:%s的行号", "BillRiskControlService_9", "imc-sim-service"), invoice.getString("billno")));
        // Joins row numbers with 、 and puts no separator after the last one, so rows [2, 5] give
        // "2、5".
        for (int i = 0; i < rowList.size(); i++) {
            Integer rowSeq = rowList.get(i);
            builder.append(rowSeq);
            if (i != rowList.size() - 1) {
                builder.append('、');
            }
        }
    }

    /**
     * 返回所有可用的税率字符串。
     *
     * @param taxClassCodeTaxRateMap 税编对应税率
     * @param taxClassCode           当前税编
     * @return 可用税率
     */
    private static String getEnableTaxRate(Map<String, List<String>> taxClassCodeTaxRateMap, String taxClassCode) {
        // Wraps each allowed rate in brackets, e.g. [R1][R2]; an empty list gives an empty string.
        List<String> useTaxRate = taxClassCodeTaxRateMap.get(taxClassCode);
        StringBuilder taxRateBuilder = new StringBuilder();
        for (String s : useTaxRate) {
            taxRateBuilder.append('[').append(s).append(']');
        }
        return taxRateBuilder.toString();
    }

    /**
     * 商品平台返回的商品信息是否能够匹配该蓝票行的税率
     *
     * @param matchedGoods 商品平台返回的商品信息
     * @param taxRate      蓝票税率
     * @param zzstsgl      特殊管理
     * @return 是否匹配成功。税率和特殊管理都要匹配
     */
    private static boolean matchGoodsInfoTaxRate(List<GoodsInfo> matchedGoods, String taxRate, String zzstsgl) {
        // Null, empty and whitespace-only special-management values are all turned into "" on both
        // sides, so any of them matches any other.
        zzstsgl = StringUtils.isBlank(zzstsgl) ? "" : zzstsgl;
        for (GoodsInfo matchedGood : matchedGoods) {
            // Rates are compared as exact strings, so "0.13" and "0.130" would count as different
            // rates.
            boolean isTaxRateMeet = Objects.equals(taxRate, matchedGood.getTaxRate());
            String goodsZzstsgl = StringUtils.isBlank(matchedGood.getZzstsgl()) ? "" : matchedGood.getZzstsgl();
            boolean isZzstsglMeet = Objects.equals(goodsZzstsgl, zzstsgl);
            if (isTaxRateMeet && isZzstsglMeet) {
                return true;
            }

        }
        // Also returned for an empty platform list.
        return false;
    }

    /**
     * Only issue is rewritten. A total of -100 gives reversal, while zero, a positive total or a
     * null total keeps the action passed in.
     */
    private static ExecuteActionEnum getExecuteAction(DynamicObject data, ImmutableMap<String, String> recordMap, ExecuteActionEnum executeActionEnum) {
        if (EXECUTE_ACTION_ISSUE == executeActionEnum) {
            BigDecimal totalAmount = data.getBigDecimal(recordMap.get("totalamount"));
            if (totalAmount != null && totalAmount.signum() < 0) {
                return EXECUTE_ACTION_REVERSAL;
            }
        }
        return executeActionEnum;
    }

    /**
     * A document matches a blacklist entry only if both the buyer name and the buyer tax number
     * equal the entry's values exactly.
     */
    private static void buyerBlackListControl(DynamicObject riskControlConfigFull, DynamicObject data, RiskControlRangeEnum riskControlRangeEnum, List<DynamicObject> riskRecordList, Set<Object> highErrorSet, Set<Object> middleErrorSet,ExecuteActionEnum executeActionEnum) {
        String intensity = riskControlConfigFull.getString("intensity");
        boolean highIntensity = "high".equals(intensity);
        Set<Object> errorMsgSet = highIntensity ? highErrorSet : middleErrorSet;
        ImmutableMap<String, String> recordMap = riskControlRangeEnum.getRecordMap();
        // 购方名称
        String buyerNameField = recordMap.get("buyername");
        // 购方税号
        String buyerNoField = recordMap.get("buyertaxno");
        String bizNoField = recordMap.get("bizno");
        // Null values become "", so a document with no buyer tax number matches an entry whose tax
        // number is also empty.
        String buyerName = StringUtils.defaultString(data.getString(buyerNameField));
        String buyerNo = StringUtils.defaultString(data.getString(buyerNoField));
        String bizNo = StringUtils.defaultString(data.getString(bizNoField));
        DynamicObjectCollection blackEntityCollection = riskControlConfigFull.getDynamicObjectCollection("blackentity");
        for (DynamicObject blackEntity : blackEntityCollection) {
            String blackEpName = StringUtils.defaultString(blackEntity.getString("epname"));
            String blackTaxNo = StringUtils.defaultString(blackEntity.getString("taxno"));
            if (buyerName.equals(blackEpName) && buyerNo.equals(blackTaxNo)) {
                String caseNature = StringUtils.defaultString(blackEntity.getString("casenature"));
                // The business number sits inside 【】, which lets the API paths trim the message to
                // the text after the first 】.
                String errorMsg = String.format("单据【%s】购买方为自定义黑名单企业，案件类型为%s", bizNo, caseNature);
                // A record is created only for the first config in this run that produces this
                // exact text in the same intensity set; later configs with the same text add no
                // second record.
                if (!errorMsgSet.contains(errorMsg)) {
                    DynamicObject riskControlRecord = getRiskControlRecord(riskControlConfigFull, data, recordMap);
                    riskControlRecord.set("riskmsg", errorMsg);
                    riskControlRecord.set("riskmsg_tag", errorMsg);
                    riskControlRecord.set("oribizno","");
                    riskControlRecord.set("executeaction",executeActionEnum.getCode());
                    riskRecordList.add(riskControlRecord);
                }
                errorMsgSet.add(errorMsg);
                // Stops at the first matching entry, so at most one message per config and
                // document.
                break;
            }
        }
    }

    /**
     * Looks for earlier documents of the same entity type that match the configured head fields
     * and date window, and optionally have the same item rows; one message and record is added per
     * other matching document number.
     */
    private static void antiReplayControl(DynamicObject riskControlConfigFull, DynamicObject data, RiskControlRangeEnum riskControlRangeEnum, List<DynamicObject> riskRecordList, Set<Object> highErrorSet, Set<Object> middleErrorSet, ExecuteActionEnum executeActionEnum) {
        String dataEntityTypeName = data.getDataEntityType().getName();
        boolean originalBillFlag = SIM_ORIGINAL_BILL == riskControlRangeEnum;
        String numberField = originalBillFlag ? "billno" : "billno";
        String number = data.getString(numberField);
        // Original bills use billdate as their time field and other documents use createtime;
        // candidates are loaded newest first.
        String createTimeField = originalBillFlag ? "billdate" : "createtime";
        String itemField = originalBillFlag ? "sim_original_bill_item" : "items";
        String orderBy = createTimeField + " desc";
        String intensity = riskControlConfigFull.getString("intensity");
        boolean highIntensity = "high".equals(intensity);
        // Starts from the issued-status condition plus the configured head-field equalities; the
        // date window is then added to it with AND.
        QFilter fieldQFilter = getFieldQFilter(riskControlConfigFull, data, originalBillFlag);
        QFilter dateRangeQFilter = getDateRangeQFilter(riskControlConfigFull, createTimeField);
        if (dateRangeQFilter != null) {
            fieldQFilter.and(dateRangeQFilter);
        }
        // Loads only id and number first; full documents are loaded only when item comparison is
        // turned on.
        DynamicObject[] existDataArr = BusinessDataServiceHelper.load(dataEntityTypeName, "id," + numberField, fieldQFilter.toArray(), orderBy);
        if (existDataArr == null || existDataArr.length == 0) {
            return;
        }
        // The target set follows the config's intensity: "high" goes to the high set and any other
        // value to the middle set.
        Set<Object> errorMsgSet = highIntensity ? highErrorSet : middleErrorSet;
        Object itemSelectFlag = riskControlConfigFull.get("itemselectflag");
        Set<String> existNumberSet;
        // Item comparison runs only when itemselectflag is Boolean.TRUE; null or any other value
        // counts as off.
        if (Boolean.TRUE.equals(itemSelectFlag)) {
            // 有商品关联项，校验明细的信息
            Object[] ids = Arrays.stream(existDataArr).map(DataEntityBase :: getPkValue).filter(Objects :: nonNull).toArray();
            DynamicObject[] existDataFullArr = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(dataEntityTypeName));
            String itemFieldsStr = riskControlConfigFull.getString("itemselectkeys");
            // Can return null when the current document has no items;
            // setAntiReplayControlRiskRecordList then adds nothing.
            existNumberSet = antiReplayControlItemMatch(data, existDataFullArr, itemFieldsStr, itemField, numberField);
        } else {
            //无商品关联项，只要表体括起来的满足之前配置就进行抬头重复管控
            existNumberSet = new HashSet<>(existDataArr.length);
            // Without item comparison every candidate that matches the head fields counts as a
            // duplicate.
            Arrays.stream(existDataArr).forEach((existData)->existNumberSet.add(existData.getString(numberField)));
        }
        // The current document may be among the candidates; it is skipped there because its own
        // number is excluded.
        setAntiReplayControlRiskRecordList(riskRecordList, errorMsgSet, number, existNumberSet, data, riskControlConfigFull, riskControlRangeEnum.getRecordMap(),executeActionEnum);
    }

    private static boolean checkDataStatus(DynamicObject data, RiskControlRangeEnum riskControlRangeEnum, ExecuteActionEnum executeActionEnum) {
        // Starts as true, so unknown ranges, and VAT invoices or red confirmation bills without
        // the checked field, are always checked. Pending invoices are checked unless buyertype is
        // "4" or "11".
        boolean flag = true;
        if (SIM_ORIGINAL_BILL == riskControlRangeEnum) {
            //作废状态正常开票  关闭状态 未关闭 数据来源开票
            String closeStatus = data.getString("closestatus");
            // Original bills are checked only when validstate is "0", closestatus is empty or "0",
            // and billsourcetype is "A".
            flag = "0".equals(data.getString("validstate")) && (StringUtils.isEmpty(closeStatus) || "0".equals(closeStatus)) && "A".equals(data.getString("billsourcetype"));
        } else if (SIM_INVOICE_WAIT == riskControlRangeEnum) {
            //买方类型不为其他开票模式
            flag = !"4".equals(data.getString("buyertype")) && !"11".equals(data.getString("buyertype"));
        } else if (SIM_VAT_INVOICE == riskControlRangeEnum) {
            //开票状态无、失败
            if (DynamicObjectUtil.checkDynamicObjectHasField(data,  "issuestatus")) {
                // VAT invoices are checked only while issuestatus is empty, none or failed, so
                // documents with any other issue status are not checked again.
                flag = StringUtils.isEmpty(data.getString("issuestatus")) || IssueStatusEnum.none.getCode().equals(data.getString("issuestatus")) || IssueStatusEnum.failed.getCode().equals(data.getString("issuestatus"));
            }
        } else if (SIM_RED_CONFIRM_BILL == riskControlRangeEnum) {
            // For red confirmation bills, actions other than entry, confirm and reversal leave the
            // flag true.
            if (DynamicObjectUtil.checkDynamicObjectHasField(data,  "source")) {
                //1-录入 2-发票分配 3-协同发票 4-异常工作台
                String source = data.getString("source");
                if (EXECUTE_ACTION_ENTRY == executeActionEnum) {
                    //手工录入红字确认单和生成红字确认单时只校验来源为1和4的数据
                    flag = "1".equals(source) || "4".equals(source);
                } else if (EXECUTE_ACTION_CONFIRM == executeActionEnum) {
                    //获取红字确认结果时只校验来源为2的、且为已确认状态的数据
                    flag = "2".equals(source) && !"01".equals(data.getString("confirmstatus"));
                } else if (EXECUTE_ACTION_REVERSAL == executeActionEnum) {
                    //发票分配处获取红字确认结果时只校验来源为2的、且为已撤销状态的数据
                    flag = "2".equals(source) && "01".equals(data.getString("confirmstatus"));
                }
            }
        }
        return flag;
    }

    /**
     * Before saving, each new record is looked up by config, business number and oribizno; one
     * query per record. Only records with no stored match are saved, and their ids are returned.
     */
    private static Object[] saveRiskRecordList(List<DynamicObject> riskRecordList) {
        List<DynamicObject> saveList = new ArrayList<>(riskRecordList.size());
        for (DynamicObject riskRecord : riskRecordList) {
            // riskconfig is always set by getRiskControlRecord, so the reference is present here.
            Object riskConfigPk = riskRecord.getDynamicObject("riskconfig").getPkValue();
            String bizNo = riskRecord.getString("bizno");
            String oriBizNo = StringUtils.defaultString(riskRecord.getString("oribizno"));
            // A null oribizno is compared as "", matching the empty value the tax-rate and
            // blacklist checks store.
            QFilter queryQ = new QFilter("riskconfig", "=", riskConfigPk).and("bizno", "=", bizNo).and("oribizno","=",oriBizNo);
            DynamicObject existData = BusinessDataServiceHelper.loadSingle("sim_risk_control_record", "id", queryQ.toArray());
            if (existData == null) {
                saveList.add(riskRecord);
            }
        }

        if (!saveList.isEmpty()) {
            ImcSaveServiceHelper.save(saveList);
        }
        // Nulls are dropped, so the result can be shorter than the list of records that were
        // saved.
        return saveList.stream().map(DataEntityBase :: getPkValue).filter(Objects :: nonNull).toArray();
    }

    /**
     * Adds one message and one record for each matched number other than the document's own, and
     * stores that number in oribizno, so saveRiskRecordList keeps one record per pair. Number B3
     * with matches {B1, B3} gives only "单据【B3】与已开票单据【B1】数据完全一致".
     */
    private static void setAntiReplayControlRiskRecordList(List<DynamicObject> riskRecordList, Set<Object> errorMsgSet, String number, Set<String> existNumberSet, DynamicObject data, DynamicObject riskControlConfigFull, ImmutableMap<String, String> recordMap, ExecuteActionEnum executeActionEnum) {
        if (existNumberSet != null && !existNumberSet.isEmpty()) {
            for (String existNumber : existNumberSet) {
                if (existNumber.equals(number)) {
                    continue;
                }
                String errorMsg = String.format("单据【%s】与已开票单据【%s】数据完全一致", number, existNumber);
                // A message already in the set means the pair was recorded earlier in this run, so
                // no second record is made.
                if (errorMsgSet.contains(errorMsg)) {
                    continue;
                }
                errorMsgSet.add(errorMsg);
                DynamicObject riskControlRecord = getRiskControlRecord(riskControlConfigFull, data, recordMap);
                riskControlRecord.set("riskmsg", errorMsg);
                riskControlRecord.set("riskmsg_tag", errorMsg);
                riskControlRecord.set("oribizno",existNumber);
                riskControlRecord.set("executeaction",executeActionEnum.getCode());
                riskRecordList.add(riskControlRecord);
            }
        }
    }

    /**
     * Keeps a candidate only if it has the same number of item rows and the same sorted list of
     * per-row strings built from the configured fields; the candidate numbers that pass are
     * returned.
     */
    private static Set<String> antiReplayControlItemMatch(DynamicObject data, DynamicObject[] existDataArr, String itemFieldsStr, String itemField, String numberField) {
        DynamicObjectCollection dataItemList = data.getDynamicObjectCollection(itemField);
        // A current document without items cannot be compared, so null means no duplicates.
        if (dataItemList == null || dataItemList.isEmpty()) {
            return null;
        }
        int dataItemSize = dataItemList.size();
        Set<String> existNumberSet = new HashSet<>(dataItemSize);
        String[] itemFieldsArr = itemFieldsStr.split(",");
        List<String> itemList = getItemListByItemFields(dataItemList, itemFieldsArr);
        for (DynamicObject existData : existDataArr) {
            DynamicObjectCollection existDataItemList = existData.getDynamicObjectCollection(itemField);
            // Candidates with a different row count are skipped before any strings are built.
            if (existDataItemList == null || dataItemSize != existDataItemList.size()) {
                continue;
            }
            List<String> currentItemList = getItemListByItemFields(existDataItemList, itemFieldsArr);
            // Sorting makes row order irrelevant. With fields "goodsname,amount", rows (A,10) and
            // (B,5) give ["A,10,", "B,5,"], and a candidate holding the same rows in reverse order
            // gives the same list.
            boolean equals = Objects.equals(itemList, currentItemList);
            if (equals) {
                String existNumber = existData.getString(numberField);
                existNumberSet.add(existNumber);
            }
        }
        return existNumberSet;
    }

    private static List<String> getItemListByItemFields(DynamicObjectCollection itemList, String[] itemFieldsArr) {
        List<String> itemValueList = new ArrayList<>(itemList.size());
        for (DynamicObject item : itemList) {
            StringBuilder builder = new StringBuilder();
            for (String itemField : itemFieldsArr) {
                // Every field, including the last, is followed by a comma, and a null value is
                // appended as the text "null" by StringBuilder.
                builder.append(item.getString(itemField)).append(',');
            }
            itemValueList.add(builder.toString());
        }
        // Sorts in place, so equal lists mean the same multiset of rows.
        Collections.sort(itemValueList);
        return itemValueList;
    }

    /**
     * Returns only the ids of configs visible to the document's org through the base-data filter,
     * enabled, and whose range equals the form id.
     */
    private static DynamicObject[] getRiskControlConfigArr(DynamicObject data, String formId, String orgField) {
        Object orgId = data.get(orgField);
        // A null base-data filter means no configs can apply, so null is returned and callers
        // treat the document as passing.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_risk_control_config", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        if (filter == null) {
            return null;
        }
        filter.and("enable", "=", "1");
        filter.and("range", "=", formId);
        return BusinessDataServiceHelper.load("bdm_risk_control_config", "id", filter.toArray());
    }

    /**
     * Builds an inclusive window counted back from now. Start is now minus the larger value and
     * end is now minus the smaller one, so days 0 and 30 give the last 30 days up to now.
     */
    private static QFilter getDateRangeQFilter(DynamicObject riskControlConfigFull, String createTimeField) {
        String scopeUnit = riskControlConfigFull.getString("scopeunit");
        int scopeStartValue = riskControlConfigFull.getInt("scopestartvalue");
        int scopeEndValue = riskControlConfigFull.getInt("scopeendvalue");
        // Reversed bounds are swapped, so 30 and 0 give the same window as 0 and 30.
        if (scopeStartValue > scopeEndValue) {
            scopeStartValue = riskControlConfigFull.getInt("scopeendvalue");
            scopeEndValue = riskControlConfigFull.getInt("scopestartvalue");
        }
        ScopeUnitEnum scopeUnitEnum = ScopeUnitEnum.getScopeUnitEnumByCode(scopeUnit);
        Date startDate = null;
        Date endDate = null;
        Date now = new Date();
        if (RiskControlConfigConstant.ScopeUnitEnum.SCOPE_UNIT_DAY == scopeUnitEnum) {
            startDate = DateUtils.addDay(now, (-scopeEndValue));
            endDate = DateUtils.addDay(now, (-scopeStartValue));
        } else if (RiskControlConfigConstant.ScopeUnitEnum.SCOPE_UNIT_MONTH == scopeUnitEnum) {
            startDate = DateUtils.addMonth(now, (-scopeEndValue));
            endDate = DateUtils.addMonth(now, (-scopeStartValue));
        }

        // An unknown scope unit leaves both dates null, so no date condition is added and all
        // earlier documents are searched.
        if (startDate != null) {
            return new QFilter(createTimeField, ">=", startDate).and(createTimeField, "<=", endDate);
        }
        return null;
    }

    private static QFilter getFieldQFilter(DynamicObject riskControlConfigFull, DynamicObject data, boolean originalBillFlag) {
        QFilter fieldQFilter;
        // Original bills must come from source "A" and have confirmstate "2" together with
        // validstate "2" or "0". Other documents must have an issue status other than none.
        if (originalBillFlag) {
            // 正常+生效:validstate=0
            // 作废+生效:validstate=2 confirmstate=2
            // 部分冲红+生效：validstate=0 confirmstate=2
            // 操作类型为开票，数据来源为开票
            QFilter billSourceQFilter = new QFilter("billsourcetype", "=", "A");
            QFilter confirmedQFilter = new QFilter("confirmstate", "=", "2");
            QFilter partQFilter = new QFilter("confirmstate", "=", "2");
            QFilter endQFilter = new QFilter("validstate", "=", "2");
            QFilter normalQFilter = new QFilter("validstate", "=", "0");
            fieldQFilter = billSourceQFilter.and((confirmedQFilter.and(endQFilter.or(normalQFilter)).or(partQFilter.and(normalQFilter))));
        } else {
            // Documents that have never been issued are excluded, so only issued ones can count as
            // duplicates.
            fieldQFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.none.getCode());
        }
        Object headSelectFlag = riskControlConfigFull.get("headselectflag");
        // Head fields apply only when headselectflag is Boolean.TRUE; each listed field then adds
        // an equality with the current document's value.
        if (Boolean.TRUE.equals(headSelectFlag)) {
            Set<String> dataSet = new HashSet<>(8);
            String headFieldsStr = riskControlConfigFull.getString("headselectkeys");
            String[] headFieldArr = headFieldsStr.split(",");
            // If every listed field is missing from the entity or null on the document, no head
            // condition is added and only the status and date conditions remain.
            QFilter headFieldQFilter = getFieldQFilter(data, headFieldArr, dataSet);
            if (headFieldQFilter != null) {
                fieldQFilter.and(headFieldQFilter);
            }
        }
        return fieldQFilter;
    }

    /**
     * Builds an AND of field = value for each listed field the entity has and the document fills.
     * Reference values compare by primary key, and dataSet keeps a repeated field name from adding
     * a second condition, so "buyername,buyername" adds one.
     */
    private static QFilter getFieldQFilter(DynamicObject data, String[] fieldArr, Set<String> dataSet) {
        QFilter fieldQFilter = null;
        for (String fieldStr : fieldArr) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(data, fieldStr)) {
                Object value = data.get(fieldStr);
                if (value != null) {
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject)value).getPkValue();
                    }
                    // The key combines field name and value, e.g. "buyername-X", and is what
                    // dataSet uses to find repeats.
                    String key = fieldStr + "-" + value;
                    if (!dataSet.contains(key)) {
                        dataSet.add(key);
                        if (fieldQFilter == null) {
                            fieldQFilter = new QFilter(fieldStr, "=", value);
                        } else {
                            fieldQFilter.and(fieldStr, "=", value);
                        }
                    }
                }
            }
        }
        return fieldQFilter;
    }

    /**
     * Creates an unsaved record that starts locked with billstatus "C", the current user as
     * creator and the document's org. The caller then fills riskmsg, riskmsg_tag, oribizno and
     * executeaction.
     */
    private static DynamicObject getRiskControlRecord(DynamicObject riskControlConfigFull, DynamicObject data, ImmutableMap<String, String> recordMap) {
        String recordNumber = NumberGenerateUtil.generateByPrefixWithRandom("FKR", 3);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_risk_control_record");
        record.set("bizid", data.getPkValue());
        record.set("billno", recordNumber);
        record.set("billstatus", "C");
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("org", data.get(recordMap.get("bizorg")));
        record.set("riskstatus", "lock");
        // Each recordMap key that also exists on the record entity is copied from the document's
        // mapped field; this is how bizno and the buyer fields reach the record.
        recordMap.keySet().forEach((recordKey) -> {
            if (DynamicObjectUtil.checkDynamicObjectHasField(record, recordKey)) {
                record.set(recordKey, data.get(recordMap.get(recordKey)));
            }
        });
        // Config, range, type and intensity come from the config, so later lock lookups by
        // intensity read the config's intensity.
        record.set("riskconfig", riskControlConfigFull);
        record.set("range", riskControlConfigFull.get("range"));
        record.set("type", riskControlConfigFull.get("type"));
        record.set("intensity", riskControlConfigFull.get("intensity"));
        return record;
    }

    /**
     * Locked high records are checked first, then locked middle ones, so a number with both always
     * reports high. A number that only has unlocked records gets a marker JSON with riskstatus
     * "unlock", and no new check runs for it.
     */
    private static JSONObject getLockRiskRecord(String number) {
        JSONObject highLockJson = getLockRiskRecordByNumberAndIntensity(number, "high");
        if (highLockJson != null && !highLockJson.isEmpty()) {
            return highLockJson;
        }

        JSONObject middleLockJson = getLockRiskRecordByNumberAndIntensity(number, "middle");
        if (middleLockJson != null && !middleLockJson.isEmpty()) {
            return middleLockJson;
        }

        // Any record for the number, in any status, is enough to return the marker.
        QFilter qFilter = new QFilter("bizno", "=", number);
        DynamicObject existData = BusinessDataServiceHelper.loadSingle("sim_risk_control_record", "riskmsg", qFilter.toArray());
        if (existData == null) {
            return null;
        }
        // The marker has no ERROR_SET, so batch and API callers treat it as having no messages.
        JSONObject rsJson = new JSONObject(1);
        rsJson.put("riskstatus", "unlock");
        return rsJson;
    }

    /**
     * ERROR_SET and the record ids come only from locked records of the given intensity. The
     * message map and key set come from all locked records of the number, so a high result's map
     * also shows middle messages.
     */
    private static JSONObject getLockRiskRecordByNumberAndIntensity(String number, String riskIntensity) {
        QFilter qFilter = new QFilter("bizno", "=", number).and("riskstatus", "=", "lock").and("intensity", "=", riskIntensity);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_risk_control_record", "riskmsg", qFilter.toArray());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        // The set removes identical stored messages, while the id array keeps one slot per record.
        Set<Object> errorSet = new HashSet<>(dynamicObjects.length);
        Object[] primaryKeyValues = new Object[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            errorSet.add(dynamicObject.get("riskmsg"));
            primaryKeyValues[i] = dynamicObject.getPkValue();
        }

        // The second query leaves out intensity so that the per-number message map covers every
        // locked record.
        QFilter dataQFilter = new QFilter("bizno", "=", number).and("riskstatus", "=", "lock");
        DynamicObject[] dataDynamicObjects = BusinessDataServiceHelper.load("sim_risk_control_record", "bizid,riskmsg", dataQFilter.toArray());
        Map<String, String> dataBizMap = new HashMap<>(8);
        Set<Object> dataKeySet = new HashSet<>(dataDynamicObjects.length);
        Arrays.stream(dataDynamicObjects).forEach(dataDynamicObject -> {
            if (dataDynamicObject != null) {
                String riskMsg = dataDynamicObject.getString("riskmsg");
                // Messages are merged into one "|"-joined entry for the number, skipping text
                // already contained in it.
                setRiskMsg(number, riskMsg, dataBizMap);
                dataKeySet.add(dataDynamicObject.get("bizid"));
            }
        });

        return getRsJson(riskIntensity, errorSet, primaryKeyValues, dataBizMap, dataKeySet);
    }

    /**
     * Builds the shared result shape with all five keys. An empty error set makes DATA_BIZ_NO_MAP
     * and DATA_BIZ_KEY_ARR null, so callers can use a null map to mean no hit.
     */
    private static JSONObject getRsJson(String riskIntensity, Set<Object> errorSet, Object[] primaryKeyValues, Map<String, String> dataBizMap, Set<Object> dataKeySet) {
        if (CollectionUtils.isEmpty(errorSet)) {
            dataBizMap = null;
            dataKeySet = null;
        }
        JSONObject rsJson = new JSONObject(3);
        rsJson.put("intensity", riskIntensity);
        rsJson.put("ERROR_SET", errorSet);
        rsJson.put("RISK_PRIMARY_KEY_ARR", primaryKeyValues);
        rsJson.put("DATA_BIZ_NO_MAP", dataBizMap);
        rsJson.put("DATA_BIZ_KEY_ARR", dataKeySet);

        return rsJson;
    }

    /**
     * 解锁风控记录
     *
     * @param that
     */
    public static void unlockRiskRecord(AbstractFormPlugin that) {
        // Reads the ids the middle-intensity branch cached. It must run after that branch on the
        // same view, and only records still locked are changed.
        String primaryKeyValuesStr = that.getView().getPageCache().get("RISK_PRIMARY_KEY_ARR");
        Object[] primaryKeyValues = SerializationUtils.fromJsonString(primaryKeyValuesStr, Object[].class);
        unlockRiskRecord(primaryKeyValues);
    }

    /**
     * Unlocks every locked record for the given business numbers and sorts the numbers into
     * groups. Example: A has a locked record, B only unlocked ones, C none; the result is
     * successNumber {A}, unlockedNumber {B} and notExistNumber {C}, returned as a failure with
     * that data.
     */
    public static ApiResult unlockRiskRecordApi(JSONArray dataNumberArr) {
        LOGGER.info("unlockRiskRecordApi record data number arr:{}", dataNumberArr);
        QFilter qFilter = new QFilter("bizno", "in", dataNumberArr);
        DynamicObject[] riskDataArr = BusinessDataServiceHelper.load("sim_risk_control_record", QUERY_FIELDS, qFilter.toArray());
        List<DynamicObject> lockList = new ArrayList<>(8);
        Set<String> lockSet = new HashSet<>(8);
        Set<String> existSet = new HashSet<>(8);
        // A number with both locked and unlocked records counts only as success, since
        // unlockedNumber is the existing numbers minus the locked ones.
        if (riskDataArr != null && riskDataArr.length > 0) {
            Arrays.stream(riskDataArr).forEach((dynamicObject)-> {
                String riskStatus = dynamicObject.getString("riskstatus");
                String bizNo = dynamicObject.getString("bizno");
                existSet.add(bizNo);
                if ("lock".equals(riskStatus)) {
                    lockSet.add(bizNo);
                    dynamicObject.set("riskstatus","unlock");
                    dynamicObject.set("unlockuser", RequestContext.get().getCurrUserId());
                    dynamicObject.set("unlocktime", new Date());
                    lockList.add(dynamicObject);
                }
            });
        }
        // The update runs even when some numbers fail, so records found locked are unlocked
        // regardless of the overall result.
        ImcSaveServiceHelper.update(lockList);

        Set<String> unlockSet = new HashSet<>(existSet);
        unlockSet.removeAll(lockSet);

        Set<String> notExistSet = new HashSet<>(dataNumberArr.size());
        // Input elements are compared as strings against the stored bizno values.
        dataNumberArr.stream().map(Object::toString).forEach(element -> {
            if (!existSet.contains(element)) {
                notExistSet.add(element);
            }
        });

        boolean success = true;
        JSONObject returnData = new JSONObject(3);
        // Success requires that every input number has at least one stored record and that each of
        // them had at least one locked one.
        if (!unlockSet.isEmpty() || !notExistSet.isEmpty()) {
            success = false;
        }
        returnData.put("successNumber", lockSet);
        returnData.put("unlockedNumber", unlockSet);
        returnData.put("notExistNumber", notExistSet);
        LOGGER.info("unlockRiskRecordApi result:{}", returnData);

        if (success) {
            return ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), returnData);
        } else {
            ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL);
            fail.setData(returnData);
            return fail;
        }
    }

    /**
     * 解锁风控记录
     *
     * @param primaryKeyValues
     */
    public static void unlockRiskRecord(Object[] primaryKeyValues) {
        // Unlocks by record id; ids whose records are already unlocked or missing are passed over.
        LOGGER.info("unlock risk control record ids:{}", Arrays.asList(primaryKeyValues));
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        unlockRiskRecord(qFilter);
        LOGGER.info("unlock risk control record success!");
    }

    /**
     * 解锁风控记录
     *
     * @param qFilter
     */
    private static void unlockRiskRecord(QFilter qFilter) {
        // Adds the locked-status condition to the caller's filter object itself, so only locked
        // records are loaded and stamped.
        qFilter.and("riskstatus", "=", "lock");
        DynamicObject[] riskDataArr = BusinessDataServiceHelper.load("sim_risk_control_record", QUERY_FIELDS, qFilter.toArray());
        if (riskDataArr != null && riskDataArr.length > 0) {
            Arrays.stream(riskDataArr).forEach((dynamicObject)-> {
                dynamicObject.set("riskstatus","unlock");
                dynamicObject.set("unlockuser", RequestContext.get().getCurrUserId());
                dynamicObject.set("unlocktime", new Date());
            });
            // Each unlocked record gets the current user and the current time before the batch
            // update.
            SaveServiceHelper.update(riskDataArr);
        }
    }

    /**
     * Keeps one "|"-joined message per business number. With "M1" stored, adding "M2" gives
     * "M1|M2", adding "M1" again changes nothing, and an empty message is ignored.
     */
    private static void setRiskMsg(String bizNo, String riskMsg, Map<String, String> dataBizMap) {
        if (StringUtils.isNotEmpty(riskMsg)) {
            String oldRiskMsg = dataBizMap.get(bizNo);
            if (StringUtils.isEmpty(oldRiskMsg)) {
                dataBizMap.put(bizNo, riskMsg);
            } else if (!oldRiskMsg.contains(riskMsg)) {
                // The contains check works on substrings, so a new message that already appears
                // inside the stored text is not added.
                dataBizMap.merge(bizNo, riskMsg, (oldValue, newValue) -> oldValue + "|" + newValue);
            }
        }
    }

    /**
     * Returns null when there is nothing to report; otherwise a failure with riskInfo, one entry
     * per business number holding riskNumber and riskMsg, the message being the text after the
     * first 】.
     */
    public static ApiResult getApiResult(JSONObject dataBizJson) {
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        LOGGER.info("存在被风控的数据{}", dataBizJson);
        ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL);
        JSONObject returnData = new JSONObject(1);
        JSONArray riskArr = new JSONArray(dataBizJson.size());
        for (String key : dataBizJson.keySet()) {
            String riskMsg = getSubstringAfterKey(dataBizJson.getString(key), String.valueOf('】'));
            JSONObject riskJson = new JSONObject(2);
            riskJson.put("riskNumber", key);
            riskJson.put("riskMsg", riskMsg);
            riskArr.add(riskJson);
        }
        returnData.put("riskInfo", riskArr);
        fail.setData(returnData);
        return fail;
    }

    /**
     * Returns the text after the first occurrence of subKey, or the whole string when subKey is
     * absent or nothing but blanks follows it; "单据【B1】X" with 】 gives "X", and "abc" stays "abc".
     */
    public static String getSubstringAfterKey(String str, String subKey){
        String substringAfter = StringUtils.substringAfter(str, subKey);
        return (String)StringUtils.defaultIfBlank(substringAfter, str);
    }

}
