/*
 * Holds the error messages collected by bill checks; callers add to the returned list directly,
 * and an empty list means no errors.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;

/**
 * 开票申请单校验结果：错误信息，单据编号写在“[]”中
 */
public class CheckResult {

    private final ArrayList<String> errMsgList = new ArrayList<>();

    public ArrayList<String> getErrMsgList() {
        return errMsgList;
    }
}
