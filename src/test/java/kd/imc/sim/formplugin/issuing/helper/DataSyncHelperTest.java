/*
 * Tests DataSyncHelper against the "datasync" data set through HostRun. It covers filling the
 * account combo from a seller's accounts, querying one invoice's purpose states through the RPA
 * and the Leqi routes, and the two-step async request and response over sim_his_inv_data_imp_st
 * rows. The query methods return a JSONObject with success 1 or 0 and, on failure, a failMsg. On
 * success they write valueaddedtaxuses, creditingstatus and excisetaxpurposes onto the first
 * sim_vatinvoice row.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** IH3, IH4, IH5: the all-e account combo, and the invoices' purpose states from the tax platform. */
class DataSyncHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.issuing.helper.DataSyncHelper#";
    /**
     * Tax numbers already quoted as JSON strings, so they can be passed straight to host.call.
     */
    private static final String SELLER = "\"91110000MA01ABCD1X\"";
    private static final String BUYER = "\"91310000MA1FL0BUY1\"";

    @TempDir
    Path folder;

    @Test
    void setAccountFillsTheComboWithTheSellersIssuingAccounts() throws Throwable {
        HostRun host = new HostRun(folder).copy("datasync");
        // For the seller, setAccount returns true and the view gets one combo record listing each
        // account as value=caption. The model's account field is set to the first account.
        assertEquals(true, host.call(HELPER + "setAccount", "{\"form\":\"sim_vatinvoice\"}", SELLER, "\"account\""));
        HostView view = host.outcome().getViews().get(0);
        assertEquals(List.of("combo account: 13800000001=13800000001, 13800000002=13800000002"), view.getRecords());
        assertEquals("13800000001", view.getModel().getValue("account"));

        // For the buyer's tax number it returns false, records no combo and leaves the field null,
        // so nothing from the earlier call remains on this view.
        assertEquals(false, host.call(HELPER + "setAccount", "{\"form\":\"sim_vatinvoice\"}", BUYER, "\"account\""));
        view = host.outcome().getViews().get(0);
        assertEquals(List.of(), view.getRecords());
        assertNull(view.getModel().getValue("account"));
    }

    /**
     * Calls queryRedInfoPreRpa with applicant "0", the seller, the buyer, account 13800000001,
     * type 08xdp and a fixed date; only the invoice number and id vary. The result is cast to
     * JSONObject.
     */
    private static JSONObject queryRpa(HostRun host, String invoiceNo, long invoiceId) throws Throwable {
        return (JSONObject) host.call(HELPER + "queryRedInfoPreRpa", "\"0\"", SELLER, BUYER, "\"13800000001\"", "\"\"",
                "\"" + invoiceNo + "\"", "\"08xdp\"", "\"2024-11-20\"", String.valueOf(invoiceId));
    }

    @Test
    void rpaQueryWritesTheStatesOfAnInvoiceThePlatformHolds() throws Throwable {
        HostRun host = new HostRun(folder).copy("datasync");
        // The platform holds invoice 5001, so the query succeeds and writes 01, 01 and 00 onto the
        // invoice row.
        assertEquals(1, queryRpa(host, "24112000000000000001", 5001).getIntValue("success"));
        JSONObject invoice = host.read("sim_vatinvoice").getJSONObject(0);
        assertEquals("01", invoice.getString("valueaddedtaxuses"));
        assertEquals("01", invoice.getString("creditingstatus"));
        assertEquals("00", invoice.getString("excisetaxpurposes"));

        // The platform does not hold invoice 5002, so the query reports success 0 with the "no
        // data found" failMsg instead of throwing.
        JSONObject notHeld = queryRpa(host, "24112000000000000002", 5002);
        assertEquals(0, notHeld.getIntValue("success"));
        assertEquals("查询失败：未查询到数据", notHeld.getString("failMsg"));
    }

    @Test
    void leqiQueryMapsTheChannelsCodesAndRefusesATaxNumberOffTheChannel() throws Throwable {
        HostRun host = new HostRun(folder).copy("datasync");
        JSONObject result = (JSONObject) host.call(HELPER + "queryRedInfoPreLeqi", "\"0\"", SELLER, BUYER, "\"\"",
                "\"24112000000000000001\"", "\"08xdp\"", "\"2024-11-20 10:00:00\"", "5001");
        assertEquals(1, result.getIntValue("success"));
        JSONObject invoice = host.read("sim_vatinvoice").getJSONObject(0);
        // The same invoice through Leqi yields use "03" where RPA gave "01", so the two routes map
        // the platform codes differently.
        assertEquals("03", invoice.getString("valueaddedtaxuses"));
        assertEquals("01", invoice.getString("creditingstatus"));
        assertEquals("00", invoice.getString("excisetaxpurposes"));

        // applicant "1" asks under the seller's tax number, which is not on the direct-connect channel
        result = (JSONObject) host.call(HELPER + "queryRedInfoPreLeqi", "\"1\"", SELLER, BUYER, "\"\"",
                "\"24112000000000000002\"", "\"08xdp\"", "\"2024-11-21\"", "5002");
        assertEquals(0, result.getIntValue("success"));
        assertEquals("查询失败：当前税号暂不支持乐企通道查询入账状态。", result.getString("failMsg"));
    }

    @Test
    void asyncRequestThenResponseSettlesBothRows() throws Throwable {
        HostRun host = new HostRun(folder).copy("datasync");
        // The request step takes the rows matching executionstatus 1, moves the first to "2" and
        // stamps the second with the batch number recorded in taxplatform_purpose_batch.
        host.call(HELPER + "asyncQueryInvoicePurposeStatusReqToRpa", "\"13800000001\"", BUYER, "[\"executionstatus\",\"=\",\"1\"]");
        JSONArray rows = host.read("sim_his_inv_data_imp_st");
        String batchNo = host.read("taxplatform_purpose_batch").getJSONObject(0).getString("batchno");
        assertEquals("2", rows.getJSONObject(0).getString("executionstatus"));
        assertEquals(batchNo, rows.getJSONObject(1).getString("batchno"));

        // The response step filters on status 2 and returns false here. It settles the first row
        // to "4" and writes use 01 onto its invoice. The second row goes to "5" with the
        // platform's failure reason.
        Object updating = host.call(HELPER + "asyncQueryInvoicePurposeStatusRespFromRpa", "\"13800000001\"", BUYER,
                "[\"executionstatus\",\"=\",\"2\"]");
        assertEquals(false, updating);
        rows = host.read("sim_his_inv_data_imp_st");
        assertEquals("4", rows.getJSONObject(0).getString("executionstatus"));
        assertEquals("5", rows.getJSONObject(1).getString("executionstatus"));
        assertEquals("2001税局无此发票", rows.getJSONObject(1).getString("failreason"));
        assertEquals("01", host.read("sim_vatinvoice").getJSONObject(0).getString("valueaddedtaxuses"));
    }
}
