/*
 * Tests writing issue results back to bill-center records and sending them to source systems,
 * using the billcenter fixture copied through HostRun. A blue invoice and then a red invoice are
 * called back in turn. The tests check the bill's status, remaining amount, item quantities and
 * invoice list, along with the messages stored in frontsys_received. They also cover re-pushes by
 * push type, fill-in and cancel of hand-linked bills, and unlock requests limited to configured
 * systems. Messages pile up across the calls in one test, so later counts include earlier sends.
 */
package kd.imc.sim.billcenter.issuecallback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** BC1-BC4: issue results written back to bill-center records and sent to the source systems. */
class BillCenterCallBackServiceImplTest {

    private static final String SERVICE = "kd.imc.sim.billcenter.issuecallback.BillCenterCallBackServiceImpl#";

    @TempDir
    Path folder;

    /**
     * The tests read only the first row of sim_isomerism_bill_data as the bill under test.
     */
    private static JSONObject centerBill(HostRun host) throws Exception {
        return host.read("sim_isomerism_bill_data").getJSONObject(0);
    }

    @Test
    void blueThenRedInvoiceIsWrittenBackAndSent() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        host.call(SERVICE + "callback", "500");
        JSONObject bill = centerBill(host);
        assertEquals("1", bill.getString("invoice_status"));
        // After blue invoice 500 the bill is fully invoiced: remain_amount reaches zero and the
        // item's invoicedamount is 212.
        assertEquals(0, bill.getBigDecimal("remain_amount").signum());
        assertEquals(212, bill.getJSONArray("sim_isomerism_item_data").getJSONObject(0).getIntValue("invoicedamount"));
        assertEquals("0571-1", bill.getString("buyertelno"));
        assertEquals("24330000000000000001", bill.getJSONArray("invoice").getJSONObject(0).getString("invoiceno"));

        // Calling back red invoice 501 reverses the blue one: status returns to "0", remain_amount
        // rises to 318 and unpushnum is 2. Both invoices stay listed, and the original bill gets
        // closestatus "1".
        host.call(SERVICE + "callback", "501");
        bill = centerBill(host);
        assertEquals("0", bill.getString("invoice_status"));
        assertEquals(318, bill.getIntValue("remain_amount"));
        assertEquals(2, bill.getJSONArray("sim_isomerism_item_data").getJSONObject(0).getIntValue("unpushnum"));
        assertEquals(2, bill.getJSONArray("invoice").size());
        assertEquals("1", host.read("sim_original_bill").getJSONObject(0).getString("closestatus"));

        // One message is sent per callback, and the second carries the red invoice number in its
        // JSON content as invoiceNum.
        JSONArray sent = host.read("frontsys_received");
        assertEquals(2, sent.size());
        assertEquals("OPERA", sent.getJSONObject(1).getString("system_code"));
        assertEquals("24330000000000000002", JSONObject.parseObject(sent.getJSONObject(1).getString("content")).getString("invoiceNum"));

        // an invoice whose issue failed is not called back
        host.call(SERVICE + "callback", "503");
        assertEquals(2, host.read("frontsys_received").size());
    }

    @Test
    void rePushByPushTypeAndUnknownInvoice() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        // With the invoice number as the second argument, push type "2" sets invoice_status to
        // "0", and push type "1" without the first argument sets it back to "1".
        host.call(SERVICE + "callbackToSystem", "\"INV001\"", "\"24330000000000000001\"", "\"2\"");
        assertEquals("0", centerBill(host).getString("invoice_status"));
        host.call(SERVICE + "callbackToSystem", "\"\"", "\"24330000000000000001\"", "\"1\"");
        assertEquals("1", centerBill(host).getString("invoice_status"));
        // Push type "3" with only INV003 and no invoice number sends a writeBill message to a
        // different source system.
        host.call(SERVICE + "callbackToSystem", "\"INV003\"", "\"\"", "\"3\"");
        JSONArray sent = host.read("frontsys_received");
        assertEquals(3, sent.size());
        assertEquals("invoiceStatus", sent.getJSONObject(0).getString("operate"));
        assertEquals("FUJI", sent.getJSONObject(2).getString("system_code"));
        assertEquals("writeBill", sent.getJSONObject(2).getString("optype"));

        // An invoice number with no stored invoice is rejected with a business exception.
        assertThrows(KDBizException.class, () -> host.call(SERVICE + "callbackToSystem", "\"\"", "\"99\"", "\"1\""));
    }

    @Test
    void fillInAndCancelOfAHandLinkedBillAreLogged() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        // Fill-in links invoice 500 to bill 100 by hand, which adds it to the invoice list and
        // raises invoice_amount to 318. Cancel then reverses both and restores remain_amount.
        host.call(SERVICE + "callbackByOpType", "500", "100", "\"callbackByFillIn\"");
        JSONObject bill = centerBill(host);
        assertEquals(318, bill.getIntValue("invoice_amount"));
        assertEquals(1, bill.getJSONArray("invoice").size());

        host.call(SERVICE + "callbackByOpType", "500", "100", "\"callbackByCancel\"");
        bill = centerBill(host);
        assertEquals(0, bill.getIntValue("invoice_amount"));
        assertEquals(318, bill.getIntValue("remain_amount"));
        assertTrue(bill.getJSONArray("invoice").isEmpty());
        JSONArray logs = host.read("sim_bill_log");
        assertEquals("invoiceFillIn", logs.getJSONObject(0).getString("operate_type"));
        assertEquals("invoiceCancelIn", logs.getJSONObject(1).getString("operate_type"));
        // The cancel log's billno lists each affected bill number followed by a comma, here HB001
        // and a comma.
        assertEquals("HB001,", logs.getJSONObject(1).getString("billno"));

        // a bill that no bill-center record was converted into changes nothing
        host.call(SERVICE + "callbackByOpType", "500", "110", "\"callbackByFillIn\"");
        assertEquals(2, host.read("sim_bill_log").size());
    }

    @Test
    void unlockIsAskedOnlyOfListedSystems() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        // The first call sends one unLockBill message carrying both original ids as
        // originalIdList.
        host.call(SERVICE + "dealUnLockBillMethod", "[100,110]");
        JSONObject sent = host.read("frontsys_received").getJSONObject(0);
        assertEquals("unLockBill", sent.getString("optype"));
        assertEquals("[100,110]", JSONObject.parseObject(sent.getString("content")).getString("originalIdList"));

        // With the config replaced by a list naming only another system, the bill's system is left
        // out, so the second call sends nothing and the message count stays at one.
        host.write("imc_config", "[{\"id\":2,\"type\":\"Notice_Front_System_List\",\"key\":\"Front_System_List_Key\",\"value\":\"GALA\"}]");
        host.call(SERVICE + "dealUnLockBillMethod", "[100,110]");
        assertEquals(1, host.read("frontsys_received").size());
    }
}
