/*
 * Drives RimLqptQueryHelper against a platform store seeded by host(). The platform holds invoice
 * 2401 only, while the local invoice store holds both 2401 and 2402. Inspecting the local invoice
 * that the platform holds returns the platform's record, and inspecting the one it lacks returns
 * code 02 with no invoice. The status query returns the use status recorded for 2401.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.sim.testsupport.HostRun;

/** CH7: invoice status query and all-e inspection on the tax platform. */
class RimLqptQueryHelperTest {

    private static final String HELPER = "kd.imc.sim.common.helper.RimLqptQueryHelper#";

    @TempDir
    Path folder;

    /**
     * Each test gets a fresh run with two stores written: one platform record for invoice 2401
     * (seller S1, buyer B1, total 1130, status rzzt 02) and two local 10xdp invoices from seller
     * S1, 601 for 2401 and 602 for 2402.
     */
    private HostRun host() {
        return new HostRun(folder)
                .write("taxplatform_invoice", "[{\"id\":1,\"fphm\":\"2401\",\"fplx\":\"02\",\"kprq\":\"20261101\",\"xsfnsrsbh\":\"S1\","
                        + "\"gmfnsrsbh\":\"B1\",\"hjje\":1000,\"hjse\":130,\"jshj\":1130,\"fpyt\":\"0\",\"rzzt\":\"02\",\"xfsyt\":\"\"}]")
                .write("sim_vatinvoice", "[{\"id\":601,\"invoiceno\":\"2401\",\"invoicetype\":\"10xdp\",\"salertaxno\":\"S1\","
                        + "\"issuetime\":\"2026-11-01 10:00:00\",\"totalamount\":1130},{\"id\":602,\"invoiceno\":\"2402\","
                        + "\"invoicetype\":\"10xdp\",\"salertaxno\":\"S1\",\"issuetime\":\"2026-11-02 10:00:00\",\"totalamount\":56.5}]");
    }

    @Test
    void inspectionUnpacksTheInvoiceThePlatformHoldsAndReportsOneItDoesNot() throws Throwable {
        HostRun host = host();
        LqptResponse<?> found = (LqptResponse<?>) host.call(HELPER + "allEInvoiceInspection", "{\"entity\":\"sim_vatinvoice\",\"id\":601}");
        // The platform invoice is turned back into JSON so that its fields can be read under the
        // platform's own field names.
        JSONObject invoice = (JSONObject) DataStore.toJsonValue(((CheckResponse) found.getData()).getInvoice());
        assertEquals("B1", invoice.getString("gmfnsrsbh"));
        LqptResponse<?> missing = (LqptResponse<?>) host.call(HELPER + "allEInvoiceInspection", "{\"entity\":\"sim_vatinvoice\",\"id\":602}");
        // Invoice 602 (number 2402) has no platform record, so the response reports code 02 and
        // carries no invoice.
        assertEquals("02", ((CheckResponse) missing.getData()).getReturncode());
        assertNull(((CheckResponse) missing.getData()).getInvoice());
    }

    @Test
    void statusQueryGivesTheInvoiceUseStatuses() throws Throwable {
        HostRun host = host();
        // The arguments are seller tax number, invoice type, an empty string, invoice number and
        // issue date, all matching the platform record of 2401.
        Object status = host.call(HELPER + "invoiceAccountingQuery", "\"S1\"", "\"10xdp\"", "\"\"", "\"2401\"", "\"2026-11-01\"");
        // The reply is converted to JSON and read for the rzzt field written into the platform
        // store.
        assertEquals("02", ((JSONObject) DataStore.toJsonValue(status)).getString("rzzt"));
    }
}
