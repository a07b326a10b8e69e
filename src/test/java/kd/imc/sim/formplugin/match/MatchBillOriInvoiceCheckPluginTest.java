/*
 * Drives the match-bill check form through a temporary host. Each of the three tests copies the
 * "match" fixture into a fresh folder and clicks querybill to look the bill up by number. Two of
 * the tests then click check in the same chain and read the form's data entity from the first
 * view. One of those rewrites the stored tax rate to force a mismatch. The third queries an absent
 * bill number and reads the tip instead.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** MA9: the check form shows why a match bill does or does not match a blue invoice. */
class MatchBillOriInvoiceCheckPluginTest {

    /**
     * Method spec in the form HostRun.call takes: the class name, then "#" and the method to
     * invoke.
     */
    private static final String PLUGIN = "kd.imc.sim.formplugin.match.MatchBillOriInvoiceCheckPlugin#itemClick";

    @TempDir
    Path folder;

    @Test
    void queryListsCandidatesAndCheckGivesTheReasons() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // The form is opened with billno MB001 and clicked on querybill; after "--", the
        // "#itemClick" step clicks check on the same view, so the candidates listed by the query
        // are what check compares.
        host.call(PLUGIN, "{\"form\":\"sim_matchbill_check\",\"values\":{\"billno\":\"MB001\"}}",
                "{\"itemKey\":\"querybill\"}", "--", "#itemClick", "{\"itemKey\":\"check\"}");
        DynamicObject form = host.outcome().getViews().get(0).getModel().getDataEntity();
        assertEquals(2, form.getDynamicObjectCollection("invoice").size());
        assertTrue(form.getString("filter_desc").startsWith("销方税号 = S1 and 购方税号 = B1"));
        // With the fixture unchanged, the first invoice line's result stays empty, while the next
        // test shows a reason appearing there once a field differs.
        assertEquals("", form.getDynamicObjectCollection("invitem").get(0).getString("result"));
    }

    @Test
    void checkShowsWhyAnInvoiceLineDoesNotMatch() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // Every quoted "0.13" in the stored match bills becomes "0.09", so the bill's rate no
        // longer equals the invoice line's and check must report the tax-rate difference.
        host.write("sim_match_bill", host.read("sim_match_bill").toJSONString().replace("\"0.13\"", "\"0.09\""));
        host.call(PLUGIN, "{\"form\":\"sim_matchbill_check\",\"values\":{\"billno\":\"MB001\"}}",
                "{\"itemKey\":\"querybill\"}", "--", "#itemClick", "{\"itemKey\":\"check\"}");
        DynamicObject form = host.outcome().getViews().get(0).getModel().getDataEntity();
        assertEquals("税率不一致", form.getDynamicObjectCollection("invitem").get(0).getString("result"));
    }

    @Test
    void unknownBillShowsATip() throws Throwable {
        HostRun host = new HostRun(folder).copy("match");
        // No check step follows, because the query finds nothing and the only record on the view
        // is the tip text.
        host.call(PLUGIN, "{\"form\":\"sim_matchbill_check\",\"values\":{\"billno\":\"NOPE\"}}", "{\"itemKey\":\"querybill\"}");
        HostView view = host.outcome().getViews().get(0);
        assertEquals("tip: 匹配单查询为空", view.getRecords().get(0));
    }
}
