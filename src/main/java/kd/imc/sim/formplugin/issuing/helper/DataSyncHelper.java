/*
 * Keeps the value-added tax use, crediting status and excise tax purpose fields of sim_vatinvoice
 * records in step with external query services, and fills a form's account drop-down for a tax
 * number. Three paths exist: a synchronous RPA query and a synchronous Leqi query, each for one
 * invoice, and a two-step asynchronous RPA flow over sim_his_inv_data_imp_st records. In that
 * flow, step one sends pages of pending records and stores the returned batch number on each
 * record. Step two reads each record's batchno, polls the service once per batch and writes
 * results back. The two steps share the batchno, executionstatus and failreason fields, so step
 * one must run before step two.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryAsyncRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryAsyncRequestItemDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryAsyncResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryAsyncResponseItemDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.file.util.ErrorType;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQueryRequest;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataSyncHelper {
    private static final Log log = LogFactory.getLog(DataSyncHelper.class);

    /**
     * Prefix passed to NumberGenerateUtil for the request batch number sent with each asynchronous
     * page; the batchno later stored on records is the one the service returns, not this one.
     */
    private static final String BATCH_NO_PRE = "PST";

    /**
     * Returns true only when the account map has entries, so a default account can be written to
     * the field while the method still returns false.
     */
    public static boolean setAccount(AbstractFormPlugin formPlugin, String taxNo, String field, boolean isIssue) {
        boolean accountIsNotEmpty = false;
        DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        // With no account for the tax number, neither the field value nor the combo items change,
        // and the result is false.
        if (accountDO != null) {
            Pair<String, Map<String, String>> accountPair =
                    AllEleAuthHelper.getBusinessAccountList(accountDO, true, isIssue);
            String defaultAccount = accountPair.getLeft();
            // The default is written before the item list is replaced, so it may not be one of the
            // new items.
            if (StringUtils.isNotEmpty(defaultAccount)) {
                formPlugin.getView().getModel().setValue(field, defaultAccount);
            }
            Map<String, String> accountMap = accountPair.getRight();
            if (accountMap != null && !accountMap.isEmpty()) {
                List<ComboItem> comboItems = new ArrayList<>(8);
                // Only the map values become combo items, used as both caption and value, and the
                // keys are ignored; empty values are skipped.
                for (Map.Entry<String, String> accountEntry : accountMap.entrySet()) {
                    String accountStr = accountEntry.getValue();
                    if (StringUtils.isNotEmpty(accountStr)) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(accountStr));
                        comboItem.setValue(accountStr);
                        comboItems.add(comboItem);
                    }
                }
                // The control named by field must be a ComboEdit, or the cast throws.
                ComboEdit comboEdit = (ComboEdit) formPlugin.getControl(field);
                comboEdit.setComboItems(comboItems);
                accountIsNotEmpty = true;
            }
        }
        return accountIsNotEmpty;
    }

    /**
     * Shorthand that passes isIssue as true to the four-argument version.
     */
    public static boolean setAccount(AbstractFormPlugin formPlugin, String taxNo, String field) {
        return setAccount(formPlugin, taxNo, field, true);
    }

    /**
     * 查询专票抵扣及勾选信息 RPA同步
     *
     * @param applicant
     * @param sellerTaxNo
     * @param buyerTaxNo
     * @param account
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param invoiceDate
     * @param invoiceId
     * @return
     */
    public static JSONObject queryRedInfoPreRpa(String applicant, String sellerTaxNo, String buyerTaxNo,
                                                String account, String invoiceCode, String invoiceNo, String invoiceType,
                                                String invoiceDate, Object invoiceId) {
        // Becomes 1 only once the invoice record has been updated; every other path leaves 0 and
        // sets failMsg.
        int success = 0;
        String failMsg = null;
        try {
            // Applicant "1" (case-insensitive) sends the request under the seller's tax number;
            // any other value, including null, uses the buyer's.
            String taxNo = "1".equalsIgnoreCase(applicant) ? sellerTaxNo : buyerTaxNo;
            AllEleRedApplyQueryRequestDTO dto = new AllEleRedApplyQueryRequestDTO();
            dto.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath());
            dto.setAccount(account);
            dto.setSalerTaxNo(sellerTaxNo);
            dto.setBuyerTaxNo(buyerTaxNo);
            dto.setKeyLabel(applicant);
            dto.setOriginalInvoiceCode(invoiceCode);
            dto.setOriginalInvoiceNo(invoiceNo);
            // The stored invoice type code is converted with InvoiceType before it is sent.
            dto.setOriginalInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
            dto.setOriginalInvoiceDate(invoiceDate);
            dto.setHistorySync(true);
            log.info("queryRedInfoPreRpa start:{}", JSON.toJSONString(dto));
            AllEleResponseDTO<AllEleRedApplyQueryResponseDTO> response = AllEleServiceHelper.doPost(taxNo, dto,
                    AllEleRedApplyQueryResponseDTO.class);
            // A successful call can still yield no update: missing data or a missing invoice
            // record both fall through to the USER_ERROR_A0160 message below.
            if (response.getSuccess()) {
                AllEleRedApplyQueryResponseDTO responseData = response.getData();
                if (responseData != null) {
                    // invoiceId must be the primary key of a sim_vatinvoice record; a null result
                    // is not an error here but leaves success at 0.
                    DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
                    if (invoiceData != null) {
                        invoiceData.set("valueaddedtaxuses", responseData.getValueAddedTaxUses());   //增值税用途
                        invoiceData.set("creditingstatus", responseData.getCreditingStatus());   //入账状态
                        invoiceData.set("excisetaxpurposes", responseData.getExciseTaxPurposes());   //消费税用途
                        ImcSaveServiceHelper.update(invoiceData);
                        success = 1;
                        // On success failMsg carries the service description, so callers should
                        // read success, not whether failMsg is empty.
                        failMsg = response.getDescription();
                    }
                }
                if (success == 0) {
                    failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), ErrorType.USER_ERROR_A0160.getDescription());
                }
            } else {
                failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), response.getDescription());
            }
        } catch (Exception e) {
            failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), e.getMessage());
        }
        // The result has two keys: success (0 or 1) and failMsg.
        JSONObject returnJson = new JSONObject();
        returnJson.put("success", success);
        returnJson.put("failMsg", failMsg);
        log.info("queryRedInfoPreRpa end:{}", returnJson.toJSONString());
        return returnJson;
    }

    /**
     * 查询专票抵扣及勾选信息 RPA异步
     * 第一步，请求RPA
     *
     * @param optionAccountList
     * @param taxNo
     * @param awaitQFilter
     */
    public static void asyncQueryInvoicePurposeStatusReqToRpa(String optionAccountList, String taxNo, QFilter awaitQFilter) {
        // The loop ends only when awaitQFilter matches nothing; there is no page offset, so each
        // pass relies on the private overload giving the current page a new executionstatus that
        // the filter excludes.
        while (true) {
            // Loads only ids, ordered by id, at most 200 per page; each id is then loaded in full
            // below.
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_his_inv_data_imp_st", "id",
                    awaitQFilter.toArray(), "id", 200);
            if (dataArr == null || dataArr.length == 0) {
                return;
            }
            String reqBatchNo = NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 3);
            List<DynamicObject> dataList = new ArrayList<>(dataArr.length);
            List<AllEleRedApplyQueryAsyncRequestItemDTO> list = new ArrayList<>(dataArr.length);
            for (DynamicObject dataPri : dataArr) {
                // Full records are kept in dataList so the private overload can write status
                // fields back onto the same objects it saves.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(dataPri.getPkValue(), "sim_his_inv_data_imp_st");
                AllEleRedApplyQueryAsyncRequestItemDTO reqItem = new AllEleRedApplyQueryAsyncRequestItemDTO();
                String invoiceType = data.getString("invoicetype");
                reqItem.setInvoiceCode(data.getString("invoicecode"));
                reqItem.setInvoiceNo(data.getString("invoiceno"));
                reqItem.setEtaxInvoiceNo(data.getString("alletaxinvoiceno"));
                reqItem.setInvoiceDate(data.getString("invoicedate"));
                reqItem.setSalerTaxNo(data.getString("salertaxno"));
                reqItem.setBuyerTaxNo(data.getString("buyertaxno"));
                reqItem.setKeyLabel(data.getString("keylabel"));
                reqItem.setInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
                reqItem.setGovInvoiceType(InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
                String specialTypeStr = data.getString("specialtype");
                // businessType is set only when specialtype is non-empty, so an empty value is
                // left unset in the request.
                if (StringUtils.isNotEmpty(specialTypeStr)) {
                    reqItem.setBusinessType(specialTypeStr);
                }
                list.add(reqItem);
                dataList.add(data);
            }

            // The page is non-empty here, so list always has entries; the check only guards the
            // request call.
            if (!list.isEmpty()) {
                AllEleRedApplyQueryAsyncRequestDTO dto = new AllEleRedApplyQueryAsyncRequestDTO();
                dto.setOptionAccountList(optionAccountList);
                dto.setBatchNo(reqBatchNo);
                dto.setList(list);
                asyncQueryInvoicePurposeStatusReqToRpa(dto, taxNo, dataList);
            }
        }
    }

    /**
     * 查询专票抵扣及勾选信息 RPA异步
     * 第一步，请求RPA
     *
     * @param dto
     * @param taxNo
     * @param dataList
     */
    private static void asyncQueryInvoicePurposeStatusReqToRpa(AllEleRedApplyQueryAsyncRequestDTO dto, String taxNo,
                                                               List<DynamicObject> dataList) {
        // failMsg starts empty and batchNo null; which one ends up set decides how each record of
        // the page is marked.
        String failMsg = "";
        String batchNo = null;
        try {
            dto.setRequest_path(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ.getRequestPath());
            dto.setCombinePatch(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ.getRequestPath());
            dto.setChannelType("2");
            log.info("asyncQueryInvoicePurposeStatusReq start:{}", JSON.toJSONString(dto));
            AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, dto,
                    JSONObject.class);
            log.info("asyncQueryInvoicePurposeStatusReq end:{}", JSON.toJSONString(response));
            // Success alone is not enough: the response data must also carry a non-empty batchNo,
            // otherwise the page is marked as failed.
            if (response.getSuccess()) {
                JSONObject responseData = response.getData();
                if (responseData != null && StringUtils.isNotEmpty(responseData.getString("batchNo"))) {
                    batchNo = responseData.getString("batchNo");
                } else {
                    failMsg = ResManager.loadKDString("请求税局接口返回为空，请稍候再试", "DataSyncHelper_2", "imc-sim-formplugin");
                }
            } else {
                failMsg = response.getDescription();
            }
        } catch (Exception e) {
            failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), e.getMessage());
        }
        // With a batch number every record gets batchno and executionstatus "2"; with a failure
        // message they get "5" and a failreason; with neither they are saved unchanged.
        for (DynamicObject dynamicObject : dataList) {
            if (StringUtils.isNotEmpty(batchNo)) {
                dynamicObject.set("batchno", batchNo);
                dynamicObject.set("executionstatus", "2");
            } else if (StringUtils.isNotEmpty(failMsg)) {
                dynamicObject.set("executionstatus", "5");
                // failreason is cut to 200 characters; failMsg is reassigned, so the cut happens
                // once and later records reuse the short text.
                if (failMsg.length() > 200) {
                    failMsg = failMsg.substring(0, 200);
                }
                dynamicObject.set("failreason", failMsg);
            }
        }
        // All records of the page are saved in one call, whether or not they changed.
        ImcSaveServiceHelper.update(dataList);
    }

    /**
     * 查询专票抵扣及勾选信息 RPA异步
     * 第二步，解析响应
     *
     * @param optionAccountList
     * @param taxNo
     * @param inProgressQFilter
     * @return 数据是否正在查询状态
     */
    public static boolean asyncQueryInvoicePurposeStatusRespFromRpa(String optionAccountList, String taxNo, QFilter inProgressQFilter) {
        // Set when any record has neither a result nor a final failure, telling the caller that
        // step two should be run again later.
        boolean isUpdating = false;
        // Both maps live for the whole call, so one batch query fills results for every record of
        // that batch; successes and per-invoice failures are keyed by invoice code plus number.
        Map<String, AllEleRedApplyQueryAsyncResponseItemDTO> resultMap = new HashMap<>(8);
        Map<String, String> failResultMap = new HashMap<>(8);
        // Keyset paging: each pass asks for ids above the highest id seen, e.g. after a page
        // ending at id 200 the next filter is id > 200, so this loop ends even when records stay
        // in progress.
        long maxId = 0;
        while (true) {
            QFilter currentQ = new QFilter("id",
                    ">", maxId).and(inProgressQFilter);
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_his_inv_data_imp_st", "id",
                    currentQ.toArray(), "id", 200);
            if (dataArr == null || dataArr.length == 0) {
                break;
            }
            for (DynamicObject dataPri : dataArr) {
                long currentId = (long) dataPri.getLong("id");
                if (currentId > maxId){
                    maxId = currentId;
                }
                DynamicObject data = BusinessDataServiceHelper.loadSingle(currentId, "sim_his_inv_data_imp_st");
                // Blank code or number becomes "", so an invoice without a code is keyed by its
                // number alone.
                String invoiceCode = getEmptyStr(data.getString("invoicecode"));
                String invoiceNo = getEmptyStr(data.getString("invoiceno"));
                String invoiceCodeNo = invoiceCode + invoiceNo;
                // The service is queried only when this invoice has no cached success and no
                // cached failure text, so records sharing a batch usually cost one request.
                if (resultMap.get(invoiceCodeNo) == null && StringUtils.isBlank(failResultMap.get(invoiceCodeNo))) {
                    String batchNo = data.getString("batchno");
                    queryInvoicePurposeStatusRespFromRpa(optionAccountList, resultMap, failResultMap, batchNo, taxNo);
                }
                // The query may not return this invoice; it is read from the maps again rather
                // than assumed present.
                AllEleRedApplyQueryAsyncResponseItemDTO dto = resultMap.get(invoiceCodeNo);
                String failMsg = failResultMap.get(invoiceCodeNo);
                // Batch-level failures are stored under the batch number, not under invoice code
                // plus number, so they are not found here and the record counts as still updating.
                if (dto != null) {
                    //更新成功数据
                    setInvoicePurposeStatusSuccessResult(dto, data);
                } else if (StringUtils.isNotBlank(failMsg) && !failMsg.startsWith("1304")) {
                    //更新失败数据
                    setInvoicePurposeStatusFailResult(data, failResultMap.get(invoiceCodeNo));
                } else {
                    // Records with no entry, or with a failure starting with "1304", are left
                    // untouched and counted as in progress.
                    isUpdating = Boolean.TRUE;
                }
            }
        }
        return isUpdating;
    }

    /**
     * Writes a returned result: when dto is marked successful the invoice's three fields are
     * copied and the record is set to "4"; otherwise the description goes through the failure
     * path.
     */
    private static boolean setInvoicePurposeStatusSuccessResult(AllEleRedApplyQueryAsyncResponseItemDTO dto, DynamicObject data) {
        if (dto == null) {
            return Boolean.FALSE;
        }
        // Entries reaching this method come from setRedApplyQueryAsyncToMap, which marks every one
        // successful.
        if (dto.isSuccess()) {
            Object invoiceId = data.get("invoiceid");
            DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
            // If the linked invoice no longer exists the record is set to "5" with a fixed reason,
            // but it is still reported as handled.
            if (invoiceData != null) {
                invoiceData.set("valueaddedtaxuses", dto.getValueAddedTaxUses());   //增值税用途
                invoiceData.set("creditingstatus", dto.getCreditingStatus());   //入账状态
                invoiceData.set("excisetaxpurposes", dto.getExciseTaxPurposes());   //消费税用途
                ImcSaveServiceHelper.update(invoiceData);
                data.set("executionstatus", "4");
                data.set("failreason", dto.getDescription());
            } else {
                data.set("executionstatus", "5");
                data.set("failreason", "data is not exist");
            }
            // The record is saved in both branches so its status reflects the outcome.
            ImcSaveServiceHelper.update(data);
            return Boolean.TRUE;
        }
        return setInvoicePurposeStatusFailResult(data, dto.getDescription());
    }

    /**
     * Returns false without saving when failMsg is empty; otherwise marks the record failed unless
     * the message starts with "1304".
     */
    private static boolean setInvoicePurposeStatusFailResult(DynamicObject data, String failMsg) {
        if (StringUtils.isNotEmpty(failMsg)) {
            //1304 开头时不更新状态
            if (failMsg.startsWith("1304")){
                return Boolean.TRUE;
            }
            // Status "5" with the message cut to 200 characters, the same limit used when a
            // request fails in step one.
            data.set("executionstatus", "5");
            if (failMsg.length() > 200) {
                failMsg = failMsg.substring(0, 200);
            }
            data.set("failreason", failMsg);
            ImcSaveServiceHelper.update(data);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询每个批次结果
     * @param optionAccountList
     * @param successResultMap
     * @param failResultMap
     * @param batchNo
     * @param taxNo
     */
    public static void queryInvoicePurposeStatusRespFromRpa(String optionAccountList, Map<String,
            AllEleRedApplyQueryAsyncResponseItemDTO> successResultMap, Map<String, String> failResultMap,
                                                            String batchNo, String taxNo) {
        // Asks for the results of one batch; optionAccountList, request path, combine path and
        // channel type mirror the request built in step one.
        AllEleRedApplyQueryAsyncRequestDTO dto = new AllEleRedApplyQueryAsyncRequestDTO();
        dto.setBatchNo(batchNo);
        dto.setOptionAccountList(optionAccountList);
        dto.setRequest_path(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP.getRequestPath());
        dto.setCombinePatch(AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP.getRequestPath());
        dto.setChannelType("2");
        try {
            log.info("queryInvoicePurposeStatusRespFromRpa start:{}", JSON.toJSONString(dto));
            AllEleResponseDTO<AllEleRedApplyQueryAsyncResponseDTO> response = AllEleServiceHelper.doPost(taxNo, dto,
                    AllEleRedApplyQueryAsyncResponseDTO.class);
            log.info("queryInvoicePurposeStatusRespFromRpa end:{}", JSON.toJSONString(response));
            // Per-invoice outcomes go into the two maps; any batch-wide problem, such as an
            // unsuccessful response, null data or an exception, is recorded in failResultMap under
            // the batch number instead.
            if (response.getSuccess()) {
                AllEleRedApplyQueryAsyncResponseDTO data = response.getData();
                if (data != null) {
                    //批量处理成功结果
                    List<AllEleRedApplyQueryAsyncResponseItemDTO> successList = data.getSuccess();
                    setRedApplyQueryAsyncToMap(successList, successResultMap);

                    //批量处理失败结果
                    List<AllEleRedApplyQueryAsyncResponseItemDTO> failList = data.getFail();
                    setFailRedApplyQueryAsyncToMap(failList, failResultMap);
                } else {
                    failResultMap.put(batchNo, ResManager.loadKDString("请求税局接口返回为空，请稍候再试", "DataSyncHelper_2", "imc-sim-formplugin"));
                }
            } else {
                // The error code and description are joined with no separator, so a code such as
                // "1304" becomes the message prefix that later decides whether a record is left in
                // progress.
                failResultMap.put(batchNo, response.getErrcode() + response.getDescription());
            }
        } catch (Exception e) {
            log.error("queryInvoicePurposeStatusRespFromRpa exception:", e);
            failResultMap.put(batchNo, ResManager.loadKDString("请求税局接口返回为空，请稍候再试", "DataSyncHelper_2", "imc-sim-formplugin"));
        }
    }

    /**
     * Marks each returned item successful and keys it by code plus number; a later item with the
     * same key replaces an earlier one.
     */
    private static void setRedApplyQueryAsyncToMap(List<AllEleRedApplyQueryAsyncResponseItemDTO> list,
                                                   Map<String, AllEleRedApplyQueryAsyncResponseItemDTO> resultMap) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (AllEleRedApplyQueryAsyncResponseItemDTO dto : list) {
            dto.setSuccess(Boolean.TRUE);
            String invoiceCodeNo = getEmptyStr(dto.getInvoiceCode())+getEmptyStr(dto.getInvoiceNo());
            resultMap.put(invoiceCodeNo, dto);
        }
    }

    /**
     * Stores only the joined error code and description for each failed item, keyed like
     * successes.
     */
    private static void setFailRedApplyQueryAsyncToMap(List<AllEleRedApplyQueryAsyncResponseItemDTO> list,
                                                   Map<String, String> resultMap) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (AllEleRedApplyQueryAsyncResponseItemDTO dto : list) {
            dto.setSuccess(Boolean.FALSE);
            String invoiceCodeNo = getEmptyStr(dto.getInvoiceCode())+getEmptyStr(dto.getInvoiceNo());
            // Error code comes first so that prefix checks on the message test the code.
            String errorMsg = getEmptyStr(dto.getErrcode())+getEmptyStr(dto.getDescription());
            resultMap.put(invoiceCodeNo, errorMsg);
        }
    }

    /**
     * 查询专票抵扣及勾选信息 乐企
     *
     * @param applicant
     * @param sellerTaxNo
     * @param buyerTaxNo
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param invoiceDate
     * @param invoiceId
     * @return
     */
    public static JSONObject queryRedInfoPreLeqi(String applicant, String sellerTaxNo, String buyerTaxNo,
                                                 String invoiceCode, String invoiceNo, String invoiceType,
                                                 String invoiceDate, Object invoiceId) {
        // Same result shape as queryRedInfoPreRpa: success 0 or 1 and failMsg.
        int success = 0;
        String failMsg = null;
        try {
            String taxNo = "1".equalsIgnoreCase(applicant) ? sellerTaxNo : buyerTaxNo;
            // A tax number off the LQ channel is refused before any query is sent.
            if (!EnterpriseHelper.isLqptChannel(taxNo)){
                failMsg = ResManager.loadKDString("当前税号暂不支持乐企通道查询入账状态。", "DataSyncHelper_1", "imc-sim-formplugin");
                // Thrown inside the try, so it is caught below and returned as a query-failed
                // message, not passed to the caller.
                throw new KDBizException(failMsg);
            }
            //查验日期仅取开具日期，去掉时分秒
            if (invoiceDate != null && invoiceDate.length() > 8){
                // A value such as "yyyy-MM-dd HH:mm:ss" loses its dashes and is cut to "yyyyMMdd";
                // values of eight characters or fewer are sent as they are.
                invoiceDate = invoiceDate.replace("-", "");
                invoiceDate = invoiceDate.substring(0, 8);
            }
            InvoiceStatusQueryRequest request = new InvoiceStatusQueryRequest();
            request.setNsrsbh(taxNo);
            request.setFpdm(invoiceCode);
            request.setFphm(invoiceNo);
            request.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
            request.setKprq(invoiceDate);
            // The request object is turned into JSON so the api_type field can be added before
            // sending.
            JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(request));
            json.put("api_type", "FPZTXXCX");
            log.info("queryRedInfoPreLeqi start:{}", json.toJSONString());
            JSONObject responseJson = new InvoiceCollectionService().send(json);
            String description = responseJson.getString("description");
            // Success is judged by the errcode matching the SUCCESS code from the sim ErrorType;
            // the description is kept for both outcomes.
            if (kd.imc.sim.common.constant.ErrorType.SUCCESS.getErrcode().equals(responseJson.getString("errcode"))) {
                JSONObject resultData = responseJson.getJSONObject("data");
                if (resultData != null) {
                    DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
                    if (invoiceData != null) {
                        String vatStatus = resultData.getString("fpyt");     //发票用途状态
                        // The Leqi codes are mapped before saving: fpyt "0" becomes "03", and
                        // other values are kept.
                        if ("0".equals(vatStatus)){
                            //默认转成03
                            vatStatus = "03";
                        }
                        String accountingStatus = resultData.getString("rzzt");    //入账状态
                        // rzzt "01" becomes "00" and "02" becomes "01"; any other value is stored
                        // unchanged.
                        if ("01".equals(accountingStatus)){
                            accountingStatus = "00";
                        } else if ("02".equals(accountingStatus)){
                            accountingStatus = "01";
                        }
                        String ctStatus = resultData.getString("xfsyt");
                        // An empty or missing xfsyt is saved as "00".
                        if (StringUtils.isEmpty(ctStatus)){
                            ctStatus = "00";
                        }
                        invoiceData.set("valueaddedtaxuses", vatStatus);   //增值税用途
                        invoiceData.set("creditingstatus", accountingStatus);   //入账状态
                        invoiceData.set("excisetaxpurposes", ctStatus);   //消费税用途
                        ImcSaveServiceHelper.update(invoiceData);
                        success = 1;
                        failMsg = description;
                    }
                }
                // Reached when data or the invoice record is missing, giving the same
                // USER_ERROR_A0160 message as the RPA version.
                if (success == 0) {
                    failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), ErrorType.USER_ERROR_A0160.getDescription());
                }
            } else {
                failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), description);
            }
        } catch (Exception e) {
            failMsg = String.format(ResManager.loadKDString("查询失败：%s", "DataSyncHelper_0", "imc-sim-formplugin"), e.getMessage());
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("success", success);
        returnJson.put("failMsg", failMsg);
        log.info("queryRedInfoPreLeqi end:{}", returnJson.toJSONString());
        return returnJson;
    }

    /**
     * Turns null, empty or whitespace-only input into ""; other strings are returned unchanged,
     * without trimming, so map keys never contain "null".
     */
    private static String getEmptyStr(String str){
        if (StringUtils.isBlank(str)){
            return "";
        }
        return str;
    }
}
