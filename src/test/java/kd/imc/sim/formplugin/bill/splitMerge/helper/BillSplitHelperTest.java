/*
 * Calls BillSplitHelper.splitBill with a bill built by line and request, a split rule code, an
 * optional rule object and a device number. Each test checks the invoices and relations in the
 * SplitResponseDTO, comparing amounts on invoiceamount, the net value. The first test covers rule
 * limits on amount and line count. The second covers the device's limit when no rule is given, and
 * the no-split code.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.testsupport.HostRun;

/** The split rule's limits that issuing and the workbench rest on: amounts, lines, discounts, device limits, no split. */
class BillSplitHelperTest {

    private static final String SPLIT = "kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper#splitBill";

    @TempDir
    Path folder;

    /**
     * Every line is at rate 0.13 with price 10; a rowtype "1" line gets 0 units, any other line
     * gets 1.
     */
    private static String line(int id, String rowType, String gross, String tax) {
        return "{\"id\":" + id + ",\"rowtype\":\"" + rowType + "\",\"goodsname\":\"G" + id + "\",\"taxrate\":\"0.13\",\"unitprice\":10,"
                + "\"remainvalidamount\":" + gross + ",\"remainvalidtax\":" + tax + ",\"remainvalidnum\":" + (rowType.equals("1") ? 0 : 1) + "}";
    }

    /**
     * The ruleObj is left out when rule is null, so only the split rule code and the device
     * remain; B1 maps to number 200_1_0001.
     */
    private static String request(String splitRule, String rule, String lines) {
        return "{\"bill\":{\"entity\":\"sim_original_bill\",\"id\":1,\"billno\":\"B1\",\"orgid\":2001,\"invoicetype\":\"10xdp\","
                + "\"splitrule\":\"" + splitRule + "\",\"sim_original_bill_item\":[" + lines + "]},\"billNoMap\":{\"B1\":\"200_1_0001\"}"
                + (rule == null ? "" : ",\"ruleObj\":{\"entity\":\"bdm_split_rule\"," + rule + "}") + "}";
    }

    private static BigDecimal net(DynamicObject invoice) {
        return invoice.getBigDecimal("invoiceamount");
    }

    @Test
    void invoicesStayWithinTheRulesAmountAndLinesAndADiscountStaysWithItsLine() throws Throwable {
        HostRun host = new HostRun(folder).copy("workbench");
        // The lines are net 100 and 220 (113 and 248.6 gross less tax), 320 in all, so a 150 limit
        // needs 3 invoices, none over 150. Both the invoices and the relation amounts must still
        // add up to 320.
        SplitResponseDTO byAmount = (SplitResponseDTO) host.call(SPLIT, request("SR9", "\"number\":\"SR9\",\"limitamount\":150",
                line(11, "2", "113", "13") + "," + line(12, "2", "248.6", "28.6")), "\"\"");
        List<DynamicObject> invoices = byAmount.getInvoices();
        assertEquals(3, invoices.size());
        assertTrue(invoices.stream().allMatch(invoice -> net(invoice).compareTo(new BigDecimal("150")) <= 0));
        assertEquals(0, new BigDecimal("320").compareTo(invoices.stream().map(BillSplitHelperTest::net).reduce(BigDecimal.ZERO, BigDecimal::add)));
        assertEquals(0, new BigDecimal("320").compareTo(byAmount.getRelations().stream().map(r -> r.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add)));

        SplitResponseDTO byLines = (SplitResponseDTO) host.call(SPLIT, request("SR9", "\"number\":\"SR9\",\"limitline\":2",
                line(21, "2", "113", "13") + "," + line(22, "2", "113", "13") + "," + line(23, "1", "-11.3", "-1.3")), "\"\"");
        assertEquals(2, byLines.getInvoices().size());
        List<DynamicObject> second = byLines.getInvoices().get(1).getDynamicObjectCollection("items");
        assertEquals(List.of("2", "1"), List.of(second.get(0).getString("rowtype"), second.get(1).getString("rowtype")));
        assertEquals(0, new BigDecimal("90").compareTo(net(byLines.getInvoices().get(1))));
    }

    @Test
    void withoutARuleTheDevicesLimitSplitsAndNoSplitKeepsOneInvoice() throws Throwable {
        // Device JQ1 of org 2001 caps 10xdp invoices at 150.
        HostRun host = new HostRun(folder).copy("workbench").write("bdm_tax_equipment", "[{\"id\":1,\"org\":2001,\"equipmentno\":\"JQ1\","
                + "\"limits\":[{\"id\":2,\"invoicetype\":\"10xdp\",\"limitamount\":150}]}]");
        String lines = line(11, "2", "113", "13") + "," + line(12, "2", "248.6", "28.6");
        // With no rule, JQ1's cap gives the same 3 invoices; with no device number, the same lines
        // stay on one invoice.
        assertEquals(3, ((SplitResponseDTO) host.call(SPLIT, request("", null, lines), "\"JQ1\"")).getInvoices().size());
        assertEquals(1, ((SplitResponseDTO) host.call(SPLIT, request("", null, lines), "\"\"")).getInvoices().size());
        // imc_no_split keeps one invoice even with JQ1, with issuetype "0" and relations aimed at
        // sim_vatinvoice.
        SplitResponseDTO whole = (SplitResponseDTO) host.call(SPLIT, request("imc_no_split", null, lines), "\"JQ1\"");
        assertEquals(1, whole.getInvoices().size());
        assertEquals("0", whole.getInvoices().get(0).getString("issuetype"));
        assertEquals("sim_vatinvoice", whole.getRelations().get(0).gettTable());
    }
}
