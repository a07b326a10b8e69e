/*
 * Checks that copying extension fields from an original bill to a red confirmation copies only
 * head fields that both entities hold, and saves the result. The stores are written inline, the
 * helper runs, and the saved red confirmation is read back.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.testsupport.HostRun;

/** CH2: extension fields copied from an original bill to a red confirmation. */
class ExtHelperTest {

    @TempDir
    Path folder;

    @Test
    void headExtensionFieldsBothEntitiesHoldAreCopiedAndSaved() throws Throwable {
        // Original bill 905 has head fields ext_region and ext_qty plus an entry field ext_batch.
        // Red confirmation 801 has only an empty ext_region and an empty entry ext_batch.
        HostRun host = new HostRun(folder)
                .write("sim_original_bill", "[{\"id\":905,\"billno\":\"OB905\",\"ext_region\":\"North\",\"ext_qty\":3,"
                        + "\"sim_original_bill_item\":[{\"id\":9051,\"ext_batch\":\"B7\"}]}]")
                .write("sim_red_confirm_bill", "[{\"id\":801,\"billno\":\"RC801\",\"ext_region\":\"\",\"items\":[{\"id\":8011,\"ext_batch\":\"\"}]}]");
        // Arguments are the source bill, the target red confirmation and a flag set to true.
        host.call("kd.imc.sim.common.helper.ExtHelper#addExtFieldBillToRedConfirm",
                "{\"entity\":\"sim_original_bill\",\"id\":905}", "{\"entity\":\"sim_red_confirm_bill\",\"id\":801}", "true");
        JSONObject redConfirm = host.read("sim_red_confirm_bill").getJSONObject(0);
        // ext_region exists on both entities and is copied. ext_qty exists only on the original
        // bill, so it is not added.
        assertEquals("North", redConfirm.getString("ext_region"));
        assertFalse(redConfirm.containsKey("ext_qty"));
        // entry-level fields are found but not copied
        assertEquals("", redConfirm.getJSONArray("items").getJSONObject(0).getString("ext_batch"));
    }
}
