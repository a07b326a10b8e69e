/*
 * Tests the asynchronous issue handlers. Each test copies the redconfirm data set into a temporary
 * folder through HostRun, calls a handler by its "class#method" name with JSON arguments, and
 * reads the entity tables back as JSON arrays to check the outcome. The tests cover which handler
 * the factory returns for each channel, and how RPA results finish issued invoices, keep pending
 * ones and fail red ones together with their confirmation bill. They also cover how direct-connect
 * and device results finish or fail invoices, and how a combined-channel confirmation receives its
 * upload result.
 */
package kd.imc.sim.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.testsupport.HostRun;

/** AS1-AS3: async issues are polled on their channel and the invoices finished; combined uploads are fetched. */
class AsyncIssueHandlerTest {

    @TempDir
    Path folder;

    private HostRun host;

    /**
     * Builds the JSON array of async issue rows passed to handlerInvoice. A comma is added only
     * once something follows the opening bracket, so rows(1601, 1602) gives two objects with ids
     * 1601 and 1602 and no leading comma.
     */
    private static String rows(int... ids) {
        StringBuilder rows = new StringBuilder("[");
        for (int id : ids) {
            rows.append(rows.length() > 1 ? "," : "").append("{\"entity\":\"sim_async_issue_invoice\",\"id\":").append(id).append('}');
        }
        return rows.append(']').toString();
    }

    /**
     * Ids are compared as strings, so numeric and text ids in the stored JSON match alike. It
     * returns null when no record matches, which the tests use to check deletion.
     */
    private JSONObject record(String entity, Object id) throws Exception {
        return host.read(entity).stream().map(JSONObject.class::cast).filter(r -> String.valueOf(id).equals(r.getString("id")))
                .findFirst().orElse(null);
    }

    @Test
    void eachChannelHasItsPoller() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        String factory = "kd.imc.sim.async.AbstractAsyncIssueHandler#getAsyncIssueHandler";
        // Each pair holds a channel and the simple-name prefix of the handler expected for it. The
        // literal "null" is passed unquoted, so the factory receives a real null and should fall
        // back to the same handler as tg.
        String[][] channels = {{"rpa", "Rpa"}, {"lq_combine", "Rpa"}, {"lqpt", "Lq"}, {"leqi_redconfirm_query", "LqCombineRedConfirmQuery"},
            {"tg", "Tg"}, {"null", "Tg"}};
        for (String[] channel : channels) {
            Object handler = host.call(factory, "null".equals(channel[0]) ? "null" : "\"" + channel[0] + "\"");
            assertTrue(handler.getClass().getSimpleName().startsWith(channel[1]), channel[0]);
        }
    }

    @Test
    void rpaResultsFinishIssuedInvoicesKeepPendingOnesAndFailRedOnesWithTheirConfirmation() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        // The three rows lead to three outcomes: an issued invoice, one still pending, and a
        // failed red invoice.
        host.call("kd.imc.sim.async.RpaAsyncIssueHandlerImpl#handlerInvoice", rows(1601, 1602, 1603));
        JSONObject issued = record("sim_vatinvoice", 720);
        assertEquals("0", issued.getString("issuestatus"));
        assertEquals("24000000000000000720", issued.getString("invoiceno"));
        assertEquals("files/720.pdf", issued.getString("pdffileurl"));
        // The finished row is removed from the async table, while the pending row 1602 stays with
        // its querycount raised to 1.
        assertNull(record("sim_async_issue_invoice", 1601));
        assertEquals(1, record("sim_async_issue_invoice", 1602).getIntValue("querycount"));
        assertEquals("2", record("sim_vatinvoice", 721).getString("issuestatus"));
        JSONObject failed = record("sim_vatinvoice", 722);
        // When the red invoice fails, its confirmation bill 904 is failed with the same reason,
        // the async row is removed, an invoice_error callback is the last log entry, and a failure
        // record with errcode 2102 is written.
        assertEquals("1", failed.getString("issuestatus"));
        assertEquals("购方信息有误", failed.getString("result"));
        JSONObject redConfirm = record("sim_red_confirm_bill", 904);
        assertEquals("1", redConfirm.getString("issuestatus"));
        assertEquals("购方信息有误", redConfirm.getString("failreason"));
        assertNull(record("sim_async_issue_invoice", 1603));
        JSONArray callbacks = host.read("callback_log");
        assertEquals("invoice_error", callbacks.getJSONObject(callbacks.size() - 1).getString("logtype"));
        assertEquals("2102", host.read("sim_issue_fail_record").getJSONObject(0).getString("errcode"));
    }

    @Test
    void directConnectAndDeviceResultsFinishTheirInvoices() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        host.call("kd.imc.sim.async.LqAsyncIssueHandlerImpl#handlerInvoice", rows(1605));
        assertEquals("0", record("sim_vatinvoice", 723).getString("issuestatus"));
        host.call("kd.imc.sim.async.TgAsyncIssueHandlerImpl#handlerInvoice", rows(1606));
        assertEquals("00000724", record("sim_vatinvoice", 724).getString("invoiceno"));
        // Both finished async rows, 1605 and 1606, are removed from the table.
        assertTrue(host.read("sim_async_issue_invoice").stream().noneMatch(r -> ((JSONObject) r).getIntValue("id") >= 1605
                && ((JSONObject) r).getIntValue("id") <= 1606));
    }

    @Test
    void directConnectAndDeviceFailuresFailTheInvoice() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        // Changing the stored hjje from 100 to 90 creates a mismatch, which the direct-connect
        // handler reports with both values, local 100 and tax bureau 90.
        host.write("taxplatform_invoice", host.read("taxplatform_invoice").toJSONString().replace("\"hjje\":100", "\"hjje\":90"));
        // The device record is switched from kpzt "0" to "1" with a device code and reason, and
        // that reason text becomes the invoice result.
        host.write("device_invoice", host.read("device_invoice").toJSONString().replace("\"kpzt\":\"0\"",
                "\"kpzt\":\"1\",\"kpsbdm\":\"7011\",\"kpsbyy\":\"设备离线\""));
        host.call("kd.imc.sim.async.LqAsyncIssueHandlerImpl#handlerInvoice", rows(1605));
        JSONObject lq = record("sim_vatinvoice", 723);
        assertEquals("1", lq.getString("issuestatus"));
        assertTrue(lq.getString("result").contains("金额本地为[100]，税局为[90]"), lq.getString("result"));
        host.call("kd.imc.sim.async.TgAsyncIssueHandlerImpl#handlerInvoice", rows(1606));
        assertEquals("设备离线", record("sim_vatinvoice", 724).getString("result"));
    }

    @Test
    void aCombinedChannelConfirmationGetsItsUploadResult() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        host.call("kd.imc.sim.async.LqCombineRedConfirmQueryImpl#handlerInvoice", rows(1607));
        JSONObject redConfirm = record("sim_red_confirm_bill", 907);
        // The confirmation bill gets uploadstatus "1" and takes its number and govuuid from the
        // upload result, and the async row is deleted.
        assertEquals("1", redConfirm.getString("uploadstatus"));
        assertEquals("HZ0000000000000000007", redConfirm.getString("number"));
        assertEquals("uuid-c7", redConfirm.getString("govuuid"));
        assertNull(record("sim_async_issue_invoice", 1607));
    }
}
