/*
 * Tests deleting pending invoices through the wait-invoice control, using the "issuing" data set
 * plus device and tax-platform tables. Before a delete, the control checks whether the device or
 * the platform issued the invoice after all. An invoice found issued is queued into mq_issue_queue
 * and shown in a confirm record instead of being deleted. An invoice still being issued, or a
 * selection that spans two devices or mixes all-e and device invoices, is refused. Direct-channel
 * all-e numbers the platform holds are kept; other numbers are handed back when their row is
 * deleted.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IB3 to IB5: pending invoices deleted, or found issued on the device or platform and queued instead. */
class WaitInvoiceControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl#";

    @TempDir
    Path folder;

    private static String list(long... ids) {
        return HostRun.list("sim_vatinvoice", ids);
    }

    /** Invoice 702 failed on device JQ01, which is connected. */
    private HostRun host() throws Exception {
        HostRun host = new HostRun(folder).copy("issuing").write("device_status", "[{\"id\":43,\"jqbh\":\"JQ01\",\"online\":\"1\"}]");
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"orderno\":\"O702\"", "\"orderno\":\"O702\",\"jqbh\":\"JQ01\""));
        return host;
    }

    /**
     * Gives the first view's records; each test reads get(0) straight after a call for that call's
     * message.
     */
    private List<String> records(HostRun host) {
        return host.outcome().getViews().get(0).getRecords();
    }

    /**
     * True while any stored sim_vatinvoice row still has the id.
     */
    private static boolean stored(HostRun host, long id) throws Exception {
        return host.read("sim_vatinvoice").stream().map(JSONObject.class::cast).anyMatch(r -> r.getLongValue("id") == id);
    }

    @Test
    void pendingInvoicesThatWereNotIssuedAreDeleted() throws Throwable {
        HostRun host = host();
        // O701 gets the same device, so the selection passes the one-device rule.
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"orderno\":\"O701\"", "\"orderno\":\"O701\",\"jqbh\":\"JQ01\""));
        // a never-issued and a failed one of a device, not found issued, are both deleted
        host.call(CONTROL + "deleteWaitInvoice", list(701, 702));
        assertEquals("success: 删除成功", records(host).get(0));
        assertTrue(!stored(host, 701) && !stored(host, 702));
        // Invoice 703 is already issued, so its delete throws with its bill number.
        KDBizException issued = assertThrows(KDBizException.class, () -> host.call(CONTROL + "deleteWaitInvoice", list(703)));
        assertEquals("单据编号B703开票成功,不允许删除", issued.getMessage());
    }

    @Test
    void aFailedInvoiceTheDeviceIssuedIsQueuedAndShownInsteadOfDeleted() throws Throwable {
        // A device record matching flow number O702 makes the control treat 702 as issued, so the
        // row stays and is queued.
        HostRun host = host().write("device_invoice", "[{\"id\":44,\"jqbh\":\"JQ01\",\"fplsh\":\"O702\",\"fpdm\":\"044001900111\",\"fphm\":\"00000702\"}]");
        host.call(CONTROL + "deleteWaitInvoice", list(702));
        assertTrue(records(host).get(0).startsWith("confirm issuedInvoiceListDelete: 以下发票已开出")
                && records(host).get(0).contains("发票流水号O702存在已开发票，发票代码044001900111，发票号码00000702；"), records(host).get(0));
        assertTrue(stored(host, 702));
        JSONArray queue = host.read("mq_issue_queue");
        assertEquals(1, queue.size());
        assertEquals("O702", queue.getJSONObject(0).getString("orderno"));
        // With no device_status rows, device JQ01 cannot be found and the delete throws.
        HostRun offlineHost = host().write("device_status", "[]");
        KDBizException offline = assertThrows(KDBizException.class, () -> offlineHost.call(CONTROL + "deleteWaitInvoice", list(702)));
        assertTrue(offline.getMessage().startsWith("未获取到税盘【JQ01】的信息"), offline.getMessage());
    }

    @Test
    void allEInvoicesAreCheckedOnTheTaxPlatform() throws Throwable {
        // Platform row OA1 has a number and kpzt 0; row OA3 has kpzt 2 and cxbz "0". OA2 has no
        // row at all.
        HostRun host = host().write("taxplatform_invoice", "[{\"id\":52,\"lsh\":\"OA1\",\"xsfnsrsbh\":\"S1\",\"fphm\":\"24440000000000000911\",\"kpzt\":0},"
                + "{\"id\":53,\"lsh\":\"OA3\",\"xsfnsrsbh\":\"S1\",\"kpzt\":2,\"cxbz\":\"0\"}]");
        String invoice = "{\"entity\":\"sim_vatinvoice\",\"orderno\":\"%s\",\"invoicetype\":\"10xdp\",\"salertaxno\":\"S1\",\"issuestatus\":\"1\"}";
        JSONArray found = (JSONArray) host.call(CONTROL + "checkAllEInvoiceIssue", "[" + String.format(invoice, "OA1") + ","
                + String.format(invoice, "OA2") + "]");
        // Only OA1 comes back, with its number; OA2, absent from the platform, adds nothing.
        assertEquals(1, found.size());
        assertEquals("24440000000000000911", found.getJSONObject(0).getString("fphm"));
        KDBizException issuing = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "checkAllEInvoiceIssue", "[" + String.format(invoice, "OA3") + "]"));
        assertEquals("当前发票正在开票中，发票流水号为:[OA3]", issuing.getMessage());
    }

    @Test
    void selectionOfTwoDevicesOrOfAllEAndDeviceInvoicesIsRefused() throws Throwable {
        HostRun host = host();
        // JQ09 differs from 702's JQ01, so the selection spans two devices.
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"orderno\":\"O701\"", "\"orderno\":\"O701\",\"jqbh\":\"JQ09\""));
        host.call(CONTROL + "deleteWaitInvoice", list(701, 702));
        assertEquals("tip: 不同设备开票的数据不允许回退/删除！", records(host).get(0));
        // In the data set 704 is an all-e invoice, so mixing it with device invoice 702 is
        // refused.
        host.call(CONTROL + "deleteWaitInvoice", list(702, 704));
        assertEquals("tip: 数电票与税控票不允许同时回退/删除！", records(host).get(0));
    }

    @Test
    void directChannelNumbersThePlatformHoldsAreKeptTheOthersHandedBack() throws Throwable {
        // Template for issuesource 13 all-e invoices. The last argument fills the number's last
        // two digits, so 31 gives 24440000000000000731.
        String invoice = "{\"id\":%d,\"billno\":\"L%d\",\"orderno\":\"OL%d\",\"issuestatus\":\"1\",\"issuesource\":\"13\","
                + "\"invoicetype\":\"10xdp\",\"invoiceno\":\"244400000000000007%d\",\"issuetime\":\"2026-12-01 10:00:00\","
                + "\"salertaxno\":\"S1\",\"buyertaxno\":\"B1\",\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,"
                + "\"orgid\":{\"id\":2001,\"number\":\"ORG01\",\"name\":\"本组织\"}}";
        // Only number 0731 is on the platform, with the same seller, buyer, date and amounts as
        // invoice 731.
        HostRun host = new HostRun(folder).write("sim_vatinvoice", "[" + String.format(invoice, 731, 731, 731, 31) + ","
                + String.format(invoice, 732, 732, 732, 32) + "]").write("taxplatform_invoice", "[{\"id\":54,"
                + "\"fphm\":\"24440000000000000731\",\"fplx\":\"02\",\"kprq\":\"20261201\",\"xsfnsrsbh\":\"S1\","
                + "\"gmfnsrsbh\":\"B1\",\"hjje\":100,\"hjse\":13,\"jshj\":113}]");
        host.call(CONTROL + "deleteWaitInvoice", list(731));
        assertEquals("tip: 发票号码24440000000000000731已乐企预赋码，无法删除，请确认是否开票", records(host).get(0));
        assertTrue(stored(host, 731));
        host.call(CONTROL + "deleteWaitInvoice", list(732));
        assertEquals("success: 删除成功", records(host).get(0));
        assertTrue(!stored(host, 732));
        // The number of deleted invoice 732 is written to taxplatform_invoiceno with zt 2.
        JSONObject handedBack = host.read("taxplatform_invoiceno").getJSONObject(0);
        assertEquals("24440000000000000732", handedBack.getString("fphm"));
        assertEquals("2", handedBack.getString("zt"));
    }
}
