/* Replacement for the sibling base-data module's split request (not available here): a bill to split into invoices. */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A (merged) bill to split into invoices.
 */
public class SplitRequestDTO {

    private DynamicObject bill;

    /**
     * The split rule (bdm_split_rule) when the bill names one that is not built in.
     */
    private DynamicObject ruleObj;

    /**
     * The most an invoice carries, by invoice type; null for the device's limits.
     */
    private LimitAmountsDTO limitAmounts;

    /**
     * The number of invoices asked for.
     */
    private int num;

    /**
     * True when exactly num invoices are to be made.
     */
    private Boolean fixedNumber;

    /**
     * The batch number of the invoices by the bill's number.
     */
    private Map<String, String> billNoMap;

    /**
     * The quantity of all rows of the bill.
     */
    private BigDecimal totalBillNum;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    public LimitAmountsDTO getLimitAmounts() {
        return limitAmounts;
    }

    public void setLimitAmounts(LimitAmountsDTO limitAmounts) {
        this.limitAmounts = limitAmounts;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public Boolean getFixedNumber() {
        return fixedNumber;
    }

    public void setTotalBillNum(BigDecimal totalBillNum) {
        this.totalBillNum = totalBillNum;
    }
}
