/*
 * Checks selected vehicle invoice rows on a list before batch actions. issue loads the rows,
 * requires one org and no mix of all-electronic with tax-control types, checks machine numbers
 * when any row is a paper vehicle invoice, then opens the batch dialog with the selected ids.
 * checkSelectedRowsPermission loads org and type for each row, throws at the first row whose org
 * lacks the permission, and for cancel, print and download lets showNoSupportTip judge each row.
 */
package kd.imc.sim.formplugin.vehicle.control;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;

public class VehicleIssueControl {

    /**
     * These four all-electronic type codes put a row in the "alle" group; every other type counts
     * as "tax".
     */
    private static final ImmutableSet<String> jspEquipmentNos = ImmutableSet.of(
            InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode(),
            InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode(),
            InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode(),
            InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode());

    /**
     * Unlike checkSelectedRowsPermission, this does not return early on an empty selection.
     */
    public static void issue(AbstractListPlugin listPlugin) {
        BillList billList = listPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        //判断是否都是同一组织
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "salertaxno,invoicetype,jqbh,orgid",
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
        HashSet<Long> orgSet = new HashSet<>();

        // The sets keep distinct values, so a size above 1 means a mix: one all-electronic vehicle
        // row with one paper vehicle row gives {"alle","tax"} and throws.
        HashSet<String> invoiceTypes = new HashSet<>();
        for (DynamicObject inv : invoiceArray) {
            String invoiceType = inv.getString("invoicetype");
            if (jspEquipmentNos.contains(invoiceType)) {
                invoiceTypes.add("alle");
            } else {
                invoiceTypes.add("tax");
            }
            orgSet.add(DynamicObjectUtil.getDynamicObjectLongValue(inv.getDynamicObject("orgid")));
        }
        // The org check runs first, so mixed orgs are reported before mixed invoice types.
        if (orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择同一个组织的数据", "VehicleIssueControl_1", "imc-sim-service"));
        }
        if (invoiceTypes.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("税控发票和数电票不支持同时提交开票。", "VehicleIssueControl_2", "imc-sim-service"));
        }
        // Any row of the paper vehicle type makes the machine-number check run. The group check
        // does not make all rows the same type. The selection is assumed to be non-empty.
        if (Arrays.stream(invoiceArray).anyMatch(inv -> InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(inv.getString("invoicetype")))) {
            // The whole loaded array is passed, not only the paper vehicle rows.
            EquipmentHelper.checkIssueJQBH(invoiceArray);
        }

        Map<String, Object> map = new HashMap<String, Object>(4);
        // The dialog receives the primary keys, not the loaded objects.
        map.put("ids", selectedRows.getPrimaryKeyValues());
        ViewUtil.openDialog(listPlugin, map, "sim_vehicle_invoice_batch", "sim_vehicle_invoice_batch");
    }


    /**
     * 批量操作前，检查勾选机动车发票行是否有对应的操作权限
     *
     * @param formPlugin
     * @param permission 权限
     */
    public static void checkSelectedRowsPermission(AbstractFormPlugin formPlugin, ImcPermItemEnum permission) {
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection returns without loading anything or throwing.
        if (selectedRows.size() == 0) {
            return;
        }
        String fields = String.join(",", "orgid", "invoicetype");
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", fields,
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
        for (DynamicObject invoice : invoiceArray) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
            // Stops at the first row failing the org check; the message names that row's org and
            // the permission's description.
            if (!PermissionHelper.checkOrgPermission(formPlugin, permission, orgId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "VehicleIssueControl_0", "imc-sim-service"), invoice.getDynamicObject("orgid").getString("name"), permission.getDescription()));
            }
            // At most one of these three permission checks can match, and the tip logic runs for
            // every row that passed the org check.
            if (ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE == permission) {
                VehicleInvoiceValidUtil.showNoSupportTip(invoice, ResManager.loadKDString("作废", "VehicleIssueControl_5", "imc-sim-service"), formPlugin);
            }
            if (ImcPermItemEnum.INVOICE_PRINT == permission) {
                VehicleInvoiceValidUtil.showNoSupportTip(invoice, ResManager.loadKDString("打印", "VehicleIssueControl_6", "imc-sim-service"),
                        formPlugin);
            }
            if (ImcPermItemEnum.BTN_DOWNLOAD == permission) {
                VehicleInvoiceValidUtil.showNoSupportTip(invoice, ResManager.loadKDString("下载", "VehicleIssueControl_8", "imc-sim-service"),
                        formPlugin);
            }
        }
    }

}
