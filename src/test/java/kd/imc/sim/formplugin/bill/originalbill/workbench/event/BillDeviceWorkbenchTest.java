/*
 * Drives the tax-device workbench's tab and process-step handlers through HostRun. The bills are
 * turned into invoices of type 026 for device JQ8, whose limit per invoice each test sets. The tab
 * tests check the device report and the merge. A merge is split so that no draft's amount without
 * tax passes the limit, or kept whole under imc_no_split when it fits. The process tests send
 * edited previews and check the errors, confirmations and forms that come back, and that an edit
 * beyond the cached limit for the invoice type is refused.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import static kd.imc.sim.testsupport.Workbench.event;
import static kd.imc.sim.testsupport.Workbench.sent;
import static kd.imc.sim.testsupport.Workbench.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** CW1, CW2: the tax-device workbench's merge within the device's limits and its process step. */
class BillDeviceWorkbenchTest {

    /**
     * Handler of the tab events: device change, merge and opening an original bill.
     */
    private static final String TAB = "kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent#customEvent";

    /**
     * Handler of the process step: edit checks, next steps, discount, buyer list and goods query.
     */
    private static final String PROCESS = "kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent#customEvent";

    /**
     * Merge request for bills 100 and 110 on device JQ8; one test removes deviceNo to check the
     * refusal without a device.
     */
    private static final String MERGE = "{\"pks\":[\"100\",\"110\"],\"deviceNo\":\"JQ8\",\"mergeBill\":true,\"mergeBillDetail\":false}";

    @TempDir
    Path folder;

    /**
     * The workbench's bills as electronic invoices of a tax device (026) without a split rule, and the seller's device
     * JQ8 with two terminals, whose electronic invoices carry at most the limit without tax.
     */
    private HostRun device(int limit) throws Exception {
        HostRun host = new HostRun(folder).copy("workbench");
        // String replaces over the whole stored bill list turn every "10xdp" into "026" and clear
        // every "SR1" split rule before the list is written back.
        host.write("sim_original_bill", host.read("sim_original_bill").toJSONString().replace("\"10xdp\"", "\"026\"")
                .replace("\"SR1\"", "\"\""));
        // Template of one JQ8 terminal. String.format fills in the id, organisation, terminal
        // number and limit id, while the limit amount is joined in directly, so both terminals get
        // the same limit.
        String terminal = "{\"id\":%d,\"org\":%d,\"equipmentno\":\"JQ8\",\"equipmenttype\":\"8\",\"authstatus\":\"1\",\"terminalno\":\"%s\","
                + "\"epinfo\":{\"id\":3001,\"number\":\"S1\"},\"limits\":[{\"id\":%d,\"invoicetype\":\"026\",\"limitamount\":" + limit + "}]}";
        // Terminal T1 under organisation 2001 and T2 under 2002, plus the seller S1 as enterprise
        // 3001 of organisation 2001.
        return host.write("bdm_tax_equipment", "[" + String.format(terminal, 3101, 2001, "T1", 3111) + ","
                        + String.format(terminal, 3102, 2002, "T2", 3112) + "]")
                .write("bdm_enterprise_baseinfo", "[{\"id\":3001,\"number\":\"S1\",\"name\":\"Seller One\",\"org\":{\"id\":2001}}]");
    }

    /**
     * Request of the sim_split_workbench form around a page-cache JSON.
     */
    private static String form(String pageCache) {
        return "{\"form\":\"sim_split_workbench\",\"pageCache\":" + pageCache + "}";
    }

    /** The drafts the merge bill was split into, as sent to the workbench. */
    private static JSONArray drafts(HostView view) {
        JSONObject data = sent(view, "bill/mergebill").getJSONObject("data");
        // The first merge bill's id is the key of its drafts under invoiceList.
        String mergeBillId = data.getJSONArray("mergeBill").getJSONObject(0).getString("id");
        return data.getJSONObject("invoiceList").getJSONArray(mergeBillId);
    }

    @Test
    void billsAreMergedWithinTheDevicesLimitAndTheDeviceReportsItsLimits() throws Throwable {
        HostRun host = device(200);
        // Asks for JQ8's data, merges once without a device and once with it, then opens bill 100.
        host.call(TAB, form("{\"currentOrg\":\"2001\"}"), event("bill/changeJqbh", "\"JQ8\""),
                "--", "#customEvent", "{}", event("bill/mergebill", MERGE.replace(",\"deviceNo\":\"JQ8\"", "")),
                "--", "#customEvent", "{}", event("bill/mergebill", MERGE),
                "--", "#customEvent", "{}", event("bill/showOriginalBill", "\"100\""));
        HostView view = view(host);
        JSONObject device = sent(view, "bill/changeJqbh").getJSONObject("data");
        // The device report nests the limits as limitAmounts.limitAmounts, 200 for type 026, and
        // lists both terminals in order.
        assertEquals(200, device.getJSONObject("limitAmounts").getJSONObject("limitAmounts").getIntValue("026"));
        assertEquals(List.of("T1", "T2"), device.getJSONArray("terminalNos").toJavaList(String.class));
        assertEquals(0, device.getBigDecimal("taxequipment").compareTo(new java.math.BigDecimal("0.06")));
        // without a device the merge is refused
        assertTrue(view.getRecords().contains("error: 请先选择设备！"));
        // 320 without tax is split into invoices of at most 200
        JSONArray drafts = drafts(view);
        // Bills 100 and 110 come to 361.6 with 41.6 of tax, which leaves 320. Two drafts are the
        // fewest that hold that amount at no more than 200 each. The next check holds for every
        // draft, not only for their sum.
        assertEquals(2, drafts.size());
        assertTrue(drafts.stream().allMatch(draft -> ((JSONObject) draft).getBigDecimal("invoiceamount").intValue() <= 200));
        // The page cache keeps the merge relations, bill 110's among them, and the cache entry the
        // merge writes holds the value 1001.
        assertTrue(view.getPageCache().get("mergeRelations").contains("\"sBillId\":110"));
        assertEquals("1001", host.read("imc_cache").getJSONObject(0).getString("value"));
        assertTrue(view.getRecords().contains("form sim_original_bill {\"pkId\":\"100\",\"source\":\"workbench\",\"status\":\"VIEW\"}"));
    }

    @Test
    void aMergeWithinTheDevicesLimitIsOneInvoice() throws Throwable {
        // With a limit of 400, the 320 fits in one draft, which gets imc_no_split in place of the
        // cleared split rule.
        HostRun host = device(400);
        host.call(TAB, form("{\"currentOrg\":\"2001\"}"), event("bill/mergebill", MERGE));
        JSONArray drafts = drafts(view(host));
        assertEquals(1, drafts.size());
        assertEquals("imc_no_split", drafts.getJSONObject(0).getString("splitrule"));
    }

    @Test
    void theProcessStepChecksTheEditsAndTheTotalsBeforeGoingOn() throws Throwable {
        HostRun host = device(400);
        // Next-step payload: the first %s is the edited total and the second the goods code, over
        // an amount of 320 and tax of 41.5.
        String invoice = "{\"M1\":[{\"totalamount\":%s,\"totaltax\":41.5,\"items\":[{\"amount\":320,\"tax\":41.5,\"goodsname\":\"Pen\",\"goodscode\":\"%s\"}]}]}";
        String nextStep = "{\"data\":" + invoice + ",\"billIds\":[100,110],\"treatmentHadEdit\":true}";
        // A one-invoice preview for bill 100, not merged, on device JQ8, for the step that checks
        // before its next step.
        String processNextStep = "{\"data\":{\"M1\":[{\"id\":\"items1\",\"billno\":\"B100\",\"invoicetype\":\"026\",\"issuetype\":\"0\",\"buyername\":\"Buyer One\","
                + "\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,\"items\":[{\"id\":\"1\",\"goodsname\":\"Pen\",\"taxrate\":\"0.13\","
                + "\"amount\":100,\"tax\":0,\"rowtype\":\"0\"}]}]},\"billIds\":[100],\"mergeBill\":false,\"invRealtion\":{\"M1\":[]},\"jqbh\":\"JQ8\"}";
        // The page cache holds the limits as a JSON string, 400 for type 026. Event data meant as
        // a string goes through JSONObject.toJSONString so that it arrives quoted.
        host.call(PROCESS, form("{\"currentOrg\":\"2001\",\"M1\":{\"billno\":\"B100\"},\"limitAmounts\":\"{\\\"limitAmounts\\\":{\\\"026\\\":400}}\"}"),
                event("process/checkEdit", "\"[100,110]\""),
                "--", "#customEvent", "{}", event("process/processnextstep", JSONObject.toJSONString(processNextStep)),
                "--", "#customEvent", "{}", event("process/nextStep", JSONObject.toJSONString(String.format(nextStep, "361.6", ""))),
                "--", "#customEvent", "{}", event("process/nextStep", JSONObject.toJSONString(String.format(nextStep, "360", "1060101"))),
                "--", "#customEvent", "{}", event("process/nextStep", JSONObject.toJSONString(String.format(nextStep, "361.6", "1060101"))),
                "--", "#customEvent", "{}", event("process/specifiedDiscount", "\"{\\\"items\\\":[{\\\"amount\\\":100,\\\"tax\\\":13,"
                        + "\\\"taxamount\\\":113,\\\"rowtype\\\":\\\"2\\\"},{\\\"amount\\\":-10,\\\"tax\\\":-1.3,\\\"taxamount\\\":-11.3,\\\"rowtype\\\":\\\"2\\\"}]}\""),
                "--", "#customEvent", "{}", event("process/openbuyerlist", "\"{}\""),
                "--", "#customEvent", "{}", event("process/queryGoods", "\"{\\\"goodsname\\\":\\\"Pen\\\",\\\"index\\\":\\\"0\\\"}\""));
        HostView view = view(host);
        assertEquals(true, sent(view, "process/checkEdit").getBoolean("success"));
        // processnextstep answers under the event key process/nextstepcheck.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.contains("\"eventKey\":\"process/nextstepcheck\",\"success\":true")));
        // The three next steps give, in turn, an error on the empty goods code and an error on the
        // total 360, which differs from 361.6. The third, whose total matches, asks to confirm the
        // total tax going from 41.60 to 41.50.
        assertTrue(view.getRecords().contains("error: 税收分类编码不能为空"));
        assertTrue(view.getRecords().contains("error: 价税合计与原值不一致，请修改后提交。"));
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("confirm process/nextStep: 总税额由41.60元变更为41.50元。")));
        // An edited preview is flagged in the page cache under treatmentHadEdit.
        assertEquals("treatmentHadEdit", view.getPageCache().get("treatmentHadEdit"));
        // The discount form gets the sums of both lines: 100 - 10 = 90.00 without tax and 113 -
        // 11.3 = 101.70 with tax.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("form sim_process_discount ") && line.contains("\"allAmount\":\"90.00\"")
                && line.contains("\"allTaxAmount\":\"101.70\"")));
        // The buyer list opens bdm_invice_title_strate with the callback process/openbuyerlist.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("form bdm_invice_title_strate ")
                && line.endsWith("callback process/openbuyerlist")));
        assertTrue(view.getRecords().stream().anyMatch(line -> line.contains("\"eventkey\":\"queryGoods\"")));
    }

    @Test
    void anEditMustStayWithinTheDevicesLimitForTheInvoiceType() throws Throwable {
        HostRun host = device(200);
        // Checks bills 100 and 110, then bill 100 alone, then bill 100 again with an empty limits
        // JSON in the page cache.
        host.call(PROCESS, form("{\"currentOrg\":\"2001\",\"limitAmounts\":\"{\\\"limitAmounts\\\":{\\\"026\\\":200}}\"}"),
                event("process/checkEdit", "\"[100,110]\""), "--", "#customEvent", "{}", event("process/checkEdit", "\"[100]\""),
                "--", "#customEvent", "{\"pageCache\":{\"limitAmounts\":\"{}\"}}", event("process/checkEdit", "\"[100]\""));
        List<String> records = view(host).getRecords();
        // Both bills' 320 passes the limit of 200 and is refused, bill 100 alone passes, and with
        // no limit for the type the check fails on a limit of 0.
        assertTrue(records.contains("error: 合计金额已超过限额，当前不支持超额拆分开票，请重新选取单据。"));
        assertTrue(records.stream().anyMatch(line -> line.contains("\"eventKey\":\"process/checkEdit\",\"success\":true")));
        assertTrue(records.stream().anyMatch(line -> line.startsWith("error: ") && line.contains("限额不能为0")));
    }
}
