/*
 * Tests the bill-center log service against an initially empty sim_bill_log table. An interface
 * log saved by one call is found by a later lookup on the same system and bill number, but not on
 * another system. Approval notices are stored, kept as a single row when rejected, cleared by open
 * id and system, and refused when their content is blank.
 */
package kd.imc.sim.billcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** BC6: bill-center interface log and approval-notice records. */
class BillCenterInvoiceLogServiceTest {

    private static final String SERVICE = "kd.imc.sim.billcenter.BillCenterInvoiceLogService#";

    @TempDir
    Path folder;

    @Test
    void logRowSavedInOneRunIsFoundInTheNext() throws Throwable {
        HostRun host = new HostRun(folder).write("sim_bill_log", "[]");
        host.call(SERVICE + "dealSaveInterfaceLogDataByType", "\"OPERA\"", "\"push\"", "\"B001\"", "\"{}\"", "\"ok\"");
        DynamicObject log = (DynamicObject) host.call(SERVICE + "dealLoadInvoiceLogMethod", "\"OPERA\"", "\"B001\"");
        assertEquals("ok", log.getString("outter_param_tag"));
        assertEquals(1001L, log.getLong("creator"));
        assertNull(host.call(SERVICE + "dealLoadInvoiceLogMethod", "\"FUJI\"", "\"B001\""));
    }

    @Test
    void approvalNoticesAreSavedAndCleared() throws Throwable {
        HostRun host = new HostRun(folder).write("sim_bill_log", "[]");
        // paramContent is itself a JSON string, so its quotes are escaped twice. The saved billno
        // joins wxOpenId and flowNo with a dash, giving abc-F01.
        String notice = "{\"systemCode\":\"OPERA\",\"paramContent\":\"{\\\"wxOpenId\\\":\\\"abc\\\",\\\"flowNo\\\":\\\"F01\\\"}\"}";
        host.call(SERVICE + "dealNoticeApprovalProcessMethod", notice);
        assertEquals("abc-F01", host.read("sim_bill_log").getJSONObject(0).getString("billno"));

        // Rejecting the same notice still leaves one row, now with operate_type approvalResult, so
        // the existing row is reused instead of a new one being added.
        host.call(SERVICE + "dealNoticeApprovalRejectMethod", notice);
        JSONArray logs = host.read("sim_bill_log");
        assertEquals(1, logs.size());
        assertEquals("approvalResult", logs.getJSONObject(0).getString("operate_type"));

        // Clearing by the open id abc and the system code removes that row.
        host.call(SERVICE + "dealClearApprovalDataMethod", "[\"abc\"]", "\"OPERA\"");
        assertTrue(host.read("sim_bill_log").isEmpty());

        // An empty paramContent is rejected with a business exception.
        assertThrows(KDBizException.class, () -> host.call(SERVICE + "dealNoticeApprovalSuccessMethod",
                "{\"systemCode\":\"OPERA\",\"paramContent\":\"\"}"));
    }
}
