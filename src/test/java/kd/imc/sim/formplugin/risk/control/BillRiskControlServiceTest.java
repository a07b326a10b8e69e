/*
 * Drives BillRiskControlService against the risk scenario: riskControlSingleApi checks one
 * original bill before issuing, and the unlock methods change the stored risk records. Checks add
 * rows to sim_risk_control_record in the data folder, and the tests read them back with
 * HostRun.read. Later calls in the same test see those rows, so the order of calls matters. A bill
 * that passes gives a null result; a locked one gives an ApiResult whose success is false.
 */
package kd.imc.sim.formplugin.risk.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.testsupport.HostRun;

/** RK1 and RK2: risk check of original bills before issue, and unlocking. */
class BillRiskControlServiceTest {

    private static final String SERVICE = "kd.imc.sim.formplugin.risk.control.BillRiskControlService#";

    @TempDir
    Path folder;

    /**
     * Puts the bill id into the entity JSON and passes the entity name and the issue action as
     * further JSON strings. It returns whatever the service returns, either an ApiResult or null.
     */
    private static Object check(HostRun host, long billId) throws Throwable {
        return host.call(SERVICE + "riskControlSingleApi", "{\"entity\":\"sim_original_bill\",\"id\":" + billId + "}",
                "\"sim_original_bill\"", "\"EXECUTE_ACTION_ISSUE\"");
    }

    @Test
    void duplicateAndBlacklistedBillsAreLockedAndCleanOnePasses() throws Throwable {
        HostRun host = new HostRun(folder).copy("risk");
        ApiResult duplicate = (ApiResult) check(host, 902);
        assertEquals(false, duplicate.getSuccess());
        ApiResult blacklisted = (ApiResult) check(host, 903);
        assertEquals(false, blacklisted.getSuccess());
        // Bill 904 passes, so no record is written for it, which is why only two records follow.
        assertNull(check(host, 904));

        JSONArray records = host.read("sim_risk_control_record");
        // Records are read in check order: index 0 belongs to bill 902, whose earlier twin is
        // OB901, and index 1 to the blacklisted bill 903.
        assertEquals(2, records.size());
        JSONObject first = records.getJSONObject(0);
        assertEquals("OB902", first.getString("bizno"));
        assertEquals("OB901", first.getString("oribizno"));
        assertEquals("lock", first.getString("riskstatus"));
        assertEquals("middle", records.getJSONObject(1).getString("intensity"));
    }

    @Test
    void unlockingByNumberAndByIdClearsTheLocks() throws Throwable {
        HostRun host = new HostRun(folder).copy("risk");
        check(host, 902);
        check(host, 903);
        // unlockRiskRecordApi takes bill numbers; an unknown number is reported under
        // notExistNumber rather than failing the whole call.
        ApiResult unlock = (ApiResult) host.call(SERVICE + "unlockRiskRecordApi", "[\"OB902\",\"NOPE\"]");
        JSONObject data = (JSONObject) JSONObject.toJSON(unlock.getData());
        assertEquals("[\"OB902\"]", data.getJSONArray("successNumber").toJSONString());
        assertEquals("[\"NOPE\"]", data.getJSONArray("notExistNumber").toJSONString());

        // Index 1 is the record written for bill 903. unlockRiskRecord takes record ids, not bill
        // numbers.
        long blacklistRecord = host.read("sim_risk_control_record").getJSONObject(1).getLongValue("id");
        host.call(SERVICE + "unlockRiskRecord", "[" + blacklistRecord + "]");
        // Both records must now be unlocked, one by bill number and one by record id.
        assertEquals(2, host.read("sim_risk_control_record").stream()
                .filter(r -> "unlock".equals(((JSONObject) r).getString("riskstatus"))).count());
        // an unlocked bill is not checked again
        assertNull(check(host, 902));
    }

    @Test
    void formConfirmsAMiddleRiskAndItsCallbackUnlocks() throws Throwable {
        HostRun host = new HostRun(folder).copy("risk");
        // The arguments after "--" name #unlockRiskRecord and the form again. The assertions below
        // expect that call to have run, since the record ends up unlocked.
        host.call(SERVICE + "riskControl", "[903]", "\"sim_original_bill\"", "\"EXECUTE_ACTION_ISSUE\"",
                "{\"form\":\"sim_original_bill\"}", "\"riskcb\"", "--", "#unlockRiskRecord", "{\"form\":\"sim_original_bill\"}");
        // A middle-risk bill is not refused outright; instead the view records a confirm prompt
        // under the riskcb callback.
        assertEquals(true, host.outcome().getViews().get(0).getRecords().get(0).startsWith("confirm riskcb: "));
        // This test checks only bill 903, so exactly one record exists and index 0 is its record.
        assertEquals("unlock", host.read("sim_risk_control_record").getJSONObject(0).getString("riskstatus"));
    }
}
