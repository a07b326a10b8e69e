/*
 * Handles the "leqi_redconfirm_query" channel, where each async record's orderno holds a red
 * confirm bill primary key. handlerInvoice loads those bills and runs their submit operation.
 * queryRedConfirmUploadResult asks the all-electronic service for a bill's upload result and
 * counts the attempt. On success it fills the bill from the answer and deletes the async record;
 * otherwise it marks the upload failed and keeps the record.
 */
package kd.imc.sim.async;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;

public class LqCombineRedConfirmQueryImpl extends AbstractAsyncIssueHandler {

    /**
     * Hides the parent's LOGGER, so errors here are logged under this class.
     */
    private static Log LOGGER = LogFactory.getLog(LqCombineRedConfirmQueryImpl.class);
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoiceList) {
        // 异步记录的订单号就是对应的红字确认单的主键，加载红字确认单后执行提交操作
        Set<Long> redConfirmPks = asyncInvoiceList.stream().map(o -> Long.parseLong(o.getString("orderno"))).collect(Collectors.toSet());
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(
                "sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill",true),
                new QFilter("id",QCP.in,redConfirmPks).toArray());
        OperationServiceHelper.executeOperate("btn_submit","sim_red_confirm_bill",redConfirms,null);
    }

    /**
     * The batch number comes from the async record's govorderno and the order number from the
     * bill; the tax number selects the seller for doPost.
     */
    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResult(DynamicObject asyncInvoice, DynamicObject redConfirmBill) {
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setBatchNo(asyncInvoice.getString("govorderno"));
        request.setOrderNo(redConfirmBill.getString("orderno"));
        request.setCombinePatch(AllEleInterfaceTypeEnum.RED_CONFIRM_RESULT_QUERY.getCombinePath());
        String taxNo = asyncInvoice.getString("salertaxno");
        // The count is saved before the remote call, so an attempt is recorded even if doPost
        // throws.
        asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
        ImcSaveServiceHelper.save(asyncInvoice);
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request, AllEleRedConfirmBillUploadResponseDTO.class);
        // TX.required joins a running transaction or opens one. Errors are logged and rolled back
        // but not rethrown, so the response is still returned.
        try(TXHandle tx = TX.required()){
            try{
                if(response.getSuccess()){
                    AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                    redConfirmBill.set("uploadstatus", "1");
                    redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(),"yyyy-MM-dd HH:mm:ss"));
                    redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                    redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                    redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                    redConfirmBill.set("failreason","");
                    // Deleting by id removes only this async record, and the delete sits in the
                    // same transaction as the bill save, so both roll back together.
                    DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("id", QCP.equals, (Long)asyncInvoice.getLong("id")).
                            toArray());
                }else{
                    // On failure the bill gets upload status "2" and the service's description,
                    // and the async record stays in place.
                    redConfirmBill.set("uploadstatus", "2");
                    redConfirmBill.set("failreason", response.getDescription());
                }
                ImcSaveServiceHelper.save(redConfirmBill);
            }catch (Exception e){
                tx.markRollback();
                LOGGER.error("queryRedConfirmUploadResultError"+e.getMessage(),e);
            }
        }
        return response;
    }
}
