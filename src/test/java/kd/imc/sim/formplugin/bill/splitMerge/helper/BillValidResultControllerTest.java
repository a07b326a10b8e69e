/*
 * Drives the bill-validation controller inside a HostRun sandbox seeded with the "workbench" data
 * set. Each step calls a controller method by class and method name with JSON arguments, then
 * reads the stored entities back. The first test covers three cases: a re-pushed bill with nothing
 * issued, an id lookup that must match the organisation as well as the bill number, and a bill
 * whose invoices are all issued. The second test covers pending invoices, a refusal when
 * autoInvoice is 0, re-queuing when it is 1, and a bill held by an imc_cache entry.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.imc.sim.testsupport.HostRun;

/** SM3: a bill pushed again by the open API replaces, re-queues or is refused against the stored one. */
class BillValidResultControllerTest {

    private static final String CONTROLLER = "kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController#";

    @TempDir
    Path folder;

    /**
     * Builds an open-API push body for organisation 2001 with a fixed buyer and fixed tax numbers.
     * Only the bill number and the autoInvoice flag vary, and callers change the buyer name with a
     * string replace.
     */
    private static String push(String billNo, int autoInvoice) {
        return "{\"billNo\":\"" + billNo + "\",\"orgId\":2001,\"invoiceType\":\"10xdp\",\"autoInvoice\":" + autoInvoice
                + ",\"buyerName\":\"Buyer One\",\"buyerTaxNo\":\"B1\",\"salerTaxNo\":\"S1\"}";
    }

    @Test
    void aBillWithNothingIssuedGivesItsPlaceAndIdToTheOnePushedAgain() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        ApiResult result = (ApiResult) host.call(CONTROLLER + "handleValidResult", push("B130", 0));
        // Empty data means no bill object is handed back. The table still holds three bills, so
        // the push took the old record's place instead of adding a row.
        assertEquals("", result.getData());
        assertEquals(3, host.read("sim_original_bill").size());
        // the same bill number pushed by another organisation does not take the id
        host.call(CONTROLLER + "setOldPk", "{\"entity\":\"sim_original_bill\",\"billno\":\"B130\",\"orgid\":2002}");
        // The lookup for organisation 2002 leaves the one cache entry alone. The lookup for 2001
        // below passes id 130 to the outcome and empties imc_cache.
        assertEquals(1, host.read("imc_cache").size());
        host.call(CONTROLLER + "setOldPk", "{\"entity\":\"sim_original_bill\",\"billno\":\"B130\",\"orgid\":2001,\"buyername\":\"Buyer Two\"}");
        assertEquals(130L, ((DynamicObject) host.outcome().getArgs().get(0)).getLong("id"));
        assertEquals(0, host.read("imc_cache").size());

        // a bill whose invoices are all issued takes the pushed values, for the caller to save
        host.write("sim_bill_inv_relation", "[{\"id\":1,\"sbillid\":110,\"tbillid\":710}]");
        // The relation from 110 to 710 links bill B110 to an invoice. The returned object carries
        // the pushed buyer name, while stored row 1 still has the old one.
        DynamicObject changed = (DynamicObject) ((ApiResult) host.call(CONTROLLER + "handleValidResult",
                push("B110", 0).replace("Buyer One", "Buyer Two"))).getData();
        assertEquals("Buyer Two", changed.getString("buyername"));
        assertEquals("Buyer One", host.read("sim_original_bill").getJSONObject(1).getString("buyername"));
    }

    @Test
    void pendingInvoicesAreQueuedAgainAndAConfirmedBillWithoutAutoIssueIsRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        host.call("kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper#issueInvoice",
                "[{\"entity\":\"sim_original_bill\",\"id\":100}]", "\"\"", "\"\"", "\"acc1\"", "2", "true", "false");
        assertEquals(0, host.read("mq_issue_queue").size());
        // Issuing bill 100 with the arguments above queues nothing but leaves one relation row for
        // the bill.
        assertEquals(1, ((DynamicObject[]) host.call(CONTROLLER + "loadRelationByBill", "{\"entity\":\"sim_original_bill\",\"id\":100}")).length);

        ApiResult refused = (ApiResult) host.call(CONTROLLER + "handleValidResult", push("B100", 0));
        assertFalse(refused.getSuccess());
        assertTrue(refused.getMessage().contains("B100"));

        ApiResult queued = (ApiResult) host.call(CONTROLLER + "handleValidResult", push("B100", 1));
        assertTrue(queued.getSuccess());
        assertEquals(1, host.read("mq_issue_queue").size());
        JSONObject invoice = host.read("sim_vatinvoice").getJSONObject(1);
        // After the re-queue, stored invoice row 1 carries issuestatus 4.
        assertEquals("4", invoice.getString("issuestatus"));

        // a bill open in the workbench is not taken
        host.write("imc_cache", "[{\"id\":1,\"key\":\"100workbench\",\"value\":\"1002\",\"expiretime\":0}]");
        // A cache key of the bill id plus "workbench" makes the same push fail.
        assertFalse(((ApiResult) host.call(CONTROLLER + "handleValidResult", push("B100", 1))).getSuccess());
    }
}
