/*
 * Exercises RedConfirmBillAddControl on red confirmation 901 of the "redconfirm" fixture, with one
 * goods record written in for the goods-pick test. Edits run as a chain of control methods on one
 * form view. Each test then checks the recomputed line amounts, tax and totals and the header
 * sums. Other tests cover edits that exceed a blue line's remaining amount or have the wrong sign,
 * which are refused with a tip and undone. A separate pre-save check refuses a preferential-tax
 * line whose content is blank.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** RC1: the red confirmation form recomputes an edited line and the header totals; the pre-save check. */
class RedConfirmBillAddControlTest {

    /**
     * Prefix of the control's methods; chained steps name their method with "#" alone.
     */
    private static final String CONTROL = "kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl#";

    /**
     * Form opening argument; the placeholder takes the initial field values, or an empty string to
     * open the form as stored.
     */
    private static final String FORM = "{\"form\":\"sim_red_confirm_bill\",\"id\":901%s}";

    @TempDir
    Path folder;

    /** The form's record after the edits, run as one chain on the form's view. */
    private DynamicObject edit(String method, String... args) throws Throwable {
        // The goods record has a tax-inclusive price of 22.6 at 13 per cent, which the goods-pick
        // test expects to become a net price of 20.
        HostRun host = new HostRun(folder).copy("redconfirm").write("bdm_goodsinfo", "[{\"id\":41,\"name\":\"Screw\",\"unit\":\"box\","
                + "\"price\":22.6,\"isinclusive\":\"1\",\"taxrate\":\"0.13\",\"taxcode\":{\"id\":5001,\"number\":\"1090101\"}}]");
        host.call(CONTROL + method, args);
        return host.outcome().getViews().get(0).getModel().getDataEntity();
    }

    /**
     * Checks net amount, tax and tax-inclusive amount of one line, comparing by value so that
     * scale does not matter.
     */
    private static void assertLine(DynamicObject bill, int row, String amount, String tax, String taxAmount) {
        DynamicObject item = bill.getDynamicObjectCollection("items").get(row);
        assertAmount(amount, item.getBigDecimal("amount"));
        assertAmount(tax, item.getBigDecimal("tax"));
        assertAmount(taxAmount, item.getBigDecimal("taxamount"));
    }

    /**
     * compareTo rather than equals, because BigDecimal equals also compares scale and -50 would
     * differ from -50.00.
     */
    static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void editedLinesAreRecomputedAndTheHeaderTotalled() throws Throwable {
        // Three edits in one chain, each given the row, the new value and the old one. Row 0
        // quantity goes from -10 to -5, row 1 amount from -150 to -120, and row 0's tax rate
        // changes to 0.06.
        DynamicObject bill = edit("editNum", String.format(FORM, ",\"values\":{\"num[0]\":-5}"), "0", "-5", "-10",
                "--", "#editAmount", "{\"values\":{\"amount[1]\":-120}}", "1", "-120", "-150",
                "--", "#editTaxRate", "{\"values\":{\"taxrate[0]\":\"0.06\"}}", "0", "\"0.06\"");
        // Row 0: -5 at a net price of 10 gives -50, and 6 per cent of that gives tax -3, total
        // -53. Row 1 keeps 13 per cent: -120 gives -15.6 tax and -135.6, and quantity -12 at the
        // same price.
        assertLine(bill, 0, "-50", "-3", "-53");
        assertLine(bill, 1, "-120", "-15.6", "-135.6");
        assertAmount("-12", bill.getDynamicObjectCollection("items").get(1).getBigDecimal("num"));
        // Header totals are the line sums: -50 + -120 = -170 net, -3 + -15.6 = -18.6 tax, and -170
        // + -18.6 = -188.6.
        assertAmount("-170", bill.getBigDecimal("invoiceamount"));
        assertAmount("-18.6", bill.getBigDecimal("totaltax"));
        assertAmount("-188.6", bill.getBigDecimal("totalamount"));
    }

    @Test
    void unitPriceAndTaxAmountEditsKeepAmountPlusTaxEqualToTheTotal() throws Throwable {
        // Row 0's unit price moves from 10 to 12, and row 1's tax-inclusive amount from -169.5 to
        // -113.
        DynamicObject bill = edit("editUnitPrice", String.format(FORM, ",\"values\":{\"unitprice[0]\":12}"), "0", "12", "10",
                "--", "#editTaxAmount", "{\"values\":{\"taxamount[1]\":-113}}", "1", "-113", "-169.5");
        // Quantity -10 is unchanged, so the net amount becomes -120, with 13 per cent tax -15.6.
        assertLine(bill, 0, "-120", "-15.6", "-135.6");
        // From -113 at 13 per cent the split is -100 net plus -13 tax, so amount plus tax equals
        // the edited total; quantity becomes -10.
        assertLine(bill, 1, "-100", "-13", "-113");
        assertAmount("-10", bill.getDynamicObjectCollection("items").get(1).getBigDecimal("num"));
        assertAmount("-220", bill.getBigDecimal("invoiceamount"));
    }

    @Test
    void aPickedGoodsFillsTheLineAndItsPriceWithoutTax() throws Throwable {
        // Picking goods 41 into row 0 copies its name and tax code onto the line; the second
        // argument lists the selected ids.
        DynamicObject bill = edit("editGoodsId", String.format(FORM, ",\"values\":{\"goodsid[0]\":{\"entity\":\"bdm_goodsinfo\",\"id\":41}}"),
                "{\"selected\":[41]}", "0");
        DynamicObject item = bill.getDynamicObjectCollection("items").get(0);
        assertEquals("Screw", item.getString("goodsname"));
        assertEquals("1090101", item.getString("goodscode"));
        // The goods price of 22.6 includes tax, so the net price is 22.6 / 1.13 = 20, and with
        // quantity -10 the line becomes -200, -26 and -226.
        assertAmount("20", item.getBigDecimal("unitprice"));
        assertLine(bill, 0, "-200", "-26", "-226");
    }

    @Test
    void anEditBeyondTheBlueLinesRemainderOrOfTheWrongSignIsRefusedAndUndone() throws Throwable {
        HostRun host = new HostRun(folder).copy("redconfirm");
        // Row 1's blue line has 150 left to red-flush, so -160 is refused with a tip naming the
        // row and the remainder.
        host.call(CONTROL + "editAmount", String.format(FORM, ",\"values\":{\"amount[1]\":-160}"), "1", "-160", "-150");
        assertTrue(host.output().contains("tip: 第2行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额150\n"), host.output());
        // The refused edit is undone: the model holds the old value -150 again.
        assertAmount("-150", (BigDecimal) host.outcome().getViews().get(0).getModel().getValue("amount", 1));
        // A positive quantity 3 is refused because red confirmation quantities must stay below
        // zero.
        host.call(CONTROL + "editNum", String.format(FORM, ""), "0", "3", "-10");
        assertTrue(host.output().contains("红字确认单数量不能大于或者等于0"));
    }

    @Test
    void aLineTakingATaxPreferenceNeedsItsContent() throws Throwable {
        HostRun host = new HostRun(folder).copy("redconfirm");
        String line = "{\"entity\":\"sim_red_confirm_bill\",\"rowtype\":\"0\",\"taxpremark\":\"1\",\"zzstsgl\":%s}";
        // A line with taxpremark "1" passes when zzstsgl has content and throws when it is blank.
        host.call(CONTROL + "checkZZSTSGLNotNull", "[" + String.format(line, "\"免税\"") + "]");
        KDBizException refused = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "checkZZSTSGLNotNull", "[" + String.format(line, "\"\"") + "]"));
        assertEquals("享受优惠政策时优惠政策内容不能为空。", refused.getMessage());
    }
}
