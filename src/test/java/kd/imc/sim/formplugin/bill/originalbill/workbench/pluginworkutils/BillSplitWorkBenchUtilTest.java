/*
 * Drives the split-and-merge workbench utility through HostRun. processNextStep is fed a page view
 * and a JSON request built by nextStep and item, and its outcome is read from the view's records
 * and page cache. json2Array then saves an edited invoice list, and the test reads back the stored
 * bills and relation rows. One test chains both calls, passing the next step's data straight into
 * the save. Each test builds a fresh HostRun in its own JUnit temp folder from the workbench data,
 * so writes in one test never reach another.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** WU3, WU4: the split and merge workbench's next step and its save into invoices, merge bills and relations. */
class BillSplitWorkBenchUtilTest {

    /**
     * Prefix of every call target; the method name after the hash picks which utility method
     * HostRun runs.
     */
    private static final String UTIL = "kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil#";

    /**
     * Page view passed to processNextStep, with org 2001 and bill B100 cached under the same M1
     * key that the requests use for their invoice group.
     */
    private static final String VIEW = "{\"form\":\"sim_split_workbench\",\"pageCache\":{\"currentOrg\":\"2001\",\"M1\":{\"billno\":\"B100\"}}}";

    @TempDir
    Path folder;

    /**
     * Builds a request with one invoice group M1 holding one invoice (net 100, tax 13) whose lines
     * and total are given. billIds, mergeBill false and an empty invRealtion list are fixed, and
     * callers rewrite them with String.replace.
     */
    private static String nextStep(String items, String totalAmount) {
        return "{\"data\":{\"M1\":[{\"id\":\"items1\",\"billno\":\"B100\",\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"buyername\":"
                + "\"Buyer One\",\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":" + totalAmount + ",\"items\":[" + items + "]}]},"
                + "\"billIds\":[100],\"mergeBill\":false,\"invRealtion\":{\"M1\":[]},\"jqbh\":\"\"}";
    }

    /**
     * One detail line at rate 0.13 with zero tax; rowType fills rowtype, and callers edit the
     * returned string to change the rate or add fields.
     */
    private static String item(String id, String amount, String rowType) {
        return "{\"id\":\"" + id + "\",\"goodsname\":\"Pen" + id + "\",\"taxrate\":\"0.13\",\"amount\":" + amount + ",\"tax\":0,\"rowtype\":\""
                + rowType + "\"}";
    }

    /**
     * Messages that the code under test sent to the first view, as strings in the order sent.
     */
    private static List<String> records(HostRun host) {
        return ((HostView) host.outcome().getViews().get(0)).getRecords();
    }

    @Test
    void theNextStepPassesPositiveLinesAndRefusesAZeroLine() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // The second line is turned into a tax-free line (rate 0 plus the zzstsgl field), and the
        // whole request is sent as one JSON string literal, hence the escaped quotes.
        host.call(UTIL + "processNextStep", VIEW, "\"" + nextStep(item("1", "100", "0") + ","
                + item("2", "5", "0").replace("0.13", "0").replace("\"rowtype\"", "\"zzstsgl\":\"免税\",\"rowtype\""), "113").replace("\"", "\\\"") + "\"");
        String sent = records(host).get(0);
        assertTrue(sent.contains("\"eventKey\":\"process/nextstepcheck\",\"success\":true"));
        // That tax-free line shows "***" in place of its tax.
        assertTrue(sent.contains("\"taxshow\":\"***\""));
        // With no relations in the request, the page cache keeps an empty M1 list under
        // invRelations.
        assertEquals("{\"M1\":[]}", ((HostView) host.outcome().getViews().get(0)).getPageCache().get("invRelations"));

        // Same request, but the second line has amount 0; the run is refused with an error naming
        // Pen2, followed by a record reporting success false.
        host.call(UTIL + "processNextStep", VIEW, "\"" + nextStep(item("1", "100", "0") + "," + item("2", "0", "0"), "113")
                .replace("\"", "\\\"") + "\"");
        assertEquals("error: 明细合并后金额不能为0，商品名称为[Pen2]", records(host).get(0));
        assertTrue(records(host).get(1).contains("\"success\":false"));
    }

    @Test
    void mergedDetailsAreSentAsOneLineThatTheSaveTakes() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Two lines of one good at rate 0.13: 5 at 20 (100 net, 113 gross) and -1 at 10 (-10 net,
        // -11.3 gross), so the invoice total passed below is 113 - 11.3 = 101.7.
        String lines = "{\"id\":\"a1\",\"goodsname\":\"Pen\",\"taxrate\":\"0.13\",\"amount\":100,\"tax\":13,\"taxamount\":113,"
                + "\"num\":5,\"unitprice\":20,\"rowtype\":\"2\"},{\"id\":\"a2\",\"goodsname\":\"Pen\",\"taxrate\":\"0.13\",\"amount\":-10,"
                + "\"tax\":-1.3,\"taxamount\":-11.3,\"num\":-1,\"unitprice\":10,\"rowtype\":\"2\"}";
        // Each relation ties one source detail (101 of bill 100, 131 of bill 130) to one invoice
        // line, with that line's amount, tax, num and price.
        String relations = "\"M1\":[{\"sbillid\":\"100\",\"sbillno\":\"B100\",\"sdetailid\":\"101\",\"tbillid\":\"items1\","
                + "\"tdetailid\":\"a1\",\"amount\":100,\"tax\":13,\"num\":5,\"price\":20},{\"sbillid\":\"130\",\"sbillno\":\"B130\","
                + "\"sdetailid\":\"131\",\"tbillid\":\"items1\",\"tdetailid\":\"a2\",\"amount\":-10,\"tax\":-1.3,\"num\":-1,\"price\":10}]";
        // Both bills are listed, mergeBill becomes true, and the empty invRealtion list is
        // replaced by the two relations; the data group reads "M1":[{, so only the invRealtion
        // entry matches the replace.
        String request = nextStep(lines, "101.7").replace("[100]", "[100,130]").replace("false", "true")
                .replace("\"M1\":[]", relations);
        // toJSONString turns the request into a quoted JSON string, the same form the other tests
        // build by hand.
        host.call(UTIL + "processNextStep", VIEW, JSONObject.toJSONString(request));
        String sent = records(host).get(0);
        // The recorded message has text before its JSON body, so parsing starts at the first
        // brace.
        JSONObject page = JSONObject.parseObject(sent.substring(sent.indexOf('{'))).getJSONObject("data");
        JSONObject invoice = page.getJSONObject("treatmentInvoiceList").getJSONArray("M1").getJSONObject(0);
        // The two lines come back merged into one, with net 100 - 10 = 90.
        assertEquals(1, invoice.getJSONArray("items").size());
        assertEquals(0, new BigDecimal("90").compareTo(invoice.getJSONArray("items").getJSONObject(0).getBigDecimal("amount")));
        // 5 pens at 20 less 1 at 10: 90 over 4
        assertEquals(0, new BigDecimal("22.5").compareTo(invoice.getJSONArray("items").getJSONObject(0).getBigDecimal("unitprice")));

        // invoice is the object held inside page, so this orgid is carried into the
        // treatmentInvoiceList text passed to the save below.
        invoice.put("orgid", 2001);
        // The save gets the next step's own output: invRealtion goes into the page cache as
        // invRelations, treatmentInvoiceList becomes the invoices, and both bills go in as
        // invBill.
        host.call(UTIL + "json2Array", "{\"form\":\"sim_split_workbench\",\"pageCache\":{\"invRelations\":"
                + page.getString("invRealtion") + "}}", "{\"invoices\":" + page.getString("treatmentInvoiceList") + ",\"invBill\":[{\"id\":100,"
                + "\"billno\":\"B100\",\"orgid\":2001},{\"id\":130,\"billno\":\"B130\",\"orgid\":2001}],\"previewDataSave\":false,"
                + "\"jqbh\":\"JQ1\",\"terminalNo\":\"\",\"currentAccount\":\"acc1\"}");
        // After the save, the first stored bill has confirmstate "2" and the fourth has "1", and
        // two relation rows are stored, as many as the source details.
        assertEquals("2", host.read("sim_original_bill").getJSONObject(0).getString("confirmstate"));
        assertEquals("1", host.read("sim_original_bill").getJSONObject(3).getString("confirmstate"));
        assertEquals(2, host.read("sim_bill_inv_relation").size());
    }

    @Test
    void theNextStepChecksTotalsAndDiscountLines() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        host.call(UTIL + "processNextStep", VIEW, "\"" + nextStep(item("1", "100", "0"), "-1").replace("\"", "\\\"") + "\"");
        assertEquals("error: 最终的价税合计不能小于零", records(host).get(0));
        // a discount larger than the line it discounts cannot go on without merging the lines
        host.call(UTIL + "processNextStep", VIEW, "\"" + nextStep(item("1", "100", "2") + "," + item("2", "-120", "1"), "113")
                .replace("\"", "\\\"") + "\"");
        assertEquals("error: 当前所选的明细商品行存在未合并的非正数行，请调整明细后再操作", records(host).get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSplitSaveBecomesInvoicesMergeBillsAndRelationsAndLocksTheBills() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // Save of one invoice built from bill B100 alone: a single line of 6 at 10, with net 60,
        // tax 7.8 and gross 67.8, and one relation from detail 101. Bill B110 is listed in invBill
        // with no relation.
        Map<String, List<DynamicObject>> saved = (Map<String, List<DynamicObject>>) host.call(UTIL + "json2Array",
                "{\"form\":\"sim_split_workbench\",\"pageCache\":{\"invRelations\":{\"M1\":[{\"sbillid\":\"100\",\"sbillno\":\"B100\","
                        + "\"sdetailid\":\"101\",\"tbillid\":\"items1\",\"tdetailid\":\"i1\",\"amount\":60,\"tax\":7.8,\"num\":6,\"price\":10}]}}}",
                "{\"invoices\":{\"M1\":[{\"id\":\"items1\",\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"orgid\":2001,\"buyername\":\"Buyer One\","
                        + "\"invoiceamount\":60,\"totaltax\":7.8,\"totalamount\":67.8,\"items\":[{\"id\":\"i1\",\"goodsname\":\"*文具*Pen\","
                        + "\"taxrate\":\"0.13\",\"amount\":60,\"tax\":7.8,\"taxamount\":67.8,\"num\":6,\"unitprice\":10}]}]},\"invBill\":[{\"id\":100,"
                        + "\"billno\":\"B100\",\"orgid\":2001},{\"id\":110,\"billno\":\"B110\",\"orgid\":2001}],\"previewDataSave\":false,"
                        + "\"jqbh\":\"JQ1\",\"terminalNo\":\"\",\"currentAccount\":\"acc1\"}");
        DynamicObject invoice = saved.get("invoiceList").get(0);
        // The invoice records the source bill number as batchbelong, and the asterisk-wrapped
        // prefix of the goods name is dropped on save.
        assertEquals("B100", invoice.getString("batchbelong"));
        assertEquals("Pen", invoice.getDynamicObjectCollection("items").get(0).getString("goodsname"));
        DynamicObject mergeBill = saved.get("sim_merge_bill").get(0);
        // The returned map holds the invoice and the merge bill, and each relation list points at
        // the id of the object saved with it.
        assertEquals(invoice.getLong("id"), saved.get("sim_merge_inv_relation").get(0).getLong("tbillid"));
        assertEquals(mergeBill.getLong("id"), saved.get("sim_mergebill_relation").get(0).getLong("tbillid"));
        // The first stored bill ends with confirmstate "1", status "02" and 45.2 left as
        // remainvalidamount on its first line.
        JSONObject bill = host.read("sim_original_bill").getJSONObject(0);
        assertEquals("1", bill.getString("confirmstate"));
        assertEquals("02", bill.getString("comprehensivestatus"));
        assertEquals(0, new BigDecimal("45.2").compareTo(bill.getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getBigDecimal("remainvalidamount")));
        // The second stored bill, which has no relation, keeps status "01", and only one
        // bill-invoice relation row is written.
        assertEquals("01", host.read("sim_original_bill").getJSONObject(1).getString("comprehensivestatus"));
        assertEquals(1, host.read("sim_bill_inv_relation").size());

        // Minimal request naming just bill 100; a repeated call with it returns false, so the
        // check passes only once for a bill within a run.
        String lock = "{\"invBill\":[{\"id\":100,\"billno\":\"B100\",\"orgid\":2001}],\"previewDataSave\":false}";
        assertEquals(true, host.call(UTIL + "checkLookBillNos", lock));
        assertEquals(false, host.call(UTIL + "checkLookBillNos", lock));
    }
}
