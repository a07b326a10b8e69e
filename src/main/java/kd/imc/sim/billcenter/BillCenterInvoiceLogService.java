/*
 * Writes and reads interface log rows in the sim_bill_log entity, and keeps approval-flow notices
 * in step with them. Each notice handler takes a JSON object with systemCode and paramContent,
 * throws on a blank paramContent, parses it into an ApprovalProcessFlowVO and sets the system code
 * on it. An in-approval notice adds a row keyed wxOpenId + "-" + flowNo under the process op type.
 * Reject and success notices first delete those rows by the same key, and a reject then adds a row
 * under the approval-result op type. The list-based clear method removes those reject rows later
 * by wxOpenId prefix, and every load sorts by createtime descending so single-row lookups return
 * the newest match.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.domain.ApprovalProcessFlowVO;
import kd.imc.sim.common.constant.BillCenterInvoiceEnum;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BillCenterInvoiceLogService {

    private static final Log LOGGER = LogFactory.getLog(BillCenterInvoiceLogService.class);

    /**
     *  保存接口的日志
     * @param systemCode
     * @param opType
     * @param billNo
     * @param paramContent
     * @param result
     * @param billStatus
     */
    @SdkDeprecated
    public void dealSaveInterfaceLogDataByType(final String systemCode, final String opType, final String billNo
            , final String paramContent, final String result, final String billStatus) {
        // Builds one new log row and saves it on its own; the caller supplies billStatus, while
        // the five-argument overload always writes the receive status. The creator is the current
        // request's user.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_bill_log");
        dynamicObject.set("billno", billNo);
        dynamicObject.set("billstatus", billStatus);
        dynamicObject.set("inner_param_tag", paramContent);
        dynamicObject.set("outter_param_tag", result);
        dynamicObject.set("deal_type", BillCenterInvoiceEnum.ACTIVE_DATA_TYPE.getValue());
        // 告知是哪个系统接受的云之家推送的通知
        dynamicObject.set("system_code", systemCode);
        dynamicObject.set("operate_type", opType);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     *  保存云之家返回的日志
     * @param systemCode
     * @param opType
     * @param billNo
     * @param paramContent
     * @param result
     */
    public void dealSaveInterfaceLogDataByType(final String systemCode, final String opType, final String billNo
            , final String paramContent, final String result) {
        // Same row layout as the six-argument overload, but billstatus is fixed to the
        // RECEIVE_DEAL_TYPE status. The approval helpers call this with a null result, so
        // outter_param_tag stays null on their rows.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_bill_log");
        dynamicObject.set("billno", billNo);
        dynamicObject.set("billstatus", BillCenterLogEnum.RECEIVE_DEAL_TYPE.getBillStatus());
        dynamicObject.set("inner_param_tag", paramContent);
        dynamicObject.set("outter_param_tag", result);
        dynamicObject.set("deal_type", BillCenterInvoiceEnum.ACTIVE_DATA_TYPE.getValue());
        // 告知是哪个系统接受的云之家推送的通知
        dynamicObject.set("system_code", systemCode);
        dynamicObject.set("operate_type", opType);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Static, so a log row can be loaded by primary key without an instance.
     */
    public static DynamicObject loadSingle(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, "sim_bill_log");
    }

    public DynamicObject dealLoadInvoiceLogMethod(final String systemCode, final String billNo) {
        // No wildcard is added to billNo, so a plain bill number is matched as written. The rows
        // come back newest first and only the first is returned, or null when none match.
        QFilter qFilter = new QFilter("billno", "like", billNo)
                .and("system_code", "=", systemCode);
        // Selects every property of sim_bill_log, so the returned objects carry the full row.
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        DynamicObject[] invoiceLogObjects = BusinessDataServiceHelper.load("sim_bill_log",
                selectProperties, qFilter.toArray(), "createtime desc");
        if (invoiceLogObjects != null && invoiceLogObjects.length > 0) {
            return invoiceLogObjects[0];
        }
        return null;
    }

    /**
     * Same newest-first pick as dealLoadInvoiceLogMethod, but the caller builds the filter;
     * returns null when nothing matches.
     */
    public DynamicObject dealLoadInvoiceLogByCondition(final QFilter qFilter) {
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        DynamicObject[] invoiceLogObjects = BusinessDataServiceHelper.load("sim_bill_log", selectProperties,
                qFilter.toArray(), "createtime desc");
        if (invoiceLogObjects != null && invoiceLogObjects.length > 0) {
            return invoiceLogObjects[0];
        }
        return null;
    }

    /**
     * Returns every match, newest first, passing on the array exactly as the load returns it with
     * no null check.
     */
    public DynamicObject[] dealLoadBillCenterLogMethod(final QFilter qFilter) {
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        DynamicObject[] invoiceLogObjects = BusinessDataServiceHelper.load("sim_bill_log", selectProperties,
                qFilter.toArray(), "createtime desc");
        return invoiceLogObjects;
    }

    /**
     * 驳回返回的保存结果
     * @param paramObject
     */
    public void dealNoticeApprovalRejectMethod(final JSONObject paramObject) {
        // systemCode is not checked and may be null; only paramContent is required.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("驳回返回的参数不能为空", "CenterElectronicsDataImpl_18",
                    "imc-sim-service", new Object[] {});
            throw new KDBizException(errorMsg);
        }
        LOGGER.info("dealSaveApprovalRejectMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);
        // If parsing yields null, nothing is cleared or saved and no error is raised.
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            // systemCode comes from the outer object, not from paramContent, and must be set
            // before the helpers run because both key their filters and rows on it.
            approvalProcessFlowVo.setSystemCode(systemCode);
            // 先清理之前的进入审批中的数据
            dealClearApprovalDataMethod(approvalProcessFlowVo);
            // 保存驳回的数据
            dealSaveApprovalRejectMethod(approvalProcessFlowVo, paramContent);
            LOGGER.info("驳回通知的操作结果已经完成！");
        }
    }

    /**
     * Writes the reject row keyed by wxOpenId and flowNo, for example "u1" and "9" give "u1-9"; a
     * null flowNo is concatenated as "null". A blank wxOpenId writes nothing.
     */
    private void dealSaveApprovalRejectMethod(final ApprovalProcessFlowVO approvalProcessFlowVO, final String paramContent) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            String billNoParam = wxOpenId + "-" + flowNo;
            // The row's operate_type is the APPROVAL_RESULT_OP_TYPE status, which the list-based
            // dealClearApprovalDataMethod searches for when it clears reject rows.
            this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus(), billNoParam, paramContent, null);
        }
    }

    /**
     * Uses the same key as the reject helper but the PROCESS_RESULT_OP_TYPE status;
     * dealClearApprovalDataMethod(ApprovalProcessFlowVO) looks for exactly this key and type.
     */
    private void dealSaveApprovalProcessMethod(final ApprovalProcessFlowVO approvalProcessFlowVO, final String paramContent) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            String billNoParam = wxOpenId + "-" + flowNo;
            this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus(), billNoParam, paramContent, null);
        }
    }

    /**
     * 进入审批中的返回的保存结果
     * @param paramObject
     */
    public void dealNoticeApprovalProcessMethod(final JSONObject paramObject) {
        // Nothing is cleared first, so repeated in-approval notices each add a row until a reject
        // or success notice removes them.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("进入审批中返回的参数不能为空", "CenterElectronicsDataImpl_20",
                    "imc-sim-service", new Object[] {});
            throw new KDBizException(errorMsg);
        }
        LOGGER.info("dealNoticeApprovalProcessMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            // The system code must be set before saving, since it becomes the row's system_code
            // and the later clear filters on it.
            approvalProcessFlowVo.setSystemCode(systemCode);
            this.dealSaveApprovalProcessMethod(approvalProcessFlowVo, paramContent);
            LOGGER.info("保存审批中的记录数据成功！");
        }
    }

    /**
     * A success notice only clears the in-approval rows for the flow; unlike a reject, it writes
     * no row of its own.
     */
    public void dealNoticeApprovalSuccessMethod(final JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("审核通过返回的参数不能为空", "CenterElectronicsDataImpl_19",
                    "imc-sim-service", new Object[] {});
            throw new KDBizException(errorMsg);
        }
        // Only paramContent is logged here; systemCode is not.
        LOGGER.info("dealNoticeApprovalSuccessMethod, paramContent:{}", paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVO = JSONObject.parseObject(paramContent,
                ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVO != null) {
            approvalProcessFlowVO.setSystemCode(systemCode);
            //先清理之前的进入审批中的数据
            dealClearApprovalDataMethod(approvalProcessFlowVO);
            LOGGER.info("清理之前进入审批中的数据已经完成！");
        }
    }

    /**
     * Deletes the in-approval row that dealSaveApprovalProcessMethod wrote. It uses the same key,
     * for example "abc" and "F01" give "abc-F01". Every matching row is deleted. A blank wxOpenId
     * does nothing.
     */
    public void dealClearApprovalDataMethod(final ApprovalProcessFlowVO approvalProcessFlowVO) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            // 清理之前进入审批中的日志数据
            String billNoParam = wxOpenId + "-" + flowNo;
            String opType = BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus();
            // billno is matched with "=", not "like", so only the exact wxOpenId-flowNo key is
            // removed.
            QFilter qFilter = new QFilter("system_code", "=", systemCode)
                    .and("operate_type", "=", opType)
                    .and("billno", "=", billNoParam);
            // Ids are loaded only to test whether any row exists; the delete reuses the same
            // filter and so removes every row the load found.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_bill_log", "id", qFilter.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                DeleteServiceHelper.delete("sim_bill_log", qFilter.toArray());
            }
        }
    }

    /**
     * 清理驳回的结果
     * @param wxOpenIdList
     * @param systemCode
     */
    public void dealClearApprovalDataMethod(final List<String> wxOpenIdList, final String systemCode) {
        String opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
        for (String wxOpenId : wxOpenIdList) {
            //先找出来对应的该用户下的驳回条数
            QFilter qFilter = new QFilter("system_code", "=", systemCode)
                    .and("operate_type", "=", opType)
                    .and("billno", "like", wxOpenId + "%");
            // Only ids are loaded, collected into a list, and then deleted in one call per
            // wxOpenId with an "in" filter.
            DynamicObject[] billLogArray = BusinessDataServiceHelper.load("sim_bill_log", "id", qFilter.toArray());
            if (billLogArray != null && billLogArray.length != 0) {
                List<Long> billLogIdList = new ArrayList<>(billLogArray.length);
                for (DynamicObject billLogObject : billLogArray) {
                    billLogIdList.add(billLogObject.getLong("id"));
                }
                LOGGER.info("dealClearApprovalDataMethod, billLogIdList大小:{}", billLogIdList.size());
                QFilter billLogFilter = new QFilter("id", "in", billLogIdList);
                DeleteServiceHelper.delete("sim_bill_log", billLogFilter.toArray());
                LOGGER.info("dealClearApprovalDataMethod, 清理驳回数据成功！");
            }
        }
    }
}
