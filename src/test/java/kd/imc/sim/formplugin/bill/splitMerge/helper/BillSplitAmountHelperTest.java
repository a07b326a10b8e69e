/*
 * Calls BillSplitAmountHelper.buildOriginBillItemDTO for bill 300, with bill number SP001 mapped
 * to 200_1_0001, and chains splitUserInputInvoiceAmount with the amounts 40, 100 and 50 as its
 * third argument. The test then reads that argument back, now holding one invoiceDynamicObject per
 * entry, and checks each invoice's total, its number, the lines of the first and last invoices and
 * the count of relations returned.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imc.sim.testsupport.HostRun;

/** SM2: one bill split into invoices of the amounts entered. */
class BillSplitAmountHelperTest {

    @TempDir
    Path folder;

    @Test
    void invoicesTakeTheAmountsEnteredUpToTheBillsRemainder() throws Throwable {
        HostRun host = new HostRun(folder).copy("split");
        List<?> relations = (List<?>) host.call("kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitAmountHelper#buildOriginBillItemDTO",
                "{\"bill\":{\"entity\":\"sim_original_bill\",\"id\":300},\"billNoMap\":{\"SP001\":\"200_1_0001\"}}",
                "--", "#splitUserInputInvoiceAmount", "\"$arg0\"", "\"$result\"", "[{\"amount\":40},{\"amount\":100},{\"amount\":50}]");
        // The amount list passed to the chained call is read back after the run.
        JSONArray amounts = JSONArray.parseArray(SerializationUtils.toJsonString(host.outcome().getArgs().get(2)));
        // Expected gross totals are 40 as entered, then 50 and 68.2, together 158.2; every invoice
        // takes the mapped number 200_1_0001.
        BigDecimal[] totals = {new BigDecimal("40"), new BigDecimal("50"), new BigDecimal("68.2")};
        for (int i = 0; i < 3; i++) {
            JSONObject invoice = amounts.getJSONObject(i).getJSONObject("invoiceDynamicObject");
            assertEquals(0, totals[i].compareTo(invoice.getBigDecimal("totalamount")), "invoice " + i);
            assertEquals("200_1_0001", invoice.getString("billno"));
        }
        JSONArray lastItems = amounts.getJSONObject(2).getJSONObject("invoiceDynamicObject").getJSONArray("items");
        // The last invoice carries three lines, the second of them with -1.3 tax.
        assertEquals(3, lastItems.size());
        assertEquals(0, new BigDecimal("-1.3").compareTo(lastItems.getJSONObject(1).getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("3.933").compareTo(amounts.getJSONObject(0).getJSONObject("invoiceDynamicObject")
                .getJSONArray("items").getJSONObject(0).getBigDecimal("num")));
        // Seven relation rows come back from the first call.
        assertEquals(7, relations.size());
    }
}
