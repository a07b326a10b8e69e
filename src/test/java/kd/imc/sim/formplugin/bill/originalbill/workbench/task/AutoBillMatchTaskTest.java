/*
 * Runs AutoBillMatchTask against the match data set. Each test reads the stored match bill,
 * optionally edits it or the setting and invoice data by string replacement, and runs execute with
 * a request naming the red and blue rules. The result is read from the task's custom data and from
 * the stored invoices: match status "1" when a blue invoice line fits, "3" when none does, with a
 * fitting invoice marked occupied. The last tests cover a request without a blue rule and the form
 * dispatch path that reports back to the calling view.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.sim.testsupport.HostRun;

/** TK2 (with MA1, MA8) and TK1: auto-match of negative match bills against blue invoices. */
class AutoBillMatchTaskTest {

    /**
     * Call target prefix; the name after the hash is the task method that is run.
     */
    private static final String TASK = "kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask#";

    @TempDir
    Path folder;

    /**
     * Request with red rule 999, blue rule 501, red reason "1" and one match bill passed as a JSON
     * string, the same form that matchBillList returns.
     */
    private static String request(String matchBill) {
        JSONObject request = new JSONObject();
        request.put("redConfig", 999);
        request.put("blueConfig", 501);
        request.put("redReason", "1");
        request.put("matchBills", List.of(matchBill));
        return request.toJSONString();
    }

    /**
     * The first stored match bill as JSON text, so tests can edit its fields by string replacement
     * before sending it.
     */
    private static String storedMatchBill(HostRun host) throws Exception {
        return host.read("sim_match_bill").getJSONObject(0).toJSONString();
    }

    @Test
    void matchesTheFittingInvoiceLineAndOccupiesIt() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        host.call(TASK + "execute", "{}", "{\"request\":" + request(storedMatchBill(host)) + "}");
        // execute hands back its result through the task instance's custom data, which the test
        // reads from the outcome.
        Map<String, Object> result = ((AbstractTask) host.outcome().getInstance()).getCustomData();
        assertEquals(true, result.get("success"));
        JSONObject matchBill = JSON.parseObject((String) ((List<?>) result.get("matchBillList")).get(0));
        assertEquals("1", matchBill.getString("matchstatus"));
        // The matched amount keeps the bill's negative sign.
        assertEquals(-100.0, matchBill.getDoubleValue("matchamount"), 0.001);
        JSONArray matched = matchBill.getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity");
        assertEquals(1, matched.size());
        assertEquals(6011L, matched.getJSONObject(0).getLongValue("oriitemid"));
        JSONArray invoices = host.read("sim_vatinvoice");
        // Only the first invoice, the one matched, is occupied; the second stays "0".
        assertEquals("1", invoices.getJSONObject(0).getString("occupystatus"));
        assertEquals("0", invoices.getJSONObject(1).getString("occupystatus"));
    }

    @Test
    void billThatNoInvoiceFitsStaysUnmatched() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // Changing the bill's rate to 0.09 leaves no invoice line at its rate, so nothing is
        // matched and no invoice is occupied.
        String bill = storedMatchBill(host).replace("\"0.13\"", "\"0.09\"");
        host.call(TASK + "execute", "{}", "{\"request\":" + request(bill) + "}");
        Map<String, Object> result = ((AbstractTask) host.outcome().getInstance()).getCustomData();
        JSONObject matchBill = JSON.parseObject((String) ((List<?>) result.get("matchBillList")).get(0));
        assertEquals("3", matchBill.getString("matchstatus"));
        assertTrue(host.read("sim_vatinvoice").stream().allMatch(i -> "0".equals(((JSONObject) i).getString("occupystatus"))));
    }

    @Test
    void unitPriceMustLieWithinTheRulesTolerance() throws Throwable {
        // A fresh HostRun per deviation keeps the first run's occupation from affecting the second
        // run.
        for (String deviation : new String[] {"2", "0.5"}) {
            HostRun host = new HostRun(folder).copy("match");
            // The match setting is switched from no tolerance to a percent tolerance of the given
            // size.
            host.write("bdm_match_ori_inv_setting", host.read("bdm_match_ori_inv_setting").toJSONString()
                    
                    .replace("\"deviation\":0.0", "\"deviation\":" + deviation).replace("\"none\"", "\"percent\""));
            // The bill's price moves to 101, against the invoice's 100.
            String bill = storedMatchBill(host).replace("\"unitprice\":100.0", "\"unitprice\":101.0");
            host.call(TASK + "execute", "{}", "{\"request\":" + request(bill) + "}");
            Map<String, Object> result = ((AbstractTask) host.outcome().getInstance()).getCustomData();
            JSONObject matchBill = JSON.parseObject((String) ((List<?>) result.get("matchBillList")).get(0));
            // 101 +-2 % holds the invoice's 100; 101 +-0.5 % does not
            assertEquals("2".equals(deviation) ? "1" : "3", matchBill.getString("matchstatus"), "deviation " + deviation);
        }
    }

    @Test
    void occupiedInvoiceIsLeftOut() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // Marks the first stored invoice occupied. That is the invoice the first test matches, and
        // the second invoice does not fit, so the bill ends unmatched.
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replaceFirst("\"occupystatus\":\"0\"", "\"occupystatus\":\"1\""));
        host.call(TASK + "execute", "{}", "{\"request\":" + request(storedMatchBill(host)) + "}");
        Map<String, Object> result = ((AbstractTask) host.outcome().getInstance()).getCustomData();
        JSONObject matchBill = JSON.parseObject((String) ((List<?>) result.get("matchBillList")).get(0));
        assertEquals("3", matchBill.getString("matchstatus"));
    }

    @Test
    void missingRuleEndsWithAFailureResult() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // No blue rule and no red reason are given and the bill list is empty; the custom data
        // then reports success false.
        host.call(TASK + "execute", "{}", "{\"request\":{\"redConfig\":999,\"matchBills\":[]}}");
        assertEquals(false, ((AbstractTask) host.outcome().getInstance()).getCustomData().get("success"));
    }

    @Test
    void formDispatchRunsTheTaskAndCallsTheFormBack() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // Arguments are JSON text: the view, the request, the job name and a null final argument.
        host.call(TASK + "formDispatchTaskFromSim", "{\"form\":\"sim_allebill_workbench\"}",
                request(storedMatchBill(host)), "\"auto match\"", "null");
        HostView view = host.outcome().getViews().get(0);
        // The view first records the job under the given name, then receives a dispatchTask
        // callback whose data includes success=true.
        assertTrue(view.getRecords().get(0).startsWith("job: auto match"));
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("callback dispatchTask: {") && line.contains("success=true")));
    }

    @Test
    void withoutARedRuleAnInvoiceErrorBillComesBackOnceUnmatched() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // The bill's red reason "2" differs from the request's "1"; the bill must still come back,
        // exactly once and unmatched.
        String bill = storedMatchBill(host).replace("\"redreason\":\"1\"", "\"redreason\":\"2\"");
        host.call(TASK + "execute", "{}", "{\"request\":" + request(bill) + "}");
        List<?> bills = (List<?>) ((AbstractTask) host.outcome().getInstance()).getCustomData().get("matchBillList");
        assertEquals(1, bills.size());
        assertEquals("3", JSON.parseObject((String) bills.get(0)).getString("matchstatus"));
    }
}
