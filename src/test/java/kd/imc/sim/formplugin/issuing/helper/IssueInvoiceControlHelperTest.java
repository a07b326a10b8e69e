/*
 * Tests IssueInvoiceControlHelper on the "workbench" data set through HostRun. It covers issuing
 * invoices from original bills: positive bills are merged and split by rule, and negative bills
 * become match bills with red confirmations. It also covers the stop for a buyer who must confirm,
 * part-red and red-info bills, failure handling, copying special details onto red invoices,
 * writing relation amounts back to bills, and finding linked invoices by serial number.
 * issueInvoice returns a map with invoiceList and failedInfo keyed by bill number. The tests then
 * read back bills, relations, match bills and queue entities to see what was committed. Each test
 * builds its own HostRun, so fixture edits stay local to it.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.testsupport.HostRun;

/** IH6-IH9: issuing from original bills, special details of red invoices, write-back from relations, linked invoices. */
class IssueInvoiceControlHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper#";

    @TempDir
    Path folder;

    /**
     * Builds a JSON array of sim_original_bill references holding only ids. For example,
     * bills(100, 110) gives
     * [{"entity":"sim_original_bill","id":100},{"entity":"sim_original_bill","id":110}]. The empty
     * builder decides whether "[" or "," comes first, and every caller passes at least one id.
     */
    private static String bills(int... ids) {
        StringBuilder json = new StringBuilder();
        for (int id : ids) {
            json.append(json.length() == 0 ? "[" : ",").append("{\"entity\":\"sim_original_bill\",\"id\":").append(id).append('}');
        }
        return json.append(']').toString();
    }

    /**
     * Compares each field's string form to String.valueOf(value), so a numeric id 100 matches a
     * stored "100". Returns null when nothing matches, so callers chain on the result only when a
     * match is expected.
     */
    private static JSONObject find(JSONArray records, String field, Object value) {
        return records.stream().map(JSONObject.class::cast).filter(r -> String.valueOf(value).equals(r.getString(field)))
                .findFirst().orElse(null);
    }

    /**
     * Uses compareTo, which ignores scale, so "320" matches 320.00. BigDecimal.equals would reject
     * that pair.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    @SuppressWarnings("unchecked")
    void positiveBillsAreMergedSplitByTheRuleIssuedAndQueued() throws Throwable {
        // Maps system code 9999 to FrontSystemDataImpl. Together with bill 100 marked BILL_CENTER
        // with textfield1 "9999", issuing notifies that front system, seen below as three
        // frontsys_received rows carrying code 9999.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_class_mapping", "[{\"id\":1,\"number\":\"9999\","
                + "\"class_name\":\"kd.imc.sim.billcenter.sys.impl.FrontSystemDataImpl\"}]");
        // bill 100 came from the bill center: its source system is told of each invoice
        JSONArray stored = host.read("sim_original_bill");
        stored.getJSONObject(0).fluentPut("systemsource", "BILL_CENTER").put("textfield1", "9999");
        host.write("sim_original_bill", stored.toJSONString());
        // acc1 becomes each issued invoice's account, as the loop below asserts.
        Map<String, Object> result = (Map<String, Object>) host.call(HELPER + "issueInvoice", bills(100, 110), "\"\"", "\"\"",
                "\"acc1\"", "1", "true", "false");
        assertTrue(((Map<?, ?>) result.get("failedInfo")).isEmpty());
        List<DynamicObject> invoices = (List<DynamicObject>) result.get("invoiceList");
        // rule SR1: at most 2 lines and 150 without tax an invoice
        assertEquals(3, invoices.size());
        for (DynamicObject invoice : invoices) {
            assertTrue(invoice.getBigDecimal("invoiceamount").compareTo(new BigDecimal("150")) <= 0);
            assertTrue(invoice.getDynamicObjectCollection("items").size() <= 2);
            assertEquals("acc1", invoice.getString("account"));
        }
        assertAmount("320", invoices.stream().map(i -> i.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
        JSONArray originals = host.read("sim_original_bill");
        JSONObject pens = find(originals, "id", 100);
        // Bill 100 is fully used, with confirmstate 2, comprehensive status 02 and zero remaining
        // valid amount on its line. Bill 110 records a confirmed amount of 248.6.
        assertEquals("2", pens.getString("confirmstate"));
        assertEquals("02", pens.getString("comprehensivestatus"));
        assertAmount("0", pens.getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("remainvalidamount"));
        assertAmount("248.6", find(originals, "id", 110).getBigDecimal("confirmamount"));
        // Four bill-to-invoice relations, one merge bill for the two bills, and one queue message
        // per invoice are stored.
        assertEquals(4, host.read("sim_bill_inv_relation").size());
        assertEquals(1, host.read("sim_merge_bill").size());
        assertEquals(3, host.read("mq_issue_queue").size());
        assertEquals(3, host.read("frontsys_received").size());
        assertEquals("9999", host.read("frontsys_received").getJSONObject(0).getString("system_code"));
        // Excludes fixture invoice 710, which existed before the run; each other invoice must be
        // in issuestatus 4.
        assertTrue(host.read("sim_vatinvoice").stream().map(JSONObject.class::cast).filter(i -> i.getLongValue("id") != 710)
                .allMatch(i -> "4".equals(i.getString("issuestatus"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNegativeBillBecomesAMatchBillAndARedConfirmationWhoseInvoiceIsQueued() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Negative bill 120 yields one red invoice whose infocode equals the number of the new red
        // confirmation. The confirmation is in status 01 and the invoice total is -339.
        Map<String, Object> result = (Map<String, Object>) host.call(HELPER + "issueInvoice", bills(120), "\"\"", "\"\"",
                "\"acc1\"", "1", "true", "false");
        DynamicObject red = ((List<DynamicObject>) result.get("invoiceList")).get(0);
        JSONObject confirm = host.read("sim_red_confirm_bill").getJSONObject(0);
        assertEquals("01", confirm.getString("confirmstatus"));
        assertEquals(confirm.getString("number"), red.getString("infocode"));
        assertAmount("-339", red.getBigDecimal("totalamount"));
        // The match bill keeps the source bill number B120 and has pushdownstatus 2.
        JSONObject matchBill = host.read("sim_match_bill").getJSONObject(0);
        assertEquals("B120", matchBill.getString("billno"));
        assertEquals("2", matchBill.getString("pushdownstatus"));
        // the match lines hold what the invoices took of the bill's lines
        assertAmount("-200", matchBill.getJSONArray("sim_original_bill_item").getJSONObject(1).getBigDecimal("amount"));
        JSONObject nut = find(host.read("sim_matchbill_relation"), "sdetailid", 122);
        assertAmount("-26", nut.getBigDecimal("tax"));
        assertAmount("-20", nut.getBigDecimal("num"));
        JSONArray matchLines = host.read("sim_match_inv_relation");
        // Two match-to-invoice relations point at two different bill lines.
        assertEquals(2, matchLines.size());
        assertTrue(!matchLines.getJSONObject(0).getString("sdetailid").equals(matchLines.getJSONObject(1).getString("sdetailid")));
        JSONObject bill = find(host.read("sim_original_bill"), "id", 120);
        // The bill ends in status 37 with an operatebatch ending in "red", and exactly one red
        // invoice is queued.
        assertEquals("37", bill.getString("comprehensivestatus"));
        assertTrue(bill.getString("operatebatch").endsWith("red"));
        assertEquals(1, host.read("mq_issue_queue").size());
    }

    @Test
    void twoRedBillsOnOneBlueInvoiceEachGetOnlyTheirOwnConfirmation() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Turns the third stored bill into two red bills. It keeps only its first line at
        // -100/-13/-113 with originalseq 1, while the copy 140 keeps only the second line at
        // -200/-26/-226 with originalseq 2. The copy goes through toJSONString and parseObject, so
        // editing one leaves the other untouched.
        JSONArray stored = host.read("sim_original_bill");
        JSONObject bolt = stored.getJSONObject(2);
        JSONObject nut = JSONObject.parseObject(bolt.toJSONString()).fluentPut("id", 140).fluentPut("billno", "B140");
        bolt.fluentPut("invoiceamount", -100).fluentPut("totaltax", -13).fluentPut("totalamount", -113)
                .getJSONArray("sim_original_bill_item").fluentRemove(1).getJSONObject(0).put("originalseq", 1);
        nut.fluentPut("invoiceamount", -200).fluentPut("totaltax", -26).fluentPut("totalamount", -226)
                .getJSONArray("sim_original_bill_item").fluentRemove(0).getJSONObject(0).put("originalseq", 2);
        host.write("sim_original_bill", stored.fluentAdd(nut).toJSONString());
        // Both red bills are issued together against the same blue invoice.
        host.call(HELPER + "issueInvoice", bills(120, 140), "\"\"", "\"\"", "\"acc1\"", "1", "false", "false");
        assertEquals(2, host.read("sim_match_inv_relation").size());
        for (Object matchBill : host.read("sim_match_bill")) {
            // Each match bill must hold exactly one blue line, not one per confirmation.
            JSONArray blueLines = ((JSONObject) matchBill).getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity");
            assertEquals(1, blueLines.size());
            // The expected infocode is followed through the chain: match bill number, then the
            // match-invoice relation's tbillno, then the confirmation with that billno, then its
            // number. Each bill thus sees only its own confirmation.
            assertEquals(find(host.read("sim_red_confirm_bill"), "billno", find(host.read("sim_match_inv_relation"), "sbillno",
                    ((JSONObject) matchBill).getString("billno")).getString("tbillno")).getString("number"), blueLines.getJSONObject(0).getString("infocode"));
        }
    }

    @Test
    void aBuyerWhoMustConfirmEndsTheIssueButKeepsWhatWasCommitted() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Sets buyer tax number B1 and name "Buyer One" on the third bill, the first invoice and
        // the first platform invoice, whose fields are gmfnsrsbh and gmfmc. The buyer then lines
        // up across all three.
        for (String[] entity : new String[][] {{"sim_original_bill", "buyertaxno", "buyername"}, {"sim_vatinvoice", "buyertaxno", "buyername"},
                {"taxplatform_invoice", "gmfnsrsbh", "gmfmc"}}) {
            JSONArray records = host.read(entity[0]);
            records.getJSONObject(entity[0].equals("sim_original_bill") ? 2 : 0).fluentPut(entity[1], "B1").put(entity[2], "Buyer One");
            host.write(entity[0], records.toJSONString());
        }
        // Issuing throws a MsgException whose message says buyer confirmation is pending. Yet the
        // confirmation in status 02, the match bill and the bill status 37 written before the
        // throw are all still stored.
        MsgException refused = assertThrows(MsgException.class, () -> host.call(HELPER + "issueInvoice", bills(120), "\"\"", "\"\"",
                "\"acc1\"", "1", "true", "false"));
        assertTrue(refused.getErrorMsg().contains("待购方确认"));
        assertEquals("02", host.read("sim_red_confirm_bill").getJSONObject(0).getString("confirmstatus"));
        assertEquals("B120", host.read("sim_match_bill").getJSONObject(0).getString("billno"));
        assertEquals("37", find(host.read("sim_original_bill"), "id", 120).getString("comprehensivestatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPartRedBillAndARedInfoBillGetTheirPendingRedInvoices() throws Throwable {
        // Template for one negative bill line, where %d is the line id. It has -5 units at 10 for
        // -50, with tax -6.5 at rate 0.13.
        String line = "\"sim_original_bill_item\":[{\"id\":%d,\"rowtype\":\"2\",\"goodsname\":\"Bolt\",\"goodscode\":\"1090101\",\"taxrate\":\"0.13\","
                + "\"num\":-5,\"unitprice\":10,\"amount\":-50,\"tax\":-6.5,\"taxamount\":-56.5,\"remainvalidamount\":-50,\"remainvalidtax\":-6.5,"
                + "\"remainvalidnum\":-5,\"originalseq\":1}]";
        // Bill template taking id, number, invoice type and an extra field fragment. It ends with
        // a comma so the line template can follow before the closing brace.
        String bill = "{\"id\":%d,\"billno\":\"B%d\",\"orgid\":2001,\"invoicetype\":\"%s\",\"hsbz\":\"0\",\"billproperties\":\"-1\",\"salertaxno\":\"S1\","
                + "\"buyername\":\"Person\",\"buyertaxno\":\"B1\",\"invoiceamount\":-50,\"totaltax\":-6.5,\"totalamount\":-56.5,%s,";
        // Bill 150 is an all-e 10xdp bill carrying a blue invoice number and redreason 1. Bill 160
        // is a type 004 bill carrying an infocode.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_original_bill", "["
                + String.format(bill, 150, 150, "10xdp", "\"blueinvoiceno\":\"24000000000000000710\",\"redreason\":\"1\"") + String.format(line, 151) + "},"
                + String.format(bill, 160, 160, "004", "\"infocode\":\"4403000000000009\"") + String.format(line, 161) + "}]");
        host.call(HELPER + "issueInvoice", bills(150), "\"\"", "\"\"", "\"acc1\"", "1", "true", "false");
        // The confirmation item built for bill 150 takes originseq 1 from its line's originalseq.
        assertEquals(1, host.read("sim_red_confirm_bill").getJSONObject(0).getJSONArray("items").getJSONObject(0).getIntValue("originseq"));
        // Bill 160 is issued with an empty account. Its infocode is stored in sim_red_info and its
        // invoice has issuetype 1. The two bills together leave two queued messages.
        Map<String, Object> result = (Map<String, Object>) host.call(HELPER + "issueInvoice", bills(160), "\"\"", "\"\"", "\"\"", "1", "true", "false");
        assertEquals("4403000000000009", host.read("sim_red_info").getJSONObject(0).getString("infocode"));
        assertEquals("1", ((List<DynamicObject>) result.get("invoiceList")).get(0).getString("issuetype"));
        assertEquals(2, host.read("mq_issue_queue").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNegativeAllEBillWithoutBlueInvoiceFailsAndNothingOfItIsSaved() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Bill 130 fails with the message that a negative all-e invoice needs the original blue
        // invoice. No invoice is returned, confirmstate stays 0 and sim_vatinvoice keeps its
        // single row.
        Map<String, Object> result = (Map<String, Object>) host.call(HELPER + "issueInvoice", bills(130), "\"\"", "\"\"",
                "\"acc1\"", "1", "true", "false");
        assertTrue(((Map<String, String>) result.get("failedInfo")).get("B130").contains("负数数电需要补充原蓝票信息"));
        assertTrue(((List<?>) result.get("invoiceList")).isEmpty());
        assertEquals("0", find(host.read("sim_original_bill"), "id", 130).getString("confirmstate"));
        assertEquals(1, host.read("sim_vatinvoice").size());
        // the form by channel throws the first failure; the bill-push form issues without setting the account
        KDBizException refused = assertThrows(KDBizException.class,
                () -> host.call(HELPER + "issueInvoice", bills(130), "2", "true", "false", "\"lqpt\""));
        assertTrue(refused.getMessage().startsWith("B130:"));
        host.call(HELPER + "issueInvoice", bills(100), "2", "true", "false");
        // The new invoice is found by batchbelong B100 rather than by id.
        assertNull(find(host.read("sim_vatinvoice"), "batchbelong", "B100").get("account"));
        // beside a bill that is issued, the failed bill is left as it was, also when one number holds the other
        JSONArray stored = host.read("sim_original_bill");
        // Renames bill 110 to B1300, a number that contains "B130". Bill 110 still reaches status
        // 02 while bill 130 stays 01.
        find(stored, "id", 110).put("billno", "B1300");
        host.write("sim_original_bill", stored.toJSONString());
        host.call(HELPER + "issueInvoice", bills(110, 130), "\"\"", "\"\"", "\"acc1\"", "1", "true", "false");
        assertEquals("02", find(host.read("sim_original_bill"), "id", 110).getString("comprehensivestatus"));
        assertEquals("01", find(host.read("sim_original_bill"), "id", 130).getString("comprehensivestatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redInvoicesTakeTheSpecialDetailsOfTheirConfirmationBlueInvoiceAndBill() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Seeds confirmation HZ01 with one freight line and blue invoice 701 with a land tax
        // number and an address.
        host.write("sim_red_confirm_bill", "[{\"id\":901,\"number\":\"HZ01\",\"org\":{\"id\":2001},\"freights\":[{\"id\":9011,"
                + "\"transporttype\":\"1\",\"startplace\":\"Beijing\",\"endplace\":\"Tianjin\"}]}]");
        host.write("sim_vatinvoice", "[{\"id\":701,\"invoiceno\":\"24000000000000000701\",\"landtaxno\":\"LT01\",\"detailaddress\":\"Road 1\"}]");
        // Three invoices are passed. Invoice 1 (E04) is found by infocode HZ01 and takes the
        // confirmation's freights. Invoice 2 (E03) is found by its original invoice number and
        // takes landtaxno from invoice 701 and buildingname from the bill with that blue number.
        // Invoice 3 has issuetype 0 and gets no freights.
        host.call(HELPER + "copySpecialInfoAndExtraInfo", "[{\"entity\":\"sim_vatinvoice\",\"id\":1,\"orgid\":2001,\"issuetype\":\"1\","
                + "\"invoicetype\":\"10xdp\",\"specialtype\":\"E04\",\"infocode\":\"HZ01\"},{\"entity\":\"sim_vatinvoice\",\"id\":2,"
                + "\"orgid\":2001,\"issuetype\":\"1\",\"invoicetype\":\"10xdp\",\"specialtype\":\"E03\",\"originalinvoicetype\":\"10xdp\","
                + "\"originalinvoiceno\":\"24000000000000000701\"},{\"entity\":\"sim_vatinvoice\",\"id\":3,\"issuetype\":\"0\","
                + "\"invoicetype\":\"10xdp\",\"specialtype\":\"E04\"}]",
                "[{\"entity\":\"sim_original_bill\",\"billno\":\"B1\",\"blueinvoiceno\":\"24000000000000000701\",\"buildingname\":\"Tower\"}]");
        // The updated invoices are read from the arguments the helper passed on, not from storage.
        List<DynamicObject> invoices = (List<DynamicObject>) host.outcome().getArgs().get(0);
        assertEquals("Tianjin", invoices.get(0).getDynamicObjectCollection("freights").get(0).getString("endplace"));
        assertEquals("LT01", invoices.get(1).getString("landtaxno"));
        assertEquals("Tower", invoices.get(1).getString("buildingname"));
        assertTrue(invoices.get(2).getDynamicObjectCollection("freights").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void relationsWriteTheRemainingAmountsBackAndAreSaved() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        String part = "[{\"sBillId\":110,\"sBillNo\":\"B110\",\"sDetailId\":111,\"tBillId\":1,\"tDetailId\":11,\"amount\":60,\"tax\":7.8,\"num\":3}]";
        // After this partial use the bill is confirmstate 1 with 67.8 confirmed (60 + 7.8). Its
        // line has 45.2 and 2 units left.
        host.call(HELPER + "setSplitOriginalBillByInvRelation", bills(110), part);
        JSONObject bill = find(host.read("sim_original_bill"), "id", 110);
        assertEquals("1", bill.getString("confirmstate"));
        assertAmount("67.8", bill.getBigDecimal("confirmamount"));
        JSONObject ink = bill.getJSONArray("sim_original_bill_item").getJSONObject(0);
        assertAmount("45.2", ink.getBigDecimal("remainvalidamount"));
        assertAmount("2", ink.getBigDecimal("remainvalidnum"));

        // A 99.99 amount against bill 100's line leaves a gap of 0.01. The gap is stored as
        // amountdeviation while the remaining valid amount drops to 0.
        host.call(HELPER + "setOriginalBillByInvRelation", bills(100),
                "[{\"sBillId\":100,\"sDetailId\":101,\"tBillId\":1,\"tDetailId\":11,\"amount\":99.99,\"tax\":13,\"num\":10}]");
        JSONObject pen = find(host.read("sim_original_bill"), "id", 100).getJSONArray("sim_original_bill_item").getJSONObject(0);
        assertAmount("0.01", pen.getBigDecimal("amountdeviation"));
        assertAmount("0", pen.getBigDecimal("remainvalidamount"));

        // Saving maps the camel-case keys onto entity fields, so sDetailId becomes sdetailid 111.
        // Exactly one relation row is stored.
        List<DynamicObject> saved = (List<DynamicObject>) host.call(HELPER + "saveInvRelation", part);
        assertEquals(111L, saved.get(0).getLong("sdetailid"));
        assertEquals(1, host.read("sim_bill_inv_relation").size());

        // Marking negative bill 130 all confirmed sets confirmamount -100 and zeroes its line's
        // remaining tax. The changed object is read from the outcome's arguments.
        host.call(HELPER + "setOriginalAllConfirmed", "{\"entity\":\"sim_original_bill\",\"id\":130}");
        DynamicObject confirmed = (DynamicObject) host.outcome().getArgs().get(0);
        assertAmount("-100", confirmed.getBigDecimal("confirmamount"));
        assertAmount("0", confirmed.getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidtax"));
    }

    @Test
    void theInvoicesOfBillsAreFoundBySerialNumber() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Bills 100 and 110 carry serials SN1 and SN2. SN1 is shared with bill 200 and with a
        // cancelled row for bill 300, and SN3 belongs only to bill 400.
        host.write("sim_bill_add_invoice", "[{\"id\":1,\"originalbillid\":100,\"serialno\":\"SN1\",\"iscancel\":\"0\"},"
                + "{\"id\":2,\"originalbillid\":200,\"serialno\":\"SN1\",\"iscancel\":\"0\"},{\"id\":3,\"originalbillid\":300,"
                + "\"serialno\":\"SN1\",\"iscancel\":\"1\"},{\"id\":4,\"originalbillid\":110,\"serialno\":\"SN2\",\"iscancel\":\"0\"},"
                + "{\"id\":5,\"originalbillid\":400,\"serialno\":\"SN3\",\"iscancel\":\"0\"}]");
        // Finds 3 invoices: rows 1 and 2 for SN1 and row 4 for SN2. Cancelled row 3 and unrelated
        // SN3 are left out, and an unknown bill id gives null rather than an empty array.
        DynamicObject[] found = (DynamicObject[]) host.call(HELPER + "findRelateInvoice", "[100,110]");
        assertEquals(3, found.length);
        assertNull(host.call(HELPER + "findRelateInvoice", "[999]"));
    }
}
