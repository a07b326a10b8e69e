/*
 * Submits red confirmation bills one at a time. For each bill it looks for a
 * sim_async_issue_invoice record whose orderno is the bill's primary key and whose channel is
 * leqi_redconfirm_query. If such a record exists, only the upload result is queried; otherwise the
 * bill is submitted directly. Any failure reason becomes an error entry for that bill, and the
 * loop carries on with the next bill.
 */
package kd.imc.sim.opplugin.redconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单提交操作（btn_submit）：经合并通道上传、有异步查询记录（leqi_redconfirm_query）的确认单查询上传结果，
 * 其余确认单上传到税局；失败的确认单记入操作结果
 */
public class RedConfirmBillSubmitOp {

    public void submit(DynamicObject[] redConfirms, OperationResult result) {
        for (DynamicObject redConfirm : redConfirms) {
            DynamicObject asyncInvoice = BusinessDataServiceHelper.loadSingle("sim_async_issue_invoice",
                    new QFilter("orderno", "=", String.valueOf(redConfirm.getPkValue()))
                            .and("issuechannel", "=", "leqi_redconfirm_query").toArray());
            String failReason = null;
            if (asyncInvoice != null) {
                AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                        new LqCombineRedConfirmQueryImpl().queryRedConfirmUploadResult(asyncInvoice, redConfirm);
                // An unsuccessful query uses the response description as the failure reason.
                failReason = response.getSuccess() ? null : response.getDescription();
            } else {
                ApiResult submitResult = RedConfirmBillHelper.submit(redConfirm);
                // A null ApiResult counts as success. Otherwise the result's message is the
                // failure text, and a null message also adds no error.
                failReason = submitResult == null ? null : submitResult.getMessage();
            }
            if (failReason != null) {
                result.addErrorInfo(new ValidationErrorInfo(redConfirm.getString("billno"), redConfirm.getPkValue(), 0, 0,
                        ErrorType.FAIL.getCode(), "", failReason, ErrorLevel.Error));
            }
        }
    }
}
