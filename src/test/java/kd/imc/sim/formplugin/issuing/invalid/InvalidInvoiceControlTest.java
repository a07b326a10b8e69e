/*
 * Covers InvalidInvoiceControl: reissuing an invalidated invoice and showing the invalidation
 * result. The reissue tests use the issuing data copied in by HostRun. They check the new copy and
 * the marks left on invoice 705, and by reading the sim_vatinvoice store again they check that a
 * second reissue adds no row. The refusal test rewrites that store from one saved text, changing
 * one field per case, and the result test reads the first record of the first view HostRun kept.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IH12, IH13: an invalidated invoice reissued once; the invalidation result shown. */
class InvalidInvoiceControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl#";

    @TempDir
    Path folder;

    @Test
    void invalidatedInvoiceIsReissuedOnce() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        // The arguments after "--" name a second call, getReIssueInvoice with batch BATCH1, and
        // the copy returned is that call's result, as its batchbelong shows.
        DynamicObject copy = (DynamicObject) host.call(CONTROL + "checkInvalidData", "{\"entity\":\"sim_vatinvoice\",\"id\":705}",
                "--", "#getReIssueInvoice", "{\"entity\":\"sim_vatinvoice\",\"id\":705}", "\"BATCH1\"");
        // The copy starts with no invoice number, issue status 3 and buyer type 5, and keeps the
        // original's goods lines.
        assertEquals("", copy.getString("invoiceno"));
        assertEquals("3", copy.getString("issuestatus"));
        assertEquals("5", copy.getString("buyertype"));
        assertEquals("BATCH1", copy.getString("batchbelong"));
        assertEquals("钢材", copy.getDynamicObjectCollection("items").get(0).getString("goodsname"));
        JSONArray invoices = host.read("sim_vatinvoice");
        // The original is found by id in the store as left after the reissue; it points to the
        // copy's order number and has reissue status 2.
        JSONObject original = invoices.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == 705).findFirst().orElseThrow();
        assertEquals(copy.getString("orderno"), original.getString("reorderno"));
        assertEquals("2", original.getString("reissuestatus"));
        // A second request, even with another batch, returns the same copy, and the store keeps
        // its row count.
        DynamicObject again = (DynamicObject) host.call(CONTROL + "getReIssueInvoice", "{\"entity\":\"sim_vatinvoice\",\"id\":705}", "\"BATCH2\"");
        assertEquals(copy.getPkValue(), again.getPkValue());
        assertEquals(invoices.size(), host.read("sim_vatinvoice").size());
    }

    @Test
    void reissuedBlankOrArInvoicesAreRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        // Saved once so that each case starts from the unchanged store.
        String stored = host.read("sim_vatinvoice").toJSONString();
        // Each case holds the text to find, its replacement and the expected message: a blank
        // invalidation, an invoice already reissued, and one from the AR source. String.replace
        // changes every match in the store, not only row 705.
        String[][] cases = {{"\"abolishtype\":\"0\"", "\"abolishtype\":\"1\"", "请选择'数据来源'为非'空白作废'状态的数据进行重开!"},
            {"\"abolishtype\":\"0\"", "\"abolishtype\":\"0\",\"reissuestatus\":\"1\"", "发票号码 00000705 已重开，不可继续重开"},
            {"\"systemsource\":\"ERP1\"", "\"systemsource\":\"AR\"", "应收开票单开具的发票，请到应收开票单进行重开"}};
        for (String[] refused : cases) {
            host.write("sim_vatinvoice", stored.replace(refused[0], refused[1]));
            KDBizException e = assertThrows(KDBizException.class,
                    () -> host.call(CONTROL + "checkInvalidData", "{\"entity\":\"sim_vatinvoice\",\"id\":705}"));
            assertEquals(refused[2], e.getMessage());
        }
    }

    @Test
    void invalidationResultIsShown() throws Throwable {
        HostRun host = new HostRun(folder);
        // Here success is the total: 2 invoices with 0 failed, so 2 succeeded.
        host.call(CONTROL + "handlerInvalidSuccessOrErrorReturn", "{\"form\":\"sim_vatinvoice_list\"}", "{\"success\":\"2\",\"defeat\":\"0\"}");
        assertEquals("confirm msg_inv_abolish: 本次共作废2张发票：成功2张，失败0张 []", host.outcome().getViews().get(0).getRecords().get(0));
        // With success 2 and defeat 1 the message shows 2 − 1 = 1 succeeded and 1 failed, then
        // errmsg; only the start is checked, and the record is the assertion message on failure.
        host.call(CONTROL + "handlerInvalidSuccessOrErrorReturn", "{\"form\":\"sim_vatinvoice_list\"}",
                "{\"success\":\"2\",\"defeat\":\"1\",\"errmsg\":\"00000705: 设备离线\"}");
        String record = host.outcome().getViews().get(0).getRecords().get(0);
        assertTrue(record.startsWith("confirm msg_inv_abolish: 本次共作废2张发票：成功1张，失败1张 | 00000705: 设备离线"), record);
    }
}
