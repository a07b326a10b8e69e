/*
 * Drives the positive steps of the all-electronic workbench after merged() has merged bills 100
 * and 110 into one bill split into three drafts. Process-tab events answer queries and open
 * dialogs. nextStep caches the edited drafts under the merge bill id plus "invoice" and moves to
 * the preview tab, where preview events query, step back and issue. The tests check what each
 * event sent back, the view's records and the stores the issue writes, including that issuing
 * happens only once and that a buyer name that is too long stops it.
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

import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** WB4, WB5: the drafts of the merged positive bills worked on, previewed and issued. */
class AllEBillPositiveStepsTest {

    /**
     * The process tab's event entry; each process call passes its event as the argument after the
     * page.
     */
    private static final String PROCESS = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent#customEvent";

    /**
     * Class name without a method, so a chained call can switch to the preview class with PREVIEW
     * + '#method'.
     */
    private static final String PREVIEW = "kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent";

    @TempDir
    Path folder;

    /** B100 and B110 merged into one bill and split by the rule SR1 into three drafts (WB3); the merge bill's id. */
    private String merged(HostRun host) throws Throwable {
        // Merges with organisation 2001, seller S1 and the positive tab current, merging bills but
        // not details; the merge bill's id is read back from mergebillPks.
        host.copy("workbench").call("kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent#customEvent",
                "{\"form\":\"" + FORM + "\",\"pageCache\":{\"pks\":\"100,110\",\"currentOrg\":\"2001\",\"currentSalerTaxNo\":\"S1\",\"currentTab\":\"positive\"}}",
                event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false,\"currentAccount\":\"acc1\"}"));
        return view(host).getPageCache().get("mergebillPks");
    }

    @Test
    void draftsAreShownSplitAgainByAnotherRuleAndTakenOnToThePreview() throws Throwable {
        HostRun host = new HostRun(folder);
        String draft = merged(host);
        // An edited draft: one invoice with a buyer, one extra item and one line of two Pens at
        // 10.50.
        String edited = "[{\"issuetype\":\"0\",\"buyername\":\"Buyer One\",\"extra\":[{\"extrainfoname\":\"color\",\"extrainfovalue\":\"red\"}],"
                + "\"items\":[{\"goodsname\":\"Pen\",\"unitprice\":10.50,\"num\":2}]}]";
        // Nine chained process events on one page; each reply is recorded so that sent() can look
        // it up by event name below.
        host.call(PROCESS, continued(host), event("process/positive/queryPositiveBill", "{\"pageIndex\":1,\"pageSize\":10}"),
                "--", "#customEvent", "{}", event("process/positive/queryInvoiceByBillId", "\"" + draft + "\""),
                "--", "#customEvent", "{}", event("process/positive/changeSplitRule", "{\"id\":\"" + draft + "\",\"splitrule\":\"imc_no_split\"}"),
                "--", "#customEvent", "{}", event("process/positive/queryMergeDeviation", "\"" + draft + "\""),
                "--", "#customEvent", "{}", event("process/positive/openFixedQuantity", "null"),
                "--", "#customEvent", "{}", event("process/positive/queryBuyer", "\"{}\""),
                "--", "#customEvent", "{}", event("process/positive/queryPlace", "\"{}\""),
                "--", "#customEvent", "{}", event("process/positive/changeSpecification", "\"{\\\"index\\\":0}\""),
                "--", "#customEvent", "{}", event("process/positive/nextStep", "{\"invoices\":{\"" + draft + "\":" + edited + "}}"));
        HostView view = view(host);
        // The merged bill shows both bill numbers, B110 first.
        assertEquals("B110,B100", sent(view, "process/positive/queryPositiveBill").getJSONObject("data").getJSONObject("positive")
                .getJSONArray("positiveBillList").getJSONObject(0).getString("billno"));
        assertEquals(3, sent(view, "process/positive/queryInvoiceByBillId").getJSONObject("data").getJSONObject("curInvoiceList")
                .getJSONArray(draft).size());
        // Splitting again with imc_no_split leaves one draft holding the whole 320.
        JSONArray whole = sent(view, "process/positive/changeSplitRule").getJSONObject("data").getJSONObject("invoiceList").getJSONArray(draft);
        assertEquals(1, whole.size());
        assertEquals(320, whole.getJSONObject(0).getIntValue("invoiceamount"));
        assertEquals(3, sent(view, "process/positive/queryMergeDeviation").getJSONObject("data").getJSONObject("items").size());
        assertTrue(view.getRecords().contains("form sim_bill_fixed_quantity {} callback process/positive/openFixedQuantity"));
        // The buyer dialog opens with a filter that names organisation 2001.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("form bdm_invice_title_strate {\"filter\":\"")
                && line.contains("2001") && line.endsWith("callback process/positive/queryBuyer")));
        assertTrue(view.getRecords().contains("form bdm_admindivision {} callback process/positive/queryPlace"));
        assertTrue(view.getRecords().contains("confirm process/positive/changeSpecification: 是否应用于本发票其它项目名称相同的明细？ []"));
        // The changeSpecification payload is kept in the page cache under the page id followed by
        // the event name.
        assertEquals("{\"index\":0}", view.getPageCache().get(view.getPageId() + "changeSpecification"));
        // the edited draft is what the preview takes: its remark from the extra items, its price as text
        JSONObject cached = JSON.parseArray(view.getPageCache().get(draft + "invoice")).getJSONObject(0);
        // The extra item appears as 'color:red' padded with a space on each side, and the price
        // 10.50 loses its trailing zero.
        assertEquals(" color:red ", cached.getString("extraRemark"));
        assertEquals("10.5", cached.getJSONArray("items").getJSONObject(0).getString("unitprice"));
        // nextStep replies with one invoice, the edited draft, and switches to the second tab.
        assertEquals(1, sent(view, "process/positive/nextStepReturn").getJSONObject("data").getIntValue("invoicecount"));
        assertTrue(view.getRecords().contains("tab tabap: tab_2"));
    }

    @Test
    void previewedDraftsAreIssuedOnceAndTheWayBackIsThenClosed() throws Throwable {
        HostRun host = new HostRun(folder);
        String draft = merged(host);
        // nextStep with an empty list, then in the preview: query, step back, issue, step back
        // again and issue twice more, each issue answered with true.
        host.call(PROCESS, continued(host), event("process/positive/nextStep", "{\"invoices\":{\"" + draft + "\":[]}}"),
                "--", PREVIEW + "#customEvent", "{}", event("preview/positive/queryPositiveBill", "{\"pageIndex\":1,\"pageSize\":10}"),
                "--", "#customEvent", "{}", event("preview/positive/queryInvoiceByBillId", "\"" + draft + "\""),
                "--", "#positivePreStep", "{}", "\"btn_positive_prestep2\"",
                "--", "#positiveIssue", "{}", "true", "--", "#positivePreStep", "{}", "\"btn_positive_prestep2\"",
                "--", "#positiveIssue", "{}", "true", "--", "#positiveIssue", "{}", "true");
        HostView view = view(host);
        assertEquals(draft, sent(view, "preview/positive/queryPositiveBill").getJSONObject("data").getJSONObject("positive")
                .getJSONArray("positiveBillList").getJSONObject(0).getString("id"));
        assertEquals(3, sent(view, "preview/positive/queryInvoiceByBillId").getJSONObject("data").getJSONObject("curInvoiceList")
                .getJSONArray(draft).size());
        // Stepping back reports display 1.
        assertEquals(1, sent(view, "preview/positive/preStep").getJSONObject("data").getIntValue("currentDisplay"));
        JSONArray invoices = host.read("sim_vatinvoice");
        // Issuing adds three invoices to the one already stored, and queues three issue messages.
        assertEquals(4, invoices.size());
        assertEquals("acc1", invoices.getJSONObject(1).getString("account"));
        assertEquals(3, host.read("mq_issue_queue").size());
        assertEquals("B110", host.read("sim_merge_bill").getJSONObject(0).getString("billno"));
        assertEquals(3, host.read("sim_mergebill_relation").size());
        assertEquals(4, host.read("sim_merge_inv_relation").size());
        // The first original bill gets status '02', drawer 'Drawer A' and an operate batch ending
        // in 'blue'.
        JSONObject bill = host.read("sim_original_bill").getJSONObject(0);
        assertEquals("02", bill.getString("comprehensivestatus"));
        assertEquals("Drawer A", bill.getString("drawer"));
        assertTrue(bill.getString("operatebatch").endsWith("blue"));
        assertEquals(3, sent(view, "result/positive/showDetail").getJSONObject("data").getJSONArray("invoices").size());
        // After issuing, the third tab is shown and the later step back is refused with a tip.
        assertTrue(view.getRecords().contains("tab tabap: tab_3"));
        assertTrue(view.getRecords().contains("tip: 开票申请单已生成待开，无法返回上一步修改数据。"));
        // a second and a third submission are refused as already submitted
        assertEquals(2, view.getRecords().stream().filter("tip: 开票申请单已提交开票，不允许再次提交开票。"::equals).count());
    }

    @Test
    void anAllElectronicDraftWithATooLongBuyerNameIsNotIssued() throws Throwable {
        HostRun host = new HostRun(folder);
        String draft = merged(host);
        // The name has 101 characters, one more than the limit of 100 that the error names.
        String tooLong = "[{\"issuetype\":\"0\",\"invoicetype\":\"10xdp\",\"buyername\":\"" + "B".repeat(101) + "\",\"items\":[]}]";
        host.call(PROCESS, continued(host), event("process/positive/nextStep", "{\"invoices\":{\"" + draft + "\":" + tooLong + "}}"),
                "--", PREVIEW + "#positiveIssue", "{}", "true");
        assertTrue(view(host).getRecords().contains("error: 购方名称的长度超过了:100个字符"));
        // The refused issue writes nothing: the store keeps its one invoice, and no merge bill or
        // queue entry is added.
        assertEquals(1, host.read("sim_vatinvoice").size());
        assertEquals(0, host.read("sim_merge_bill").size());
        assertEquals(0, host.read("mq_issue_queue").size());
    }
}
