/*
 * Checks how the drawer strategy helper picks drawer, payee and reviewer for a stored original
 * bill. The first of the org's strategies whose condition the bill meets supplies the names. Two
 * bills from the helpers data set land on different strategies, and an unsaved bill is refused.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.sim.testsupport.HostRun;

/** CH1: drawer, payee and reviewer of a bill by the first of the org's drawer strategies whose condition it meets. */
class DrawerStrategyWithFilterHelperTest {

    private static final String HELPER = "kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper#getOriginalBillDrawerStrategy";

    @TempDir
    Path folder;

    @Test
    void eachBillTakesTheStrategyItFitsAndAnUnsavedBillIsRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        // Bill 1101 fits a strategy that sets all three names. The first argument is an empty
        // string here and null in the next call.
        DrawerInfo special = (DrawerInfo) host.call(HELPER, "\"\"", "{\"entity\":\"sim_original_bill\",\"id\":1101}");
        assertEquals("王五", special.getDrawer());
        assertEquals("赵六", special.getPayee());
        assertEquals("单据复核人", special.getReviewer());
        // Bill 1102 fits a different strategy, which supplies the device drawer.
        DrawerInfo device = (DrawerInfo) host.call(HELPER, "null", "{\"entity\":\"sim_original_bill\",\"id\":1102}");
        assertEquals("设备开票人", device.getDrawer());
        assertEquals("孙七", device.getReviewer());
        // The reference has an org but no id, so it stands for an unsaved bill and the helper
        // throws MsgException.
        assertThrows(MsgException.class, () -> host.call(HELPER, "\"\"", "{\"entity\":\"sim_original_bill\",\"orgid\":2001}"));
    }
}
