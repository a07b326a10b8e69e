/*
 * Drives the all-e workbench's custom-event handlers through HostRun and checks what each event
 * sends to the page, writes to the page cache and stores. One test opens the workbench and changes
 * tab with and without a cached merge bill. It then reopens the workbench by the batch of an
 * issued invoice. The others query and trim the bill list, and merge three bills into a draft.
 * They also check that a merge is refused for a bill another user holds, or for a red line beyond
 * what may still be reversed. Each test starts from its own copy of the "workbench" data set.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import static kd.imc.sim.testsupport.Workbench.event;
import static kd.imc.sim.testsupport.Workbench.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** WB1-WB3: the all-e workbench opened and reopened, its bill list, and the merge of the selected bills. */
class AllEBillWorkbenchTest {

    /**
     * The common event handler, given to HostRun.call as the class name and the method joined by
     * "#".
     */
    private static final String COMMON = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent#customEvent";

    /**
     * Class prefix of the tab event handler; callers append the method name after the "#".
     */
    private static final String TAB = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent#";

    /**
     * JUnit gives each test a fresh directory, which HostRun fills from the "workbench" data set
     * through copy.
     */
    @TempDir
    Path folder;

    /**
     * Wraps a page-cache JSON object as the request of the sim_allebill_workbench form, the shape
     * the tab handler takes as its view argument.
     */
    private static String view(String pageCache) {
        return "{\"form\":\"sim_allebill_workbench\",\"pageCache\":" + pageCache + "}";
    }

    /**
     * The view every assertion reads: the first one in the outcome of the last call.
     */
    private HostView view(HostRun host) {
        return host.outcome().getViews().get(0);
    }

    @Test
    void theWorkbenchOpensOnTheBillsChangesTabAndReopensByBatch() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // One call chains four events. Each "--" is followed by the next method after "#", a JSON
        // whose optional pageCache seeds the page for that step, and the event itself. The params
        // pass bills 100 and 110, with a total of 361.6 and three items.
        host.call(COMMON, "{\"form\":\"sim_allebill_workbench\",\"params\":{\"pks\":[100,110],\"totalamount\":361.6,\"itemcount\":3}}",
                event("init", "null"), "--", "#customEvent", "{}", event("common/changeTab", "{\"tab\":\"positive\",\"currentDisplay\":1}"),
                "--", "#customEvent", "{\"pageCache\":{\"mergebillPks\":\"5000\",\"positiveMaxIndex\":\"2\"}}",
                event("common/changeTab", "{\"tab\":\"positive\",\"currentDisplay\":1}"), "--", "#customEvent", "{}", event("common/tip", "\"hi\""));
        HostView view = view(host);
        // The init payload lists bill 110 first, along with the default account and the first
        // split rule of the fixture data.
        JSONObject init = sent(view, "init").getJSONObject("data");
        assertEquals("B110", init.getJSONArray("bills").getJSONObject(0).getString("billno"));
        assertEquals("acc1", init.getString("defaultAccount"));
        assertEquals("SR1", init.getJSONArray("splitrule").getJSONObject(0).getString("id"));
        // Init also caches the current organisation and formats the total to two places, so 361.6
        // becomes 361.60.
        assertEquals("2001", view.getPageCache().get("currentOrg"));
        assertTrue(view.getRecords().contains("label totalamountlabel: 361.60"));
        // the first change of tab is refused before any merge, the second goes to the cached page
        assertTrue(view.getRecords().contains("bind customcontrolap: {\"data\":{\"tab\":\"positive\",\"currentDisplay\":1},"
                + "\"eventKey\":\"common/changeTab\",\"success\":false}"));
        // With mergebillPks 5000 and positiveMaxIndex 2 cached, the second change of tab shows
        // tab_2 and reports currentDisplay 2, although the event asked for 1.
        assertTrue(view.getRecords().contains("tab tabap: tab_2"));
        assertEquals(2, sent(view, "common/changeTab").getJSONObject("data").getIntValue("currentDisplay"));
        assertTrue(view.getRecords().contains("tip: hi"));

        // Issues bill 100 on account acc1, which gives it the operate batch read back next.
        host.call("kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper#issueInvoice",
                "[{\"entity\":\"sim_original_bill\",\"id\":100}]", "\"\"", "\"\"", "\"acc1\"", "1", "true", "false");
        String batch = host.read("sim_original_bill").getJSONObject(0).getString("operatebatch");
        // Reopening with pk and operatebatch instead of pks goes to the positive result's detail.
        // That detail lists the one invoice of the batch and leaves "0" in the page cache under
        // its event key.
        host.call(COMMON, "{\"form\":\"sim_allebill_workbench\",\"params\":{\"pk\":100L,\"operatebatch\":\"" + batch + "\"}}", event("init", "null"));
        JSONObject result = sent(view(host), "result/positive/showDetail");
        assertEquals(1, result.getJSONObject("data").getJSONArray("invoices").size());
        assertEquals("0", view(host).getPageCache().get("result/positive/showDetail"));
    }

    @Test
    void theBillListIsQueriedTrimmedShownAndLeft() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // The chain queries the list filtered on billno B11, removes bill 110, tries to remove
        // bill 100, opens bill 100, changes the merge rule and moves on with nextStep. Each
        // removeBill event carries the amount and item count of the bill it removes.
        host.call(TAB + "customEvent", view("{\"pks\":\"100,110\",\"totalamountlabel\":\"361.60\",\"itemcountlabel\":\"3\"}"),
                event("bill/queryBill", "{\"pageIndex\":1,\"pageSize\":10,\"billno\":\"B11\"}"),
                "--", "#customEvent", "{}", event("bill/removeBill", "{\"id\":\"110\",\"totalamount\":248.6,\"itemcount\":2}"),
                "--", "#customEvent", "{}", event("bill/removeBill", "{\"id\":\"100\",\"totalamount\":113,\"itemcount\":1}"),
                "--", "#customEvent", "{}", event("bill/showOriginalBill", "\"100\""),
                "--", "#customEvent", "{}", event("bill/changeMergeRule", "\"{\\\"mergeRuleId\\\":900}\""), "--", "#nextStep", "{}");
        HostView view = view(host);
        JSONObject query = sent(view, "bill/queryBill").getJSONObject("data");
        // Only one of the two bills matches B11, while total still reports 2.
        assertEquals(1, query.getJSONArray("bills").size());
        assertEquals(2, query.getIntValue("total"));
        // Removing 110 leaves pks "100" and the label 361.60 - 248.60 = 113.00. The second removal
        // is refused with a tip, because one bill must stay.
        assertEquals("100", view.getPageCache().get("pks"));
        assertTrue(view.getRecords().contains("label totalamountlabel: 113.00"));
        assertTrue(view.getRecords().contains("tip: 请至少保留一个开票申请单！"));
        assertTrue(view.getRecords().contains("form sim_original_bill {\"pkId\":\"100\",\"source\":\"workbench\",\"status\":\"VIEW\"}"));
        // The rule change stores the event's JSON string as given, and nextStep answers under the
        // event key bill/nextSetp with currentDisplay 1.
        assertEquals("{\"mergeRuleId\":900}", view.getPageCache().get("bill/changeMergeRule"));
        assertEquals(1, sent(view, "bill/nextSetp").getJSONObject("data").getIntValue("currentDisplay"));
    }

    @Test
    void positiveBillsBecomeDraftsAndANegativeOneIsBoundToItsBlueInvoice() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Merges bills 100, 110 and 120 as whole bills, not by detail, on account acc1.
        host.call(TAB + "customEvent", view("{\"pks\":\"100,110,120\",\"currentOrg\":\"2001\"}"),
                event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false,\"currentAccount\":\"acc1\"}"));
        HostView view = view(host);
        JSONObject merged = sent(view, "bill/mergebill").getJSONObject("data");
        // The first positive draft's id keys its list of three invoices in the page cache and is
        // cached as mergebillPks.
        JSONObject draft = merged.getJSONObject("positive").getJSONArray("positiveBillList").getJSONObject(0);
        String draftId = draft.getString("id");
        List<Object> invoices = JSON.parseArray(view.getPageCache().get(draftId + "invoice"));
        assertEquals(3, invoices.size());
        assertEquals(draftId, view.getPageCache().get("mergebillPks"));
        // The merge also writes a match bill with target 3, sets the first invoice's occupystatus
        // to 1 and the third bill's comprehensive status to 33. It records two match-bill
        // relations and leaves three cache entries.
        JSONObject matchBill = host.read("sim_match_bill").getJSONObject(0);
        assertEquals("3", matchBill.getString("matchtarget"));
        assertEquals("1", host.read("sim_vatinvoice").getJSONObject(0).getString("occupystatus"));
        assertEquals("33", host.read("sim_original_bill").getJSONObject(2).getString("comprehensivestatus"));
        assertEquals(2, host.read("sim_matchbill_relation").size());
        assertEquals(3, host.read("imc_cache").size());

        // a bill another user has open in the workbench is refused
        host = new HostRun(folder).copy("workbench").write("imc_cache", "[{\"id\":1,\"key\":\"100workbench\",\"value\":\"1002\",\"expiretime\":0}]")
                .write("bos_user", "[{\"id\":1002,\"name\":\"Li Lei\"}]");
        host.call(TAB + "customEvent", view("{\"pks\":\"100\",\"currentOrg\":\"2001\"}"),
                event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false}"));
        // The merge is refused with an error naming the bill and that user, the page goes back to
        // tab_0, and no merge bill is saved.
        assertTrue(view(host).getRecords().contains("error: 单据B100已被用户Li Lei在开票工作台中打开，请稍后再试。"));
        assertTrue(view(host).getRecords().contains("tab tabap: tab_0"));
        assertEquals(0, host.read("sim_merge_bill").size());
    }

    @Test
    void aPartRedLineAboveWhatItsBlueLineMayStillReverseIsRefused() throws Throwable {
        // Bill 140 is a red bill of -163 in all. Its one line, at taxrate 0.13, reverses -150 of
        // amount and -13 of tax against a blue invoice.
        HostRun host = new HostRun(folder).copy("workbench").write("sim_original_bill", "[{\"id\":140,\"billno\":\"B140\",\"orgid\":2001,"
                + "\"invoicetype\":\"10xdp\",\"hsbz\":\"0\",\"billproperties\":\"-1\",\"salertaxno\":\"S1\",\"buyername\":\"Person\","
                + "\"invoiceamount\":-150,\"totaltax\":-13,\"totalamount\":-163,\"blueinvoiceno\":\"24000000000000000710\",\"redreason\":\"1\","
                + "\"sim_original_bill_item\":[{\"id\":141,\"rowtype\":\"2\",\"goodsname\":\"Bolt\",\"goodscode\":\"1090101\",\"taxrate\":\"0.13\",\"num\":-15,\"amount\":-150,"
                + "\"tax\":-13,\"taxamount\":-163,\"remainvalidamount\":-150,\"remainvalidtax\":-13,\"remainvalidnum\":-15,\"originalseq\":1}]}]");
        host.call(TAB + "customEvent", view("{\"pks\":\"140\",\"currentOrg\":\"2001\"}"),
                event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false}"));
        assertTrue(view(host).getRecords().stream().anyMatch(line -> line.startsWith("error: 明细行[1]的红冲金额大于原蓝票明细行金额")));
        assertEquals(0, host.read("sim_match_bill").size());
    }
}
