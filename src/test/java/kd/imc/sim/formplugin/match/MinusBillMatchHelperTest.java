/*
 * Builds a match bill from the negative original bill 905 and saves match bills together with
 * their relations and original-bill statuses, all through MinusBillMatchHelper in a host copied
 * from the "match" fixture. The first test creates a bill, then calls the save step with a
 * hand-written bill, a MatchBillRequest holding relations and unmatched original bills, and a map
 * from bill id to status; it then reads the updated original bill from the call's arguments and
 * the saved tables. The second test saves two bills whose relations are both marked pushZero, one
 * of them without lines.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.testsupport.HostRun;

/** MA2, MA3, MA4: a match bill built from a negative original bill, saved with its relation, statuses set. */
class MinusBillMatchHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.match.MinusBillMatchHelper#";

    @TempDir
    Path folder;

    @Test
    void matchBillFromOriginalBillIsSavedWithRelationAndStatuses() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // The second argument is the match batch; it reappears as operatebatch on the original
        // bill after saving.
        DynamicObject matchBill = (DynamicObject) host.call(HELPER + "createMatchBillByOriginalBill",
                "{\"entity\":\"sim_original_bill\",\"id\":905}", "\"MB-BATCH-1\"");
        DynamicObject item = matchBill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals(-100.0, item.getBigDecimal("amount").doubleValue(), 0.001);
        assertEquals("3", item.getString("itemmatchstatus"));
        assertEquals("打印纸", item.getString("goodsname"));

        // the workbench's save step: the new match bill with its id, the relation, the original bill
        host.call(HELPER + "saveCreateMatchBills",
                "[{\"entity\":\"sim_match_bill\",\"id\":7002,\"billno\":\"OB905\",\"matchbatch\":\"MB-BATCH-1\",\"matchstatus\":\"3\","
                        + "\"sim_original_bill_item\":[{\"id\":70021,\"amount\":-100,\"itemmatchstatus\":\"3\"}]}]",
                "{\"relations\":[{\"sBillId\":905,\"tBillId\":7002}],\"noMatchOriginalBills\":[{\"entity\":\"sim_original_bill\",\"id\":905}]}",
                "{\"7002\":\"3\"}");
        // The original bill is read back from the request object passed as the save call's second
        // argument, so the assertions see the fields the save step set on it.
        DynamicObject originalBill = (DynamicObject) ((java.util.List<?>) ((kd.imc.sim.common.dto.minusbill.MatchBillRequest)
                host.outcome().getArgs().get(1)).getNoMatchOriginalBills()).get(0);
        // After saving, the fully matched original bill has its confirm and comprehensive states
        // set and no remaining valid amount on its line, since the whole -100 went into match bill
        // 7002.
        assertEquals("2", originalBill.getString("confirmstate"));
        assertEquals("34", originalBill.getString("comprehensivestatus"));
        assertEquals(0, originalBill.getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidamount").signum());
        assertEquals("MB-BATCH-1", originalBill.getString("operatebatch"));
        // One relation per sBillId/tBillId pair; its tbillno is the match bill's billno and
        // sbillid the original bill.
        JSONArray relations = host.read("sim_matchbill_relation");
        assertEquals(1, relations.size());
        assertEquals("OB905", relations.getJSONObject(0).getString("tbillno"));
        assertEquals(905L, relations.getJSONObject(0).getLongValue("sbillid"));
        assertEquals(true, host.read("sim_match_bill").stream().anyMatch(b -> ((JSONObject) b).getLongValue("id") == 7002L));
    }

    @Test
    void aMatchBillWithoutLinesDoesNotStopTheZeroRelationsOfTheNext() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // Bill 7003 has no sim_original_bill_item entry; the relation of the following bill 7004
        // must still be written with its line id.
        host.call(HELPER + "saveCreateMatchBills", "[{\"entity\":\"sim_match_bill\",\"id\":7003,\"billno\":\"Z1\"},{\"entity\":\"sim_match_bill\","
                + "\"id\":7004,\"billno\":\"Z2\",\"sim_original_bill_item\":[{\"id\":70041,\"amount\":-50}]}]",
                "{\"relations\":[{\"sBillId\":905,\"tBillId\":7003,\"pushZero\":true},{\"sBillId\":906,\"tBillId\":7004,\"pushZero\":true}],"
                + "\"noMatchOriginalBills\":[]}", "{}");
        assertEquals(70041L, host.read("sim_matchbill_relation").getJSONObject(1).getLongValue("tdetailid"));
    }
}
