/*
 * Keeps the flattened wide table sim_vatinvoice_wide in step with invoices. addInvoiceToWide
 * rebuilds all of an invoice's rows by deleting them and inserting one row per item, with item id
 * as row id and invoiceid pointing back to the invoice. dealWideInvoiceOccupyStatus copies each
 * invoice's occupystatus onto all of its rows. isWideTable reads a per-seller switch from
 * configuration to decide whether the wide table is queried.
 */
package kd.imc.sim.common.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票宽表服务。宽表每行是一条发票明细连同其发票表头字段（invoiceid 为发票id，id 为明细id），
 * 供负数单匹配蓝票时按明细直接查询；发票表头变化时同步到宽表。
 */
public class WideInvoiceSevice {

    private static final Log LOGGER = LogFactory.getLog(WideInvoiceSevice.class);

    /**
     * 发票宽表实体标识
     */
    public static final String WIDE_INVOICE = "sim_vatinvoice_wide";

    /**
     * 宽表开关的参数类型；参数键为销方税号，值为 1 时该税号匹配蓝票查询宽表
     */
    private static final String CONFIG_TYPE = "sim_wide_invoice";

    /**
     * 销方税号是否启用宽表查询，未配置时不启用
     */
    public static boolean isWideTable(String salerTaxNo) {
        // Only the exact value "1" enables it; any other configured value counts as off.
        return "1".equals(ImcConfigUtil.getValue(CONFIG_TYPE, salerTaxNo));
    }

    /**
     * 把一张发票的占用状态同步到宽表
     */
    public static void dealOneWideInvoiceOccupyStatus(DynamicObject invoice) {
        dealWideInvoiceOccupyStatus(Collections.singletonList(invoice));
    }

    /**
     * 把发票的占用状态（occupystatus）同步到这些发票在宽表中的全部明细行
     */
    public static void dealWideInvoiceOccupyStatus(List<DynamicObject> invoices) {
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        // The map is keyed by invoice id; if the list holds the same id twice, the later status
        // wins.
        Map<Long, String> occupyStatusMap = new HashMap<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            occupyStatusMap.put(invoice.getLong("id"), invoice.getString("occupystatus"));
        }
        // Only invoiceid and occupystatus are loaded, which is all the update needs. Invoices that
        // have no wide rows are simply not matched.
        DynamicObject[] wideRows = BusinessDataServiceHelper.load(WIDE_INVOICE, "invoiceid,occupystatus",
                new QFilter("invoiceid", "in", occupyStatusMap.keySet()).toArray());
        if (wideRows.length == 0) {
            return;
        }
        for (DynamicObject wideRow : wideRows) {
            // Each row takes the status of its own invoice, looked up through invoiceid.
            wideRow.set("occupystatus", occupyStatusMap.get(wideRow.getLong("invoiceid")));
        }
        SaveServiceHelper.update(wideRows);
        LOGGER.info("wide invoice occupystatus synced, invoices:{}, rows:{}", occupyStatusMap.size(), wideRows.length);
    }

    /**
     * 发票写入宽表：每条明细一行，表头字段与明细字段并列，已有的该发票宽表行先删除
     */
    public static void addInvoiceToWide(DynamicObject invoice) {
        // Existing rows are deleted first, so adding an invoice again creates no duplicates and
        // rows for removed items disappear.
        DeleteServiceHelper.delete(WIDE_INVOICE, new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // An invoice without items ends with its old rows deleted and an empty array passed to
        // save.
        DynamicObject[] wideRows = new DynamicObject[items.size()];
        for (int i = 0; i < items.size(); i++) {
            DynamicObject wideRow = BusinessDataServiceHelper.newDynamicObject(WIDE_INVOICE);
            // The header is copied before the item, so an item field with the same key overwrites
            // the header value. id and invoiceid are set last because both copies would otherwise
            // leave a copied id in the row.
            copyValues(invoice, wideRow);
            copyValues(items.get(i), wideRow);
            wideRow.set("id", items.get(i).getPkValue());
            wideRow.set("invoiceid", invoice.getPkValue());
            wideRows[i] = wideRow;
        }
        SaveServiceHelper.save(wideRows);
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValueMap().entrySet()) {
            // Collection values such as the header's items are skipped, because a wide row is
            // flat.
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                target.set(value.getKey(), value.getValue());
            }
        }
    }
}
