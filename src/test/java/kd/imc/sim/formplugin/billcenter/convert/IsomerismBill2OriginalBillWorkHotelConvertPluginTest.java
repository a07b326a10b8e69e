/*
 * Runs the hotel conversion plugin's afterConvert on a rule that turns bill-center records 1 and 2
 * into sim_original_bill. It then checks that the picked item lines merge into one bill, that the
 * seller fields come from the "hotel" data set, and that botp_tracker gets one link per converted
 * line.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.testsupport.HostRun;

/** BC8: the hotel workbench's picked bill-center lines converted into one original bill. */
class IsomerismBill2OriginalBillWorkHotelConvertPluginTest {

    private static final String RULE = "{\"source\":\"sim_isomerism_bill_data\",\"ids\":[1,2],\"target\":\"sim_original_bill\","
            + "\"entry\":{\"sim_isomerism_item_data\":\"sim_original_bill_item\"},\"variables\":{\"bills\":{"
            + "\"buyername\":\"Acme Ltd\",\"buyertaxno\":\"91110000AC0001\",\"invoicetype\":\"026\",\"items\":["
            + "{\"sid\":1,\"sdetailid\":11,\"totalamount\":106,\"tax\":6,\"unpushnum\":1,\"price\":106},"
            + "{\"sid\":2,\"sdetailid\":21,\"totalamount\":53,\"tax\":3,\"unpushnum\":1,\"price\":53},"
            // a line that is not among the converted ones is not taken
            + "{\"sid\":1,\"sdetailid\":99,\"totalamount\":10,\"tax\":1,\"unpushnum\":1,\"price\":10}]}}}";

    @TempDir
    Path folder;

    @Test
    void pickedLinesOfTwoBillsBecomeOneOriginalBill() throws Throwable {
        HostRun host = new HostRun(folder).copy("hotel");
        host.call("kd.imc.sim.formplugin.billcenter.convert.IsomerismBill2OriginalBillWorkHotelConvertPlugin#afterConvert", RULE, "{}");
        JSONArray bills = host.read("sim_original_bill");
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        assertEquals("Acme Ltd", bill.getString("buyername"));
        // The totals trace from the two kept lines: 106 + 53 = 159 with tax, and 159 - (6 + 3) =
        // 150 before tax.
        assertEquals(159, bill.getIntValue("totalamount"));
        assertEquals(150, bill.getIntValue("invoiceamount"));
        assertEquals("OPERA", bill.getString("textfield1"));
        assertEquals("West Lake Hotel", bill.getString("salername"));
        assertEquals("City Bank 6222001", bill.getString("salerbank"));
        JSONArray items = bill.getJSONArray("sim_original_bill_item");
        assertEquals("Laundry", items.getJSONObject(1).getString("goodsname"));
        // The second line's unit price is its price of 53 less its tax of 3 for one unit, giving
        // 50. remainvalidamount keeps the tax-included 53.
        assertEquals(50, items.getJSONObject(1).getIntValue("unitprice"));
        assertEquals(53, items.getJSONObject(1).getIntValue("remainvalidamount"));

        JSONArray links = host.read("botp_tracker");
        // There is one tracker row per kept line, and the second row links source entry 21 to the
        // item id the new bill gave that line.
        assertEquals(2, links.size());
        assertEquals(21, links.getJSONObject(1).getIntValue("sentryid"));
        assertEquals(items.getJSONObject(1).getLongValue("id"), links.getJSONObject(1).getLongValue("tentryid"));
    }
}
