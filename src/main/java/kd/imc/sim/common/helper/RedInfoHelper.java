/*
 * Static helpers for red-letter information forms. One writes the localized deducted or
 * not-deducted text into the form model's describe field. One builds a serial number from a device
 * number and the current time. One finds the organization whose enterprise-info number equals a
 * tax number.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 红字信息表处理
 */
public class RedInfoHelper {

    /**
     * 红字信息表的说明行（describe）：已抵扣或未抵扣
     */
    public static void initDescribe(AbstractFormPlugin plugin, boolean isDeduction) {
        plugin.getView().getModel().setValue("describe", isDeduction
                ? ResManager.loadKDString("已抵扣", "RedInfoHelper_0", "imc-sim-service")
                : ResManager.loadKDString("未抵扣", "RedInfoHelper_1", "imc-sim-service"));
    }

    /**
     * 红字信息表流水号：设备编号加申请时间（yyMMddHHmmss）；没有设备编号时为空
     */
    public static String generateRedInfoSerialNo(String jqbh) {
        // The timestamp always adds 12 digits, so the serial number is the device number's length
        // plus 12; a blank device number returns the empty string, not a bare timestamp.
        return StringUtils.isBlank(jqbh) ? "" : jqbh + DateUtils.format(new Date(), "yyMMddHHmmss");
    }

    /**
     * 税号所属的组织id，没有时为0
     */
    public static long getTaxOrgId(String taxNo) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray());
        // Zero stands for "no organization" because queryOne gives null when nothing matches.
        return org == null ? 0L : org.getLong("id");
    }
}
