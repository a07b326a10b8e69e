/*
 * Validates a BillVo held for the service's lifetime through chainable checks. Each check returns
 * this, so calls can be written one after another. The first failing check stops the chain with a
 * MsgException carrying an error code and a localized message. Checks run only when called, in the
 * caller's order.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 单据基本信息校验，每项校验不通过时抛出 MsgException（错误码、提示）
 */
public class CheckBillService {

    /**
     * The regex is anchored, so the whole number must be digits, ASCII letters, underscores or
     * hyphens; a space or a dot fails.
     */
    private static final String BILL_NO_REG = "^[0-9a-zA-Z_\\-]+$";

    private final BillVo bill;

    public CheckBillService(BillVo bill) {
        this.bill = bill;
    }

    /**
     * 单据编号必填，最长50个字符，只能包含数字、字母、下划线和中划线
     */
    public CheckBillService checkBillNO() {
        String billNo = bill.getBillNo();
        if (StringUtils.isBlank(billNo)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    ResManager.loadKDString("单据编号不能为空", "CheckBillService_0", "imc-sim-service"));
        }
        // Length counts Java chars, so a 51-character number fails even when it matches the
        // pattern.
        if (billNo.length() > 50 || !billNo.matches(BILL_NO_REG)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%s]不合法，最长50个字符，只能包含数字、字母、下划线和中划线", "CheckBillService_1", "imc-sim-service"), billNo));
        }
        return this;
    }

    /**
     * 发票种类必填且须为已知的发票种类
     */
    public CheckBillService checkInvoiceType(BillCheckProcessDto process) {
        // A type is valid only if InvoiceType returns a non-blank description for it.
        if (StringUtils.isBlank(InvoiceType.getDescription(bill.getInvoiceType()))) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%1$s]发票种类[%2$s]不正确", "CheckBillService_2", "imc-sim-service"), bill.getBillNo(), bill.getInvoiceType()));
        }
        return this;
    }

    /**
     * 合计金额必填
     */
    public CheckBillService checkTotalAmount() {
        // Only null fails; zero or negative totals pass this check.
        if (bill.getTotalAmount() == null) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%s]合计金额不能为空", "CheckBillService_3", "imc-sim-service"), bill.getBillNo()));
        }
        return this;
    }

    /**
     * 购方性质只能为 0 企业、1 个人、2 事业单位
     */
    public CheckBillService checkBuyerProperty() {
        int buyerProperty = bill.getBuyerProperty();
        // Values outside 0 to 2, such as 3 or -1, fail with the buyer error code rather than the
        // bill error code used by the other checks.
        if (buyerProperty < 0 || buyerProperty > 2) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%1$s]购方性质[%2$s]不正确，只能为0企业、1个人、2事业单位", "CheckBillService_4", "imc-sim-service"),
                    bill.getBillNo(), buyerProperty));
        }
        return this;
    }
}
