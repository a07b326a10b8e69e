/*
 * Runs SalerInitRedInfoService#init through the launcher on a copy of the redconfirm scenario and
 * inspects the one view it makes: the form's data entity, its page cache and the calls recorded
 * against its controls. Each test gets a fresh temporary folder, so the two runs share no data.
 */
package kd.imc.sim.formplugin.redinfo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** RC9: the seller's red-information form is initialised from the blue invoice it is opened for. */
class SalerInitRedInfoServiceTest {

    private static final String INIT = "kd.imc.sim.formplugin.redinfo.service.SalerInitRedInfoService#init";

    @TempDir
    Path folder;

    @Test
    void theFormTakesTheBlueInvoicesHeadAndNegatedLines() throws Throwable {
        HostRun host = new HostRun(folder).copy("redconfirm");
        // The first JSON argument is the form. It carries org 2001 in its values and invoice 710
        // as a parameter, and 2001 is also the org that HostRun writes into the default settings.
        host.call(INIT, "{\"form\":\"sim_red_info\",\"values\":{\"org\":2001},\"params\":{\"invoiceid\":710}}");
        HostView view = host.outcome().getViews().get(0);
        DynamicObject form = view.getModel().getDataEntity();
        assertEquals("1100000000", form.getString("originalinvoicecode"));
        assertEquals("004", form.getString("invoicetype"));
        assertEquals("JQ001", form.getString("jqbh"));
        assertEquals(1, form.get("issuetype"));
        // The items are matched as raw JSON text, so this depends on the serialiser writing the
        // key and value exactly as "amount":-100, with no spaces.
        assertTrue(view.getPageCache().get("loadItems").contains("\"amount\":-100"));
        // At least one recorded call must bind the custom control with kplx "2" somewhere in its
        // payload.
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("bind customcontrolap") && r.contains("\"kplx\":\"2\"")));
    }

    @Test
    void anOrgWithoutSellerInformationLeavesTheFormAsItWas() throws Throwable {
        HostRun host = new HostRun(folder).copy("redconfirm");
        // Only the org differs from the first test (2009 instead of 2001), and the same invoice
        // 710 is requested, so the org alone decides the outcome.
        host.call(INIT, "{\"form\":\"sim_red_info\",\"values\":{\"org\":2009},\"params\":{\"invoiceid\":710}}");
        HostView view = host.outcome().getViews().get(0);
        // No records and an empty invoicetype mean init left the form untouched. getString gives
        // "" for a value that was never set.
        assertTrue(view.getRecords().isEmpty());
        assertEquals("", view.getModel().getDataEntity().getString("invoicetype"));
    }
}
