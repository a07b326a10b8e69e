/*
 * Drives InvoiceSyncControl through HostRun, which is built on a JUnit temp folder and called with
 * a "class#method" target and each argument given as JSON text. Each test then reads the stored
 * entities back to check what the control wrote. The first test syncs one invoice from a device,
 * then repeats the sync and tries an unknown invoice number and an unknown device. The second
 * turns all-e and vehicle payloads into invoice objects and fills an invoice's special fields. The
 * third finishes a batch sync over a new invoice and an invalidated one. Each test builds its own
 * HostRun, so no data carries over between them.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.testsupport.HostRun;

/** IC9, IC10: one invoice synced from a device; all-e and vehicle payloads turned into invoices; a batch sync finished. */
class InvoiceSyncControlTest {

    /**
     * Prefix that host.call joins to a method name to name the target on InvoiceSyncControl.
     */
    private static final String CONTROL = "kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl#";

    @TempDir
    Path folder;

    /**
     * Returns the first record whose invoiceno equals the given number. orElseThrow fails the test
     * with NoSuchElementException when no record matches, so a missing invoice never shows up as a
     * null.
     */
    private static JSONObject byNo(JSONArray records, String invoiceNo) {
        return records.stream().map(JSONObject.class::cast).filter(r -> invoiceNo.equals(r.getString("invoiceno"))).findFirst().orElseThrow();
    }

    @Test
    void codeSyncBringsTheDevicesInvoiceIn() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        // The first argument is the device number, as the error message for JQ77 below shows. The
        // success string comes back as the call's result rather than as an exception.
        assertEquals("发票同步成功", host.call(CONTROL + "codeSync", "\"JQ01\"", "\"\"", "\"044001900111\"", "\"00000100\"", "\"2\"", "2001"));
        JSONObject synced = byNo(host.read("sim_vatinvoice"), "00000100");
        assertEquals("2", synced.getString("issuesource"));
        assertEquals("0", synced.getString("issuestatus"));
        assertEquals("007", synced.getString("invoicetype"));
        assertEquals("LS100", synced.getString("orderno"));
        assertEquals("同步备注", synced.getString("remark"));
        assertEquals("3040000", synced.getJSONArray("items").getJSONObject(0).getString("goodscode"));
        // After the first sync there is exactly one row in the wide table and one in ismc_invoice.
        assertEquals(1, host.read("sim_vatinvoice_wide").size());
        assertEquals(1, host.read("ismc_invoice").size());
        // Repeating the same sync still reports success. The asserts after it pin sim_vatinvoice
        // at 10 rows and callback_log at one entry.
        assertEquals("发票同步成功", host.call(CONTROL + "codeSync", "\"JQ01\"", "\"\"", "\"044001900111\"", "\"00000100\"", "\"2\"", "2001"));
        assertEquals(10, host.read("sim_vatinvoice").size());
        assertEquals(1, host.read("callback_log").size());
        // An invoice number the device does not hold returns a failure string rather than
        // throwing. An unknown device number gets a different message that names the device.
        assertEquals("发票同步失败发票不存在", host.call(CONTROL + "codeSync", "\"JQ01\"", "\"\"", "\"044001900111\"", "\"00000199\"", "\"2\"", "2001"));
        assertEquals("设备编号:JQ77不存在，同步发票失败", host.call(CONTROL + "codeSync", "\"JQ77\"", "\"\"", "\"1\"", "\"2\"", "\"2\"", "2001"));
    }

    @Test
    void allEAndVehiclePayloadsBecomeInvoices() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        // The all-e payload has two lines of the same goods: one at rate "0.130" for 100 and one
        // at "0.13" for -10. The asserts show invoiceType "82" stored as "10xdp", status "7" as
        // "2", the rate normalised to "0.13", and rowtype "2" on the positive line and "1" on the
        // negative one.
        DynamicObject invoice = (DynamicObject) host.call(CONTROL + "transRpaObj", "2001", "{\"invoiceNo\":\"24440000000000000900\","
                + "\"invoiceType\":\"82\",\"invoiceDate\":\"2026-12-06 10:00:00\",\"invoiceAmount\":\"90\",\"totalTaxAmount\":\"11.7\","
                + "\"totalAmount\":\"101.7\",\"salerTaxNo\":\"S1\",\"invoiceStatus\":\"7\",\"items\":[{\"goodsName\":\"钢材\",\"taxRate\":\"0.130\","
                + "\"detailAmount\":\"100\",\"taxAmount\":\"13\"},{\"goodsName\":\"钢材\",\"taxRate\":\"0.13\",\"detailAmount\":\"-10\",\"taxAmount\":\"-1.3\"}]}");
        assertEquals("10xdp", invoice.getString("invoicetype"));
        assertEquals("2", invoice.getString("invoicestatus"));
        assertEquals("0.13", invoice.getDynamicObjectCollection("items").get(0).getString("taxrate"));
        assertEquals("2", invoice.getDynamicObjectCollection("items").get(0).getString("rowtype"));
        assertEquals("1", invoice.getDynamicObjectCollection("items").get(1).getString("rowtype"));
        // Fills invoice 707 from a payload with businessType "09". Its specialtype becomes E09 and
        // the traveler's seat class code "5" is replaced by its Chinese text.
        host.call(CONTROL + "fillSpecialFields", "{\"entity\":\"sim_vatinvoice\",\"id\":707}", "{\"businessType\":\"09\","
                + "\"travelerList\":[{\"traveler\":\"李四\",\"travelerseatclass\":\"5\"}]}", "true");
        JSONObject travel = byNo(host.read("sim_vatinvoice"), "24440000000000000707");
        assertEquals("E09", travel.getString("specialtype"));
        assertEquals("二等座", travel.getJSONArray("travelers").getJSONObject(0).getString("travelerseatclass"));
        // The JSON "class" field names the DTO type the payload is read as. The used-car payload
        // with invoicestatus "2" comes back as "6" and keeps its rate of 0.02 as given.
        DynamicObject usedCar = (DynamicObject) host.call(CONTROL + "transRpaVehicleObj", "2001", "{\"class\":"
                + "\"kd.imc.sim.common.dto.allele.UsedCarFullInvoiceResponseDTO\",\"invoiceno\":\"V1\",\"invoicestatus\":\"2\","
                + "\"marketname\":\"二手车市场\",\"markettaxpayerid\":\"M1\",\"taxrate\":\"0.02\",\"businesstype\":\"52\"}", "{}");
        assertEquals("6", usedCar.getString("invoicestatus"));
        assertEquals("07", usedCar.getString("usedcarenterprisenature"));
        assertEquals("1", usedCar.getString("issueway"));
        assertEquals("0.02", usedCar.getString("taxrate"));
        // The vehicle DTO's rate "13" is turned into 0.13, while the used-car rate above was
        // already a fraction and is kept.
        DynamicObject vehicle = (DynamicObject) host.call(CONTROL + "transRpaVehicleObj", "2001", "{\"class\":"
                + "\"kd.imc.sim.common.dto.allele.VehicleInvoiceResponseDTO\",\"invoiceno\":\"V2\",\"invoicestatus\":\"2\",\"taxrate\":\"13\"}", "{}");
        assertEquals("6", vehicle.getString("invoicestatus"));
        assertEquals("0.13", vehicle.getString("taxrate"));
    }

    @Test
    void batchSyncSavesNewInvoicesAndWritesBackTheInvalidatedOnes() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing")
                .write("sim_bill_inv_relation", "[{\"id\":95,\"sbillid\":601,\"sdetailid\":6011,\"tbillid\":705,\"amount\":200,\"writeback\":\"1\"}]")
                .write("sim_original_bill", "[{\"id\":601,\"billno\":\"OB601\",\"issuedamount\":200,"
                        + "\"sim_original_bill_item\":[{\"id\":6011,\"amount\":200,\"issuedamount\":200}]}]");
        // A text replace on the serialized array adds abolishwritebackstatus "2" to every invoice
        // whose abolishtype is "0", without naming their ids.
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"abolishtype\":\"0\"",
                "\"abolishtype\":\"0\",\"abolishwritebackstatus\":\"2\""));
        // The first list carries a new invoice to save. The second names invoice 705, which the
        // test treats as the invalidated one.
        host.call(CONTROL + "afterCommonBatchSync", "[{\"entity\":\"sim_vatinvoice\",\"invoiceno\":\"00000901\",\"salertaxno\":\"S1\","
                + "\"items\":[{\"goodsname\":\"钢材\",\"amount\":50}]}]", "[{\"entity\":\"sim_vatinvoice\",\"id\":705}]");
        assertEquals("钢材", host.read("sim_vatinvoice_wide").getJSONObject(0).getString("goodsname"));
        assertEquals(1, host.read("ismc_invoice").size());
        // Invoice 705's write-back status moves from "2" to "1", and bill 601's issued amount
        // falls from 200 to zero.
        assertEquals("1", byNo(host.read("sim_vatinvoice"), "00000705").getString("abolishwritebackstatus"));
        assertEquals(0, host.read("sim_original_bill").getJSONObject(0).getBigDecimal("issuedamount").signum());
        assertEquals("ERP1", host.read("callback_log").getJSONObject(0).getString("systemsource"));
    }
}
