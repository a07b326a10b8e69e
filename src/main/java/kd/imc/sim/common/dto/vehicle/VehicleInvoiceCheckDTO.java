/*
 * Holds the overall result of checking an import of vehicle invoices: where the rows came from,
 * whether every check passed, and the set of tax-disk equipment numbers that rows are compared
 * against.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.Set;

/**
 * 机动车发票导入的整体校验信息：数据来源、是否全部通过、本组织维护的金税盘设备编号
 */
public class VehicleInvoiceCheckDTO {

    /**
     * 数据来源，ISSUE 为导入待开票数据
     */
    public enum From {
        ISSUE
    }

    private From from;

    /**
     * Starts as true, so the import counts as passed unless a check calls the setter with false.
     */
    private boolean checkSuccess = true;

    private Set<String> jspEquipmentNoSet;

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }
}
