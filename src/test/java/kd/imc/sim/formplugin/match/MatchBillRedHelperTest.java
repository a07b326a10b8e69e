/*
 * Pushes match bills from the "redconfirm" fixture into red documents through
 * MatchBillRedHelper.matchBillRed and inspects what it returns and writes. The push helper opens a
 * fresh host per call and keeps it in a field, so relation() and matchBill() read the tables of
 * the last push. Bills 1501 to 1505 are fixture rows chosen so that each test reaches a different
 * kind of red document, depending on the bill's match target and invoice type: a new red
 * confirmation, a binding to an existing one, red information or a red invoice. Two tests edit the
 * stored bill first to reach the price-refit and missing-reason paths.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** MA5, MA6: a match bill is pushed down into red documents by its match target and invoice type. */
class MatchBillRedHelperTest {

    /**
     * Prefix for the helper's methods; the method name is appended at each call.
     */
    private static final String RED = "kd.imc.sim.formplugin.match.MatchBillRedHelper#";

    @TempDir
    Path folder;

    private HostRun host;

    /**
     * Copies the fixture again on every call, so tests never share table state; the arguments are
     * the match bill by entity and id, an empty list, the account "acc1" and null.
     */
    @SuppressWarnings("unchecked")
    private Collection<DynamicObject> push(int matchBillId) throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        return (Collection<DynamicObject>) host.call(RED + "matchBillRed",
                "{\"entity\":\"sim_match_bill\",\"id\":" + matchBillId + "}", "[]", "\"acc1\"", "null");
    }

    /** The relation saved last. */
    private JSONObject relation() throws Exception {
        // Relations are appended in save order, so the last element belongs to the push just made.
        JSONArray relations = host.read("sim_match_inv_relation");
        return relations.getJSONObject(relations.size() - 1);
    }

    private JSONObject matchBill(int id) throws Exception {
        return host.read("sim_match_bill").stream().map(JSONObject.class::cast).filter(b -> b.getIntValue("id") == id)
                .findFirst().orElseThrow();
    }

    @Test
    void anAllElectronicBillMatchedToInvoicesGetsARedConfirmationPerBlueInvoice() throws Throwable {
        DynamicObject redConfirm = push(1501).iterator().next();
        assertEquals("10", redConfirm.getString("source"));
        assertEquals(-50, redConfirm.getBigDecimal("invoiceamount").intValue());
        assertEquals(7011L, redConfirm.getDynamicObjectCollection("items").get(0).getLong("originalinvoiceitemid"));
        assertEquals(redConfirm.getLong("id"), relation().getLongValue("tbillid"));
        assertEquals(redConfirm.getString("billno"), relation().getString("tbillno"));
        assertEquals("1", matchBill(1501).getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).getString("pushstatus"));
        assertEquals("2", matchBill(1501).getString("pushdownstatus"));
    }

    @Test
    void aBillMatchedToRedConfirmationsIsBoundToThem() throws Throwable {
        assertTrue(push(1502).isEmpty());
        JSONObject bound = host.read("sim_red_confirm_bill").stream().map(JSONObject.class::cast)
                .filter(b -> b.getIntValue("id") == 904).findFirst().orElseThrow();
        assertEquals("10", bound.getString("source"));
        assertEquals("return", bound.getString("remark"));
        assertEquals("1", relation().getString("matchtarget"));
        assertEquals(9041L, relation().getLongValue("tdetailid"));
    }

    @Test
    void invoicesPickedWithoutLinesGetRedConfirmationsOfTheWholeInvoice() throws Throwable {
        // Bill 1503 picked whole invoices rather than lines, so both blue lines are copied and the
        // amount totals -300.
        DynamicObject redConfirm = push(1503).iterator().next();
        assertEquals(2, redConfirm.getDynamicObjectCollection("items").size());
        assertEquals(-300, redConfirm.getBigDecimal("invoiceamount").intValue());
        assertEquals("3", relation().getString("matchtarget"));
    }

    @Test
    void specialAndOtherTaxDeviceInvoicesGetRedInformationAndRedInvoices() throws Throwable {
        // Bill 1504 returns no confirmation; it writes a red information row whose original
        // invoice number is the blue one, and the relation names that table as target.
        assertTrue(push(1504).isEmpty());
        JSONObject redInfo = host.read("sim_red_info").getJSONObject(0);
        assertEquals("00000710", redInfo.getString("originalinvoiceno"));
        assertEquals("sim_red_info", relation().getString("ttable"));
        // A second fresh copy is needed because the first push has already changed the tables;
        // bill 1505 is issued as a red invoice, read from the call's second argument rather than
        // the return value.
        host = new HostRun(folder).copy("redconfirm");
        host.call(RED + "matchBillRed", "{\"entity\":\"sim_match_bill\",\"id\":1505}", "[]", "\"acc1\"", "null");
        DynamicObject redInvoice = ((List<?>) host.outcome().getArgs().get(1)).stream().map(DynamicObject.class::cast)
                .findFirst().orElseThrow();
        assertEquals("1", redInvoice.getString("issuetype"));
        assertEquals(-50, redInvoice.getBigDecimal("invoiceamount").intValue());
        assertEquals("sim_vatinvoice", relation().getString("ttable"));
    }

    @Test
    void aRedLineWhosePriceDoesNotFitTakesQuantityAndTaxPriceFromItsAmounts() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        // Raising the line amount to 55 with tax 7.15 (13 per cent of 55) breaks the fit with the
        // stored quantity, so the helper must derive quantity and tax-inclusive price anew.
        host.write("sim_match_bill", host.read("sim_match_bill").toJSONString().replace("\"oriitemamount\":50.0", "\"oriitemamount\":55.0")
                .replace("\"oriitemtax\":6.5", "\"oriitemtax\":7.15"));
        DynamicObject line = ((DynamicObject) ((Collection<?>) host.call(RED + "matchBillRed", "{\"entity\":\"sim_match_bill\",\"id\":1501}",
                "[]", "\"acc1\"", "null")).iterator().next()).getDynamicObjectCollection("items").get(0);
        // The expected values fit a net unit price of 10: quantity -5.5 is -55 / 10, and the
        // tax-inclusive price 11.3 is (55 + 7.15) / 5.5.
        assertEquals(0, line.getBigDecimal("num").compareTo(new java.math.BigDecimal("-5.5")));
        assertEquals(0, line.getBigDecimal("taxunitprice").compareTo(new java.math.BigDecimal("11.3")));
    }

    @Test
    void aBillWithoutRedReasonIsRefusedAndBlankKeysLeaveTheRedConfirmationAlone() throws Throwable {
        host = new HostRun(folder).copy("redconfirm");
        // Blanking redreason makes matchBillRed throw before anything is pushed, with the message
        // that the red reason must not be empty.
        host.write("sim_match_bill", host.read("sim_match_bill").toJSONString().replace("\"redreason\":\"1\"", "\"redreason\":\"\""));
        KDBizException refused = assertThrows(KDBizException.class, () -> host.call(RED + "matchBillRed",
                "{\"entity\":\"sim_match_bill\",\"id\":1501}", "[]", "\"acc1\"", "null"));
        assertEquals("红冲原因不能为空。", refused.getMessage());
        // fillInNullValue copies the listed keys from the match bill onto the confirmation passed
        // second. A blank buyeremail on the source leaves buyerphone at "555". A non-blank one
        // replaces buyeremail, and buyerphone, which the source lacks, comes out empty.
        String redConfirm = "{\"entity\":\"sim_red_confirm_bill\",\"buyeremail\":\"old@example.com\",\"buyerphone\":\"555\"}";
        host.call(RED + "fillInNullValue", "{\"entity\":\"sim_match_bill\",\"buyeremail\":\"\"}", redConfirm, "[\"buyeremail\",\"buyerphone\"]");
        assertEquals("555", ((DynamicObject) host.outcome().getArgs().get(1)).getString("buyerphone"));
        host.call(RED + "fillInNullValue", "{\"entity\":\"sim_match_bill\",\"buyeremail\":\"new@example.com\"}", redConfirm,
                "[\"buyeremail\",\"buyerphone\"]");
        assertEquals("new@example.com", ((DynamicObject) host.outcome().getArgs().get(1)).getString("buyeremail"));
        assertEquals("", ((DynamicObject) host.outcome().getArgs().get(1)).getString("buyerphone"));
    }
}
