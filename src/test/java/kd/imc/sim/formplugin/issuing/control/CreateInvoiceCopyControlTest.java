/*
 * Opens the invoice create form as a copy of invoice 705 and drives its custom item-grid and title
 * controls. Results are read from the view's model and from the records the host logs for binds,
 * opened forms and visibility changes. The copy test checks which values are cleared, kept or
 * regenerated. The control test chains several custom-view events on one form and checks how the
 * goods lookup, the buyer title lookup and the deduction updates change the model and the page
 * cache.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** IC2, IC3: the create form opened as a copy of an invoice, and its item-grid and title controls. */
class CreateInvoiceCopyControlTest {

    /**
     * The create form, with organisation 2001 in its values, that the copy is opened into.
     */
    private static final String FORM = "{\"form\":\"sim_vatinvoice_create\",\"values\":{\"orgid\":2001}}";

    @TempDir
    Path folder;

    @Test
    void copyOpensTheCreateFormWithFreshNumbers() throws Throwable {
        HostRun host = new HostRun(folder).copy("issuing");
        // Changes every stored row with taxedtype 0 to taxedtype 2 with deduction 12.5. The copy
        // turns this into a red remark reading 12.50.
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"taxedtype\":\"0\"", "\"taxedtype\":\"2\",\"deduction\":12.5"));
        host.call("kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl#initCopyIssueView", FORM, "705", "{}");
        HostView view = host.outcome().getViews().get(0);
        DynamicObject form = view.getModel().getDataEntity();
        // The invoice number is cleared, the order number and bill number are regenerated, and the
        // buyer and drawer are copied.
        assertNull(form.get("invoiceno"));
        assertEquals("购方公司", form.getString("buyername"));
        assertTrue(form.getString("billno").startsWith("200_"), form.getString("billno"));
        assertEquals("", form.getString("systemsource"));
        assertEquals("差额征税：12.50。", form.getString("redremark"));
        assertEquals("00", form.getString("specialtype"));
        assertEquals("张三", form.getString("drawer"));
        assertTrue(!"O705".equals(form.getString("orderno")) && !form.getString("orderno").isEmpty());
        // The copied form hides the save and red buttons, and its item grid is bound with the
        // copied steel line.
        assertTrue(view.getRecords().contains("visible false: btnsave,btnred"), view.getRecords().toString());
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("bind customcontrolap: ") && r.contains("钢材")),
                view.getRecords().toString());
    }

    @Test
    void customControlEventsQueryGoodsTitlesAndDeductionInvoices() throws Throwable {
        // Seeds one goods record and one buyer title for organisation 2001 for the lookups below.
        HostRun host = new HostRun(folder).copy("issuing")
                .write("bdm_goodsinfo", "[{\"id\":81,\"number\":\"G1\",\"name\":\"钢材\",\"goodscode\":\"1080000\",\"taxrate\":\"0.13\","
                        + "\"org\":{\"id\":2001,\"number\":\"ORG01\",\"name\":\"本组织\"}}]")
                .write("bdm_invice_title_strate", "[{\"id\":82,\"name\":\"购方公司\",\"taxno\":\"B1\","
                        + "\"org\":{\"id\":2001,\"number\":\"ORG01\",\"name\":\"本组织\"}}]");
        // The remark begins with a deduction line of 10 followed by a user line; the deduction
        // update rewrites only the first line.
        String form = "{\"form\":\"sim_vatinvoice_create\",\"values\":{\"orgid\":2001,\"taxedtype\":\"0\",\"salertaxno\":\"S1\","
                + "\"specialtype\":\"E09\",\"remark\":\"扣除额：10。\\n用户备注\"}}";
        String control = "kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl#";
        host.call(control + "initCustomViewData", form, "\"1\"", "\"0\"", "0.05",
                "--", "#handleCustomViewEvent", "{}", "\"queryGoods\"", "\"{\\\"index\\\":\\\"0\\\",\\\"goodsname\\\":\\\"钢材\\\"}\"",
                "--", "#handleCustomViewEvent", "{}", "\"updateBuyerTaxNo\"", "\"购方公司\"",
                "--", "#handleCustomViewEvent", "{}", "\"updateDeducation\"", "\"[{\\\"deductionamount\\\":\\\"12.345\\\"},{\\\"deductionamount\\\":\\\"0.5\\\"}]\"",
                "--", "#openInvoiceF7", "{}", "\"chooseInvoice\"", "\"not in\"", "\"{\\\"index\\\":\\\"1\\\"}\"",
                "--", "#updateItemEnable", "{}");
        HostView view = host.outcome().getViews().get(0);
        List<String> records = view.getRecords();
        // The first bind comes from initialisation. It carries companyType 38 and the 0.05
        // taxdiff, and has no travelerList.
        assertTrue(records.get(0).startsWith("bind customcontrolap: ") && records.get(0).contains("\"companyType\":\"38\"")
                && records.get(0).contains("\"taxdiff\":\"0.05\"") && records.get(0).contains("\"travelerList\"") == false, records.get(0));
        assertTrue(records.get(1).startsWith("bind querytitlediy: "), records.get(1));
        assertTrue(records.get(2).startsWith("bind salernamediy2: "), records.get(2));
        assertTrue(records.get(3).contains("\"goodscode\":\"1080000\"") && records.get(3).contains("\"eventkey\":\"queryGoods\""), records.get(3));
        DynamicObject model = view.getModel().getDataEntity();
        assertEquals("B1", model.getString("buyertaxno"));
        // 12.345 + 0.5 = 12.845, which shows as 12.85 at two decimals. The user line follows after
        // the platform line separator.
        assertEquals("扣除额：12.85。" + System.lineSeparator() + "用户备注", model.getString("remark"));
        assertTrue(records.stream().anyMatch(r -> r.startsWith("form sim_vatinvoice ") && r.contains("callback chooseInvoice")), records.toString());
        // The line index picked for the deduction invoice, 1, is stored in the page cache under
        // deducIndex.
        assertEquals("1", view.getPageCache().get("deducIndex"));
        // The last bind comes from updateItemEnable, which sends setSpecialtype with a
        // seatClassList.
        assertTrue(records.get(records.size() - 1).contains("\"eventkey\":\"setSpecialtype\"")
                && records.get(records.size() - 1).contains("\"seatClassList\""), records.get(records.size() - 1));
    }
}
