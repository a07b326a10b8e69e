/*
 * Validation helpers for editing invoice request bills that return localized error text instead of
 * stopping the edit. checkInfoCode compares one pair of codes. checkNormalRedReasonInfo walks a
 * batch of bills and either collects one message per failing bill or, when asked, throws on the
 * first failure.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单编辑时的校验
 */
public class OriginalBillFormEditUtil {

    /**
     * 校验发票的红字信息表编号与开票申请单上填写的是否一致
     *
     * @param infoCode         发票上的红字信息表编号
     * @param billNo           单据编号
     * @param infoCodeFromBill 开票申请单上的红字信息表编号，为空时不校验
     * @param orgId            组织
     * @return 错误信息，通过时为空
     */
    public static String checkInfoCode(String infoCode, String billNo, String infoCodeFromBill, long orgId) {
        // A blank bill-side code turns the check off; otherwise any mismatch, including a null
        // invoice-side code, produces the message.
        if (StringUtils.isNotBlank(infoCodeFromBill) && !infoCodeFromBill.equals(infoCode)) {
            return String.format(ResManager.loadKDString("单据编号[%1$s]的红字信息表编号[%2$s]与单据上的[%3$s]不一致",
                    "OriginalBillFormEditUtil_0", "imc-sim-service"), billNo, infoCode, infoCodeFromBill);
        }
        return "";
    }

    /**
     * 校验负数普票的冲红信息：原蓝票种类、冲红原因（1 至 4），checkIssueTime 时还须有原蓝票开票日期
     *
     * @param bills          开票申请单
     * @param checkIssueTime 是否校验原蓝票开票日期
     * @param isThrow        为 true 时遇到第一个错误即抛出
     * @return 错误信息，单据编号写在“[]”中
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, boolean checkIssueTime, boolean isThrow) {
        CheckResult checkResult = new CheckResult();
        // Each bill yields at most one message: the checks run in order and the first failure
        // wins. A bill missing both the blue invoice type and the red reason reports only the
        // type.
        for (DynamicObject bill : bills) {
            String message = null;
            if (StringUtils.isBlank(bill.getString("blueinvoicetype"))) {
                message = ResManager.loadKDString("单据编号[%s]请填写原蓝票种类", "OriginalBillFormEditUtil_1", "imc-sim-service");
            } else if (!RedReasonEnum.getAllTypeCode().contains(bill.getString("redreason"))) {
                message = ResManager.loadKDString("单据编号[%s]请填写正确的冲红原因", "OriginalBillFormEditUtil_2", "imc-sim-service");
            } else if (checkIssueTime && bill.get("originalissuetime") == null) {
                message = ResManager.loadKDString("单据编号[%s]请填写原蓝票开票日期", "OriginalBillFormEditUtil_3", "imc-sim-service");
            }
            if (message != null) {
                // The bill number fills the single %s only after a message has been chosen.
                message = String.format(message, bill.getString("billno"));
                if (isThrow) {
                    // With isThrow set, the loop stops at the first bad bill and later bills go
                    // unchecked. Otherwise every bill is checked and the messages are collected in
                    // bill order.
                    throw new KDBizException(message);
                }
                checkResult.getErrMsgList().add(message);
            }
        }
        return checkResult;
    }
}
