/*
 * Tests the batch-issue control on the "issuing" data set. checkSelectData validates a selection,
 * and chained with the batch methods it queues invoices and vehicle invoices into mq_issue_queue.
 * It refuses issued invoices, reissue of invoices that are not void, and invoices with an async
 * issue in progress. checkAsyncInvoiceIssuing then resets a stuck all-e invoice.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IC1: the selection is checked and the invoices queued for issuing; a stuck all-e invoice is repaired. */
class BatchInvoiceControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl#";

    @TempDir
    Path folder;

    /**
     * Finds the stored row with the id; orElseThrow throws NoSuchElementException when none
     * matches.
     */
    private static JSONObject byId(JSONArray records, long id) {
        return records.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    @Test
    void checkedSelectionIsQueuedForIssuing() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        String invoices = "[{\"entity\":\"sim_vatinvoice\",\"id\":701},{\"entity\":\"sim_vatinvoice\",\"id\":702}]";
        // Each group after "--" calls another method in the same run: first doBatchInvoice with
        // JQ01 and T1 for invoices 701 and 702, then doBatchVehicleInvoice with account acc1 for
        // vehicle invoice 801.
        Object type = host.call(CONTROL + "checkSelectData", invoices, "true", "--", "#doBatchInvoice", "\"JQ01\"", "\"T1\"", invoices,
                "--", "#doBatchVehicleInvoice", "\"JQ01\"", "\"acc1\"", "[{\"entity\":\"sim_vatinvoice_vehicles\",\"id\":801}]");
        assertTrue(host.output().contains("result: \"\""), host.output());
        JSONArray queue = host.read("mq_issue_queue");
        // Three messages are queued: two for the invoices, which share one batch value, and one
        // for the vehicle invoice.
        assertEquals(3, queue.size());
        assertEquals(queue.getJSONObject(0).getString("batch"), queue.getJSONObject(1).getString("batch"));
        JSONObject queued = byId(host.read("sim_vatinvoice"), 701);
        assertEquals("4", queued.getString("issuestatus"));
        assertEquals("2", queued.getString("issuesource"));
        // After queueing, the invoice has issuestatus 4, issuesource 2 and an empty terminalno.
        assertEquals("", queued.getString("terminalno"));
        JSONObject vehicle = host.read("sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals("acc1", vehicle.getString("account"));
        assertEquals("", vehicle.getString("result"));
        assertEquals("sim_vatinvoice_vehicles", queue.getJSONObject(2).getString("entity"));
    }

    @Test
    void issuedOrNotVoidInvoicesAreRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        KDBizException issued = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "checkSelectData", "[{\"entity\":\"sim_vatinvoice\",\"id\":703}]", "true"));
        assertEquals("单据编号[B703],开票状态是[开票成功]，无法进行开具", issued.getMessage());
        KDBizException notVoid = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "checkSelectData", "[{\"entity\":\"sim_vatinvoice\",\"id\":701}]", "false"));
        assertEquals("只能对作废状态的发票进行重开", notVoid.getMessage());
        // Invoice 705 passes the reissue check, and its type, 004, is returned.
        assertEquals("004", host.call(CONTROL + "checkSelectData", "[{\"entity\":\"sim_vatinvoice\",\"id\":705}]", "false"));
    }

    @Test
    void stuckAllEInvoiceIsRepairedFromItsLayoutFile() throws Throwable {
        // An async-issue row for O704 makes the check throw; clearing that table lets
        // checkAsyncInvoiceIssuing run.
        HostRun host = new HostRun(folder).copy("issuing").write("sim_async_issue_invoice", "[{\"id\":91,\"orderno\":\"O704\"}]");
        KDBizException async = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "checkSelectData", "[{\"entity\":\"sim_vatinvoice\",\"id\":704}]", "true"));
        assertTrue(async.getMessage().contains("正在异步开票中"), async.getMessage());
        host.write("sim_async_issue_invoice", "[]");
        // The repair returns true and sets both issuestatus and invoicestatus to 0, keeping bill
        // number B704.
        assertEquals(true, host.call(CONTROL + "checkAsyncInvoiceIssuing", "{\"entity\":\"sim_vatinvoice\",\"id\":704}"));
        JSONObject repaired = byId(host.read("sim_vatinvoice"), 704);
        assertEquals("0", repaired.getString("issuestatus"));
        assertEquals("0", repaired.getString("invoicestatus"));
        assertEquals("B704", repaired.getString("billno"));
    }
}
