/*
 * Calls single methods of the workbench's process-tab helper through HostRun and checks what each
 * returns, sends, caches and stores. Picking a blue invoice or red info sheets fills the preview's
 * invoices, and the next step validates a preview and counts its invoices. A saved preview is
 * turned into invoices, a merge bill and relations that settle the source bill. Other tests wrap a
 * red all-e invoice as a red confirmation, count the use of split rules, and run the small
 * callbacks that answer confirmations and picks. MERGE_BILL and MERGE_RELATIONS seed the page
 * cache with merge bill 5000, built from bill 100, and the line that links them.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** WU1-WU8: the workbench's blue-invoice and red-info picks, next-step checks, saving of a preview, red confirmations. */
class BillProcessTabUtilTest {

    /**
     * Class prefix of the helper; tests append the method name after the "#".
     */
    private static final String UTIL = "kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil#";

    /**
     * Merge bill 5000 of bill B100: one line of 10 units at 10, making 100 plus 13 tax, with a
     * remaining valid amount of 113.
     */
    private static final String MERGE_BILL = "{\"id\":5000,\"billno\":\"B100\",\"invoicetype\":\"10xdp\",\"orgid\":2001,\"salertaxno\":\"S1\","
            + "\"buyername\":\"Buyer One\",\"hsbz\":\"1\",\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,\"sim_original_bill_item\":"
            + "[{\"id\":5001,\"goodsname\":\"Pen\",\"taxrate\":\"0.13\",\"amount\":100,\"tax\":13,\"taxamount\":113,\"num\":10,\"unitprice\":10,"
            + "\"remainvalidamount\":113,\"remainvalidtax\":13,\"remainvalidnum\":10}]}";

    private static final String MERGE_RELATIONS = "[{\"sBillId\":100,\"sBillNo\":\"B100\",\"sDetailId\":101,\"tBillId\":5000,"
            + "\"tDetailId\":5001,\"amount\":100,\"tax\":13,\"num\":10,\"price\":10}]";

    @TempDir
    Path folder;

    /**
     * Request of the all-e workbench form around a page-cache JSON.
     */
    private static String view(String pageCache) {
        return "{\"form\":\"sim_allebill_workbench\",\"pageCache\":" + pageCache + "}";
    }

    private static HostView view(HostRun host) {
        return host.outcome().getViews().get(0);
    }

    /**
     * Parses the last record bound to customcontrolap, which is what the helper sent to the page
     * last; orElseThrow fails the test when nothing was sent.
     */
    private static JSONObject sent(HostView view) {
        String line = view.getRecords().stream().filter(r -> r.startsWith("bind customcontrolap: ")).reduce((a, b) -> b).orElseThrow();
        return JSON.parseObject(line.substring("bind customcontrolap: ".length()));
    }

    /**
     * Compares with compareTo so that scale does not count: 56.5 equals 56.50.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void aPickedBlueInvoiceGoesOnTheRedInvoiceOnlyOnce() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // The cached issue content holds preview M1 with one invoice whose remark already names a
        // blue invoice code and number before the reason.
        String content = "\"workbenchIssueContent\":{\"mergeBillId\":\"M1\",\"billIdInvoiceMap\":{\"M1\":[{\"id\":\"1\","
                + "\"remark\":\"对应正数发票代码:1100000000 号码:12345678退货\"}]}}";
        // Picks blue invoice 710 of the fixture for that invoice.
        host.call(UTIL + "handleCustomEventBlueCode", view("{" + content + "}"), "{\"actionId\":\"blue\",\"returnData\":[710]}");
        // The data is nested twice: the sent data holds the preview data, which is keyed by merge
        // bill.
        JSONObject invoice = sent(view(host)).getJSONObject("data").getJSONObject("data").getJSONArray("M1").getJSONObject(0);
        // The invoice takes invoice 710's number, red reason 2, and a remark cut down to the text
        // after the number.
        assertEquals("24000000000000000710", invoice.getString("originalinvoiceno"));
        assertEquals("2", invoice.getString("redreason"));
        assertEquals("退货", invoice.getString("remark"));
        // Once the number sits in hasChooseBlueInvoiceMap, under its underscore-prefixed key,
        // picking it again throws a KDBizException.
        KDBizException taken = assertThrows(KDBizException.class, () -> host.call(UTIL + "handleCustomEventBlueCode",
                view("{\"hasChooseBlueInvoiceMap\":{\"_24000000000000000710\":\"_24000000000000000710\"}," + content + "}"),
                "{\"actionId\":\"blue\",\"returnData\":[710]}"));
        assertTrue(taken.getMessage().contains("已被其他发票选取"));
    }

    @Test
    void redInfoNumbersArePutOnTheBillAndItIsSplitAgain() throws Throwable {
        // Two red info sheets of organisation 2001 to pick.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_red_info", "[{\"id\":801,\"infocode\":\"4403000000000001\","
                + "\"org\":2001},{\"id\":802,\"infocode\":\"4403000000000002\",\"org\":2001}]");
        // The page cache maps bill B100 to the invoice number 200_1_0001. It also holds merge bill
        // 5000 and its relation under the preview's mergeBillId, with no device.
        String cache = "{\"currentSalerTaxNo\":\"S1\",\"billNoMap\":{\"B100\":\"200_1_0001\"},\"mergeRelations\":" + MERGE_RELATIONS
                + ",\"5000\":" + MERGE_BILL + ",\"workbenchIssueContent\":{\"mergeBillId\":\"5000\",\"jqbh\":\"\"}}";
        // Picking sheets 801 and 802 sends merge bill 5000, split again under imc_no_split. Its
        // first invoice takes both numbers joined by a comma, and each picked number is marked
        // true in selectedInfoCodes.
        host.call(UTIL + "handleRedInfoCallBack", view(cache), "{\"actionId\":\"redinfo\",\"returnData\":[801,802]}");
        JSONObject sent = sent(view(host));
        assertEquals("process/openredinfolist", sent.getString("eventKey"));
        JSONObject invoice = sent.getJSONObject("data").getJSONObject("invoiceList").getJSONArray("5000").getJSONObject(0);
        assertEquals("4403000000000001,4403000000000002", invoice.getString("infocode"));
        assertEquals("imc_no_split", sent.getJSONObject("data").getString("ruleCode"));
        assertTrue(JSON.parseObject(view(host).getPageCache().get("selectedInfoCodes")).getBooleanValue("4403000000000002"));

        // Builds eleven ids, 801 and ten 802s; the closing bracket is added in the call.
        StringBuilder eleven = new StringBuilder("[801");
        for (int i = 0; i < 10; i++) {
            eleven.append(",802");
        }
        host.call(UTIL + "handleRedInfoCallBack", view(cache), "{\"actionId\":\"redinfo\",\"returnData\":" + eleven + "]}");
        // More than ten sheets stop the callback at a single tip, with nothing sent to the page.
        assertEquals(List.of("tip: 红字信息表编号最多不能超过10个"), view(host).getRecords());
    }

    @Test
    void theNextStepPassesAGoodPreviewAndCountsItsInvoices() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // A blue invoice of 113 for a named buyer, with no lines.
        String blue = "{\"id\":\"1\",\"billno\":\"200_1_0001\",\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"buyername\":\"Buyer One\","
                + "\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,\"remark\":\"\",\"items\":[]}";
        // A red invoice of -56.5 with red info code HZ01 that reverses a blue invoice.
        String red = "{\"id\":\"2\",\"billno\":\"200_1_0002\",\"invoicetype\":\"10xdp\",\"issuetype\":\"1\",\"infocode\":\"HZ01\","
                + "\"originalinvoiceno\":\"24000000000000000710\",\"buyername\":\"Person\",\"invoiceamount\":-50,\"totaltax\":-6.5,"
                + "\"totalamount\":-56.5,\"remark\":\"\",\"items\":[]}";
        String cache = view("{\"currentOrg\":\"2001\",\"workbenchtype\":\"invoicealleworkbench\"}");
        // The result map carries "success" under data and the checked invoices under
        // treatmentInvoiceList.
        Map<?, ?> result = (Map<?, ?>) host.call(UTIL + "processnextstep", cache, "{\"data\":{\"M1\":[" + blue + "," + red + "]}}");
        assertEquals("success", result.get("data"));
        JSONObject redChecked = ((JSONObject) result.get("treatmentInvoiceList")).getJSONArray("M1").getJSONObject(1);
        // The red invoice's remark is given its info code.
        assertTrue(redChecked.getString("remark").contains("HZ01"));
        // The preview statistics count both invoices and sum their totals: 113 + (-56.5) = 56.5.
        JSONArray statistics = JSON.parseArray(view(host).getPageCache().get("sim_preview_statistics"));
        assertEquals(2, statistics.getJSONObject(0).getIntValue("invoiceCount"));
        assertAmount("56.5", statistics.getJSONObject(0).getBigDecimal("totalAmount"));

        // The same info code on red invoices of two previews, M1 and M2, throws an error naming
        // that code.
        KDBizException repeated = assertThrows(KDBizException.class, () -> host.call(UTIL + "processnextstep", cache,
                "{\"data\":{\"M1\":[" + red + "],\"M2\":[" + red.replace("\"id\":\"2\"", "\"id\":\"3\"") + "]}}"));
        assertTrue(repeated.getMessage().contains("HZ01"));
        // a buyer's name is needed on every invoice; nothing passes then
        assertTrue(((Map<?, ?>) host.call(UTIL + "processnextstep", cache,
                "{\"data\":{\"M1\":[" + blue.replace("Buyer One", "") + "]}}")).isEmpty());
        assertTrue(view(host).getRecords().get(0).contains("请补购方信息"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSavedPreviewBecomesInvoicesAMergeBillAndRelationsAndSettlesTheBill() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // The page cache holds merge bill 5000 and its relation to bill 100.
        String cache = view("{\"currentOrg\":\"2001\",\"5000\":" + MERGE_BILL + ",\"mergeRelations\":" + MERGE_RELATIONS + "}");
        // One invoice, items1, covers all of merge bill 5000 and is linked line by line through
        // invRealtion to bill 100. B100 is to be numbered 200_9_0001 on account acc1, with no
        // device.
        String request = "{\"invoices\":{\"5000\":[{\"id\":\"items1\",\"billno\":\"B100\",\"invoicetype\":\"10xdp\",\"issuetype\":\"0\","
                + "\"orgid\":2001,\"salertaxno\":\"S1\",\"buyername\":\"Buyer One\",\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,"
                + "\"items\":[{\"id\":\"i1\",\"goodsname\":\"Pen\",\"taxrate\":\"0.13\",\"amount\":100,\"tax\":13,\"taxamount\":113,\"num\":10,"
                + "\"unitprice\":10,\"rowtype\":\"0\"}]}]},\"invRealtion\":{\"5000\":[{\"sbillid\":\"5000\",\"sbillno\":\"B100\",\"sdetailid\":\"5001\","
                + "\"tbillid\":\"items1\",\"tdetailid\":\"i1\",\"tbillno\":\"B100\",\"amount\":100,\"tax\":13,\"num\":10,\"price\":10}]},"
                + "\"invBill\":[{\"id\":100}],\"treatmentShowBillList\":[{\"id\":5000,\"sim_original_bill_item\":[{\"id\":5001,\"tax\":13}]}],"
                + "\"billNoMap\":{\"B100\":\"200_9_0001\"},\"jqbh\":\"\",\"terminalNo\":\"\",\"currentAccount\":\"acc1\",\"previewDataSave\":false}";
        // json2Array builds the entities, and the "$result" argument hands its return to
        // saveInvoiceData on the same helper.
        host.call(UTIL + "json2Array", cache, request, "--", "#saveInvoiceData", "\"$result\"");
        // saveInvoiceData's first argument maps entity names to the objects saved.
        Map<String, List<DynamicObject>> saved = (Map<String, List<DynamicObject>>) host.outcome().getArgs().get(0);
        assertEquals(1, saved.get("sim_merge_bill").size());
        // The invoice at index 1 takes its number from billNoMap and its account from the request.
        JSONObject invoice = host.read("sim_vatinvoice").getJSONObject(1);
        assertEquals("200_9_0001", invoice.getString("billno"));
        assertEquals("acc1", invoice.getString("account"));
        // Bill 100 is settled: confirm state 2, comprehensive status 02, the drawer from the
        // fixture, and no valid amount left on its line after the full 100 went onto the invoice.
        JSONObject bill = host.read("sim_original_bill").getJSONObject(0);
        assertEquals("2", bill.getString("confirmstate"));
        assertEquals("02", bill.getString("comprehensivestatus"));
        assertEquals("Drawer A", bill.getString("drawer"));
        assertAmount("0", bill.getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("remainvalidamount"));
        // The bill-to-invoice relation points at that invoice's id, and one merge-to-invoice
        // relation and one merge-bill relation are written.
        JSONObject relation = host.read("sim_bill_inv_relation").getJSONObject(0);
        assertEquals(invoice.getString("id"), relation.getString("tbillid"));
        assertEquals(1, host.read("sim_merge_inv_relation").size());
        assertEquals(1, host.read("sim_mergebill_relation").size());
        // resetJson keeps the saved preview with its new number.
        assertTrue(view(host).getPageCache().get("resetJson").contains("200_9_0001"));

        // a red info sheet whose number is stored already takes the relation of the sheet saved
        host.write("sim_red_info", "[{\"id\":801,\"infocode\":\"4403000000000001\",\"org\":2001}]");
        String redRequest = request.replace("\"invoicetype\":\"10xdp\"", "\"invoicetype\":\"004\",\"org\":2001,"
                + "\"infocode\":\"4403000000000001\"").replace("\"invoiceamount\":100", "\"invoiceamount\":-100").replace("B100", "B130")
                .replace("[{\"id\":100}]", "[{\"id\":130}]");
        host.call(UTIL + "json2Array", cache.replace("B100", "B130").replace("\"sBillId\":100", "\"sBillId\":130")
                .replace("\"sDetailId\":101", "\"sDetailId\":131"), redRequest, "--", "#saveInvoiceData", "\"$result\"");
        // The second relation written targets 801.
        assertEquals("801", host.read("sim_bill_inv_relation").getJSONObject(1).getString("tbillid"));
    }

    @Test
    void aRedAllEInvoiceBecomesARedConfirmationWrittenBackToItsBillAndMatchBill() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // A red all-e invoice of -339 for bill B120 that reverses the fixture's blue invoice, with
        // one line of -300 and -39 tax.
        String red = "{\"entity\":\"sim_vatinvoice\",\"id\":3001,\"billno\":\"200_1_0001\",\"batchbelong\":\"B120\",\"orderno\":\"ORD-R1\","
                + "\"orgid\":2001,\"invoicetype\":\"10xdp\",\"issuetype\":\"1\",\"originalinvoicecode\":\"\",\"originalinvoiceno\":"
                + "\"24000000000000000710\",\"redreason\":\"1\",\"account\":\"acc1\",\"salertaxno\":\"S1\",\"buyername\":\"Person\","
                + "\"invoiceamount\":-300,\"totaltax\":-39,\"totalamount\":-339,\"items\":[{\"id\":3002,\"goodsname\":\"Bolt\",\"taxrate\":\"0.13\","
                + "\"amount\":-300,\"tax\":-39,\"num\":-30}]}";
        // Arguments in order: bill-to-invoice relations pointing at the red invoice, the invoice,
        // the match bills of B120, their relations to bill 120, an empty list and false.
        DynamicObject confirm = (DynamicObject) host.call(UTIL + "warpRedAllEInvoiceData",
                "[{\"entity\":\"sim_bill_inv_relation\",\"sbillid\":120,\"sbillno\":\"B120\",\"sdetailid\":121,\"tbillid\":3001,"
                        + "\"tdetailid\":3002,\"ttable\":\"sim_red_confirm_bill\"}]", red,
                "[{\"entity\":\"sim_match_bill\",\"id\":4001,\"billno\":\"B120\",\"applyamount\":-300,\"applytax\":-39,"
                        + "\"sim_original_bill_item\":[{\"id\":4002,\"subentryentity\":[{\"id\":4003,\"oriinvoiceid\":710}]}]}]",
                "[{\"entity\":\"sim_matchbill_relation\",\"sbillid\":120,\"tbillid\":4001}]", "[]", "false");
        // The confirmation gets status 01, source 5 and one line for the invoice's one line.
        assertEquals("01", confirm.getString("confirmstatus"));
        assertEquals("5", confirm.getString("source"));
        assertEquals(1, confirm.getDynamicObjectCollection("items").size());
        // The relation's target becomes the confirmation. The match bill's push-down status
        // becomes 2, and its sub-entry for invoice 710 takes the confirmation's number.
        assertEquals(confirm.getString("id"), host.read("sim_bill_inv_relation").getJSONObject(0).getString("tbillid"));
        JSONObject matchBill = host.read("sim_match_bill").getJSONObject(0);
        assertEquals("2", matchBill.getString("pushdownstatus"));
        assertEquals(confirm.getString("number"), matchBill.getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).getString("infocode"));
        // The third stored bill's salerorbuyer is set to 0.
        assertEquals("0", host.read("sim_original_bill").getJSONObject(2).getString("salerorbuyer"));
        // a blue red invoice is no red confirmation
        assertEquals(null, host.call(UTIL + "warpRedAllEInvoiceData", "[]", red.replace("\"issuetype\":\"1\"", "\"issuetype\":\"0\"")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void splitRulesAreCountedAndTheDefaultRulesRead() throws Throwable {
        // Split-rule use SR1 of organisation 2001, already counted four times, and SR1 as that
        // organisation's default rule.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_split_use", "[{\"id\":1,\"orgid\":2001,\"rulecode\":\"SR1\","
                + "\"rulename\":\"Two lines\",\"usecount\":4}]").write("imc_config", "[{\"id\":1,\"type\":\"sim_default_rule_map\","
                + "\"key\":\"2001\",\"value\":\"SR1\"}]");
        // The drafts use SR1, SR2 and SR3, but only SR2 is among the rule names passed.
        List<DynamicObject> uses = (List<DynamicObject>) host.call(UTIL + "updateSplitUseCount",
                "\"[{\\\"splitrule\\\":\\\"SR1\\\"},{\\\"splitrule\\\":\\\"SR2\\\"},{\\\"splitrule\\\":\\\"SR3\\\"}]\"",
                "\"[{\\\"ruleCode\\\":\\\"SR2\\\",\\\"ruleName\\\":\\\"By amount\\\"}]\"", "2001");
        // Two uses come back: SR1 raised from 4 to 5, and SR2 created with the name passed. SR3,
        // absent from that list, gets none.
        assertEquals(2, uses.size());
        assertEquals(5, uses.get(0).getInt("usecount"));
        assertEquals("By amount", uses.get(1).getString("rulename"));
        // getDefaultRuleMap reads the sim_default_rule_map configuration as organisation to rule
        // code.
        assertEquals(Map.of("2001", "SR1"), host.call(UTIL + "getDefaultRuleMap"));
    }

    @Test
    void theWorkbenchsSmallCallbacksAnswerThePage() throws Throwable {
        // An invoice setting whose address and bank the seller-address pick sends back.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_invoice_setting",
                "[{\"id\":1,\"invoiceaddr\":\"Road 9\",\"openuserbank\":\"Bank 9\"}]");
        // Five callbacks in one chain: continue and workout on the save prompt, a confirmation,
        // the pick of setting 1, and Yes on a confirmation cached under common/show_confirm.
        host.call(UTIL + "handleCustomEventSaveData", view("{\"resetJson\":{\"M1\":[]},\"resetRelation\":{\"M1\":[]}}"),
                "{\"actionId\":\"save\",\"returnData\":\"continue\"}", "--", "#handleCustomEventSaveData", "{}",
                "{\"actionId\":\"save\",\"returnData\":\"workout\"}", "--", "#confrimCheck", "{}", "\"Save?\"", "\"Save\"", "\"Leave\"",
                "\"save_check\"", "--", "#handleCustomEventSelectSalerAddr", "{}", "{\"actionId\":\"addr\",\"returnData\":[1]}",
                "--", "#handleCustomEventShowConfirm", "{\"pageCache\":{\"common/show_confirm\":{\"id\":7}}}",
                "{\"callBackId\":\"common/show_confirm\",\"result\":\"Yes\"}");
        List<String> records = view(host).getRecords();
        // continue saves the preview again, sending preview/save_data with previewDataSave true.
        assertTrue(records.get(0).contains("\"previewDataSave\":true") && records.get(0).contains("preview/save_data"));
        // workout returns "refresh" to the parent page and closes this one.
        assertEquals(List.of("return to parent: \"refresh\"", "close"), records.subList(1, 3));
        // confrimCheck shows the message under the given callback id with the buttons passed.
        assertTrue(records.get(3).startsWith("confirm save_check: Save?") && records.get(3).contains("Leave"));
        // The pick sends setting 1's address, and Yes sends isOk true and clears the cached
        // confirmation.
        assertTrue(records.get(4).contains("\"invoiceaddr\":\"Road 9\""));
        assertTrue(records.get(5).contains("\"isOk\":true"));
        assertEquals(null, view(host).getPageCache().get("common/show_confirm"));
    }
}
