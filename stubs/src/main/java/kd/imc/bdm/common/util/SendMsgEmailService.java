/*
 * Stand-in for the mail service reached through the sibling module (a server not available here): each message
 * sent lands in the store entity "mail_outbox" with its address, subject, body (the template's text with the
 * numbers of the red confirmations) and the names of its attachments (one per red confirmation). An address
 * without "@" is refused.
 */
package kd.imc.bdm.common.util;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * Mails of the invoicing module.
 */
public class SendMsgEmailService {

    /**
     * Mails the red confirmations to the address with the template (bdm_mail_redconfirm) of the id and the title.
     */
    public static MsgResponse redConfirmBillEmailOneDefaultOrBySelf(List<DynamicObject> redConfirmBills, String mail,
                                                                    String mailSettingId, String title) {
        MsgResponse response = new MsgResponse();
        if (mail == null || !mail.contains("@")) {
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(String.format(ResManager.loadKDString("邮箱地址%s有误", "SendMsgEmailService_0",
                    "imc-bdm-common"), mail));
            return response;
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(mailSettingId, "bdm_mail_redconfirm");
        String numbers = redConfirmBills.stream().map(bill -> bill.getString("number")).collect(Collectors.joining(","));
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("mail_outbox");
        message.set("address", mail);
        message.set("subject", title);
        message.set("body", (template == null ? "" : template.getString("content")) + numbers);
        message.set("attachments", redConfirmBills.stream().map(bill -> bill.getString("number") + ".pdf")
                .collect(Collectors.joining(";")));
        message.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {message});
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        return response;
    }
}
