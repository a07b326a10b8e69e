/*
 * Contract each source-system implementation fulfils for the bill center: fetching bills, updating
 * open-invoice status, pushing callbacks, and producing QR-code parameters. The handler
 * instantiates implementations through a no-argument constructor.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface ExternalSystemsDataService {

    List<BillVo> getData(JSONObject paramObject);

    void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo);

    void dealPushCallBackStatusToFrontSystem(JSONObject paramObject);

    String dealGetQrCodeMethod(JSONObject paramObject);

    /**
     * By default, delegates the failed-invoice check to a new BillCenterInvoiceCommonService each
     * call; implementations may override it.
     */
    default boolean invociceFailCallBack(DynamicObject dynamicObject){
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        return billCenterInvoiceCommonService.dealCheckInvoicedFailMethod(dynamicObject);
    }
}
