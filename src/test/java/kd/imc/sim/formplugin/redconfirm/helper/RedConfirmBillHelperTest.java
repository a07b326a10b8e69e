/*
 * Covers RedConfirmBillHelper across a red confirmation's life on the "redconfirm" fixture, each
 * test on its own fresh copy. It fills a new form from blue invoice 701 and builds full, partial
 * and vehicle confirmations. It refuses amounts beyond the blue invoice and submits bills through
 * the default and the "lqpt" channel. It also handles a risk-control lock and a platform refusal,
 * confirms or refuses on the buyer's side, downloads the other party's confirmations, and turns a
 * confirmed bill into a red invoice. Results are read from return values, from the arguments after
 * the call, and from the JSON tables, with "taxplatform_redconfirm" and "taxplatform_invoice"
 * serving as the platform's own records.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.testsupport.HostRun;

/** RC2-RC7: red confirmations from blue invoices, their upload, confirmation, download and red invoice. */
class RedConfirmBillHelperTest {

    /**
     * Prefix of the helper's methods; the method name follows the "#".
     */
    private static final String HELPER = "kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper#";

    /**
     * Blue invoice 701 has two lines, 7011 and 7012, whose amounts the tests below expect to total
     * 300 net and 39 tax.
     */
    private static final String BLUE = "{\"entity\":\"sim_vatinvoice\",\"id\":701}";

    @TempDir
    Path folder;

    private HostRun host() {
        return new HostRun(folder).copy("redconfirm");
    }

    private static String bill(int id) {
        return "{\"entity\":\"sim_red_confirm_bill\",\"id\":" + id + "}";
    }

    /**
     * Returns the first record whose field, as a string, equals the value's string form, or null;
     * so numeric ids and string codes compare alike.
     */
    private static JSONObject find(JSONArray records, String field, Object value) {
        return records.stream().map(JSONObject.class::cast).filter(r -> String.valueOf(value).equals(r.getString(field)))
                .findFirst().orElse(null);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void aNewFormIsFilledFromTheBlueInvoiceWithWhatIsLeftToRedFlush() throws Throwable {
        HostRun host = host();
        // The new form and the blue invoice by entity name are passed; the form starts with only
        // applicant set.
        host.call(HELPER + "initRedConfirmBillFromInvoice", "{\"form\":\"sim_red_confirm_bill\",\"values\":{\"applicant\":\"2\"}}",
                BLUE, "\"sim_vatinvoice\"");
        DynamicObject form = host.outcome().getViews().get(0).getModel().getDataEntity();
        assertEquals("24000000000000000701", form.getString("originalinvoiceno"));
        assertEquals(2, form.getDynamicObjectCollection("items").size());
        DynamicObject second = form.getDynamicObjectCollection("items").get(1);
        // The second line gets what is left of its blue line to red-flush, negated: -150 net at
        // quantity -15.
        assertAmount("-150", second.getBigDecimal("amount"));
        assertAmount("-15", second.getBigDecimal("num"));
        // Net total -250 at 13 per cent gives -250 × 1.13 = -282.5 tax-inclusive.
        assertAmount("-250", form.getBigDecimal("invoiceamount"));
        assertAmount("-282.5", form.getBigDecimal("totalamount"));
    }

    @Test
    void fullAndPartRedConfirmationsAreBuiltFromTheBlueInvoiceAndSaved() throws Throwable {
        HostRun host = host();
        // Arguments are the request, the order number, the blue invoice, whether the red is
        // partial, and a final flag set true throughout.
        DynamicObject full = (DynamicObject) host.call(HELPER + "createRedConfirmByBlue",
                "{\"billNo\":\"B1\",\"invoiceAmount\":-300,\"totalTax\":-39,\"redReason\":\"1\"}", "\"R-FULL\"", BLUE, "false", "true");
        // The request's reason "1" is written as "02". The partial bill, sent without a reason,
        // gets "01".
        assertEquals("02", full.getString("redreason"));
        assertAmount("-339", full.getBigDecimal("totalamount"));
        assertEquals(2, full.getDynamicObjectCollection("items").size());
        DynamicObject part = (DynamicObject) host.call(HELPER + "createRedConfirmByBlue", "{\"billNo\":\"B2\",\"invoiceAmount\":-50,"
                + "\"totalTax\":-6.5,\"sim_original_bill_item\":[{\"originSeq\":2,\"amount\":-50,\"tax\":-6.5,\"taxAmount\":-56.5,\"num\":-5}]}",
                "\"R-PART\"", BLUE, "true", "true");
        DynamicObject line = part.getDynamicObjectCollection("items").get(0);
        assertEquals("*金属制品*Nut", line.getString("goodsname"));
        assertEquals(7012L, line.getLong("originalinvoiceitemid"));
        assertEquals("01", part.getString("redreason"));
        JSONArray saved = host.read("sim_red_confirm_bill");
        assertTrue(find(saved, "orderno", "R-FULL") != null && find(saved, "orderno", "R-PART") != null);
        // A vehicle invoice builds a confirmation through its own method; the blank second
        // argument is passed as is.
        DynamicObject vehicle = (DynamicObject) host.call(HELPER + "formatRedConfirmFromVehicle", "\"R-CAR\"", "\"\"",
                "{\"entity\":\"sim_vatinvoice_vehicles\",\"id\":730}", "\"acc1\"");
        assertEquals("*金属制品*SUV", vehicle.getDynamicObjectCollection("items").get(0).getString("goodsname"));
        assertEquals("01", vehicle.getString("redreason"));
    }

    @Test
    void redAmountsBeyondTheBlueInvoiceAreRefused() throws Throwable {
        HostRun host = host();
        // A full red of -200 against a blue net of 300 is refused because the bill amount must
        // equal the blue invoice's.
        MsgException full = assertThrows(MsgException.class, () -> host.call(HELPER + "createRedConfirmByBlue",
                "{\"invoiceAmount\":-200,\"totalTax\":-39}", "\"R1\"", BLUE, "false", "true"));
        assertTrue(full.getMessage().contains("单据金额与原蓝票金额不一致"));
        MsgException line = assertThrows(MsgException.class, () -> host.call(HELPER + "createRedConfirmByBlue",
                "{\"sim_original_bill_item\":[{\"originSeq\":1,\"amount\":-100.01,\"taxAmount\":-113}]}", "\"R2\"", BLUE, "true", "true"));
        assertTrue(line.getMessage().contains("红冲金额大于原蓝票明细行金额"));
        // Reason "9" is outside the accepted codes and is refused with the wrong-reason message.
        MsgException reason = assertThrows(MsgException.class, () -> host.call(HELPER + "createRedConfirmByBlue",
                "{\"invoiceAmount\":-300,\"totalTax\":-39,\"redReason\":\"9\"}", "\"R3\"", BLUE, "false", "true"));
        assertEquals("红冲原因填写错误", reason.getMessage());
    }

    @Test
    void submitUploadsThroughEitherChannelAndWritesBackTheNumberAndStatus() throws Throwable {
        HostRun host = host();
        // A successful submit returns null; the outcome is read from the stored bill and the
        // platform record with the same number.
        assertNull(host.call(HELPER + "submit", bill(901)));
        JSONObject rpa = find(host.read("sim_red_confirm_bill"), "id", 901);
        JSONObject kept = find(host.read("taxplatform_redconfirm"), "hzfpxxqrdbh", rpa.getString("number"));
        assertEquals("1", rpa.getString("uploadstatus"));
        assertEquals("02", rpa.getString("confirmstatus"));
        // The platform record's uuid is written back to the bill as govuuid, which is what links
        // the two.
        assertEquals(kept.getString("uuid"), rpa.getString("govuuid"));
        // A bill that uploaded successfully may not be deleted through the failed-bill path.
        assertFalse((Boolean) host.call(HELPER + "isAllowDelFailRedComfrimBill", "901"));
        // Giving seller S1 the "lqpt" issue channel sends bill 907 through the other channel,
        // whose platform record carries lrfsf "0".
        host.write("bdm_enterprise_baseinfo", host.read("bdm_enterprise_baseinfo").toJSONString().replace("\"number\":\"S1\"",
                "\"number\":\"S1\",\"issuechannel\":\"lqpt\""));
        assertNull(host.call(HELPER + "submit", bill(907)));
        JSONObject lq = find(host.read("sim_red_confirm_bill"), "id", 907);
        assertEquals("0", find(host.read("taxplatform_redconfirm"), "hzfpxxqrdbh", lq.getString("number")).getString("lrfsf"));
    }

    @Test
    void aLockedOrRefusedUploadWritesOnlyTheFailure() throws Throwable {
        // A high-intensity buyer blacklist entry for tax number B1 in this org makes the submit
        // hit risk control.
        HostRun host = host().write("bdm_risk_control_config", "[{\"id\":801,\"createorg\":{\"id\":2001},\"enable\":\"1\","
                + "\"intensity\":\"high\",\"range\":\"sim_red_confirm_bill\",\"type\":\"buyerBlackList\",\"blackentity\":"
                + "[{\"id\":8011,\"casenature\":\"虚开发票\",\"epname\":\"Buyer One\",\"taxno\":\"B1\"}]}]");
        int kept = host.read("taxplatform_redconfirm").size();
        // The lock comes back as an ApiResult with error code 1501 instead of null.
        ApiResult locked = (ApiResult) host.call(HELPER + "submit", bill(901));
        assertEquals("1501", locked.getErrorCode());
        // No platform record is added, so nothing reached the platform.
        assertEquals(kept, host.read("taxplatform_redconfirm").size());
        // With risk control cleared and no blue invoices on the platform, the platform refuses the
        // upload because blue invoice 701's number is unknown.
        host = host().write("bdm_risk_control_config", "[]").write("sim_risk_control_record", "[]").write("taxplatform_invoice", "[]");
        ApiResult refused = (ApiResult) host.call(HELPER + "submit", bill(901));
        assertTrue(refused.getMessage().contains("蓝字发票24000000000000000701不存在"));
        JSONObject failed = find(host.read("sim_red_confirm_bill"), "id", 901);
        assertEquals("2", failed.getString("uploadstatus"));
        assertEquals("RC901", failed.getString("billno"));
        // Only after a failed upload does the failed-bill delete check return true.
        assertTrue((Boolean) host.call(HELPER + "isAllowDelFailRedComfrimBill", "901"));
        // A 100-character reason is cut to 80 characters on the bill passed in.
        host.call(HELPER + "setFailReason", bill(901), "\"" + "x".repeat(100) + "\"");
        assertEquals(80, ((DynamicObject) host.outcome().getArgs().get(0)).getString("failreason").length());
    }

    @Test
    void aConfirmationTheBuyerEnteredIsConfirmedOrRefusedOnThePlatform() throws Throwable {
        HostRun host = host();
        // Confirms bill 904, which the buyer entered, with account "acc1"; the updated bill is the
        // call's first argument afterwards.
        host.call(HELPER + "redConfirmBillConfirmMethod", bill(904), "\"acc1\"");
        DynamicObject confirmed = (DynamicObject) host.outcome().getArgs().get(0);
        assertEquals("04", confirmed.getString("confirmstatus"));
        assertEquals("Drawer A", confirmed.getString("drawer"));
        assertEquals("04", find(host.read("taxplatform_redconfirm"), "uuid", "uuid-b1").getString("hzqrxxztdm"));
        // The stored bill still reads "03", so the new status is only on the argument object while
        // the platform record already reads "04".
        assertEquals("03", find(host.read("sim_red_confirm_bill"), "id", 904).getString("confirmstatus"));
        // Confirming again fails, because the platform record no longer awaits confirmation by S1;
        // the reason is written to failreason.
        host.call(HELPER + "redConfirmBillConfirmMethod", bill(904), "\"acc1\"");
        assertTrue(((DynamicObject) host.outcome().getArgs().get(0)).getString("failreason").contains("不待纳税人S1确认"));

        host = host();
        // "N" refuses instead of confirming, and both the response data and the platform record
        // show status "06".
        Object refused = host.call(HELPER + "requestConfirm", "\"S1\"", "\"N\"", bill(904), "\"acc1\"");
        assertEquals("06", ((JSONObject) kd.bos.host.DataStore.toJsonValue(refused)).getJSONObject("data").getString("redConfirmBillStatus"));
        assertEquals("06", find(host.read("taxplatform_redconfirm"), "uuid", "uuid-b1").getString("hzqrxxztdm"));
    }

    @Test
    void theOtherPartysConfirmationsAreDownloadedOnceAndSharedWithItsOrg() throws Throwable {
        // The download runs as one chain: head query for org 2003, detail query by seller and
        // uuid, parsing, then the download step. Where "$result" appears, the previous step's
        // result is passed on.
        String[] chain = {"{\"identity\":\"0\",\"orgId\":2003,\"page\":1,\"pageSize\":10}", "{\"saleTaxNo\":\"L1\",\"saleName\":\"Lq Seller\"}",
            "--", "#queryRedConfirmDetailByLq", "{\"nsrsbh\":\"L1\",\"uuid\":\"uuid-l1\"}",
            "--", "#parseDownloadResponse", "\"$result\"",
            "--", "#download", "{\"identity\":\"0\",\"orgId\":2003}", "[\"$result\"]"};
        HostRun host = host();
        host.call(HELPER + "downloadRedConfirmHeadFromLq", chain);
        // Running the same download twice must not duplicate the bill, since it is matched by
        // govuuid.
        host.call(HELPER + "downloadRedConfirmHeadFromLq", chain);
        JSONArray bills = host.read("sim_red_confirm_bill");
        assertEquals(1, bills.stream().filter(b -> "uuid-l1".equals(((JSONObject) b).getString("govuuid"))).count());
        JSONObject downloaded = find(bills, "govuuid", "uuid-l1");
        assertEquals("HZ0000000000000000002", downloaded.getString("number"));
        assertEquals("03", downloaded.getString("confirmstatus"));
        assertEquals(1, downloaded.getJSONArray("items").size());
        // The downloaded bill is assigned to use org 2002, the org the test expects to share it.
        JSONObject assigned = (JSONObject) host.read("bos_basedata_assign").get(0);
        assertEquals(2002L, assigned.getLongValue("useorg"));
        assertEquals(downloaded.getLongValue("id"), assigned.getLongValue("dataid"));
    }

    @Test
    void aConfirmedConfirmationBecomesTheRedInvoiceToIssueOnce() throws Throwable {
        HostRun host = host();
        // Confirmed bill 904 already has red invoice 722, which is returned as is.
        assertEquals(722L, ((DynamicObject) host.call(HELPER + "getInvoiceFromRedConfirm", bill(904))).getLong("id"));
        JSONArray invoices = host.read("sim_vatinvoice");
        // Removing invoice 722 makes createWaitInvoice build a new red invoice instead of finding
        // one.
        invoices.remove(find(invoices, "id", 722));
        host.write("sim_vatinvoice", invoices.toJSONString());
        // The new invoice carries the confirmation number as infocode and a total of -113. Its
        // first line has seq 0, and it is returned without being stored in sim_vatinvoice.
        DynamicObject invoice = (DynamicObject) host.call(HELPER + "createWaitInvoice", bill(904));
        assertEquals("HZ0000000000000000001", invoice.getString("infocode"));
        assertEquals(1, invoice.get("issuetype"));
        assertEquals("3", invoice.getString("issuestatus"));
        assertAmount("-113", invoice.getBigDecimal("totalamount"));
        assertEquals(0, invoice.getDynamicObjectCollection("items").get(0).getInt("seq"));
        assertNull(find(host.read("sim_vatinvoice"), "infocode", "HZ0000000000000000001"));
        // A second call is still refused as already being issued, though the first invoice was
        // never stored.
        KDBizException twice = assertThrows(KDBizException.class, () -> host.call(HELPER + "createWaitInvoice", bill(904)));
        assertTrue(twice.getMessage().contains("在开票中"));
    }
}
