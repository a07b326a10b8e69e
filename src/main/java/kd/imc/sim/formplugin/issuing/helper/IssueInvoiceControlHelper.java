/*
 * Turns source application bills into invoice documents. The public issueInvoice method locks the
 * bill numbers, then merges the bills. It removes any bill whose merged total is negative and
 * lacks the red-invoice data it needs, splits each remaining merged bill into invoices by its
 * split rule, and then, inside one new transaction, saves bill status, relation rows, merge or
 * match bills, blue invoices, red information forms and red confirmation forms. The
 * BillRelationDTO objects that the merge and split steps return are shared and rewritten in place
 * by doOriginalTaxDeviation, createMergeOrMatchBill and saveMatchInvRelation, so the order of
 * those calls inside issueInvoice matters. The other helpers copy special-invoice detail fields
 * onto red invoices from a red confirmation form, an original blue invoice or the application
 * bill, and recompute confirmed amounts and deviations on the source bills.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 开票相关工具类
 */
public class IssueInvoiceControlHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);


    /**
     * 特殊类型发票必填项校验
     *
     * @param view          当前界面
     * @param itemJsonArray 明细数据
     * @return ErrorMsgDTO
     */
    @Deprecated
    public ErrorMsgDTO checkSpecialTypeRemark(IFormView view, String itemJsonArray) {
        // Always returns null, so a caller never receives an error message from this check.
        return null;
    }

    /**
     * 构建开票流程
     *
     * @param bills        要开票的单据
     * @param deviceNo     发票箱机器号
     * @param autoInvoice  是否自动开票 1自动 2手动
     * @param isMergeBill  是否合并单据 单据头
     * @param isMergeBillDetail 是否合并单据明细
     * @return 拆分成功单据、失败信息及开票单
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String deviceNo, String terminalNo, String account, Integer autoInvoice,
                                                   boolean isMergeBill, boolean isMergeBillDetail) {
        // On the normal path the returned map holds three keys: splitSuccessBill (merged bills
        // that split without error), failedInfo (a bill number or a source bill id as text, mapped
        // to its error message) and invoiceList (every invoice or wait invoice created).
        Map<String, Object> resultMap = Maps.newHashMap();
        List<DynamicObject> invoiceList = Lists.newArrayList();
        List<DynamicObject> redInfoList = Lists.newArrayList();
        List<DynamicObject> redConfirmList = Lists.newArrayList();
        Map<String, String> failedInfo = Maps.newHashMap();
        // The numbers are captured before any bill is filtered out, because the same list must be
        // locked and then released in the outer finally block, even after the bills array has been
        // narrowed.
        List<String> billNos = Arrays.stream(bills).map(p -> p.getString("billno")).collect(Collectors.toList());
        if (!StringUtils.isEmpty(terminalNo)) {
            // A blank terminal number leaves each bill's existing terminalno as it is; only a
            // non-empty value overwrites it on every bill.
            Arrays.stream(bills).forEach(p -> p.set("terminalno", terminalNo));
        }
        LOGGER.info(String.format("IssueInvoiceHelper issueInvoice billNos:%s", SerializationUtils.toJsonString(billNos)));
        // The organization of the first bill is used for the whole batch: for the lock, for the
        // split-rule cache key and for reloading original bills in createMergeOrMatchBill.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        // The lock taken at the start of this try block is released in its finally block through
        // unOperationLook with the same orgId and bill numbers, so an exception anywhere after the
        // lock still unlocks the batch.
        try {
            /*加锁 仅保证并发下生成的id和number连续性 */
            BillOperationLockUtil.getBillsLock(billNos, false, orgId);
            if (bills.length <= 0) {
                // 提交单据不存在
                throw new KDBizException(new ErrorCode("50001",
                        ResManager.loadKDString("提交单据不存在", "IssueInvoiceControlHelper_0", "imc-sim-service", new Object[0])), new Object[0]);
            }

            // The merge response carries the merged bills, whose billno can be a comma-joined list
            // of source bill numbers, the relations from each source bill line to a merged line,
            // and a bill-number map that is passed on to every split request.
            MergeRequestDTO billRequest = new MergeRequestDTO.Builder().mergeBill(isMergeBill).mergeBillDetail(isMergeBillDetail).setJqbh(deviceNo)
                    .bills(bills).build();
            MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(billRequest);
            // Every message that checkMerge produces starts with the source bill number followed
            // by a colon, and the loop below depends on that prefix to find which bill failed.
            Map<String, String> errorMap = checkMerge(bills, mergeResponseDTO);
            LOGGER.info(String.format("issueInvoice errorMap:%s", SerializationUtils.toJsonString(errorMap)));
            for (String message : errorMap.values()) {
                // For example, a message "B001:..." yields B001; the bill is then removed from
                // bills, its relations are removed and its merged bill is removed, and the message
                // is recorded under B001 in failedInfo.
                String billNo = message.split(":")[0];
                bills = Arrays.stream(bills).filter(bill -> !bill.getString("billno").equals(billNo)).toArray(DynamicObject[]::new);
                if (StringUtils.isNotBlank(billNo)) {
                    failedInfo.put(billNo, message);
                    LOGGER.info(String.format("issueInvoice mergeResponseDTO.getRelations:%s,billNo:%s",
                            SerializationUtils.toJsonString(mergeResponseDTO.getRelations()), billNo));
                    // Removing these relations keeps the failed bill out of mergeRelationMap, so
                    // none of its lines can reach the source-to-invoice relations built later.
                    mergeResponseDTO.getRelations().removeIf(relation -> relation.getsBillNo().equals(billNo));
                    LOGGER.info(String.format("issueInvoice mergeResponseDTO.getBills:%s,billNo:%s",
                            SerializationUtils.toJsonString(mergeResponseDTO.getBills()), billNo));
                    // A merged bill is dropped when its comma-separated billno list contains the
                    // failed number; for example "B001,B002" is dropped when B001 fails, so B002
                    // is not split in this call either.
                    mergeResponseDTO.getBills().removeIf(bill -> Arrays.asList(StringUtils.split(bill.getString("billno"), ',')).contains(billNo));
                }
            }

            // Relations are grouped by the merged bill id, so each merged bill can look up the
            // source relations it came from, both on success and in the failure handler.
            Map<Long, List<BillRelationDTO>> mergeRelationMap = mergeResponseDTO.getRelations().stream()
                    .collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
            List<DynamicObject> billList = mergeResponseDTO.getBills();
            LOGGER.info(String.format("issueInvoice merge success billList:%s", SerializationUtils.toJsonString(billList)));
            List<DynamicObject> splitSuccessBill = Lists.newArrayList();
            List<BillRelationDTO> billRelations = Lists.newArrayList();
            List<BillRelationDTO> invoiceRelationList = Lists.newArrayList();
            // A single request object is reused for every merged bill; the rule is reset to null
            // on each pass so that a rule loaded for one bill does not carry over to the next.
            SplitRequestDTO splitRequest = new SplitRequestDTO();
            Iterator<DynamicObject> iterator = billList.iterator();
            // Caches loaded split rules by the organization id joined with the rule code as text;
            // for example orgId 100 and code R1 give the key "100R1".
            Map<String, DynamicObject> ruleMap = new HashMap<>(10);
            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                try {
                    splitRequest.setBill(bill);
                    splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                    splitRequest.setRuleObj(null);
                    // 拆分规则
                    String ruleCode = bill.getString("splitrule");
                    // Blank codes and codes in the default rule set leave ruleObj null, so only
                    // custom rules are looked up and cached.
                    if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                        DynamicObject rule = ruleMap.get(orgId + ruleCode);
                        if (rule == null) {
                            rule = SplitRuleHelper.getRuleByCode(orgId, ruleCode);
                        }
                        ruleMap.put(orgId + ruleCode, rule);
                        splitRequest.setRuleObj(rule);
                    }
                    // The device number passed in takes priority; when it is blank, the merged
                    // bill's own jqbh is used.
                    SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, StringUtils.isBlank(deviceNo) ? bill.getString("jqbh")
                            : deviceNo);
                    // Split relations link merged bill lines to invoice lines and are kept for
                    // every bill type; doOriginalTaxDeviation and mergeRelation need them.
                    invoiceRelationList.addAll(splitResponseDTO.getRelations());
                    // 按单据类型分别收集：红字信息表、红字确认单、普通开票单
                    if (BillHelper.isRedInfo(bill)) {
                        // Red information forms are collected as they are, without setting account
                        // or the merge marker.
                        redInfoList.addAll(splitResponseDTO.getInvoices());
                    } else if (BillHelper.isAllERedConfirm(bill)) {
                        // 非推送时 设置开票账号
                        if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                            // The account equals the bill-push code only when the call comes from
                            // the deprecated overload; in that case accounts set by the split are
                            // left unchanged.
                            for (DynamicObject invoice : splitResponseDTO.getInvoices()) {
                                invoice.set("account", account);
                            }
                        }
                        redConfirmList.addAll(splitResponseDTO.getInvoices());
                    } else {
                        List<DynamicObject> invoices = splitResponseDTO.getInvoices();
                        for (DynamicObject invoice : invoices) {
                            // 非推送时 设置开票账号
                            if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                                invoice.set("account", account);
                            }
                            // Any non-blank merge marker on the merged bill is stored on the
                            // invoice as "1".
                            if (StringUtils.isNotBlank(bill.getString("mergelable"))) {
                                // 单据有合并标识时，开票单合并标识置为 1
                                invoice.set("mergelable", "1");
                            }
                        }
                        invoiceList.addAll(splitResponseDTO.getInvoices());
                    }
                    // The source relations of this merged bill are added only after its split has
                    // succeeded, so a failed split leaves its source bills out of successBillIds
                    // and origSuccessBills.
                    billRelations.addAll(mergeRelationMap.get(bill.getLong("id")));
                    splitSuccessBill.add(bill);
                } catch (Exception e) {
                    // Removes the failing merged bill from billList, then records the split error
                    // under each distinct source bill id that fed it. These entries are keyed by
                    // id as text, unlike merge failures, which are keyed by bill number.
                    iterator.remove();
                    Set<Long> failBillIds = mergeRelationMap.get(bill.getLong("id")).stream().collect(
                            Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
                    for (Long failBillId : failBillIds) {
                        // 将拆分异常信息放入失败map中
                        failedInfo.put(failBillId.toString(), e.getMessage());
                    }
                    LOGGER.error("IssueInvoiceHelper issueInvoice invoke", e);
                }
            }
            // Holds the distinct source bill ids that had at least one merged bill split
            // successfully; origSuccessBills keeps the matching entries of the already filtered
            // bills array.
            Set<Long> successBillIds = billRelations.stream()
                    .collect(Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
            List<DynamicObject> origSuccessBills = Arrays.stream(bills)
                    .filter(bill -> successBillIds.contains(bill.getLong("id"))).collect(Collectors.toList());

            // This must run before mergeRelation, because it moves tax deviations into the tax and
            // amount of the shared relation objects that mergeRelation then combines.
            doOriginalTaxDeviation(mergeResponseDTO.getBills(), billRelations, invoiceRelationList);

            // Chains the source-to-merged relations with the merged-to-invoice relations. Later
            // steps read the result by sDetailId as the source bill line and by tBillId as the
            // invoice id.
            List<BillRelationDTO> invRelation = BillInvoiceRelationHelper.mergeRelation(billRelations, invoiceRelationList);
            // Every database write from here to the number-difference step commits or rolls back
            // as one new transaction, separate from any outer one; the e-mail, the deferred
            // exception and the queue submission all happen after it closes.
            TXHandle tx = TX.requiresNew();
            // 需发送邮件的红字确认单
            List<Object> idList = Lists.newArrayListWithCapacity(0);
            // 存在异常的单据（待抛出）
            MsgException msgException = null;
            // Filled by createMergeOrMatchBill through createMatchBillByOriginalBill and read by
            // saveMatchInvRelation in the red confirmation loop, so the merge-or-match step has to
            // run before that loop.
            List<BillRelationDTO> matchRelation = new ArrayList<>();
            try {
                // Works on the filtered bills array, so bills removed by the merge check get no
                // invoice data copied.
                BillProcessTabUtil.fillInvoiceInfoFromBill(bills, invRelation, invoiceList);
                // 蓝票 - 修改原始单据状态
                setOriginalBillByInvRelation(origSuccessBills, invRelation);
                //蓝票 - 保存明细关系(蓝单-蓝票)
                List<DynamicObject> invRelationDOList = saveInvRelation(invRelation);
                // 保存合并单据或匹配单
                createMergeOrMatchBill(origSuccessBills.stream().map(p -> p.getString("billno")).collect(Collectors.toList()),
                        orgId, mergeResponseDTO, invRelation, matchRelation);

                // The relation DTOs have already been changed by setOriginalBillByInvRelation and
                // saved before createMergeOrMatchBill repoints them to merged bill lines, so these
                // three calls cannot be reordered.
                if (CollectionUtils.isNotEmpty(invoiceList)) {
                    // Invoice marks are set with a fresh empty map, so no marks are shared with
                    // any earlier call.
                    InvoiceUtils.dealInvoicesListMark(new HashMap<>(), invoiceList);
                    // 补充开票单的特殊信息
                    copySpecialInfoAndExtraInfo(invoiceList, bills);
                    //批量写入开票单
                    ImcSaveServiceHelper.save(invoiceList);
                }
                //红票
                if (CollectionUtils.isNotEmpty(redInfoList)) {
                    // Red information forms are saved through the save operation, not a direct
                    // save, so its result has to be checked; a failure throws and rolls back the
                    // whole transaction.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_info",
                            redInfoList.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(operationResult.getMessage());
                    }
                    // 状态为3的红字信息表生成待开发票
                    for (DynamicObject redInfo : redInfoList) {
                        // Each wait invoice is saved at once and also appended to invoiceList, so
                        // it is part of the result and is queued when issuing is automatic.
                        if ("3".equals(redInfo.get("status"))) {
                            DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                            ImcSaveServiceHelper.save(waitInvoice);
                            invoiceList.add(waitInvoice);
                        }
                    }
                    //红字确认单
                } else if (CollectionUtils.isNotEmpty(redConfirmList)) {
                    // This branch is an else-if, so red confirmation forms are processed only when
                    // the same batch produced no red information forms.
                    for (DynamicObject invoiceDO : redConfirmList) {
                        DynamicObject redConfirmBill = BillProcessTabUtil.warpRedAllEInvoiceData(invRelationDOList, invoiceDO, true);
                        // A form is submitted when it has no number yet or when its confirm status
                        // is in validConfirmStatus; any other form goes straight to building a
                        // wait invoice.
                        if (StringUtils.isEmpty(redConfirmBill.getString("number"))
                                || RedConfirmStatusEnum.validConfirmStatus.contains(
                                redConfirmBill.getString("confirmstatus"))) {
                            //提交确认单
                            ApiResult submitResult = RedConfirmBillHelper.submit(redConfirmBill);
                            // A non-null submit result counts as a failure: relations are saved
                            // with the apply-error flag, no wait invoice is built, and the error
                            // is kept for after commit. Each failure overwrites msgException, so
                            // only the last one is thrown.
                            if (submitResult != null) {
                                saveMatchInvRelation(invRelation, matchRelation, redConfirmBill, true);
                                LOGGER.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(submitResult)));
                                msgException = new MsgException(submitResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s",
                                        "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]), submitResult.getMessage()));
                                continue;
                            } else if (RedConfirmStatusEnum.isNotInvoiceByNumber(
                                    redConfirmBill.getString("confirmstatus"))) {
                                // The status does not allow invoicing yet, so relations are saved
                                // without the apply-error flag, no wait invoice is created, and a
                                // status error is kept to be thrown after commit.
                                saveMatchInvRelation(invRelation, matchRelation, redConfirmBill, false);
                                msgException = new MsgException(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(), String.format(ResManager.loadKDString(
                                        "原蓝票红冲生成红字确认单状态为：%s，不支持立即开票", "RedConfirmBillHelper_18",
                                        "imc-sim-service", new Object[0]), RedConfirmStatusEnum.getBillCodeByDesc(redConfirmBill.getString(
                                        "confirmstatus"))));
                                continue;
                            }
                        }
                        // Reached when the form needed no submit, or when the submit returned null
                        // and the status allows invoicing; the match relations are saved before
                        // the wait invoice is built.
                        saveMatchInvRelation(invRelation, matchRelation, redConfirmBill, false);
                        DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
                        waitInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(invoiceDO.get("orgid")));
                        // Every wait invoice made from a red confirmation form gets buyer type
                        // "4", the no-approval status and the batch of the invoice it replaces.
                        waitInvoice.set("buyertype", "4");
                        waitInvoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                        waitInvoice.set("batchbelong", invoiceDO.getString("batchbelong"));
                        List<DynamicObject> copyList = new ArrayList<>();
                        copyList.add(waitInvoice);
                        // 补充开票单的特殊信息
                        copySpecialInfoAndExtraInfo(copyList, bills);
                        // copySpecialInfoAndExtraInfo is run on a one-element list, so this wait
                        // invoice gets its special fields before it is saved.
                        ImcSaveServiceHelper.save(waitInvoice);
                        // Only forms that produced a wait invoice are collected, so the e-mail
                        // sent after commit goes only to those.
                        idList.add(redConfirmBill.getPkValue());
                        invoiceList.add(waitInvoice);
                    }
                }
                LOGGER.info(String.format("issueInvoice origSuccessBills:%s", SerializationUtils.toJsonString(origSuccessBills)));
                // 执行处理差额方法
                DynamicObject[] invoices = getAllInvoices(invRelation);
                ItemMerge2OneHelper.dealOriginalBillNumDifference(invoices);
            } catch (Throwable e) {
                // Any Throwable, including platform errors, marks the transaction for rollback and
                // is rethrown as a KDBizException with code 5003 and the original message; the
                // finally block closes the transaction in both cases.
                tx.markRollback();
                LOGGER.error(e);
                throw new KDBizException(new ErrorCode("5003", e.getMessage()), new Object[0]);
            } finally {
                tx.close();
            }
            // Runs only after the transaction has closed without an exception, so mails never
            // refer to rolled-back data.
            RedConfirmBillMailHelper.sendEmailImm(idList);
            // 事务执行完毕后抛出
            if (null != msgException) {
                // Thrown after commit: the data saved for the other forms stays in place, but the
                // caller gets the error instead of the result map.
                throw msgException;
            }
            //是否自动开票 1是 2否
            if (autoInvoice == 1 && CollectionUtils.isNotEmpty(invoiceList)) {
                if (CollectionUtils.isEmpty(invoiceList)) {
                    return resultMap;
                }
                // Runs only when autoInvoice is 1 and invoices exist: every invoice and wait
                // invoice is sent to the message queue, and external systems are then notified;
                // any other value only returns the map.
                LOGGER.info(String.format("submitInvoice2MQ invoiceList:%s", SerializationUtils.toJsonString(invoiceList)));
                IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList.toArray(new DynamicObject[0]));
                // 通知外部系统更新开具状态
                callBackThirdApiSystem(invoiceList);
            }
            resultMap.put("splitSuccessBill", splitSuccessBill);
            resultMap.put("failedInfo", failedInfo);
            resultMap.put("invoiceList", invoiceList);
            return resultMap;
        } finally {
            // 操作完毕后解锁
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }
    }

    /**
     * 从红字确认单、蓝字发票及申请单补充开票单的特殊信息
     *
     * @param invoiceList 开票单数据
     * @param bills       申请单数据
     */
    public static void copySpecialInfoAndExtraInfo(List<DynamicObject> invoiceList, DynamicObject[] bills) {
        List<DynamicObject> redAllEInvoices = new ArrayList<>();
        List<String> redConfirmNos = new ArrayList<>();
        QFilter filter = null;
        //初步筛选数据
        for (DynamicObject invoice : invoiceList) {
            // Only invoices whose special type is set and is not "00" are looked at. Confirmation
            // numbers and original invoice numbers are collected from all of them, but only
            // red-confirmation invoices are filled later.
            String specialType = invoice.getString("specialtype");
            if (!"00".equals(specialType) && !StringUtils.isBlank(specialType)) {
                if (InvoiceUtils.isRedConfirmInvoice(invoice.getString("issuetype"),
                        invoice.getString("invoicetype"))) {
                    redAllEInvoices.add(invoice);
                }
                if (StringUtils.isNotBlank(invoice.getString("infocode"))) {
                    redConfirmNos.add(invoice.getString("infocode"));
                }
                if (InvoiceUtils.isAllEInvoice(invoice.getString("originalinvoicetype"))
                        && StringUtils.isNotBlank(invoice.getString("originalinvoiceno"))) {
                    // The filter is built as a chain of OR conditions; originals X and Y give
                    // invoiceno = X or invoiceno = Y.
                    if (null == filter) {
                        filter = new QFilter("invoiceno", "=",
                                invoice.getString("originalinvoiceno"));
                    } else {
                        filter = filter.or("invoiceno", "=",
                                invoice.getString("originalinvoiceno"));
                    }
                }
            }
        }
        // When no invoice is a red-confirmation invoice, the method returns before running either
        // query.
        if (redAllEInvoices.size() == 0) {
            return;
        }
        Map<String, DynamicObject> redConfirmNoMap = new HashMap<>(redAllEInvoices.size());
        Map<String, DynamicObject> blueInvoiceMap = new HashMap<>(redAllEInvoices.size());
        //根据红字确认单编号 查询对应的红字确认单。
        if (redConfirmNos.size() > 0) {
            // The red confirmation filter uses the organization of the first invoice, so the list
            // is treated as belonging to one organization.
            QFilter redConfirmFilter = ImcBaseDataHelper.getRedConfirmFilter(
                            DynamicObjectUtil.getDynamicObjectLongValue(invoiceList.get(0).get("orgid")))
                    .and("number", "in", redConfirmNos);
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                    redConfirmFilter.toArray());
            for (DynamicObject redConfirm : redConfirms) {
                // Keyed by confirmation number; if two forms share a number, the later one wins.
                redConfirmNoMap.put(redConfirm.getString("number"), redConfirm);
            }
        }
        //根据蓝字发票号码查找对应蓝字发票。
        if (null != filter) {
            // Loads every property, because the blue-invoice copy below reads both header fields
            // and all four detail collections.
            DynamicObject[] blueInvs = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    filter.toArray());
            for (DynamicObject blueInv : blueInvs) {
                // Keyed by invoice number; this is the key that originalinvoiceno on the red
                // invoice is matched against.
                blueInvoiceMap.put(blueInv.getString("invoiceno"), blueInv);
            }
        }
        Map<String, DynamicObject> redConfirmNoBillMap = new HashMap<>(redAllEInvoices.size());
        Map<String, DynamicObject> blueInvoiceNoBillMap = new HashMap<>(redAllEInvoices.size());
        //按红字确认单编号和蓝票号码分别索引申请单，以备下一步特殊信息提取使用
        if (null != bills) {
            // bills may be null, as it is for some callers; in that case no bill-level fill takes
            // place.
            for (DynamicObject bill : bills) {
                String infoCode = bill.getString("infocode");
                String blueInvoiceNo = bill.getString("blueinvoiceno");
                if (StringUtils.isNotBlank(infoCode)) {
                    // If several bills share a confirmation number or a blue invoice number, the
                    // later bill in the array is the one used.
                    redConfirmNoBillMap.put(infoCode, bill);
                }
                if (StringUtils.isNotBlank(blueInvoiceNo)) {
                    blueInvoiceNoBillMap.put(blueInvoiceNo, bill);
                }
            }
        }
        //补充开票单的特殊信息
        for (DynamicObject invoice : redAllEInvoices) {
            String infoCode = invoice.getString("infocode");
            String originalInvoiceNo = invoice.getString("originalinvoiceno");
            DynamicObject redConfirm = redConfirmNoMap.get(infoCode);
            DynamicObject blueInvoice = blueInvoiceMap.get(originalInvoiceNo);
            // Sources are applied in order of priority: the red confirmation form first, then the
            // blue invoice only when the form copied nothing, and then the bill, which fills only
            // header fields that are still empty.
            boolean isSetSpecialField = false;
            if (null != redConfirm) {
                isSetSpecialField = fillSpecialInfoFromRedConfirm(invoice, redConfirm, isSetSpecialField);
            }
            if (!isSetSpecialField && null != blueInvoice) {
                fillSpecialInfoFromBlueInvoice(invoice, blueInvoice);
            }
            // The bill is found by confirmation number first and by the original blue invoice
            // number only as a fallback.
            DynamicObject bill = redConfirmNoBillMap.get(infoCode);
            if (null == bill) {
                bill = blueInvoiceNoBillMap.get(originalInvoiceNo);
            }
            if (null != bill) {
                fillSpecialInfoFromBill(invoice, bill);
            }
        }
    }

    /**
     * 从申请单提取特殊信息，填充开票单为空的字段
     *
     * @param invoice 设置特殊信息的开票单
     * @param bill    从该单上提取特殊信息
     */
    private static void fillSpecialInfoFromBill(DynamicObject invoice, DynamicObject bill) {
        // Each header field is taken from the bill only when the invoice value is empty; the key
        // names are the same on both sides.
        setDefaultValueFromBill(bill, invoice, "landtaxno",
                "landtaxno");
        setDefaultValueFromBill(bill, invoice, "simpleaddress",
                "simpleaddress");
        setDefaultValueFromBill(bill, invoice, "detailaddress",
                "detailaddress");
        setDefaultValueFromBill(bill, invoice, "startleasedate",
                "startleasedate");
        setDefaultValueFromBill(bill, invoice, "endleasedate",
                "endleasedate");
        setDefaultValueFromBill(bill, invoice, "buildingname",
                "buildingname");
        setDefaultValueFromBill(bill, invoice, "crosscitysign",
                "crosscitysign");
        setDefaultValueFromBill(bill, invoice, "estateid",
                "estateid");
        setDefaultValueFromBill(bill, invoice, "areaunit",
                "areaunit");
        setDefaultValueFromBill(bill, invoice, "approvedprice",
                "approvedprice");
        setDefaultValueFromBill(bill, invoice, "actualturnover",
                "actualturnover");
        setDefaultValueFromBill(bill, invoice, "estatecode",
                "estatecode");
        setDefaultValueFromBill(bill, invoice, "crosscitytaxverifyno",
                "crosscitytaxverifyno");

        // With the flag false, each non-empty value on a bill line overwrites the matching invoice
        // line value, unlike the header fields above.
        copySpecialItems(bill, invoice, "freights", false);
        copySpecialItems(bill, invoice, "estatesales", false);
        copySpecialItems(bill, invoice, "travelers", false);
        copySpecialItems(bill, invoice, "vehichevesselships", false);
    }

    /**
     * Uses the same emptiness test as isValueEmpty, but checks the target. An empty invoice value
     * is replaced even when the bill value is empty too; for example, invoice approvedprice 0 and
     * bill approvedprice 12.5 gives 12.5.
     */
    private static void setDefaultValueFromBill(DynamicObject bill, DynamicObject invoice, String billKey, String invoiceKey) {
        Object targetValue = invoice.get(invoiceKey);
        boolean isValueEmpty = false;
        if (targetValue instanceof BigDecimal && BigDecimalUtil.compareZero((BigDecimal) targetValue)) {
            isValueEmpty = true;
        }
        if (targetValue instanceof String && StringUtils.isBlank((String) targetValue)) {
            isValueEmpty = true;
        }
        if (null == targetValue) {
            isValueEmpty = true;
        }
        if (targetValue instanceof Long && 0 == (Long) targetValue) {
            isValueEmpty = true;
        }
        if (targetValue instanceof Integer && 0 == (Integer) targetValue) {
            isValueEmpty = true;
        }
        // The bill value is copied as it is, with no conversion, so both fields must have
        // compatible types.
        if (isValueEmpty) {
            Object soruceValue = bill.get(billKey);
            invoice.set(invoiceKey, soruceValue);
        }
    }

    /**
     * 如果是蓝字发票，尽可能取蓝字发票的数据填充不为空的部分
     *
     * @param invoice     开票单
     * @param blueInvoice 蓝字发票
     */
    private static void fillSpecialInfoFromBlueInvoice(DynamicObject invoice, DynamicObject blueInvoice) {
        // setValueIfEmpty writes every non-empty blue invoice value over the invoice's value,
        // whatever the invoice holds. The four detail collections are then copied with the flag
        // true, which fills only empty fields on the invoice lines.
        boolean isSetSpecialField = false;
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "landtaxno", "landtaxno", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "simpleaddress", "simpleaddress", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "detailaddress", "detailaddress", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "startleasedate", "startleasedate", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "endleasedate", "endleasedate", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "buildingname", "buildingname", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "crosscitysign", "crosscitysign", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "estateid", "estateid", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "areaunit", "areaunit", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "approvedprice", "approvedprice", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "actualturnover", "actualturnover", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "estatecode", "estatecode", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice,
                "crosscitytaxverifyno", "crosscitytaxverifyno", isSetSpecialField);
        // 货物运输服务详细信息
        copySpecialItems(blueInvoice, invoice,
                "freights", true);
        // 不动产销售清单
        copySpecialItems(blueInvoice, invoice,
                "estatesales", true);
        // 差旅费详细信息
        copySpecialItems(blueInvoice, invoice,
                "travelers", true);
        // 车船详细信息
        copySpecialItems(blueInvoice, invoice,
                "vehichevesselships", true);
    }

    /***
     * 复制详细信息中的数据
     * @param blueInvoice      来源单据
     * @param invoice          开票单
     * @param itemsKey         详细信息Key
     * @param isTargetEmptyFillValue 为true时仅填充目标为空的字段，否则复制来源不为空的字段
     */
    private static void copySpecialItems(DynamicObject blueInvoice, DynamicObject invoice, String itemsKey, boolean isTargetEmptyFillValue) {
        // Rows are matched by index. Before copying, the target is padded with new rows until it
        // has at least as many as the source; for example, 3 source rows and 1 target row add two
        // rows, and then all three are merged.
        DynamicObjectCollection sourceItems = blueInvoice.getDynamicObjectCollection(itemsKey);
        DynamicObjectCollection targetItems = invoice.getDynamicObjectCollection(itemsKey);
        int difference = sourceItems.size() - targetItems.size();
        if (difference > 0) {
            for (int i = 0; i < difference; i++) {
                targetItems.addNew();
            }
        }
        for (int i = 0; i < sourceItems.size(); i++) {
            DynamicObject sourceItem = sourceItems.get(i);
            DynamicObject targetItem = targetItems.get(i);
            // Properties are read from the source row's type and looked up by name on the target
            // row, so both collections need the same property names.
            DataEntityPropertyCollection properties = sourceItem.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // With the flag true, only empty target fields are filled; with it false, every
                // non-empty source field overwrites the target. The id is skipped in both cases so
                // each target row keeps its own key.
                if (isTargetEmptyFillValue) {
                    if (!"id".equals(name)) {
                        Object targetValue = targetItem.get(name);
                        boolean isValueEmpty = isValueEmpty(targetValue);
                        if (isValueEmpty) {
                            targetItem.set(name, sourceItem.get(name));
                        }
                    }
                } else {
                    if (!"id".equals(name)) {
                        Object sourceValue = sourceItem.get(name);
                        boolean isValueEmpty = isValueEmpty(sourceValue);
                        if (!isValueEmpty) {
                            targetItem.set(name, sourceItem.get(name));
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts as empty: null, a blank string, a BigDecimal equal to zero, and a Long or Integer of
     * zero. Any other type, such as a date or a boolean, is empty only when it is null.
     */
    private static boolean isValueEmpty(Object sourceValue) {
        boolean isValueEmpty = false;
        if (sourceValue instanceof BigDecimal && BigDecimalUtil.compareZero((BigDecimal) sourceValue)) {
            isValueEmpty = true;
        }
        if (sourceValue instanceof String && StringUtils.isBlank((String) sourceValue)) {
            isValueEmpty = true;
        }
        if (null == sourceValue) {
            isValueEmpty = true;
        }
        if (sourceValue instanceof Long && 0 == (Long) sourceValue) {
            isValueEmpty = true;
        }
        if (sourceValue instanceof Integer && 0 == (Integer) sourceValue) {
            isValueEmpty = true;
        }
        return isValueEmpty;
    }

    /**
     * The special type picks which group is copied: header fields for E03, freight lines for E04,
     * traveler lines for E09 and vehicle-or-vessel lines for E07. Returns true once any non-empty
     * value has been copied, and carries forward the flag passed in.
     */
    private static boolean fillSpecialInfoFromRedConfirm(DynamicObject invoice, DynamicObject redConfirm, boolean isSetSpecialField) {
        String specialType = invoice.getString("specialtype");
        if ("E03".equals(specialType)) {
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "landtaxno", "landtaxno", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "simpleaddress", "simpleaddress", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "detailaddress", "detailaddress", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "startleasedate", "startleasedate", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "endleasedate", "endleasedate", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "buildingname", "buildingname", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "crosscitysign", "crosscitysign", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "estateid", "estateid", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "areaunit", "areaunit", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "approvedprice", "approvedprice", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "actualturnover", "actualturnover", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "estatecode", "estatecode", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice,
                    "crosscitytaxverifyno", "crosscitytaxverifyno", isSetSpecialField);
        }
        if ("E04".equals(specialType)) {
            DynamicObjectCollection freightItems = invoice.getDynamicObjectCollection("freights");
            DynamicObjectCollection confirmFreightItems = redConfirm.getDynamicObjectCollection("freights");
            int difference = confirmFreightItems.size() - freightItems.size();
            // Rows are added to the invoice only when the form has rows; invoice rows beyond the
            // form's row count are left untouched.
            if (confirmFreightItems.size() > 0) {
                if (difference > 0) {
                    for (int i = 0; i < difference; i++) {
                        freightItems.addNew();
                    }
                }
                for (int i = 0; i < confirmFreightItems.size(); i++) {
                    DynamicObject sourceItem = confirmFreightItems.get(i);
                    DynamicObject targetItem = freightItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem,
                            "transporttype", "transporttype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem,
                            "startplace", "startplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem,
                            "endplace", "endplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem,
                            "licenseplate", "licenseplate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem,
                            "transportgoods", "transportgoods", isSetSpecialField);
                }
            }
        }
        if ("E09".equals(specialType)) {
            DynamicObjectCollection travelerItems = invoice.getDynamicObjectCollection("travelers");
            DynamicObjectCollection confirmTravelerItems = redConfirm.getDynamicObjectCollection("travelers");
            int difference = confirmTravelerItems.size() - travelerItems.size();
            if (confirmTravelerItems.size() > 0) {
                if (difference > 0) {
                    for (int i = 0; i < difference; i++) {
                        travelerItems.addNew();
                    }
                }
                for (int i = 0; i < confirmTravelerItems.size(); i++) {
                    DynamicObject sourceItem = confirmTravelerItems.get(i);
                    DynamicObject targetItem = travelerItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "traveler",
                            "traveler", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelercardtype",
                            "travelercardtype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelercardno",
                            "travelercardno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "traveldate",
                            "traveldate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerstartplace",
                            "travelerstartplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerendplace",
                            "travelerendplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelertransporttype",
                            "travelertransporttype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerseatclass",
                            "travelerseatclass", isSetSpecialField);
                }
            }
        }
        if ("E07".equals(specialType)) {
            DynamicObjectCollection shipItems = invoice.getDynamicObjectCollection("vehichevesselships");
            DynamicObjectCollection confirmShipItems = redConfirm.getDynamicObjectCollection("vehichevesselships");
            int difference = confirmShipItems.size() - shipItems.size();
            if (confirmShipItems.size() > 0) {
                if (difference > 0) {
                    for (int i = 0; i < difference; i++) {
                        shipItems.addNew();
                    }
                }
                for (int i = 0; i < confirmShipItems.size(); i++) {
                    DynamicObject sourceItem = confirmShipItems.get(i);
                    DynamicObject targetItem = shipItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "policyno",
                            "policyno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "shipsno",
                            "shipsno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "perioddate",
                            "perioddate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclecode",
                            "vehiclecode", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclevesselamount",
                            "vehiclevesselamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclelateamount",
                            "vehiclelateamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehicletotalamount",
                            "vehicletotalamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "periodstartdate",
                            "periodstartdate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "periodenddate",
                            "periodenddate", isSetSpecialField);
                }
            }
        }
        // The caller uses this result to decide whether to fall back to the blue invoice; other
        // special types return the flag unchanged.
        return isSetSpecialField;
    }

    /**
     * Despite its name, this copies whenever the source value is not empty and overwrites the
     * target; for example, source "A" and target "B" leave "A" and return true. When the source is
     * empty, it returns the flag that was passed in.
     */
    private static boolean setValueIfEmpty(DynamicObject redConfirm, DynamicObject invoice, String redConfirmKey, String invoiceFiledKey, boolean isSetNewValue) {
        Object sourceValue = redConfirm.get(redConfirmKey);
        boolean isValueEmpty = isValueEmpty(sourceValue);
        if (!isValueEmpty) {
            invoice.set(invoiceFiledKey, sourceValue);
            return true;
        }
        if (isSetNewValue) {
            return isSetNewValue;
        }
        return false;
    }

    /**
     * 通知外部系统更新开具状态
     *
     * @param invoiceList 开票单集合
     */
    private static void callBackThirdApiSystem(List<DynamicObject> invoiceList) {
        try {
            //判断是否存在外部系统编码字段
            boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(invoiceList.get(0), "textfield1");
            // The field is checked on the first invoice only, so the whole list is treated as
            // sharing one entity type; the caller calls this only with a non-empty list.
            if (!hasField) {
                return;
            }
            for (DynamicObject dynamicObject : invoiceList) {
                String systemSource = dynamicObject.getString("systemsource");
                // Only invoices from the bill center source, whose system code is one of the two
                // codes below, are passed on; systemsource is replaced by that code before the
                // handler is called.
                if ("BILL_CENTER".equals(systemSource)) {
                    String systemCode = dynamicObject.getString("textfield1");
                    LOGGER.info("callBackThirdApiSystem, systemSource:{}, systemCode:{}", systemSource, systemCode);
                    if ("FuShiImage".equals(systemCode) || "9999".equals(systemCode)) {
                        dynamicObject.set("systemsource", systemCode);
                        new ExternalSystemDataHandler().dealUpdateOpenInvoiceStatus(dynamicObject, null);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, because the invoices have already been committed
            // and queued by the time this runs.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Several relations can point to the same invoice; the in-filter returns each invoice once.
     */
    private static DynamicObject[] getAllInvoices(List<BillRelationDTO> invRelation) {
        ArrayList<Object> invoicePks = new ArrayList<>();
        for (BillRelationDTO billRelationDTO : invRelation) {
            invoicePks.add(billRelationDTO.gettBillId());
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", "mergelable", (new QFilter("id",
                "in", invoicePks.toArray())).toArray());
    }

    /***
     * 处理原发票存在偏差的情况
     * @param mergeBills         蓝单分组合并后的单据
     * @param billRelationList   蓝单与合并后发票的 明细信息
     * @param invoiceRelationList 合并后发票与拆分条件分组后发票的  明细信息
     */
    private static void doOriginalTaxDeviation(List<DynamicObject> mergeBills, List<BillRelationDTO> billRelationList, List<BillRelationDTO> invoiceRelationList) {
        // Relations are keyed by tDetailId, the merged bill line. The method makes two passes:
        // deviations that came from splitting, then deviations stored on the merged bill lines.
        Map<Long, List<BillRelationDTO>> billRelationMap = billRelationList.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));

        List<BillRelationDTO> invoiceRelations = invoiceRelationList.stream()
                .filter(relation -> relation.getTaxDeviation().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());

        for (BillRelationDTO invoiceRelation : invoiceRelations) {
            // 获取该差额对应的蓝单与合并单据对应关系 取税额最大的那一条
            List<BillRelationDTO> billRelations = billRelationMap.get(invoiceRelation.getsDetailId());
            // The split relation's sDetailId is the merged line id, which matches the map key; a
            // line with no source relation is skipped.
            if (CollectionUtils.isEmpty(billRelations)) {
                continue;
            }
            // Each deviation is moved onto the relation with the largest tax: tax goes down and
            // amount goes up by the same value, so the total stays the same. For example, tax
            // 13.01, amount 100 and deviation 0.01 give tax 13.00 and amount 100.01.
            billRelations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent(relation -> {
                relation.setTax(relation.getTax().subtract(invoiceRelation.getTaxDeviation()));
                relation.setAmount(relation.getAmount().add(invoiceRelation.getTaxDeviation()));
            });
        }
        for (DynamicObject mergeBill : mergeBills) {
            DynamicObjectCollection mergeBillItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject mergeBillItem : mergeBillItems) {
                BigDecimal taxdeviation = mergeBillItem.getBigDecimal("taxdeviation");
                // Lines with no deviation are skipped; the correction is applied to the same
                // shared relation objects that the first pass may already have changed.
                if (taxdeviation.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                List<BillRelationDTO> relations = billRelationMap.get(mergeBillItem.getLong("id"));
                if (CollectionUtils.isEmpty(relations)) {
                    continue;
                }
                relations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent(relation -> {
                    relation.setTax(relation.getTax().subtract(taxdeviation));
                    relation.setAmount(relation.getAmount().add(taxdeviation));
                });
            }
        }
    }

    /** 校验合并结果
     * 合并后总金额为负数的单据，返回其对应申请单的错误提示
     */
    private static Map<String, String> checkMerge(DynamicObject[] bills, MergeResponseDTO mergeResponseDTO) {
        // Maps each bill number to the first bill with that number, so the source bills listed
        // inside a merged billno can be looked up.
        Map<String, DynamicObject> origBillMap = Arrays.stream(bills).collect(Collectors.groupingBy(item -> item.getString("billno"),
                Collectors.collectingAndThen(Collectors.toList(), group -> group.get(0))));

        HashMap<String, String> resultMap = Maps.newHashMapWithExpectedSize(bills.length);
        for (DynamicObject bill : mergeResponseDTO.getBills()) {
            // Only merged bills with a negative total are checked. Every source bill in such a
            // merge is checked one by one against its own properties and invoice type.
            if (BigDecimalUtil.lessZero(bill.getBigDecimal("totalamount"))) {
                String billNos = bill.getString("billno");
                String[] split = StringUtils.split(billNos, ',');
                for (String billNo : split) {
                    String showTip = "";
                    DynamicObject errorBill = origBillMap.get(billNo);
                    String billProperties = errorBill.getString("billproperties");
                    String invoiceType = errorBill.getString("invoicetype");
                    // A negative bill without the original blue data gets a message chosen by
                    // invoice type and applicant. A positive bill that was merged into a negative
                    // total gets the generic merge failure message.
                    if ("-1".equals(billProperties) && !BillHelper.isFilledBlue(errorBill)) {
                        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                            showTip = String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数数电需要补充原蓝票信息。%2$s",
                                            "IssueInvoiceControlHelper_1", "imc-sim-service", new Object[0]),
                                    errorBill.getString("billno"), "<br>");
                        } else if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                            showTip = String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数普票需要补充原蓝票发票代码号码。%2$s",
                                            "IssueInvoiceControlHelper_2", "imc-sim-service", new Object[0]),
                                    errorBill.getString("billno"), "<br>");
                        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                            String applicant = errorBill.getString("applicant");
                            if (StringUtils.isNotBlank(applicant)) {
                                if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant)) {
                                    showTip = String.format(ResManager.loadKDString("%1$s:购方申请的负数专票单据必须填写红字信息编号信息才能开票。%2$s",
                                                    "IssueInvoiceControlHelper_3", "imc-sim-service", new Object[0]),
                                            errorBill.getString("billno"), "<br>");
                                } else if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                                    showTip = String.format(ResManager.loadKDString("%1$s:销方申请的负数专票单据必须填写红字信息表标号或原蓝票代码号码信息才能开票。%2$s",
                                                    "IssueInvoiceControlHelper_4", "imc-sim-service", new Object[0]),
                                            errorBill.getString("billno"), "<br>");
                                }
                            } else {
                                showTip = String.format(ResManager.loadKDString(
                                                "%1$s:负数专票单据必须填申请方以及【红字信息表编号/红字确认单】或原蓝票代码号码信息才能开票。%2$s",
                                                "IssueInvoiceControlHelper_5", "imc-sim-service", new Object[0]),
                                        errorBill.getString("billno"), "<br>");
                            }
                        }
                        resultMap.put(billNo, showTip);
                    } else if ("1".equals(errorBill.getString("billproperties"))) {
                        // A positive source bill is reported even though its own data is complete,
                        // because the merge it joined came out negative.
                        showTip = String.format(ResManager.loadKDString("%s:正负数单据合并成负数单据失败。",
                                "IssueInvoiceControlHelper_6", "imc-sim-service", new Object[0]), billNo);
                        resultMap.put(billNo, showTip);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 保存蓝单-蓝票关系
     */
    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation) {
        // Uses the default table for links between source bills and blue invoices.
        return saveInvRelation(invRelation, "sim_bill_inv_relation");
    }

    /**
     * 将关系保存到指定的关系表
     */
    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation, String tableId) {
        // Each DTO is turned into a new object of the given table by property copy, and all are
        // saved in one batch. An empty input saves nothing and returns an empty list; the returned
        // objects are what warpRedAllEInvoiceData receives.
        List<DynamicObject> relation = new ArrayList<>(invRelation.size());
        if (invRelation.size() > 0) {

            for (BillRelationDTO billRelationDTO : invRelation) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(tableId);
                DynamicObjectUtil.bean2DynamicObject(billRelationDTO, dynamicObject);
                relation.add(dynamicObject);
            }
            ImcSaveServiceHelper.save(relation);
        }

        return relation;
    }

    /**
     * Unlike the deprecated overload, this version checks each group's failures and stops at the
     * first non-empty message.
     */
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail, String channelType) {
        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在", "IssueInvoiceControlHelper_7", "imc-sim-service", new Object[0]));
        }

        // Logs only the number of bills, not their contents.
        LOGGER.info("issueInvoice, bills:{}, channelType:{}", bills.length, channelType);
        // 按设备分组
        Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy(d -> d.getString("jqbh")));
        // Grouping by jqbh needs a non-null jqbh on every bill, because groupingBy rejects null
        // keys.
        Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();
        // 针对单个设备进行提交 设备之间互不影响
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            // Each device group runs the full flow with its own lock and transaction. An empty
            // account is passed, not the push code, so that value is written to every split
            // invoice.
            Map<String, Object> resultMap = IssueInvoiceControlHelper.issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(),
                    null, "", autoInvoice, isMergeBill, isMergeBillDetail);
            if (resultMap.containsKey("failedInfo")) {
                Map<String, String> failedInfoMap = (Map<String, String>) resultMap.get("failedInfo");
                for (Map.Entry<String, String> entryObject : failedInfoMap.entrySet()) {
                    // 获取合并异常信息
                    String message = entryObject.getValue();
                    // The first non-empty failure message throws; groups already processed stay
                    // committed, and the groups after it are not processed.
                    if (StringUtils.isNotEmpty(message)) {
                        // 存在失败则直接返回提示错误信息
                        throw new KDBizException(message);
                    }
                }
            }
        }
    }

    /**
     * Same grouping by device, but it passes the push code as account, so invoice accounts are not
     * overwritten, and it ignores the result maps, so failures in a group do not throw here.
     */
    @SdkDeprecated
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail) {

        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在", "IssueInvoiceControlHelper_7", "imc-sim-service", new Object[0]));
        }
        // 按设备分组
        Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy(d -> d.getString("jqbh")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();
        // 针对单个设备进行提交 设备之间互不影响
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            IssueInvoiceControlHelper.issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(),
                    null, OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, isMergeBill, isMergeBillDetail);
        }
    }

    /**
     * 查询与申请单同流水号且未作废的关联发票记录
     *
     * @param pkList 申请单id
     * @return 关联发票记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> pkList) {
        // Works in two steps: first collect the serial numbers of the non-cancelled add-invoice
        // records of the given bills, then load every non-cancelled record sharing those serial
        // numbers, with only id and originalbillid.
        QFilter isCancelFilter = new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
        DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice", "serialno",
                new QFilter("originalbillid", "in", pkList.toArray()).and(isCancelFilter).toArray());
        Set<Object> typeSet = new HashSet<>(4);
        if (dbRelate != null && dbRelate.length > 0) {
            for (DynamicObject invoice : dbRelate) {
                typeSet.add(invoice.getString("serialno"));
            }
        }
        if (typeSet.size() > 0) {
            return BusinessDataServiceHelper.load("sim_bill_add_invoice", String.join(",", "id",
                    "originalbillid"), new QFilter("serialno", "in", typeSet.toArray()).and(BillHelper.notCancelFilter()).toArray());
        }
        // Returns null, not an empty array, when none of the bills has a non-cancelled record.
        return null;
    }

    /**
     * 根据蓝票生成关系，更新原始单据的确认状态和待处理金额
     * 蓝票开票流程使用。
     *
     * @param origSuccessBills 已成功拆分的原始单据
     * @param invRelations     关系集合
     */
    public static void setOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelations) {

        // Nothing is changed or saved when either list is empty.
        if (CollectionUtils.isEmpty(origSuccessBills) || CollectionUtils.isEmpty(invRelations)) {
            return;
        }

        // Keyed by sDetailId, which at this point is still the source bill line, because
        // createMergeOrMatchBill repoints the ids only after this method has run.
        Map<Long, List<BillRelationDTO>> billRelationMap = invRelations.stream()
                .collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));

        for (DynamicObject origBill : origSuccessBills) {
            // 根据(负数|不含税)扣减的待处理金额
            boolean isTax = "1".equals(origBill.getString("hsbz"));
            // 推送标识为负数的关系，原始单据直接完全确认
            boolean isRelation = invRelations.stream().filter(Relation ->
                    Relation.getsBillId().equals(origBill.getPkValue())).anyMatch(relation ->
                    "-1".equals(relation.getPushType()));
            // A bill with any relation whose push type is "-1" is marked fully confirmed by
            // setOriginalAllConfirmed and skips the line-by-line calculation.
            if (isRelation) {
                setOriginalAllConfirmed(origBill);
                continue;
            }
            // 基于原单的待处理来进行调整
            // 待处理金额
            BigDecimal confirmAmount = origBill.getBigDecimal("confirmamount");
            BigDecimal mainTaxDeviation = origBill.getBigDecimal("maintaxdeviation");
            DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal numSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));
                if (CollectionUtils.isNotEmpty(relations)) {
                    for (BillRelationDTO relation : relations) { // 需要考虑含税不含税
                        confirmAmount =
                                confirmAmount.add(relation.getAmount()
                                        .add(isTax ? relation.getTax() : BigDecimal.ZERO));
                        // Line deviations are the remaining value minus what was invoiced; for a
                        // tax-inclusive line the remaining tax is first taken out of the remaining
                        // amount. For example, remaining 113 with tax 13 gives 100, and an
                        // invoiced amount of 99.99 adds 0.01 to amountdeviation.
                        amountSum = amountSum.add(relation.getAmount());
                        numSum = numSum.add(relation.getNum());
                        taxSum = taxSum.add(relation.getTax());
                    }
                }
                // 剩余待处理不含税金额
                BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount")
                        .subtract((isTax ? item.getBigDecimal("remainvalidtax") : BigDecimal.ZERO));

                // 处理差额
                item.set("amountdeviation", item.getBigDecimal("amountdeviation")
                        .add(
                                remainValidAmount.subtract(amountSum)
                        )
                );
                // Quantity deviation is the remaining quantity minus the invoiced quantity, added
                // to any deviation already stored on the line.
                item.set("numdeviation", item.getBigDecimal("numdeviation")
                        .add(
                                item.getBigDecimal("remainvalidnum").subtract(numSum)
                        )
                );
                // The same tax difference is added to the line and, at the end of the loop, to the
                // bill-level maintaxdeviation.
                BigDecimal taxDeviation = item.getBigDecimal("remainvalidtax").subtract(taxSum);
                item.set("taxdeviation", item.getBigDecimal("taxdeviation")
                        .add(taxDeviation));
                //重置待处理金额、税额和数量
                item.set("remainvalidamount", BigDecimal.ZERO);
                // Every remaining value on every line is zeroed, so on this path a bill that split
                // successfully counts as fully issued, with any difference kept only in the
                // deviation fields.
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);

                // 非赠品且金额为零的明细设置零推送标识
                if (!item.getBoolean("gift") && item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                    // The zero-push flag goes only on lines that are not gifts and whose amount is
                    // zero.
                    item.set("zeropushflag", "1");
                }

                mainTaxDeviation = mainTaxDeviation.add(taxDeviation);
            }

            origBill.set("maintaxdeviation", mainTaxDeviation);

            origBill.set("confirmamount", confirmAmount);
            // Every bill handled here ends in confirm state "2", the same state
            // setOriginalAllConfirmed sets.
            origBill.set("confirmstate", "2");

            // Must run after the line loop, because it reads the tax deviations just written to
            // the lines.
            foreignCurrencyDeviation(origBill);
        }
        // One update saves all bills, including those that were fully confirmed through a "-1"
        // push type.
        ImcSaveServiceHelper.update(origSuccessBills);
    }

    /**
     * 计算外币税费差额
     */
    private static void foreignCurrencyDeviation(DynamicObject bill) {
        DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
        // Bills whose currency CurrencyHelper.isFrom does not accept are left unchanged.
        if (!CurrencyHelper.isFrom(fromCurr)) {
            return;
        }
        BigDecimal formTaxDeviationSum = BigDecimal.ZERO;
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            BigDecimal taxDeviation = item.getBigDecimal("taxdeviation");
            // Lines with a null or zero tax deviation are skipped, so their fromtaxdeviation keeps
            // its previous value and is not part of the sum.
            if (MathUtils.isNullOrZero(taxDeviation)) {
                continue;
            }
            //外币税额
            BigDecimal fromTax = item.getBigDecimal("fromtax");
            //外币税额 * (人民币税额偏差 / 人民币税额)
            BigDecimal fromTaxDeviation = fromTax.multiply(taxDeviation.divide(item.getBigDecimal("tax"),
                            100, BigDecimal.ROUND_HALF_UP))
                    .setScale(fromCurr.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            // The foreign deviation scales the foreign tax by the ratio of the deviation to the
            // tax, then rounds to the currency's amount precision. For example, fromtax 10,
            // deviation 0.02 and tax 70 give 0.002857..., which rounds to 0.00 at two decimals.
            item.set("fromtaxdeviation", fromTaxDeviation);
            formTaxDeviationSum = formTaxDeviationSum.add(fromTaxDeviation);
        }
        // The sum replaces the bill's foreign tax difference rather than adding to it.
        bill.set("foreigntaxdifference", formTaxDeviationSum);
    }

    /**
     * 将原始单据完全确认，剩余金额都清零。
     */
    public static void setOriginalAllConfirmed(DynamicObject bill) {
        boolean isTax = "1".equals(bill.getString("hsbz"));
        // Confirmed amount becomes totalamount for a tax-inclusive bill (hsbz "1") and
        // invoiceamount otherwise. Deviation fields are not touched.
        bill.set("confirmamount", bill.getBigDecimal(isTax ? "totalamount" : "invoiceamount"));
        bill.set("confirmstate", "2");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            // Remaining amount, tax and quantity are zeroed on every line, whatever their previous
            // values.
            item.set("remainvalidamount", BigDecimal.ZERO);
            item.set("remainvalidtax", BigDecimal.ZERO);
            item.set("remainvalidnum", BigDecimal.ZERO);
            // 非赠品且金额为零的明细设置零推送标识
            if (!item.getBoolean("gift") && item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                item.set("zeropushflag", "1");
            }
        }
    }

    /**
     * 根据蓝票生成关系，更新原始单据的确认状态和待处理金额
     * 拆分设置原始单据信息使用。
     *
     * @param origSuccessBills 已成功拆分的原始单据
     * @param invRelation      关系集合
     */
    public static void setSplitOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelation) {
        if (CollectionUtils.isEmpty(origSuccessBills) || CollectionUtils.isEmpty(invRelation)) {
            return;
        }
        // The bills are reloaded by id with the full entity type, so the changes are made on
        // freshly loaded copies and not on the objects passed in.
        DynamicObject[] bills = BusinessDataServiceHelper.load(origSuccessBills.stream().map(bill -> bill.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject original : bills) {
            // The comprehensive status and operate batch of the first passed bill are copied to
            // every reloaded bill.
            original.set("comprehensivestatus", origSuccessBills.get(0).get("comprehensivestatus"));
            original.set("operatebatch", origSuccessBills.get(0).get("operatebatch"));
        }
        // This check must come before the grouping by sDetailId, because groupingBy rejects null
        // keys; any relation without a detail id fully confirms every bill.
        if (invRelation.stream().anyMatch(relation -> relation.getsDetailId() == null)) {
            for (DynamicObject bill : bills) {
                setOriginalAllConfirmed(bill);
            }
            ImcSaveServiceHelper.update(bills);
            return;
        }
        Map<Long, List<BillRelationDTO>> billRelationMap = invRelation.stream()
                .collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));
        for (DynamicObject origBill : bills) {
            // 根据(负数|不含税)扣减的待处理金额
            boolean isTax = "1".equals(origBill.getString("hsbz"));
            // 基于原单的待处理来进行调整
            // 待处理金额
            BigDecimal confirmamount = origBill.getBigDecimal("confirmamount");
            // Unlike the blue path, remaining values are reduced by what was invoiced instead of
            // zeroed, so a bill can stay partly confirmed.
            boolean isDetailAllConfirm = true;
            DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));
                BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount");
                BigDecimal remainValidTax = item.getBigDecimal("remainvalidtax");
                BigDecimal remainValidNum = item.getBigDecimal("remainvalidnum");
                if (CollectionUtils.isNotEmpty(relations)) {
                    for (BillRelationDTO relation : relations) {
                        confirmamount =
                                confirmamount.add(relation.getAmount()
                                        .add(isTax ? relation.getTax() : BigDecimal.ZERO));
                        // Tax and quantity are reduced directly; the amount is reduced by amount
                        // plus tax when the bill is tax-inclusive, matching how confirmamount
                        // grows.
                        remainValidTax = remainValidTax.subtract(relation.getTax());
                        remainValidNum = remainValidNum.subtract(relation.getNum());
                        remainValidAmount = remainValidAmount.subtract(relation.getAmount()
                                .add(isTax ? relation.getTax() : BigDecimal.ZERO));
                    }
                }
                item.set("remainvalidamount", remainValidAmount);
                item.set("remainvalidtax", remainValidTax);
                item.set("remainvalidnum", remainValidNum);
                // A line blocks full confirmation only when its remaining amount is non-zero and
                // its remaining amount plus tax is also non-zero. For example, remaining 5 with
                // tax -5 sums to zero and still counts as confirmed.
                if (remainValidAmount.compareTo(BigDecimal.ZERO) != 0 && (remainValidAmount.add(remainValidTax).compareTo(BigDecimal.ZERO)) != 0) {
                    isDetailAllConfirm = false;
                }
            }
            origBill.set("confirmamount", confirmamount);
            // State "2" when every line is confirmed, otherwise "1".
            if (isDetailAllConfirm) {
                origBill.set("confirmstate", "2");
            } else {
                origBill.set("confirmstate", "1");
            }
        }
        ImcSaveServiceHelper.update(bills);
    }

    private static void saveMatchInvRelation(List<BillRelationDTO> invRelation, List<BillRelationDTO> matchRelation,
                                             DynamicObject redConfirm, boolean isApplyError) {
        // The filtered list holds the same BillRelationDTO objects as invRelation. The setters below
        // therefore also change the shared BillRelationDTO objects in invRelation.
        List<BillRelationDTO> matchInvRelation = invRelation.stream()
                .filter(relation -> relation.gettBillNo().equals(redConfirm.getString("billno")))
                .collect(Collectors.toList());
        // Collects the bill numbers whose relations were repointed; each is processed once, even
        // when several of its lines matched.
        Set<String> billNoSet = new HashSet<>(matchInvRelation.size());
        // Each match relation from createMatchBillByOriginalBill maps a source line to a
        // match-bill line. A red confirmation relation with the same source bill number and source
        // line is repointed to that match bill and line, with the form's pk as its target.
        for (BillRelationDTO billRelationDTO : matchRelation) {
            for (BillRelationDTO matchInv : matchInvRelation) {
                if (matchInv.getsBillNo().equals(billRelationDTO.getsBillNo()) && matchInv.getsDetailId().equals(billRelationDTO.getsDetailId())
                        && matchInv.gettBillNo().equals(redConfirm.getString("billno"))) {
                    matchInv.setsBillId(billRelationDTO.gettBillId());
                    matchInv.setsDetailId(billRelationDTO.gettDetailId());
                    matchInv.settBillId((Long) redConfirm.getPkValue());
                    billNoSet.add(billRelationDTO.getsBillNo());
                }
            }
        }
        // Status is set to 38 after a failed submit; otherwise it is 41 when the bill has an
        // infocode and 37 when it does not.
        for (String billNo : billNoSet) {
            // The bill is looked up by bill number only, without an organization condition.
            DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                    "infocode,comprehensivestatus,blueinvoiceno", new QFilter("billno", "=", billNo).toArray());
            if (isApplyError) {
                originalBill.set("comprehensivestatus", "38");
            } else {
                if (StringUtils.isNotBlank(originalBill.getString("infocode"))) {
                    originalBill.set("comprehensivestatus", "41");
                } else {
                    originalBill.set("comprehensivestatus", "37");
                }
            }
            ImcSaveServiceHelper.save(originalBill);
            DynamicObject blueInvoice = null;
            // The blue invoice is loaded only when the bill has no infocode; whether it was found
            // then decides which sub-entry each match line receives.
            if (StringUtils.isBlank(originalBill.getString("infocode"))) {
                blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("invoiceno", "=", originalBill.getString("blueinvoiceno")).toArray());
            }
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle("sim_match_bill", "id",
                    new QFilter("billno", "=", billNo).toArray());
            if (matchBill != null) {
                // The first query fetches only the id; the full match bill is then loaded by pk so
                // its line collections and sub-entries can be changed.
                matchBill = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_match_bill");
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                // Every line is marked as matched and gets one new sub-row, so calling this again
                // for the same bill adds another row.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject matchItem = items.get(i);
                    matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    if (blueInvoice == null) {//红字确认单
                        DynamicObjectCollection redConfirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                        DynamicObject redConfirmItem = redConfirmItems.addNew();
                        redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
                        redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
                        redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
                        redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
                    } else {//蓝票
                        DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
                        DynamicObject oriItem = oriInvoiceItems.addNew();
                        oriItem.set("oriinvoiceid", blueInvoice.getPkValue());
                        // The blue-invoice sub-row uses -1 as the line sequence and the whole
                        // invoice's amount and tax, not line values.
                        oriItem.set("oriitemseq", -1);
                        oriItem.set("infocode", redConfirm.getString("number"));
                        oriItem.set("oriinvoicecode", blueInvoice.getString("invoicecode"));
                        oriItem.set("oriinvoiceno", blueInvoice.getString("invoiceno"));
                        oriItem.set("pushstatus", "1");
                        oriItem.set("oriitemamount", blueInvoice.getBigDecimal("invoiceamount"));
                        oriItem.set("oriitemtax", blueInvoice.getBigDecimal("totaltax"));
                    }
                }
                // Header match totals come from the red confirmation form, and the pushed-down
                // values repeat the applied values with one invoice.
                matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
                matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
                matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));
                matchBill.set("pushdownamount", matchBill.get("applyamount"));
                matchBill.set("pushdowntax", matchBill.get("applytax"));
                matchBill.set("pushdowninvoicenum", 1);
                ImcSaveServiceHelper.save(matchBill);
            }
        }
        // The repointed relations are saved to the match-invoice table; when nothing matched,
        // saveInvRelation saves nothing.
        saveInvRelation(matchInvRelation, "sim_match_inv_relation");
    }

    private static void createMergeOrMatchBill(List<String> billNos, long orgId, MergeResponseDTO mergeResponseDTO,
                                               List<BillRelationDTO> invRelation, List<BillRelationDTO> matchRelation) {
        // One operate batch is shared by every merge bill, match bill and original bill written in
        // this call, with a "blue" or "red" suffix on the original and match bills.
        String operateBatch = new AllEBillCommonCustomEvent().getOperateBatch();
        List<DynamicObject> mergeBillList = mergeResponseDTO.getBills();
        List<DynamicObject> positiveBillList = new ArrayList<>(mergeBillList.size());
        for (DynamicObject mergeBill : mergeBillList) {
            // Only totals above zero count as positive. If any merged bill is positive, the whole
            // batch takes the merge path; the match path runs only when every merged bill is zero
            // or negative.
            if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                positiveBillList.add(mergeBill);
            }
        }
        // The originals are reloaded by bill number and organization, so these objects are
        // separate from the bills passed to issueInvoice.
        QFilter qFilter = new QFilter("billno", "in", billNos);
        qFilter.and("orgid", "=", orgId);
        DynamicObject[] originalBillList = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), qFilter.toArray());
        if (CollectionUtils.isNotEmpty(positiveBillList)) {
            List<DynamicObject> mergeBills = new ArrayList<>(mergeBillList.size());
            for (DynamicObject bill : positiveBillList) {
                DynamicObject mergeBill = new AllEBillTabCustomEvent().createMergeBill(bill, operateBatch);
                // The merge bill takes the first number of the comma-joined list as its own bill
                // number.
                mergeBill.set("billno", bill.getString("billno").split(",")[0]);
                mergeBills.add(mergeBill);
            }
            ImcSaveServiceHelper.save(mergeBills);
            for (DynamicObject bill : originalBillList) {
                // Status becomes "02" except for bills already at "08", which keep their status.
                if (!"08".equals(bill.get("comprehensivestatus"))) {
                    bill.set("comprehensivestatus", "02");
                }
                bill.set("operatebatch", operateBatch + "blue");
            }
            ImcSaveServiceHelper.save(originalBillList);
            // 保存合并关系
            List<BillRelationDTO> billRelations = mergeResponseDTO.getRelations();
            // Relations from source bill lines to merged lines are saved before invRelation is
            // rewritten below.
            saveInvRelation(billRelations, "sim_mergebill_relation");
            // Each invoice relation is repointed from its source line to the merged line with the
            // same source detail id, compared as text. This changes the shared DTOs, so
            // saveMatchInvRelation later sees the merged ids.
            for (BillRelationDTO invRelationDTO : invRelation) {
                for (BillRelationDTO billRelation : billRelations) {
                    if (billRelation.getsDetailId().toString().equals(invRelationDTO.getsDetailId().toString())) {
                        invRelationDTO.setsBillId(billRelation.gettBillId());
                        invRelationDTO.setsDetailId(billRelation.gettDetailId());
                    }
                }
            }
            saveInvRelation(invRelation, "sim_merge_inv_relation");
        } else if (!mergeBillList.isEmpty()) {
            List<DynamicObject> matchBills = new ArrayList<>(mergeBillList.size());
            for (DynamicObject bill : originalBillList) {
                // On the match path every reloaded original bill gets status "35" and a match bill
                // built from its remaining values.
                bill.set("comprehensivestatus", "35");
                bill.set("operatebatch", operateBatch + "red");
                DynamicObject matchBill = createMatchBillByOriginalBill(bill, operateBatch + "red", matchRelation);
                // The bill was saved with the remaining amounts the invoices took, so each match line and its
                // relation take amount, tax and number from the invoice relations of their source line.
                for (BillRelationDTO relation : matchRelation) {
                    if (!relation.gettBillId().equals(matchBill.getLong("id"))) {
                        continue;
                    }
                    // The match line takes the sum over all invoice relations of its source line;
                    // for example, two relations with amounts -50 and -30 give -80.
                    List<BillRelationDTO> invoiced = invRelation.stream()
                            .filter(inv -> relation.getsDetailId().equals(inv.getsDetailId())).collect(Collectors.toList());
                    relation.setAmount(invoiced.stream().map(BillRelationDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
                    relation.setTax(invoiced.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add));
                    relation.setNum(invoiced.stream().map(BillRelationDTO::getNum).reduce(BigDecimal.ZERO, BigDecimal::add));
                    for (DynamicObject matchItem : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                        if (relation.gettDetailId().equals(matchItem.getPkValue())) {
                            matchItem.set("amount", relation.getAmount());
                            matchItem.set("tax", relation.getTax());
                            matchItem.set("num", relation.getNum());
                        }
                    }
                }
                // The match target is "2" when the bill has an infocode, otherwise "3".
                if (StringUtils.isNotBlank(bill.getString("infocode"))) {
                    matchBill.set("matchtarget", "2");
                } else {
                    matchBill.set("matchtarget", "3");
                }
                // These values replace the cleared status, pushdown status "0" and empty target
                // that createMatchBillByOriginalBill sets.
                matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                matchBill.set("pushdownstatus", "2");
                matchBill.set("matchtype", "0");
                matchBill.set("matchinvoicenum", 1);
                matchBills.add(matchBill);
            }
            // Match bills are saved first, then their relations, then the original bills with
            // their new status and batch.
            ImcSaveServiceHelper.save(matchBills);
            saveInvRelation(matchRelation, "sim_matchbill_relation");
            ImcSaveServiceHelper.save(originalBillList);
        }
    }

    public static DynamicObject createMatchBillByOriginalBill(DynamicObject originalBill, String matchBatch,
                                                              List<BillRelationDTO> matchRelation) {
        // Header fields are copied without line collections, and a new global id is given so the
        // relations can point to the bill before it is saved.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originalBill, matchBill);
        long sBillId = DBServiceHelper.genGlobalLongId();
        matchBill.set("id", sBillId);
        String billNo = originalBill.getString("billno").split(",")[0];
        matchBill.set("billno", billNo);
        matchBill.set("matchbatch", matchBatch);
        // The bill number set just above is passed through getMergeBillNoFirst and overwritten
        // with its result.
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(matchBill.getString("billno")));

        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Each original line gives one match line with its own new id, and one relation from the
        // original line to that match line, added to the caller's list.
        for (DynamicObject item : items) {
            BillRelationDTO billRelationDTO = new BillRelationDTO();
            billRelationDTO.setsBillId(originalBill.getLong("id"));
            billRelationDTO.setsBillNo(billNo);
            billRelationDTO.settBillNo(billNo);
            billRelationDTO.setsDetailId((Long) item.getPkValue());
            // The amount is the remaining amount minus the remaining tax; the match line below
            // uses the same value.
            billRelationDTO.setAmount(item.getBigDecimal("remainvalidamount")
                    .subtract(item.getBigDecimal("remainvalidtax")));
            billRelationDTO.setTax(item.getBigDecimal("remainvalidtax"));
            billRelationDTO.setPrice(item.getBigDecimal("unitprice"));
            billRelationDTO.setNum(item.getBigDecimal("remainvalidnum"));
            billRelationDTO.settBillId(sBillId);
            DynamicObject matchItem = matchItems.addNew();
            DynamicObjectUtil.copyDynamicObjectWithOutItems(item, matchItem);
            long sDetailId = DBServiceHelper.genGlobalLongId();
            matchItem.set("id", sDetailId);
            billRelationDTO.settDetailId(sDetailId);
            // The simple goods name is applied to the original line itself, and the result is then
            // copied to the match line.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            matchItem.set("goodsname", item.getString("goodsname"));
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            matchItem.set("amount", item.getBigDecimal("remainvalidamount")
                    .subtract(item.getBigDecimal("remainvalidtax")));
            matchItem.set("tax", item.getBigDecimal("remainvalidtax"));
            matchItem.set("num", item.getBigDecimal("remainvalidnum"));
            matchRelation.add(billRelationDTO);
        }
        matchBill.set("applyamount", originalBill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", originalBill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount", originalBill.getBigDecimal("totalamount"));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current request user, with the user id parsed as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
        // The rule, match time and status fields are reset here; callers set the final match
        // status, pushdown status and target afterwards.
        matchBill.set("matchrule", null);
        matchBill.set("remark", originalBill.getString("invoiceremark"));
        matchBill.set("pushdownstatus", "0"); // 0 未推送
        matchBill.set("matchtime", new Date());
        matchBill.set("matchstatus", "");//清空匹配状态
        matchBill.set("matchtarget", "");//清空匹配标的的标识
        // The match bill is returned unsaved; the caller saves it together with the relations.
        return matchBill;
    }
}
