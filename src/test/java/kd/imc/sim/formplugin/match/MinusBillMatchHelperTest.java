package kd.imc.sim.formplugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.testsupport.HostRun;

/** MA2, MA3, MA4: a match bill built from a negative original bill, saved with its relation, statuses set. */
class MinusBillMatchHelperTest {

    @TempDir
    Path folder;

    @Test
    void matchBillFromOriginalBillIsSavedWithRelationAndStatuses() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        DynamicObject matchBill = (DynamicObject) host.call(
                "kd.imc.sim.formplugin.match.MinusBillMatchHelper#createMatchBillByOriginalBill",
                "{\"entity\":\"sim_original_bill\",\"id\":905}", "\"MB-BATCH-1\"");
        DynamicObject item = matchBill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals(-100.0, item.getBigDecimal("amount").doubleValue(), 0.001);
        assertEquals("3", item.getString("itemmatchstatus"));
        assertEquals("打印纸", item.getString("goodsname"));

        // the workbench's save step: ids first, then the match bills with their relations
        long matchBillId = DataStore.get().nextId();
        matchBill.set("id", matchBillId);
        matchBill.set("matchstatus", "3");
        DynamicObject originalBill = DataStore.get().findById("sim_original_bill", 905L);
        MatchBillRequest request = new MatchBillRequest();
        request.setRelations(List.of(JSON.parseObject("{\"sBillId\":905,\"tBillId\":" + matchBillId + "}",
                BillRelationDTO.class, Feature.SupportNonPublicField)));
        request.setNoMatchOriginalBills(List.of(originalBill));
        new MinusBillMatchHelper().saveCreateMatchBills(List.of(matchBill), request, Map.of(matchBillId, "3"));

        assertEquals("2", originalBill.getString("confirmstate"));
        assertEquals("34", originalBill.getString("comprehensivestatus"));
        assertEquals(0, originalBill.getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidamount").signum());
        assertEquals("MB-BATCH-1", originalBill.getString("operatebatch"));
        assertEquals(1, DataStore.get().find("sim_matchbill_relation", null).size());
        assertEquals("OB905", DataStore.get().findById("sim_match_bill", matchBillId).getString("billno"));
    }
}
