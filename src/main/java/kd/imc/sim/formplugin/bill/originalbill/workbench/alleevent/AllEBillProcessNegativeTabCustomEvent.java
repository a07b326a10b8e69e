/*
 * Handles the negative-bill tab of the workbench's process step. Events from the custom control
 * are routed by name to query, select-all, manual specify, auto-match, cancel-match and edit
 * actions on match bills (sim_match_bill), which are held in the page cache as JSON. Before
 * specifying or auto-matching, the selected bills are compared with the database so that work
 * another user did after the page was loaded is rejected. saveMatchInvioce writes the cached match
 * bills and their original bills in one transaction under a bill lock. nextStep then requires
 * every cached bill to be saved, creates red confirmation bills and checks the tax difference
 * against the configured tolerance. Cancelling is split in two: beforeCancelMatch stores the
 * selected ids and asks for confirmation, and cancelMatch later reads them back and resets the
 * cache.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class declares no fields, so every piece of state shared between these calls (selected ids,
 * saved ids, guard flags, serialized match bills) lives in the page cache of the plugin passed in
 * as that.
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // The event name selects the action, and the event args string is passed unchanged to it:
        // a JSON selection payload for most events, and a primary key for modifyMatchBill.
        String event = e.getEventName();
        String param = e.getEventArgs();
        // Every check throws KDBizException before its action starts, so the catch below shows the
        // message as a tip and the action is skipped. Exceptions of other types are not caught
        // here.
        try {
            switch (event) {
                case "process/negative/queryNegativeBill":
                    // The query is shared with the positive tab; the mode "negative" and this
                    // event name select the negative bills.
                    new AllEBillProcessPositiveTabCustomEvent().queryPositiveOrNegativeBill(that, param, "negative", "process/negative/queryNegativeBill");
                    break;
                case "process/negative/invSpecify":
                    // The cancelled check runs before the matched-by-others check, and both must
                    // pass before the specify dialog opens.
                    checkBillIsOtherCanceld(that, param);
                    checkBillIsOtherMatched(that, param);
                    openInvoiceSpecifyPage(that, param);
                    break;
                case "process/negative/autoMatch":
                    checkBillIsOtherCanceld(that, param);
                    checkBillIsOtherMatched(that, param);
                    negativeAutoMatch(that, param);
                    break;
                case "process/negative/cancelMatch":
                    checkBillIsOtherCanceld(that, param);
                    // Only the cancelled check runs before cancelling; the check for original
                    // bills matched by other users is not applied here.
                    beforeCancelMatch(that, param);
                    break;
                case "process/negative/modifyMatchBill":
                    // The edit path runs its own cancelled check inside modifyMatchBill, after
                    // confirming the primary key exists in the database.
                    modifyMatchBill(that, param);
                    break;
                case "process/negative/selectAll":
                    negativeSelectAll(that, param);
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            that.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Runs the matched-by-others check only for selected bills that have not been saved yet. An
     * empty selection returns without querying.
     */
    private void checkBillIsOtherMatched(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            return;
        }
        // Relations link each match bill (target id) to its original bills (source id and number),
        // and they are read once here for all selected bills.
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        // 只校验尚未保存的匹配单
        for (Long matchBillId :matchBillIdSet) {
            // Saved ids are cached as strings, so the Long id is turned into a string before the
            // lookup. A Long would never match an entry in this list.
            if (!saveIdList.contains(String.valueOf(matchBillId))) {
                checkBillIsOtherMatched(that, matchBillId, mergeRelations);
            }
        }
    }

    /**
     * 校验匹配单关联的原始单是否已被其他用户匹配
     */
    private void checkBillIsOtherMatched(AbstractFormPlugin that, Long matchBillId, List<BillRelationDTO> mergeRelations) {
        // Collects the distinct original bill numbers whose relation targets this match bill. If
        // none are found, the check passes.
        List<String> billNos = mergeRelations.stream().filter(relation -> matchBillId.equals(relation.gettBillId()))
            .map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(billNos)) {
            return;
        }
        // An original bill in the current org with one of those numbers and a confirmstate other
        // than "0" counts as already matched elsewhere.
        QFilter qFilter = new QFilter("orgid", "=", AllEBillWorkbenchCacheHelper.getCurrentOrg(that))
            .and("billno", "in", billNos)
            .and("confirmstate", "!=", "0");
        DynamicObjectCollection originalBill = QueryServiceHelper.query("sim_original_bill", "billno", qFilter.toArray());
        // Any hit aborts the whole action. The message lists every hit, for example "B001,B002"
        // when two bills were taken.
        if (CollectionUtils.isNotEmpty(originalBill)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "单据%s已被其他用户匹配，无法再次匹配，请重新进入工作台处理",
                "AllEBillProcessNegativeTabCustomEvent_20", "imc-sim-service"),
                originalBill.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
        }
    }

    /**
     * Resolves the selection from the event payload and delegates to the set-based check below.
     */
    private void checkBillIsOtherCanceld(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        checkBillIsOtherCanceld(that, matchBillIdSet);
    }

    /**
     * Compares each selected bill's cached copy with its database row. It throws on the first bill
     * whose state differs, and an empty set returns without querying.
     */
    public void checkBillIsOtherCanceld(AbstractFormPlugin that, Set<Long> matchBillIdSet) {
        if (matchBillIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill",
                String.join(",", "id", "matchstatus", "matchtime", "billno"),
                new QFilter("id", "in", matchBillIdSet).toArray());
        // If the query returns duplicate ids, the first row is kept, so building the map cannot
        // fail on a duplicate key.
        Map<Long, DynamicObject> dbMatchBillMap = matchBills.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject dbMatchBill = dbMatchBillMap.get(matchBillId);
            DynamicObject cacheMatchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            // For a bill that exists in the database, both the match status and the match time
            // must equal the cached values; otherwise another user changed it after the workbench
            // loaded.
            if (dbMatchBill != null) {
                if (!dbMatchBill.getString("matchstatus").equals(cacheMatchBill.getString("matchstatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据编号[%s]已经被其他用户匹配或取消匹配，请重新进入工作台处理",
                                    "AllEBillProcessNegativeTabCustomEvent_19", "imc-sim-service"),
                            cacheMatchBill.getString("billno")));
                }
                // Times are compared as text to whole seconds, so 10:00:00.120 and 10:00:00.980
                // are equal. If either side is null, the check fails.
                Date dbMatchTime = dbMatchBill.getDate("matchtime");
                Date workbenchMatchTime = cacheMatchBill.getDate("matchtime");
                if (dbMatchTime == null || workbenchMatchTime == null || !DateUtils
                        .format(dbMatchTime, "yyyy-MM-dd HH:mm:ss")
                        .equals(DateUtils.format(workbenchMatchTime, "yyyy-MM-dd HH:mm:ss"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据编号[%s]已经被其他用户匹配或取消匹配，请重新进入工作台处理",
                                    "AllEBillProcessNegativeTabCustomEvent_19", "imc-sim-service"),
                            cacheMatchBill.getString("billno")));
                }
            }
            else {
                // The database has no row, yet the cached copy still has a match status, so the
                // bill was unmatched elsewhere. A cached bill with a blank status and no row is
                // simply unmatched and passes.
                if (StringUtils.isNotBlank(cacheMatchBill.getString("matchstatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据编号[%s]已经被取消匹配，请重新进入工作台进行处理",
                                    "AllEBillProcessNegativeTabCustomEvent_18", "imc-sim-service"),
                            cacheMatchBill.getString("billno")));
                }
            }
        }
    }

    /**
     * 自动匹配
     */
    private void negativeAutoMatch(AbstractFormPlugin that, String param) {
        // Builds the parameters for the background auto-match task from the selected bills and
        // either starts it or first asks for a red reason.
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("请至少勾选一条单据。",
                    "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        List<String> matchBillListStr = Lists.newArrayListWithCapacity(0);
        int manuallySize = 0;
        Set<Long> redReasonEmptySet = Sets.newHashSetWithExpectedSize(0);
        for (Long id : matchBillIdSet) {
            // The cached JSON is parsed into a new sim_match_bill object, including its entries,
            // only to read a few fields. The original JSON string is what gets passed to the task.
            String matchBillStr = getPageCacheVal(that, String.valueOf(id));
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);

            // 上游推送的单据暂不支持自动匹配
            String systemSource = matchBill.getString("systemsource");
            // A single selected bill from such a source stops the whole auto-match with a tip,
            // even if other selected bills would qualify.
            if (CallbackHelperUtil.isSystemSourceFi(systemSource) && !BotpHelper.isFromAr(systemSource)) {
                that.getView().showTipNotification(ResManager.loadKDString(
                        "暂不支持上游推送的单据执行自动匹配，请手动指定红字确认单或蓝票。",
                        "AllEBillPreviewNegativeTabCustomEvent_16", "imc-sim-service"));
                return;
            }
            String matchTarget = matchBill.getString("matchtarget");
            // 已手工指定的单据不参与自动匹配
            if ("2".equals(matchTarget) || "3".equals(matchTarget)) {
                manuallySize++;
                continue;
            }
            // Bills lacking a red reason are still matched, but their ids are collected so a
            // reason can be chosen for them first.
            if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                redReasonEmptySet.add(id);
            }
            matchBillListStr.add(matchBillStr);
        }
        // Reached when every selected bill was manually specified.
        if (matchBillListStr.size() == 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("无可自动匹配的数据。",
                    "AllEBillPreviewNegativeTabCustomEvent_14", "imc-sim-service"));
            return;
        }
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(0);
        // 自动匹配任务参数
        params.put("matchBills", matchBillListStr);
        // The blue and red config values come from the same JSON payload that carried the
        // selection.
        JSONObject configObject = JSONObject.parseObject(param);
        params.put("blueConfig", configObject.getString("blueconfig"));
        params.put("redConfig", configObject.getString("redconfig"));
        params.put("redReasonEmptySet", redReasonEmptySet);
        params.put("manuallySize", manuallySize);
        params.put("currentDataOrgId", getPageCacheVal(that, "currentOrg"));
        params.put("allSize", matchBillIdSet.size());
        // When any bill lacks a red reason, the config dialog opens with all parameters under the
        // callback key "chooseRedReason", and the task is not started here.
        if (redReasonEmptySet.size() != 0) {
            ViewUtil.openDialog(that, "", params, "sim_choose_matchconfig", "chooseRedReason");
            return;
        }
        // Example: 5 bills selected, 2 manually specified; the tip reports 2 specified and 5 - 2 =
        // 3 eligible.
        if (manuallySize != 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "已手工指定%1$s条数据，可自动匹配%2$s条。",
                    "AllEBillPreviewNegativeTabCustomEvent_15", "imc-sim-service"),
                    manuallySize, matchBillIdSet.size() - manuallySize));
        }
        // The task runs in the background, with the already collected parameters and a localized
        // task title.
        new AutoBillMatchTask().formDispatchTaskFromSim(that, params,
                ResManager.loadKDString("自动匹配", "OriginalBillAllEWorkbenchProcessPlugin_2", "imc-sim-formplugin"),
                AutoBillMatchTask.class.getName());
    }

    /**
     * Confirms that at least one selected bill is matched, stores the selection and opens a
     * confirm dialog. The real cancel runs in cancelMatch with the key "cancel_match".
     */
    private void beforeCancelMatch(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。",
                    "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        boolean isContainsMatch = false;
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            String matchStatus = matchBill.getString("matchstatus");
            // Success, partial success and failure all count as matched for this purpose, and one
            // such bill is enough to stop the scan.
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)
                    || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)
                    || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
                isContainsMatch = true;
                break;
            }
        }
        // 缓存中无匹配状态时，再查数据库是否已存在匹配单
        if (!isContainsMatch && QueryServiceHelper.exists("sim_match_bill",
                new QFilter("id", "in", matchBillIdSet).toArray())) {
            isContainsMatch = true;
        }
        if (!isContainsMatch) {
            that.getView().showTipNotification(ResManager.loadKDString("无已匹配单据，无法取消匹配。",
                    "AllEBillProcessNegativeTabCustomEvent_21", "imc-sim-service"));
            return;
        }
        // The ids are stored as comma-joined text because the confirm callback receives no
        // parameters. cancelMatch reads them back from this key.
        putPageCache(that, "cancelIds",
                matchBillIdSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认取消单据与蓝字发票或红字确认单关联？",
                "AllEBillProcessNegativeTabCustomEvent_4", "imc-sim-service"), "cancel_match");
    }

    /**
     * 取消单据关联关系
     *
     * @param that 插件对象
     */
    public void cancelMatch(AbstractFormPlugin that) {
        // Reads the ids written by beforeCancelMatch. Split values are trimmed before they are
        // parsed as longs.
        String cancelIds = getPageCacheVal(that, "cancelIds");
        Set<Long> matchBillIdSet = Splitter.on(",").trimResults().splitToList(cancelIds).stream().map(Long::parseLong)
                .collect(Collectors.toSet());
        // Only bills that still exist in the database receive the cancel_match operation. Ids
        // whose rows are gone are handled from the cache further down.
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill",
                String.join(",", "id", "matchtarget"), new QFilter("id", "in", matchBillIdSet).toArray());
        if (matchBills.size() != 0) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match", "sim_match_bill",
                    matchBills.stream().map(matchBill -> matchBill.getLong("id")).toArray(), (OperateOption) null);
            // If the operation fails, its message is logged and shown, and the cache and saved-id
            // list are left untouched.
            if (!operationResult.isSuccess()) {
                LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
                that.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                return;
            }
        }
        // Every cached match bill is then rebuilt, not only the selected ones, so that the cache
        // agrees with the database after the cancel.
        List<Long> allMatchBillIds = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream()
                .map(Long::parseLong).collect(Collectors.toList());
        // 数据库中仍存在的匹配单，刷新缓存
        DynamicObjectCollection existsMatchBills = QueryServiceHelper.query("sim_match_bill", "id",
                new QFilter("id", "in", allMatchBillIds).toArray());
        if (CollectionUtils.isNotEmpty(existsMatchBills)) {
            // Bills that still have a database row are reloaded and re-serialized into their cache
            // slots, replacing the workbench copy.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    existsMatchBills.stream().map(bill -> bill.getLong("id")).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_match_bill"));
            for (DynamicObject bill : bills) {
                putPageCache(that, String.valueOf(bill.getLong("id")), SerializationUtils.toJsonString(bill));
            }
        }
        // What remains are the cached ids without a database row; each one is reset to an
        // unmatched state in the cache.
        allMatchBillIds.removeAll(
                existsMatchBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));
        List<BillRelationDTO> matchRelationList = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        for (Long allMatchBillId : allMatchBillIds) {
            notExsitMatchBillCancel(that, matchRelationList, allMatchBillId);
        }
        String savedMatchBillIds = getPageCacheVal(that, "save_matchbillPks");

        // Ids with no database row are removed from the saved-id list, so nextStep will again
        // require them to be matched and saved.
        if (StringUtils.isNotBlank(savedMatchBillIds)) {
            Set<Long> savedMatchBillIdList =
                Splitter.on(",").splitToStream(savedMatchBillIds).map(Long::parseLong).collect(Collectors.toSet());
            allMatchBillIds.forEach(savedMatchBillIdList::remove);
            putPageCache(that, "save_matchbillPks",
                savedMatchBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));
        }

        // The control is refreshed with the same key that the specify dialog's return uses, and
        // then success is shown.
        updateCustomControl(that, null, "process/negative/invSpecify/return");
        that.getView().showSuccessNotification(ResManager.loadKDString("取消匹配结果成功。",
                "AllEBillProcessNegativeTabCustomEvent_2", "imc-sim-service"));
    }

    /**
     * 当数据库不存在数据时，取消相关联原始单、缓存等信息
     *
     * @param that            插件对象
     * @param matchRelationList 匹配关系
     * @param matchBillId       匹配单
     */
    public void notExsitMatchBillCancel(AbstractFormPlugin that, List<BillRelationDTO> matchRelationList, Long matchBillId) {
        // Works on the cached copy only; nothing is written to the database. The bill must exist
        // in the page cache.
        DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        /* 清除匹配对应关系*/
        for (DynamicObject item : items) {
            // Both match sub-entries of every item are emptied, and each item goes back to the
            // unprocessed status.
            item.getDynamicObjectCollection("subentryentity").clear();
            item.getDynamicObjectCollection("confirmsubentryentity").clear();
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        /* 清空关联信息 */
        matchBill.set("pushdownstatus", "0");
        matchBill.set("matchamount", BigDecimal.ZERO);
        matchBill.set("matchtax", BigDecimal.ZERO);
        matchBill.set("matchtotalamount", BigDecimal.ZERO);
        matchBill.set("matchinvoicenum", BigDecimal.ZERO);
        matchBill.set("matchrule", 0L);
        matchBill.set("matchconfig", 0L);
        matchBill.set("matchtype", "");
        matchBill.set("matchtarget", "");
        matchBill.set("matchstatus", "");
        matchBill.set("matchtime", null);
        // The current red reason is saved before being cleared, so it can be restored below.
        String redReason = matchBill.getString("redreason");
        matchBill.set("redreason", "");

        // 通过单据中的关联提供的关联关系
        List<BillRelationDTO> relations = matchRelationList.stream()
                .filter(relation -> relation.gettBillId().equals(matchBillId)).collect(Collectors.toList());
        // The red reason is restored only when the first related original bill has one. For
        // example, a cached reason R with a non-blank reason on the original bill ends as R; a
        // blank original reason leaves it empty.
        if (CollectionUtils.isNotEmpty(relations)) {
            // 查询出原始单中的红冲原因
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "redreason",
                    new QFilter("id", "=", relations.get(0).getsBillId()).toArray());
            if (bill != null && StringUtils.isNotBlank(bill.getString("redreason"))) {
                matchBill.set("redreason", redReason);
            }
        }
        // The reset bill overwrites its own cache slot, keyed by its id.
        putPageCache(that, String.valueOf(matchBillId), SerializationUtils.toJsonString(matchBill));
    }

    /**
     * 单据修改-都是负数开票申请单
     *
     * @param that 插件信息
     * @param pk   主键
     */
    private void modifyMatchBill(AbstractFormPlugin that, String pk) {
        // The argument is the match bill's primary key as text, not a JSON selection.
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("传入数据为空。",
                    "AllEBillProcessNegativeTabCustomEvent_0", "imc-sim-service"));
            return;
        }
        // Editing is possible only after the bill has been saved through specify or auto-match,
        // since the form opens the database row.
        if (!QueryServiceHelper.exists("sim_match_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。",
                    "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service"));
            return;
        }
        Set<Long> ids = new HashSet<>(4);
        ids.add(Long.parseLong(pk));
        // A one-element set reuses the set-based cancelled check, which throws if another user
        // changed the bill.
        checkBillIsOtherCanceld(that, ids);
        DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(pk));

        // 上游推送的单据暂不支持编辑
        String systemSource = matchBill.getString("systemsource");
        if (CallbackHelperUtil.isSystemSourceFi(systemSource) && !BotpHelper.isFromAr(systemSource)) {
            that.getView().showTipNotification(ResManager.loadKDString(
                    "暂不支持上游推送的单据编辑，请手动指定红字确认单或蓝票。",
                    "AllEBillPreviewNegativeTabCustomEvent_17", "imc-sim-service"));
            return;
        }
        // The key is stored so the close callback can find which bill was edited.
        putPageCache(that, "modifyId", pk);
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.EDIT);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_match_bill");
        // The modal edit form reports back through the callback key
        // "process/negative/modifyMatchBill", and the custom param marks the workbench as the
        // source.
        listParam.setCloseCallBack(new CloseCallBack(that, "process/negative/modifyMatchBill"));
        listParam.setCustomParam("source", "workbench");
        that.getView().showForm(listParam);
    }

    /**
     * Sends only the selected bills that have neither an automatic nor a manual target to the
     * specify dialog.
     */
    private void openInvoiceSpecifyPage(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。",
                    "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdSet.size());
        int autoMatchSize = 0;
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            String matchTarget = matchBill.getString("matchtarget");
            // 已自动匹配的单据
            if ("0".equals(matchTarget) || "1".equals(matchTarget)) {
                autoMatchSize++;
                continue;
            }
            // 已手工指定的单据跳过
            if ("2".equals(matchTarget) || "3".equals(matchTarget)) {
                continue;
            }
            matchBillList.add(matchBill);
        }
        if (matchBillList.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("无可手工指定的数据。",
                    "AllEBillPreviewNegativeTabCustomEvent_12", "imc-sim-service"));
            return;
        }
        // The dialog receives the current org and the cached bill objects themselves, under the
        // callback key "specify".
        Map<String, Object> params = new HashMap<>(4);
        params.put("orgid", AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
        params.put("data", matchBillList);
        ViewUtil.openDialog(that, null, params, "sim_invoice_specify", "specify", true);
        // The second count is the number of bills sent to the dialog, so manual ones are not
        // included. For example, 5 selected with 2 auto and 1 manual gives 2.
        if (autoMatchSize != 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "已自动匹配%1$s条数据，可手工指定%2$s条。",
                    "AllEBillPreviewNegativeTabCustomEvent_13", "imc-sim-service"),
                    autoMatchSize, matchBillList.size()));
        }
    }

    /**
     * 保存匹配单
     */
    public void saveMatchInvioce(AbstractFormPlugin that, List<DynamicObject> matchRedConfirmList, boolean isSaveAndClose) {

        // The page-cache flag blocks a second save while one is running. It is set just below and
        // removed in the finally block.
        if (StringUtils.isNotBlank(getPageCacheVal(that, "matchBill_begin_save"))) {
            that.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillPreviewTabCustomEvent_2", "imc-sim-service"));
            return;
        }
        putPageCache(that, "matchBill_begin_save", "matchBill_begin_save");
        // 保存匹配单
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        // Lock keys are the distinct original bill numbers across all cached relations, not only
        // those of the bills being saved.
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        // 操作锁
        try (TXHandle tx = TX.required()) {
            try {
                // Locking happens inside the inner try, so the finally block always clears the
                // flag and releases the locks.
                BillOperationLockUtil.getBillsLock(billNos, true, AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
                saveMatchBill(that, mergeRelations, matchRedConfirmList, isSaveAndClose);
                // Both amount labels are reset to "0.00" and then recomputed from the saved state.
                putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
                putPageCache(that, "unmatchamountlabel", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
                setMatchBillMatchAmount(that);
                setMatchBillUnMatchAmount(that);
            } catch (Throwable e) {// 数据操作异常，事务需要回滚
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            } finally {
                that.getPageCache().remove("matchBill_begin_save");
                BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(that).toString(), billNos);

            }
        }
    }

    /**
     * 保存匹配单
     *
     * @param that             插件
     * @param mergeRelations   关联信息
     * @param matchBillList    已匹配单
     * @param isSaveAndClose 是否保存并关闭
     */
    private void saveMatchBill(AbstractFormPlugin that, List<BillRelationDTO> mergeRelations,
                               List<DynamicObject> matchBillList, boolean isSaveAndClose) {
        // Splits the given bills into new ones to insert and saved ones to replace, serializing
        // each into the cache as it goes.
        List<Long> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream()
                .map(Long::valueOf).collect(Collectors.toList());
        // 匹配状态
        Map<Long, String> matchBillStatus = new HashMap<>(matchBillIdList.size());
        //  直接返回
        if (matchBillList == null || matchBillList.size() == 0) {
            return;
        }
        // 已经保存的开票单
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        // 待保存的开票单
        List<DynamicObject> saveList = new ArrayList<>(matchBillList.size());
        // 待更新的开票单
        List<DynamicObject> updateList = new ArrayList<>(matchBillList.size());
        for (DynamicObject matchBill : matchBillList) {
            // The cast selects List.remove(Object), which removes the id by value rather than by
            // index.
            matchBillIdList.remove((Long) matchBill.getLong("id"));
            matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
            // A missing red reason falls back to the invoice-error code before the bill is saved
            // or cached.
            if (StringUtils.isBlank(matchBill.getString("redreason"))) {
                matchBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
            }
            // When isSaveAndClose is true, already saved bills are neither updated nor re-checked;
            // they are only re-serialized into the cache.
            if (saveIdList.contains(String.valueOf(matchBill.getLong("id")))) {
                if (!isSaveAndClose) {
                    updateList.add(matchBill);
                }
            } else {
                /*判断是否被其他人匹配，未保存数据才进行判断*/
                checkBillIsOtherMatched(that, (Long) matchBill.getLong("id"), mergeRelations);
                // An existing match time is kept; only bills without one get the helper's current
                // match time.
                if (matchBill.getDate("matchtime") == null) {
                    matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
                }
                saveList.add(matchBill);
            }
            putPageCache(that, String.valueOf(matchBill.getLong("id")),
                    SerializationUtils.toJsonString(matchBill));
        }
        if (CollectionUtils.isNotEmpty(saveList)) {
            // New bills are saved through the helper, together with the original bills and
            // relations that target them.
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            MatchBillRequest matchBillRequest = new MatchBillRequest();
            // 待保存的匹配单id
            List<Long> saveIdSet = saveList.stream().map(matchBill -> matchBill.getLong("id"))
                    .collect(Collectors.toList());
            // 待更新的原始单
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(
                    mergeRelations.stream().filter(relation -> saveIdSet.contains(relation.gettBillId()))
                            .map(BillRelationDTO::getsBillId).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // 原始单
            matchBillRequest.setNoMatchOriginalBills(Arrays.stream(originalBills).collect(Collectors.toList()));
            matchBillRequest.setRelations(mergeRelations.stream()
                    .filter(relation -> saveIdSet.contains(relation.gettBillId())).collect(Collectors.toList()));
            // The cached batch value plus the suffix "red" is stamped on every original bill
            // before saving, for example "B17" becomes "B17red".
            String operateBatch = getPageCacheVal(that, "operatebatch") + "red";
            for (DynamicObject bill : matchBillRequest.getNoMatchOriginalBills()) {
                bill.set("operatebatch", operateBatch);
            }
            // 待保存的单据
            matchHelper.saveCreateMatchBills(saveList, matchBillRequest, matchBillStatus);
            // 保存原始单
            ImcSaveServiceHelper.save(originalBills);
            // 记录已保存的匹配单id
            saveIdList.addAll(saveIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
            // The saved-id list is rewritten without duplicates, so later calls treat these bills
            // as saved.
            putPageCache(that, "save_matchbillPks",
                    saveIdList.stream().distinct().collect(Collectors.joining(",")));
        }

        // Saved bills are replaced rather than edited: their rows are deleted and the in-memory
        // objects are saved again.
        if (CollectionUtils.isNotEmpty(updateList)) {

            Set<Long> updateIds =
                updateList.stream().map(matchBill -> matchBill.getLong("id")).collect(Collectors.toSet());

            // 将要更新的匹配单与原始单关系转换为map: key 匹配单id; values 原始单id集合
            Set<BillRelationDTO> relations = mergeRelations.stream()
                .filter(relation -> updateIds.contains(relation.gettBillId())).collect(Collectors.toSet());

            // Maps each match bill id to the ids of its original bills, merging several relations
            // for the same bill.
            Map<Long, Set<Long>> matchBill2Bill = new HashMap<>(relations.size());
            for (BillRelationDTO relation : relations) {
                Set<Long> billIds = matchBill2Bill.computeIfAbsent(relation.gettBillId(), k -> new HashSet<>());
                billIds.add(relation.getsBillId());
            }

            DynamicObject[] originalBills = BusinessDataServiceHelper.load(
                relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
            for (DynamicObject bill : originalBills) {
                // Each original bill is marked with confirmstate "2". Its confirmed amount is the
                // total amount when hsbz is "1" and the invoice amount otherwise.
                bill.set("confirmstate", "2");
                bill.set("confirmamount",
                    bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {// 将原始单的可开票金额更新为0
                    item.set("remainvalidamount", BigDecimal.ZERO);
                    item.set("remainvalidtax", BigDecimal.ZERO);
                    item.set("remainvalidnum", BigDecimal.ZERO);
                }
            }

            Map<Long, DynamicObject> billId2BillMap = Arrays.stream(originalBills)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));

            Set<Map.Entry<Long, Set<Long>>> entries = matchBill2Bill.entrySet();
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (Map.Entry<Long, Set<Long>> entry : entries) {
                // Each original bill takes its match status from the cached match bill, which was
                // re-serialized above from the incoming object.
                DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, entry.getKey());
                Set<Long> billIds = entry.getValue();
                List<DynamicObject> bills = new ArrayList<>(billIds.size());
                for (Long billId : billIds) {
                    bills.add(billId2BillMap.get(billId));
                }
                for (DynamicObject bill : bills) {
                    bill.set("matchstatus", matchBill.get("matchstatus"));
                }
                if (CollectionUtils.isNotEmpty(bills)) {
                    billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill,
                        bills.toArray(new DynamicObject[0]));
                }

            }

            // The delete runs before the save inside the caller's transaction, so a failed save
            // also restores the deleted rows.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), updateIds.toArray());
            ImcSaveServiceHelper.save(updateList);
            ImcSaveServiceHelper.save(originalBills);
        }
    }

    @Deprecated
    public void nextStep(AbstractFormPlugin that) {
        // Kept for older callers; it always submits the red confirmation bills automatically.
        nextStep(that, true);
    }

    /**
     * 下一步：生成红字确认单并校验税额尾差
     */
    public void nextStep(AbstractFormPlugin that, boolean autoUploadRedConfirm) {
        // Advances to the next step only when every cached bill is saved, still exists in the
        // database and at least one of them is matched.
        List<String> idList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        List<String> savedIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        // 判断是否全保存
        if (idList.size() != savedIdList.size()) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。",
                    "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service"));
            return;
        }
        // 判断是否有匹配成功的
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(idList.stream().map(Long::parseLong).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // Fewer loaded rows than saved ids means rows were deleted elsewhere. Saved ids still
        // present are removed from the list, and the numbers of the rest are reported from the
        // cache.
        if (matchBills.length != savedIdList.size()) {
            List<String> dbMatchBILLIds = Arrays.stream(matchBills).map(matchBill1 -> String.valueOf(matchBill1.getPkValue())).collect(Collectors.toList());
            savedIdList.removeIf(dbMatchBILLIds::contains);
            String cancelBillNos = savedIdList.stream()
                .map(matchBillId -> AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(matchBillId)).getString("billno"))
                .collect(Collectors.joining(","));// 有人进行删除了操作
            that.getView().showTipNotification(String.format(ResManager.loadKDString(
                "单据编号[%s]已经被取消匹配，请重新进入工作台进行处理",
                "AllEBillProcessNegativeTabCustomEvent_18", "imc-sim-service"),
                cancelBillNos));
            return;
        }
        // Failed matches do not count; only success or partial success allows moving on.
        boolean noMatch = Arrays.stream(matchBills).noneMatch(matchBill1 -> MatchBillConstant.MatchStatusEnum.
                MATCH_SUCCESS.getCode().equals(matchBill1.getString("matchstatus"))
                || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill1.getString("matchstatus")));
        if (noMatch) {
            that.getView().showTipNotification(ResManager.loadKDString("无已匹配数据，请匹配后再进入下一步。",
                    "AllEBillProcessNegativeTabCustomEvent_5", "imc-sim-service"));
            return;
        }
        // 找到可申请的数据
        List<DynamicObject> redConfirms = new ArrayList<>(16);
        List<DynamicObject> redInvoice = new ArrayList<>(1);
        MatchBillRedHelper matchBillRedHelper = new MatchBillRedHelper();

        // Red confirmation bills are built in a new transaction. A KDBizException rolls it back
        // and shows a tip, and other exceptions still close the handle.
        TXHandle tx = TX.requiresNew();
        try {
            for (DynamicObject matchBill : matchBills) {
                redConfirms.addAll(matchBillRedHelper.matchBillRed(matchBill, redInvoice,
                        getPageCacheVal(that, "currentAccount"), null));
            }

        } catch (KDBizException e) {
            that.getView().showTipNotification(e.getMessage());
            tx.markRollback();
            return;
        } finally {
            tx.close();
        }
        // The tolerance is read from the system parameter of the first bill's org and applies to
        // every bill.
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(matchBills[0].get("org")), "negativebilldiff");
        if (!MathUtils.isZero(negativeBillDiff)) {
            // If the page cache already has a value under this key, the check is skipped and the
            // key is removed, so the next call checks again.
            if (StringUtils.isEmpty(that.getPageCache().get("negativeBillDiffAllE"))) {
                ArrayList<String> objects = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject matchBill : matchBills) {
                    // The code list is reset for each bill, so each bill is compared only with the
                    // red confirmation bills of its own items.
                    objects.clear();
                    DynamicObjectCollection simOriginalBillItem = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject dynamicObject : simOriginalBillItem) {
                        DynamicObjectCollection confirmsubentryentity = dynamicObject.getDynamicObjectCollection("confirmsubentryentity");
                        for (DynamicObject redConfirmItem : confirmsubentryentity) {
                            objects.add(redConfirmItem.getString("confirminfocode"));
                        }
                    }
                    BigDecimal matchTax = matchBill.getBigDecimal("matchtax");
                    QFilter qFilter = new QFilter("number", "in", objects);
                    DynamicObject[] redConfirmList = BusinessDataServiceHelper.load("sim_red_confirm_bill", "totaltax", qFilter.toArray());
                    if (redConfirmList.length > 0) {
                        BigDecimal totalRedAmount = BigDecimal.ZERO;
                        for (DynamicObject redConfirm : redConfirmList) {
                            BigDecimal redTax = redConfirm.getBigDecimal("totaltax");
                            totalRedAmount = totalRedAmount.add(redTax);
                        }
                        BigDecimal configDiff = negativeBillDiff.abs();
                        // Compares absolute tax totals. With tolerance 0.06, bill tax -10.00 and
                        // red total -10.05, the difference is 0.05: within range but non-zero, so
                        // a line is added. A red total of -10.10 gives 0.10 and throws.
                        BigDecimal redConfirmDiff = totalRedAmount.abs().subtract(matchTax.abs()).abs();
                        // Exceeding the tolerance for any bill throws, and the exception is not
                        // caught inside this method.
                        if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                            String error = String.format(ResManager.loadKDString("单据：%1$s,合计税额与红字确认单税额差异已超过容差范围，存在税额差异为%2$s,允许容差范围±%3$s,单据税额%4$s,红字确认单税额%5$s", "BillHelper_13", "imc-sim-common"), matchBill.getString("billno"), redConfirmDiff.stripTrailingZeros().toPlainString(), configDiff, matchTax.stripTrailingZeros().toPlainString(), totalRedAmount.stripTrailingZeros().toPlainString());
                            throw new KDBizException(error);
                        } else if (redConfirmDiff.compareTo(BigDecimal.ZERO) != 0) {
                            String error = String.format(ResManager.loadKDString("单据：%1$s,合计税额与红字确认单存在税额差异为%2$s,允许容差范围±%3$s,单据税额%4$s,红字确认单税额%5$s", "BillHelper_12", "imc-sim-common"), matchBill.getString("billno"), redConfirmDiff.stripTrailingZeros().toPlainString(), configDiff.stripTrailingZeros().toPlainString(), matchTax.stripTrailingZeros().toPlainString(), totalRedAmount.stripTrailingZeros().toPlainString());
                            stringBuilder.append(error).append("\n");
                        }
                    }
                }
                if (stringBuilder.length() > 0) {
                    // Differences within tolerance are collected into one confirm dialog under the
                    // key "negativeBillDiffAllE", and the step stops until the user answers.
                    ViewUtil.openConfirm("negativeBillDiffAllE", ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin"), that, ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin"), stringBuilder.toString());
                    return;
                }
            } else {
                that.getPageCache().remove("negativeBillDiffAllE");
            }
        }
        // The display switches and the submit flag is stored before either branch runs.
        setCurrentDisplay(that, Boolean.FALSE, 2);
        putPageCache(that, "nextstep_negative_1_submit", "1");
        // 是否自动提交红字确认单
        if (autoUploadRedConfirm) {
            // Either the new red confirmation bills are submitted and their codes written back, or
            // only each bill's comprehensive status is set and the bill is re-cached.
            submitAndWriteInfoCode2MatchBill(that, redConfirms);
        } else {
            // 设置综合状态
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (DynamicObject matchBill : matchBills) {
                billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
                putPageCache(that, String.valueOf(matchBill.getLong("id")),
                    SerializationUtils.toJsonString(matchBill));
            }
        }
    }

}
