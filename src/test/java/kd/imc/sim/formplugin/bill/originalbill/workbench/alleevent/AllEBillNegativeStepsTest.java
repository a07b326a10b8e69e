/*
 * Walks the negative-bill steps of the all-electronic workbench. scenario() prepares the workbench
 * data with an extra blue invoice and match rules, and merge() fires the merge event, which turns
 * the bills into match bills cached in the page. The AllEBillProcessNegativeTabCustomEvent calls
 * then query, select, specify, auto-match, save, cancel and move on to red confirmations. State
 * passes between calls through the stores that HostRun reads and writes and through the view's
 * page cache, which continued(host) hands to the next call. The tests cover a match, save and
 * cancel round, the step to red confirmations, and the refusals for upstream, pushed, stale and
 * foreign bills.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import static kd.imc.sim.testsupport.Workbench.FORM;
import static kd.imc.sim.testsupport.Workbench.continued;
import static kd.imc.sim.testsupport.Workbench.event;
import static kd.imc.sim.testsupport.Workbench.sent;
import static kd.imc.sim.testsupport.Workbench.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;

import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** WB6, WB7: the negative bills' match bills matched, saved and cancelled, then turned into red confirmations. */
class AllEBillNegativeStepsTest {

    /**
     * The tab event that merges the chosen bills; every test runs it before any negative-step
     * call.
     */
    private static final String TAB = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent#customEvent";

    /**
     * Prefix for the negative tab's methods; the method name is appended after '#'.
     */
    private static final String NEGATIVE = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent#";

    @TempDir
    Path folder;

    /**
     * The workbench scenario with B130 given a red reason, a second blue invoice (720) to Buyer One, the blue-invoice
     * match rule 501 and the red confirmation rule 990; the bills merged into match bills (WB3).
     */
    private HostRun merged(String pks) throws Throwable {
        return merge(scenario(), pks);
    }

    /**
     * Edits the copied stores before any call is made: the fourth bill gets red reason '1', and
     * the first blue invoice is cloned as invoice 720 to buyer B1, with new item ids 7201 and 7202
     * so that its rows do not share ids with the original.
     */
    private HostRun scenario() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        JSONArray bills = host.read("sim_original_bill");
        bills.getJSONObject(3).put("redreason", "1");
        JSONArray invoices = host.read("sim_vatinvoice");
        // Round-tripping through a JSON string gives a separate object tree, so changing the clone
        // leaves invoice 0 and its items untouched.
        JSONObject blue = JSON.parseObject(invoices.getJSONObject(0).toJSONString());
        blue.fluentPut("id", 720).fluentPut("invoiceno", "24000000000000000720").fluentPut("buyertaxno", "B1").fluentPut("buyername", "Buyer One");
        blue.getJSONArray("items").getJSONObject(0).put("id", 7201);
        blue.getJSONArray("items").getJSONObject(1).put("id", 7202);
        invoices.add(blue);
        // Rule 501 is the blue-invoice match rule that the autoMatch calls name, and 990 is the
        // enabled red confirmation rule; calls that pass 999 name a red rule that is not written
        // here.
        host.write("sim_original_bill", bills.toJSONString()).write("sim_vatinvoice", invoices.toJSONString())
                .write("bdm_match_ori_inv_setting", "[{\"id\":501,\"name\":\"by time\",\"matchstandard\":\"1\",\"starttime\":0,"
                        + "\"endtime\":120,\"timerange\":\"month\",\"deviationtype\":\"none\",\"redrule\":\"timefar\",\"matchmulti\":true}]")
                .write("bdm_match_redconfirm", "[{\"id\":990,\"name\":\"confirmations\",\"enable\":\"1\"}]");
        return host;
    }

    private static HostRun merge(HostRun host, String pks) throws Throwable {
        // Opens the workbench form with the bill ids and organisation 2001 in the page cache and
        // fires the merge event; the match bills it creates are listed in the page cache under
        // matchbillPks.
        host.call(TAB, "{\"form\":\"" + FORM + "\",\"pageCache\":{\"pks\":\"" + pks + "\",\"currentOrg\":\"2001\"}}",
                event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false,\"currentAccount\":\"acc1\"}"));
        return host;
    }

    /** The id of the bill's match bill in the workbench's page cache. */
    private static String matchBill(HostRun host, String billNo) {
        // matchbillPks is a comma-separated id list, and each id keys that match bill's JSON in
        // the page cache; the first bill whose billno equals the given number is taken.
        for (String id : view(host).getPageCache().get("matchbillPks").split(",")) {
            if (billNo.equals(JSON.parseObject(view(host).getPageCache().get(id)).getString("billno"))) {
                return id;
            }
        }
        // Fails the test instead of returning null when no cached match bill has that number.
        throw new AssertionError("no match bill of " + billNo);
    }

    /** The match bills that the auto-match task handed back to the workbench's close callback, as records. */
    private static JSONArray matched(HostView view) {
        // Takes the first dispatchTask callback record; orElseThrow fails the test when the task
        // logged none.
        String line = view.getRecords().stream().filter(record -> record.startsWith("callback dispatchTask: ")).findFirst().orElseThrow();
        JSONArray bills = new JSONArray();
        // Parses the array that starts right after the 'matchBillList=' marker into bills.
        new DefaultJSONParser(line.substring(line.indexOf("matchBillList=") + "matchBillList=".length())).parseArray(bills);
        // Each record is tagged with the entity sim_match_bill, the same record form the other
        // calls in this file pass.
        bills.forEach(bill -> ((JSONObject) bill).put("entity", "sim_match_bill"));
        return bills;
    }

    private static JSONObject find(JSONArray records, String field, Object value) {
        // Matches with equals, so the value's type must match the stored one, such as an Integer
        // id like 720 or a String bill number; returns null when nothing matches.
        return records.stream().map(JSONObject.class::cast).filter(record -> value.equals(record.get(field))).findFirst().orElse(null);
    }

    @Test
    void aMatchBillIsAutoMatchedInTheBackgroundSavedAndItsMatchCancelled() throws Throwable {
        // Bills 120 and 130 are merged; their match bills carry the numbers B120 and B130.
        HostRun host = merged("120,130");
        String b130 = matchBill(host, "B130");
        String b120 = matchBill(host, "B120");
        // Four chained events on one page: query the first page of ten, select all, specify for
        // all, then auto-match all with blue rule 501 and red rule 999.
        host.call(NEGATIVE + "customEvent", continued(host), event("process/negative/queryNegativeBill", "{\"pageIndex\":1,\"pageSize\":10}"),
                "--", "#customEvent", "{}", event("process/negative/selectAll", "\"\""),
                "--", "#customEvent", "{}", event("process/negative/invSpecify", "{\"all\":true}"),
                "--", "#customEvent", "{}", event("process/negative/autoMatch", "{\"all\":true,\"blueconfig\":\"501\",\"redconfig\":\"999\"}"));
        HostView view = view(host);
        // Both merged bills are listed as negative bills, and both are selected.
        assertEquals(2, sent(view, "process/negative/queryNegativeBill").getJSONObject("data").getJSONObject("negative")
                .getJSONArray("negativeBillList").size());
        assertEquals(2, sent(view, "process/negative/selectAll").getJSONObject("data").getJSONArray("pks").size());
        // the bill matched by its blue invoice number is left out of the specify dialog and of the auto-match
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("form sim_invoice_specify ") && line.contains("\"billno\":\"B130\"")
                && !line.contains("\"billno\":\"B120\"") && line.endsWith("callback specify")));
        // The tip counts one bill already specified by hand and one that auto-match can take.
        assertTrue(view.getRecords().contains("tip: 已手工指定1条数据，可自动匹配1条。"));
        JSONArray matched = matched(view);
        // Only B130 comes back from the background match, with match status '1', and it now
        // occupies the cloned blue invoice 720.
        assertEquals(1, matched.size());
        assertEquals("1", matched.getJSONObject(0).getString("matchstatus"));
        assertEquals("1", find(host.read("sim_vatinvoice"), "id", 720).getString("occupystatus"));

        // Saving stores B130's match bill, sets original bill 130 to confirm state '2', uses up
        // the remaining valid amount of its first line and adds B130 to save_matchbillPks in the
        // page cache.
        host.call(NEGATIVE + "saveMatchInvioce", continued(host), matched.toJSONString(), "false");
        assertEquals("1", find(host.read("sim_match_bill"), "billno", "B130").getString("matchstatus"));
        JSONObject bill = find(host.read("sim_original_bill"), "id", 130);
        assertEquals("2", bill.getString("confirmstate"));
        assertEquals(0, bill.getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("remainvalidamount").signum());
        assertTrue(view(host).getPageCache().get("save_matchbillPks").contains(b130));

        // Cancels B130 alone, answers the confirmation with the chained cancelMatch, then opens
        // B120 for editing.
        host.call(NEGATIVE + "customEvent", continued(host), event("process/negative/cancelMatch", "{\"all\":false,\"pks\":[" + b130 + "]}"),
                "--", "#cancelMatch", "{}", "--", "#customEvent", "{}", event("process/negative/modifyMatchBill", "\"" + b120 + "\""));
        view = view(host);
        assertTrue(view.getRecords().contains("confirm cancel_match: 确认取消单据与蓝字发票或红字确认单关联？ []"));
        assertTrue(view.getRecords().contains("success: 取消匹配结果成功。"));
        // Cancelling deletes the saved match bill, frees invoice 720, returns bill 130 to confirm
        // state '0' with its line back at -100, and clears the cached match status.
        assertEquals(null, find(host.read("sim_match_bill"), "billno", "B130"));
        assertEquals("0", find(host.read("sim_vatinvoice"), "id", 720).getString("occupystatus"));
        bill = find(host.read("sim_original_bill"), "id", 130);
        assertEquals("0", bill.getString("confirmstate"));
        assertEquals(-100, bill.getJSONArray("sim_original_bill_item").getJSONObject(0).getIntValue("remainvalidamount"));
        assertEquals("", JSON.parseObject(view.getPageCache().get(b130)).getString("matchstatus"));
        // modifyMatchBill opens the sim_match_bill form on B120's id, with a callback under the
        // same event name.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("form sim_match_bill {\"pkId\":\"" + b120 + "\"")
                && line.endsWith("callback process/negative/modifyMatchBill")));
    }

    @Test
    void nextStepCreatesUploadsAndMailsTheRedConfirmationsAfterATaxTailIsConfirmed() throws Throwable {
        // Starts from scenario() without merging, so the stores can still be changed before merge
        // reads them.
        HostRun host = scenario();
        JSONArray invoices = host.read("sim_vatinvoice");
        // Blue invoice 0 also goes to buyer B1 and gets a buyer mail address, which the
        // confirmation mail is later sent to.
        invoices.getJSONObject(0).fluentPut("buyertaxno", "B1").fluentPut("buyername", "Buyer One").put("buyeremail", "buyer@example.com");
        // Adds red confirmation 950, whose tax of -13.03 differs from B130's -13, a
        // negativebilldiff value of 0.06 for organisation 2001, a mail push setting for that
        // organisation and a mail template.
        host.write("sim_vatinvoice", invoices.toJSONString())
                .write("sim_red_confirm_bill", "[{\"id\":950,\"number\":\"HZ130\",\"org\":2001,\"salertaxno\":\"S1\",\"buyertaxno\":\"B1\","
                        + "\"confirmstatus\":\"04\",\"issuestatus\":\"3\",\"invoiceamount\":-100,\"totaltax\":-13.03,\"totalamount\":-113.03,"
                        + "\"items\":[{\"id\":951,\"goodsname\":\"Bolt\",\"taxrate\":\"0.13\",\"amount\":-100,\"tax\":-13,\"num\":-10,\"unitprice\":10}]}]")
                .write("imc_config", "[{\"id\":1,\"type\":\"negativebilldiff\",\"key\":\"2001\",\"value\":\"0.06\"}]")
                .write("bdm_red_mail_push_setting", "[{\"id\":1101,\"createorg\":{\"id\":2001},\"ctrlstrategy\":\"7\",\"pushscenario\":\"02\","
                        + "\"pushtimes\":\",1,2,\",\"pushtarge\":\"1\",\"entryentity\":[{\"id\":1111,\"mailtype\":\"3\"}]}]")
                .write("bdm_mail_redconfirm", "[{\"id\":1201,\"number\":\"RYZYXSZ01_s\",\"enable\":\"1\",\"content\":\"red confirmation\"}]");
        merge(host, "120,130");
        // B130 is not matched yet
        host.call(NEGATIVE + "nextStep", continued(host), "true");
        // nextStep stops with a tip while B130 has no match.
        assertTrue(view(host).getRecords().contains("tip: 未手工指定或自动匹配，请先操作。"));

        // Auto-matches only B130, this time with the enabled red rule 990, and then saves what the
        // task handed back.
        host.call(NEGATIVE + "customEvent", continued(host), event("process/negative/autoMatch",
                "{\"all\":false,\"pks\":[" + matchBill(host, "B130") + "],\"blueconfig\":\"501\",\"redconfig\":\"990\"}"));
        host.call(NEGATIVE + "saveMatchInvioce", continued(host), matched(view(host)).toJSONString(), "false");
        // the tail between the red confirmation (-13.03) and B130's tax (-13) is within the tolerance: confirmed, then on
        host.call(NEGATIVE + "nextStep", continued(host), "true", "--", "#nextStep", "{\"pageCache\":{\"negativeBillDiffAllE\":\"1\"}}", "true");
        HostView view = view(host);
        // The first record is the confirmation that names the difference of 0.03 (13.03 - 13); the
        // chained nextStep, with negativeBillDiffAllE set to '1' in the page cache, acts as the
        // answer.
        assertTrue(view.getRecords().get(0).startsWith("confirm negativeBillDiffAllE: ") && view.getRecords().get(0).contains("差异为0.03"));
        assertTrue(view.getRecords().contains("tab tabap: tab_2"));
        // One red confirmation is uploaded against the first blue invoice and stored beside 950,
        // and one mail goes to the buyer.
        JSONArray uploaded = host.read("taxplatform_redconfirm");
        assertEquals(1, uploaded.size());
        assertEquals("24000000000000000710", uploaded.getJSONObject(0).getString("lzfphm"));
        assertEquals(2, host.read("sim_red_confirm_bill").size());
        assertEquals("buyer@example.com", host.read("mail_outbox").getJSONObject(0).getString("address"));
        // B120's first line is linked to the uploaded confirmation through the infocode of its
        // first sub-entry.
        JSONObject b120 = find(host.read("sim_match_bill"), "billno", "B120");
        assertEquals(uploaded.getJSONObject(0).getString("hzfpxxqrdbh"), b120.getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).getString("infocode"));
    }

    @Test
    void matchingAndCancellingRefuseUpstreamStaleForeignAndPushedBills() throws Throwable {
        HostRun host = scenario();
        // Marks bill 130 as coming from an upstream system by adding a systemsource next to its
        // originbillseq.
        host.write("sim_original_bill", host.read("sim_original_bill").toJSONString().replace("\"originbillseq\":\"130\"",
                "\"originbillseq\":\"130\",\"systemsource\":\"AR_FI\""));
        merge(host, "120,130");
        String b130 = matchBill(host, "B130");
        String b120 = matchBill(host, "B120");
        // B130's match bill as cached and never saved, kept so it can be saved later from a stale
        // page.
        String unsaved = "[" + JSON.parseObject(view(host).getPageCache().get(b130)).fluentPut("entity", "sim_match_bill") + "]";
        host.call(NEGATIVE + "customEvent", continued(host), event("process/negative/autoMatch",
                "{\"all\":false,\"pks\":[" + b130 + "],\"blueconfig\":\"501\",\"redconfig\":\"999\"}"),
                "--", "#customEvent", "{}", event("process/negative/cancelMatch", "{\"all\":false,\"pks\":[" + b130 + "]}"));
        // Auto-match is refused for the upstream bill, and the cancel that follows finds nothing
        // matched.
        assertTrue(view(host).getRecords().contains("tip: 暂不支持上游推送的单据执行自动匹配，请手动指定红字确认单或蓝票。"));
        assertTrue(view(host).getRecords().contains("tip: 无已匹配单据，无法取消匹配。"));
        // The workbench as it stands now, reused as the opening argument of every later call.
        String workbench = continued(host);

        // a match bill whose red confirmation was made is not cancelled
        JSONArray matchBills = host.read("sim_match_bill");
        // Marks the one saved match bill, B120's, as pushed down with status '2'.
        matchBills.getJSONObject(0).put("pushdownstatus", "2");
        host.write("sim_match_bill", matchBills.toJSONString());
        host.call(NEGATIVE + "customEvent", workbench, event("process/negative/cancelMatch", "{\"all\":false,\"pks\":[" + b120 + "]}"),
                "--", "#cancelMatch", "{}");
        assertTrue(view(host).getRecords().contains("error: 单据编号[B120]已生成红字确认单，无法取消匹配。"));
        assertEquals(1, host.read("sim_match_bill").size());
        // The refused cancel leaves the match bill in place and its blue invoice occupied.
        assertEquals("1", host.read("sim_vatinvoice").getJSONObject(0).getString("occupystatus"));

        // a match bill another user changed, and a bill another user matched, are refused
        host.write("sim_match_bill", host.read("sim_match_bill").toJSONString().replace("\"matchstatus\":\"1\"", "\"matchstatus\":\"3\""));
        // Both stores are changed behind the page: the match bill's status goes from '1' to '3',
        // and the original bills' confirm state goes from '0' to '1'.
        host.write("sim_original_bill", host.read("sim_original_bill").toJSONString().replace("\"confirmstate\":\"0\"", "\"confirmstate\":\"1\""));
        // Specifying B120 now finds it changed and is refused, and saving the stale cached B130 is
        // refused as matched by another user.
        host.call(NEGATIVE + "customEvent", workbench, event("process/negative/invSpecify", "{\"all\":false,\"pks\":[" + b120 + "]}"),
                "--", "#saveMatchInvioce", "{}", unsaved, "false");
        assertTrue(view(host).getRecords().contains("tip: 单据编号[B120]已经被其他用户匹配或取消匹配，请重新进入工作台处理"));
        assertTrue(view(host).getRecords().contains("error: 单据B130已被其他用户匹配，无法再次匹配，请重新进入工作台处理"));
        // Neither refusal adds or removes a match bill.
        assertEquals(1, host.read("sim_match_bill").size());
    }
}
