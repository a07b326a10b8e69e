/*
 * Calls VehicleIssueControl on list views of the vehicle scenario with chosen rows selected. It
 * checks the batch dialog that opens, the tips that are shown and the KDBizException messages that
 * refuse mixed or unpermitted selections. The refusal texts are compared word for word, so any
 * change to their wording breaks these tests.
 */
package kd.imc.sim.formplugin.vehicle.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IH14 and IH15: batch issuing of the selected vehicle invoices, and the org permission guard. */
class VehicleIssueControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.vehicle.control.VehicleIssueControl#";

    @TempDir
    Path folder;

    /**
     * Builds the same list-view JSON as HostRun.list does for this form; the caller joins the ids
     * with commas.
     */
    private static String list(String selected) {
        return "{\"form\":\"sim_vatinvoice_vehicles\",\"selectedRows\":[" + selected + "]}";
    }

    /**
     * HostRun.call rethrows the called method's own exception, so the business exception arrives
     * unwrapped and its message can be compared directly.
     */
    private static String refusal(HostRun host, String method, String... args) {
        return assertThrows(KDBizException.class, () -> host.call(CONTROL + method, args)).getMessage();
    }

    @Test
    void issueOpensTheBatchDialogForOneOrgAndOneKindOfInvoice() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // Rows 8001 and 8002 pass every guard, so the only record is the batch form, opened with
        // their ids and a callback of the same name.
        host.call(CONTROL + "issue", list("8001,8002"));
        assertEquals(List.of("form sim_vehicle_invoice_batch {\"ids\":[8001,8002]} callback sim_vehicle_invoice_batch"),
                host.outcome().getViews().get(0).getRecords());

        // Each refusal pairs 8001 with one row that breaks a single rule: 8004 is another org,
        // 8003 another kind of invoice, and 8005 a device not registered to the seller.
        assertEquals("请选择同一个组织的数据", refusal(host, "issue", list("8001,8004")));
        assertEquals("税控发票和数电票不支持同时提交开票。", refusal(host, "issue", list("8001,8003")));
        assertEquals("设备669999999999不是销方91110000MA01ABCD1X的开票设备", refusal(host, "issue", list("8001,8005")));
    }

    @Test
    void rowsOfTheUsersOrgPassAndAnotherOrgStopsTheAction() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // An unsupported action on a mixed selection gives a tip rather than an exception.
        // outcome() holds only the last run, so each assertion sees only its own call's records.
        host.call(CONTROL + "checkSelectedRowsPermission", list("8001,8003"), "\"INVOICE_PRINT\"");
        assertEquals(List.of("tip: 全电发票（机动车销售统一发票）不支持打印"), host.outcome().getViews().get(0).getRecords());
        host.call(CONTROL + "checkSelectedRowsPermission", list("8001,8003"), "\"BTN_DOWNLOAD\"");
        assertEquals(List.of("tip: 机动车销售统一发票不支持下载"), host.outcome().getViews().get(0).getRecords());

        // Row 8004 lies outside the orgs the default settings permit, so cancelling is refused.
        assertEquals("您没有另一组织组织的作废权限，请重新选择数据",
                refusal(host, "checkSelectedRowsPermission", list("8001,8004"), "\"IMC_SIM_CANCEL_INVOICE\""));
        // Rewrites the settings so the permitted orgs include 2002. The next call's only check is
        // that it no longer throws.
        host.write("settings", "{\"userId\": 1001, \"orgId\": 2001, \"permOrgIds\": [2001, 2002]}");
        host.call(CONTROL + "checkSelectedRowsPermission", list("8001,8004"), "\"IMC_SIM_CANCEL_INVOICE\"");
    }
}
