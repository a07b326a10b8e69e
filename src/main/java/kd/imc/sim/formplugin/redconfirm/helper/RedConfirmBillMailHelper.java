/*
 * Turns red confirmation bills into saved mail push records and sends red-confirmation emails from
 * those records. addAPushRecord is the shared step: it returns the existing record for a bill, or
 * for a bill in confirm status 02 or 03 it builds one from the org's push setting, a resolved mail
 * address and a mail template, then saves it. The sending paths pick records whose pushtimes
 * contain ",2," and whose pushimm is still 0, increment pushimm in memory, group them through
 * buildSendMap and pass them to sendMailMethod, which saves the records only after a successful
 * send. getRedConfirmBill and deletePushRecord maintain the record table: the first purges records
 * more than three days old and creates records for recent bills, and the second removes records
 * whose bills are no longer in status 02 or 03.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 红字确认单邮件发送 帮助类
 *
 */
public class RedConfirmBillMailHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillMailHelper.class);

    /**
     * 获取红字确认单
     */
    public static void getRedConfirmBill() {
        // Purges records whose uploaddate is at or before now minus three days before the load
        // below. For example, a run at noon on day 10 deletes records uploaded at or before noon
        // on day 7.
        DeleteServiceHelper.delete("sim_confirm_mail_record", new QFilter("uploaddate", "<=", DateUtils.addDay(new Date(), -3)).toArray());
        QFilter confirmStatusFilter = new QFilter("confirmstatus", "=", "02");// 销方确认状态
        // Only status 02 is queried here, although addAPushRecord also accepts 03; all properties
        // are loaded so that later getters find their fields.
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), new QFilter("uploaddate", ">=", DateUtils.addDay(new Date(), -3)).and(confirmStatusFilter).toArray());
        List<String> billNos = Lists.newArrayListWithCapacity(redConfirmBills.length);
        for (DynamicObject redConfirmBill : redConfirmBills) {
            // Each bill has its own try, so a bill that throws, for example on a missing
            // createorg, is logged and the loop goes on with the next bill.
            try {
                // 仅当销方状态是 已确认 且 上传时间在3天内 时 才会生成一条推单记录
                billNos.add(redConfirmBill.getString("billno"));
                // The bill number is added before this call, so the logged list also includes
                // bills for which no record was created.
                addAPushRecord(redConfirmBill);
            } catch (Exception e) {
                LOGGER.error(String.format("查询红字确认单操作报错[%s], 红字确认单编号[%s]", e.getMessage(), redConfirmBill.getString("billno")));
            }
        }
        LOGGER.info(String.format("邮件发送查询红字确认单：[%s]", billNos));
    }

    /**
     * 红字确认单触发即时发送
     *
     * @param redConfirmBill
     */
    public static void sendEmailImm(DynamicObject redConfirmBill) {
        // A null result means the bill is not in status 02 or 03, or no push setting, address or
        // template matched.
        DynamicObject pushRecord = addAPushRecord(redConfirmBill);
        if (pushRecord == null) {
            return;
        }
        // The match needs commas on both sides, so a pushtimes value of ",1,2," qualifies but a
        // bare "2" does not; a pushimm above 0 means an immediate mail was already sent and saved.
        if (!pushRecord.getString("pushtimes").contains(",2,") || pushRecord.getInt("pushimm") != 0) {
            return;
        }
        sendByPushRecord(pushRecord);
    }

    /**
     * 触发即时发送邮件
     *
     * @param pkList 红字确认单id,兼容数据
     */
    public static void sendEmailImm(List<Object> pkList) {
        if (pkList == null || pkList.size() == 0) {
            return;
        }
        // Ids with no matching bill are simply absent from the result.
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), new QFilter("id", "in", pkList).toArray());
        for (DynamicObject redConfirmBill : redConfirmBills) {
            // There is no catch here, so an exception from one bill stops the remaining bills.
            sendEmailImm(redConfirmBill);
        }
    }


    /**
     * 删除邮件推送记录
     *
     * @param redConfirmBillIdList 红字确认单id，兼容数据
     */
    public static void deletePushRecord(List<Object> redConfirmBillIdList) {
        try {
            if (redConfirmBillIdList == null || redConfirmBillIdList.isEmpty()) {
                // 全量删除
                DynamicObject[] pushRecords = BusinessDataServiceHelper.load("sim_confirm_mail_record", PropertieUtil.getAllPropertiesSplitByComma("sim_confirm_mail_record"), new QFilter("1", "=", 1).toArray());
                // A null or empty id list means every record is checked, since the filter "1" = 1
                // matches all rows.
                for (DynamicObject pushRecord : pushRecords) {
                    DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(pushRecord.getLong("redconfirmbillid"), "sim_red_confirm_bill");
                    // The record is kept while its bill is still in status 02 or 03; it is deleted
                    // when the bill is missing or in any other status.
                    if (redConfirmBill != null && (redConfirmBill.getString("confirmstatus").equals("02") || redConfirmBill.getString("confirmstatus").equals("03"))) {
                        continue;
                    }
                    try {
                        // Each deletion is attempted separately and its exception is discarded, so
                        // one failure does not stop the rest.
                        DeleteServiceHelper.delete("sim_confirm_mail_record", new QFilter("id", "=", pushRecord.getPkValue()).toArray());
                    } catch (Exception e) {

                    }
                }
                // Returning here keeps the full scan from falling through to the per-id branch.
                return;
            }
            for (Object billId : redConfirmBillIdList) {
                DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(billId, "sim_red_confirm_bill");
                // Unlike the full scan, an id whose bill cannot be loaded keeps its records here;
                // only loaded bills outside 02 and 03 lose them.
                if (redConfirmBill != null && !redConfirmBill.getString("confirmstatus").equals("02") && !redConfirmBill.getString("confirmstatus").equals("03")) {
                    try {
                        // Deletes every record linked to this bill id.
                        DeleteServiceHelper.delete("sim_confirm_mail_record", new QFilter("redconfirmbillid", "=", billId).toArray());
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, so the caller gets no signal that deletion failed.
            LOGGER.error(String.format("红字确认单推单记录删除出错[%s]", e.getMessage()));
        }
    }


    /**
     * 发送所有即时发送的邮件
     */
    public static void sendAllImmEmail() {
        // Applies the same checks as sendEmailImm in the query, using pushimm = 0 and a LIKE on
        // ",2,"; each record is then sent on its own, so records sharing an address still produce
        // separate mails.
        DynamicObject[] pushRecords = BusinessDataServiceHelper.load("sim_confirm_mail_record", PropertieUtil.getAllPropertiesSplitByComma("sim_confirm_mail_record"), new QFilter("pushimm", "=", 0).and("pushtimes", "like", "%,2,%").toArray());
        for (DynamicObject pushRecord : pushRecords) {
            sendByPushRecord(pushRecord);
        }
    }


    /**
     * 推送配置此条记录的邮件
     *
     * @param pushRecord
     */
    private static void sendByPushRecord(DynamicObject pushRecord) {
        // A new map for each call means grouping only covers the addresses of this single record.
        Map<String, List<DynamicObject>> sendMap = Maps.newHashMapWithExpectedSize(0);
        // The incremented counter reaches the database only through the update after a successful
        // send; after a failed send the stored value stays 0 and the record is picked up again.
        pushRecord.set("pushimm", pushRecord.getInt("pushimm") + 1);
        buildSendMap(pushRecord, sendMap);
        sendMailMethod(sendMap);
    }

    /**
     * 对一条红字确认单，生成一条推单记录
     *
     * @param redConfirmBill
     */
    private static DynamicObject addAPushRecord(DynamicObject redConfirmBill) {
        if (redConfirmBill == null) {
            return null;
        }
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        // Only status 02 or 03 produces a record; every other status returns null without saving.
        if (!"02".equals(confirmStatus) && !"03".equals(confirmStatus)) {//非销方已确认、购方已退票
            return null;
        }
        long redConfirmBillId = redConfirmBill.getLong("id");
        // An existing record is returned as stored, even if the settings it was built from have
        // changed since.
        DynamicObject pushRecord = BusinessDataServiceHelper.loadSingle("sim_confirm_mail_record", PropertieUtil.getAllPropertiesSplitByComma("sim_confirm_mail_record"), new QFilter("redconfirmbillid", "=", redConfirmBillId).toArray());
        if (pushRecord == null) {
            DynamicObject newPushRecord = BusinessDataServiceHelper.newDynamicObject("sim_confirm_mail_record");
            newPushRecord.set("redconfirmbillid", redConfirmBillId);
            newPushRecord.set("uploaddate", redConfirmBill.getDate("uploaddate"));//上传时间
            // createorg is dereferenced directly, so the bill must carry it.
            Long orgId = redConfirmBill.getDynamicObject("createorg").getLong("id");
            // Settings are matched by the org's control strategy and by pushscenario equal to the
            // bill's status.
            DynamicObject pushSettingConfig = checkMailPushSettingConfig(orgId, confirmStatus);
            if (pushSettingConfig == null) {
                LOGGER.info(String.format("邮件发送查询红字确认单未匹配到推送配置：确认单编号[%s]", redConfirmBill.getString("billno")));
                return null;
            } else {
                newPushRecord.set("pushsettingid", pushSettingConfig.getLong("id"));
            }
            newPushRecord.set("pushtimes", pushSettingConfig.getString("pushtimes"));// 推送时机
            newPushRecord.set("pushtimecustom", pushSettingConfig.getString("pushtimecustom"));// 自定义时间
            newPushRecord.set("pushscenario", pushSettingConfig.getString("pushscenario"));// 推送场景
            newPushRecord.set("pushtarge", pushSettingConfig.getString("pushtarge"));// 推送对象
            String mailAddress = getMailAddress(pushSettingConfig, redConfirmBill);
            if (StringUtils.isEmpty(mailAddress)) {
                LOGGER.info(String.format("邮件发送查询红字确认单未匹配到邮箱地址：确认单编号[%s]", redConfirmBill.getString("billno")));
                return null;
            }
            newPushRecord.set("mailaddress", mailAddress);// 邮件地址
            // All four push flags start at 0; the send paths later test pushimm against 0.
            newPushRecord.set("onedaypush", 0);// 一日内推送是否已推送
            newPushRecord.set("twodaypush", 0);// 两日内推送是否已推送
            newPushRecord.set("pushimm", 0);// 即时推送是否已推送
            newPushRecord.set("pushcustom", 0);// 自定义推送是否已推送
            DynamicObject mailTemplateSetting = getRedMailTemplateSetting(orgId, redConfirmBill);// 引用邮件配置-存对应模板配置
            // 待接收方税号 和  申请方名称
            newPushRecord.set("accepttaxno", redConfirmBill.getString("buyertaxno"));
            newPushRecord.set("applyname", redConfirmBill.getString("salername"));
            // For status 03 the acceptor tax number and applicant name switch to the seller tax
            // number and buyer name, and the template lookup runs again with the same org and
            // bill.
            if ("03".equals(confirmStatus)) {//如果是购方已退票
                newPushRecord.set("accepttaxno", redConfirmBill.getString("salertaxno"));
                newPushRecord.set("applyname", redConfirmBill.getString("buyername"));
                mailTemplateSetting = getRedMailTemplateSetting(orgId, redConfirmBill);// 引用邮件配置-存对应模板配置
            }
            if (mailTemplateSetting == null) {
                LOGGER.info(String.format("邮件发送查询红字确认单未匹配到邮箱样板配置：确认单编号[%s]", redConfirmBill.getString("billno")));
                return null;
            } else {
                newPushRecord.set("mailsettingid", mailTemplateSetting.getLong("id"));
            }
            // The record is saved only after setting, address and template all matched; every
            // earlier null return saves nothing, so the next call tries again.
            ImcSaveServiceHelper.save(newPushRecord);   //保存一条推送记录
            return newPushRecord;
        }
        return pushRecord;
    }


    /**
     * @param pushSettingConfig 一条匹配成功的邮件推送配置
     * @param redConfirmBill    一条红字确认单
     * @return String 对应的邮箱地址
     */
    private static String getMailAddress(DynamicObject pushSettingConfig, DynamicObject redConfirmBill) {
        // Entries are tried in order and the first non-empty address wins. For example, with
        // entries of type 2 then 1, an empty buyerredemail moves on to the invoice title lookup.
        DynamicObjectCollection mailSetting = pushSettingConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : mailSetting) {
            String mailType = dynamicObject.getString("mailtype");
            switch (mailType) {
                case "1":
                    QFilter qFilter = ImcBaseDataHelper.getInvTitleFilter(redConfirmBill.getDynamicObject("createorg").getLong("id"));
                    // Type 1 looks up the invoice title under the org filter with the bill's buyer
                    // tax number and buyer name.
                    DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true), qFilter.and("taxno", "=", redConfirmBill.getString("buyertaxno")).and("name", "=", redConfirmBill.getString("buyername")).toArray());
                    // With no matching title, the loop moves on to the next entry.
                    if (title == null) {
                        continue;
                    }
                    DynamicObjectCollection items = title.getDynamicObjectCollection("items");
                    for (DynamicObject item : items) {
                        // Only an item marked default with a non-empty red email counts; otherwise
                        // the break below moves on to the next entry.
                        if ("1".equals(item.getString("isdefault")) && StringUtils.isNotEmpty(item.getString("itemredemail"))) {
                            return item.getString("itemredemail");
                        }
                    }
                    break;
                case "2":
                    // Type 2 uses the buyer red email stored on the bill itself.
                    if (StringUtils.isNotEmpty(redConfirmBill.getString("buyerredemail"))) {
                        return redConfirmBill.getString("buyerredemail");
                    }
                    break;
                case "3":
                    // 获取对应正票的买方邮箱信息
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "buyeremail", new QFilter("invoiceno", "=", redConfirmBill.getString("originalinvoiceno")).and("invoicecode", "=", redConfirmBill.getString("originalinvoicecode")).toArray());
                    // Type 3 finds the original invoice by number and code and uses its buyer
                    // email.
                    if (invoice != null && StringUtils.isNotEmpty(invoice.getString("buyeremail"))) {
                        return invoice.getString("buyeremail");
                    }
                    break;
                default:
            }
        }
        // The empty string is what addAPushRecord treats as no address found.
        return "";
    }

    /**
     * @param orgId 开票组织id
     * @return 一条按管控策略匹配成功的红字确认单邮件推送配置
     */
    private static DynamicObject checkMailPushSettingConfig(Long orgId, String confirmStatus) {
        // A bill in status 02 only matches settings whose pushscenario is 02, and likewise for 03.
        QFilter qFilter = ImcBaseDataHelper.getRedConfirmBillMailSettingFilter(orgId).and("pushscenario", "=", confirmStatus);
        LOGGER.info(String.format("查询配置id[%s],管控策略过滤条件[%s]", orgId, qFilter));
        return MailSettingHelper.getSettingByCtrlStrategy("bdm_red_mail_push_setting", qFilter);
    }

    /**
     * 获取红字确认单邮件模板配置
     */
    private static DynamicObject getRedMailTemplateSetting(Long orgId, DynamicObject redConfirmBill) {
        // 使用管控策略获取邮件模板信息
        QFilter qFilter = ImcBaseDataHelper.getBdmMailRedConfirmFilter(orgId).and("number", "!=", "RYZYXSZ01_s");
        // The strategy match excludes the template numbered RYZYXSZ01_s, which is used only as the
        // enabled fallback below.
        DynamicObject dynamicObject = MailSettingHelper.getSettingByCtrlStrategy("bdm_mail_redconfirm", qFilter, redConfirmBill);
        if (dynamicObject != null) {
            // 使用匹配到的管控策略的数据
            return dynamicObject;
        }
        // 使用取默认模板
        return BusinessDataServiceHelper.loadSingle("bdm_mail_redconfirm", PropertieUtil.getAllPropertiesSplitByComma("bdm_mail_redconfirm", true),
                new QFilter("enable", "=", MailSettingConstant.Status.ENABLE.getValue()).and("number", "=", "RYZYXSZ01_s").toArray());
    }

    /**
     * 构造 邮箱地址*模板配置id*接收方税号*推送对象 -> [推送记录1,推送记录2,...]
     *
     * @param pushRecord
     * @param sendMap
     */
    public static void buildSendMap(DynamicObject pushRecord, Map<String, List<DynamicObject>> sendMap) {
        String mailAddress = pushRecord.getString("mailaddress");
        // The address field may hold several addresses separated by semicolons, and each one gets
        // its own map entry.
        String[] mails = mailAddress.split(";");
        for (String mail : mails) {
            String mapKey = mail + "*" + pushRecord.getString("mailsettingid") + "*" + pushRecord.getString("accepttaxno") + "*" + pushRecord.getString("pushtarge");
            // The default list is created for a new key and then stored by put, so later records
            // with the same key append to that list.
            List<DynamicObject> currentList = sendMap.getOrDefault(mapKey, Lists.newArrayListWithCapacity(1));
            currentList.add(pushRecord);
            sendMap.put(mapKey, currentList);
        }
    }

    /**
     * 发送邮件并回写
     */
    public static void sendMailMethod(Map<String, List<DynamicObject>> sendMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : sendMap.entrySet()) {
            try {
                // Only the address and template id are read back; the other two key parts only
                // keep groups apart.
                String[] strings = entry.getKey().split("\\*");
                String mail = strings[0];// 邮箱地址
                String mailSettingId = strings[1];// 模板配置id
                List<DynamicObject> redConfirmBills = Lists.newArrayListWithCapacity(entry.getValue().size());
                for (DynamicObject pushRecord : entry.getValue()) {
                    // Each record's bill is loaded fresh, and the mail is built from these bills.
                    DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(pushRecord.getLong("redconfirmbillid"), "sim_red_confirm_bill");
                    redConfirmBills.add(redConfirmBill);
                }
                // 构造邮件标题
                String emailTitle = String.format(ResManager.loadKDString("您有一张来自【%s】的红字确认单，请及时处理", "RedConfirmMailPushTask_0", "imc-sim-formplugin"), entry.getValue().get(0).getString("applyname"));//申请方名称
                // The title uses the applicant name of the first record in the group.
                MsgResponse msgResponse = SendMsgEmailService.redConfirmBillEmailOneDefaultOrBySelf(redConfirmBills, mail, mailSettingId, emailTitle);
                // A response with error code "0000" counts as success, and only then are all of
                // the group's records saved, including their incremented pushimm.
                if (msgResponse != null && "0000".equals(msgResponse.getErrorCode())) {
                    LOGGER.info(String.format("红字确认单邮件发送成功，推送邮件[%s]，推送红字确认单[%s]", mail, redConfirmBills));
                    ImcSaveServiceHelper.update(entry.getValue());
                } else {
                    LOGGER.info(String.format("红字确认单邮件发送失败，推送邮件[%s]，推送红字确认单[%s]", mail, redConfirmBills));
                }
            } catch (Exception e) {
                // An exception in one group is logged and the loop goes on to the next group.
                LOGGER.info(String.format("红字确认单邮件发送异常，异常KEY[%s]，异常原因[%s]", entry.getKey(), e.getMessage()));
            }
        }
    }
}
