/*
 * Checks how OriginalBillPluginZSFSControl reacts to the levy style (taxationstyle) and the
 * deduction of an original bill form. Each call opens the given bill in a host view over the
 * "originalbill" data set. Each test then reads the records that the view logged (tips,
 * confirmations, visibility and enable changes), the model's header values and the item rows.
 * Changing the levy style may clear or recompute the rows and ask for confirmation first. Under
 * difference levy, a deduction lowers the taxed amount of the goods row and rewrites the remark.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostView;
import kd.imc.sim.testsupport.HostRun;

/** ZS1-ZS4: the levy style of an original bill, its deduction under difference levy and the discount row. */
class OriginalBillPluginZSFSControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl#";

    @TempDir
    Path folder;

    /**
     * Builds the form-opening JSON from the form key, the bill id and header values given as a
     * JSON fragment.
     */
    private static String bill(long id, String values) {
        return "{\"form\":\"sim_original_bill\",\"id\":" + id + ",\"values\":{" + values + "}}";
    }

    /**
     * The first view the run opened; it holds the model and the records of every chained call.
     */
    private static HostView view(HostRun host) {
        return host.outcome().getViews().get(0);
    }

    /**
     * The item rows of the bill as they stand after the last call.
     */
    private static DynamicObjectCollection rows(HostRun host) {
        return view(host).getModel().getDataEntity().getDynamicObjectCollection("sim_original_bill_item");
    }

    /**
     * Compares by value, so a difference in scale, such as 60 against 60.00, does not fail the
     * test.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    @Test
    void switchingToDifferenceLevyAndBackRecomputesTheRows() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // After the bill come the event JSON and the new and old levy style; each '--' chains a
        // further call on the same view, so this runs a switch to '01', a deduction of 500, a
        // switch back to '0' and then a switch to '3'.
        host.call(CONTROL + "changeZSFS", bill(9001, "\"taxationstyle\":\"01\""), "{}", "\"01\"", "\"0\"",
                "--", "#editDeduction", "{\"values\":{\"deduction\":500}}", "{}", "500", "0",
                "--", "#changeZSFS", "{\"values\":{\"taxationstyle\":\"0\"}}", "{}", "\"0\"", "\"01\"",
                "--", "#changeZSFS", "{\"values\":{\"taxationstyle\":\"3\"}}", "{}", "\"3\"", "\"0\"");
        // The records follow the chain in order; the last switch only asks for confirmation, so
        // the rows keep what the switch to '0' computed.
        assertEquals(List.of("visible false: reductiontaxtype", "enable false: taxadjust", "visible false: reductiontaxtype",
                "enable true: taxadjust", "update view: sim_original_bill_item", "visible false: reductiontaxtype",
                "confirm ZSFS_REDUCED_TAX: 需要清空明细数据,是否继续操作？ []"), view(host).getRecords());
        // Returning to normal levy cleared the deduction to 0; the goods row has tax 60, its
        // remaining valid tax matches it, and the discount row has tax -6.
        assertAmount("0", view(host).getModel().getValue("deduction"));
        assertAmount("60", rows(host).get(0).get("tax"));
        assertAmount("60", rows(host).get(0).get("remainvalidtax"));
        assertAmount("-6", rows(host).get(1).get("tax"));

        // Switching from '3' back to '0' also needs a confirmation, which is logged as the second
        // record.
        host.call(CONTROL + "changeZSFS", bill(9001, "\"taxationstyle\":\"0\""), "{}", "\"0\"", "\"3\"");
        assertEquals("confirm ZSFS_NORMAL: 需要清空明细数据,是否继续操作？ []", view(host).getRecords().get(1));
    }

    @Test
    void differenceLevyNeedsOneGoodsRowAndReducedLevyClearsTheRows() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // Difference levy is refused on bill 9003 because it has more than one goods row; the tip
        // is shown, the style is put back to '0' and no old style is kept in the page cache.
        host.call(CONTROL + "changeZSFS", bill(9003, "\"taxationstyle\":\"2\""), "{}", "\"2\"", "\"0\"");
        assertEquals("tip: 差额征税只支持一行商品明细", view(host).getRecords().get(1));
        assertEquals("0", view(host).getModel().getValue("taxationstyle"));
        assertEquals(null, view(host).getPageCache().get("oldZSFS"));

        // Switching bill 9002 from '01' to '1' clears the remark, removes every item row and sets
        // the total to 0.
        host.call(CONTROL + "changeZSFS", bill(9002, "\"taxationstyle\":\"1\""), "{}", "\"1\"", "\"01\"");
        assertEquals("", view(host).getModel().getValue("invoiceremark"));
        assertEquals(0, rows(host).size());
        assertAmount("0", view(host).getModel().getValue("totalamount"));
    }

    @Test
    void change2NormalClearsTheDeductionAndRecomputesTaxIncludedRows() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // The only argument is the old style; bill 9002's row, tax-included 1060, splits into
        // amount 1000 and tax 60 at unit price 500, and its remaining valid amount keeps the
        // tax-included 1060.
        host.call(CONTROL + "change2Normal", bill(9002, "\"taxationstyle\":\"0\""), "\"01\"");
        DynamicObject row = rows(host).get(0);
        assertAmount("0", view(host).getModel().getValue("deduction"));
        assertAmount("1000", row.get("amount"));
        assertAmount("60", row.get("tax"));
        assertAmount("500", row.get("unitprice"));
        assertAmount("1060", row.get("remainvalidamount"));
    }

    @Test
    void aFittingDeductionRecomputesTheRowsAndTheRemark() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // The arguments are the new and old deduction; a deduction of 200 leaves 1060 - 200 = 860
        // taxed, so the tax is 860 × 0.06 / 1.06 = 48.68 and the amount is 1060 - 48.68 = 1011.32.
        Object recompute = host.call(CONTROL + "editDeduction", bill(9002, "\"deduction\":200"), "{}", "200", "500");
        assertEquals(true, recompute);
        assertAmount("48.68", rows(host).get(0).get("tax"));
        assertAmount("1011.32", rows(host).get(0).get("amount"));
        // The remark names the deduction with two decimals.
        assertEquals("差额征税：200.00。", view(host).getModel().getValue("invoiceremark"));
    }

    @Test
    void deductionRulesRefuseAWrongSignAndAnAmountAboveTheRow() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // A deduction of 1200 exceeds the row, so a tip is shown and the deduction goes back to
        // the old value of 500.
        host.call(CONTROL + "editDeduction", bill(9002, "\"deduction\":1200"), "{}", "1200", "500");
        assertEquals(List.of("tip: 差额征税，明细金额不能小于扣除额"), view(host).getRecords());
        assertAmount("500", view(host).getModel().getValue("deduction"));

        // A negative deduction on a positive bill is an error, and the deduction is set to 0
        // instead of the old value.
        host.call(CONTROL + "editDeduction", bill(9002, "\"deduction\":-5"), "{}", "-5", "500");
        assertEquals(List.of("error: 正数单据扣除额不能小于0"), view(host).getRecords());
        assertAmount("0", view(host).getModel().getValue("deduction"));

        // The standalone check rejects a deduction of 300 on bill 9002 and returns false.
        host.call(CONTROL + "checkDeduction", bill(9002, ""), "300");
        assertEquals(false, host.outcome().getResult());

        // A remark without the prefix gets it, followed by a space, with the amount stripped of
        // trailing zeros; a remark that already has the prefix gets only its amount replaced; a
        // zero deduction removes the prefix and the space after it.
        assertEquals("扣除额：100。 备注", OriginalBillPluginZSFSControl.createDeductionRemark("备注", new BigDecimal("100.00")));
        assertEquals("扣除额：80.5。备注", OriginalBillPluginZSFSControl.createDeductionRemark("扣除额：100。备注", new BigDecimal("80.50")));
        assertEquals("备注", OriginalBillPluginZSFSControl.createDeductionRemark("扣除额：100。 备注", BigDecimal.ZERO));
    }

    @Test
    void discountRowTaxFollowsTheDeductionAndNeverTurnsTheTotalNegative() throws Throwable {
        HostRun host = new HostRun(folder).copy("originalbill");
        // a discount row without tax takes what the deduction leaves of both rows' tax
        host.call(CONTROL + "changeZKTaxBHS", bill(9004, "\"deduction\":500"), "{}", "0", "0.06", "30");
        // With a deduction of 500, the discount row's tax is -6 and its tax-included amount is
        // -106.
        assertAmount("-6", rows(host).get(1).get("tax"));
        assertAmount("-106", rows(host).get(1).get("taxamount"));
        // The tax-included variant reaches the same tax of -6, which leaves an amount of -100.
        host.call(CONTROL + "changeZKTaxHS", bill(9004, "\"deduction\":500"), "{}", "0", "0.06", "31.70");
        assertAmount("-6", rows(host).get(1).get("tax"));
        assertAmount("-100", rows(host).get(1).get("amount"));

        // On bill 9001 a deduction of 950 leaves little tax, so the discount row is held at -3
        // instead of the -6 it would get from -100 at 0.06, which keeps the total tax from going
        // below zero.
        host.call(CONTROL + "changeZKTaxBHS", bill(9001, "\"taxationstyle\":\"01\",\"deduction\":950"), "{}", "0", "0.06", "3");
        assertAmount("-3", rows(host).get(1).get("tax"));
        assertAmount("-103", rows(host).get(1).get("taxamount"));
    }
}
