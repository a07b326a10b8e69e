/*
 * Shared static helpers for the split services: header defaults for a new invoice, copying a
 * source's other entry collections, and reading device limits as a map.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 拆分服务的公共部分
 */
public abstract class AbstractBillSplitServiceImpl {

    /**
     * 新拆出的待开发票的表头默认值：待开具、正常状态、创建时间
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("createtime", new Date());
    }

    /**
     * 复制来源单据除 excludedEntries 外的分录（附加信息、特殊业务明细等），目标分录先清空，复制的行为新行
     */
    public static void copyOtherEntry(DynamicObject source, DynamicObject target, Set<String> excludedEntries) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            // Entries are matched by name, so each copied entry must exist on the target under the
            // same name.
            if (property instanceof EntryProp && !excludedEntries.contains(property.getName())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                // Clearing first means a repeated copy replaces the target rows rather than
                // appending duplicates.
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(property.getName())) {
                    DynamicObjectUtil.copyDynamicObject(row, rows.addNew());
                }
            }
        }
    }

    /**
     * 设备各发票种类的单张发票不含税限额（发票种类到限额），没有限额时为空
     */
    public static Map<String, BigDecimal> getLimitMap(LimitAmountsDTO limitAmounts) {
        // A null DTO gives an empty map, so callers can look up any invoice type without a null
        // check.
        return limitAmounts == null ? new HashMap<>(0) : limitAmounts.getLimitAmounts();
    }
}
