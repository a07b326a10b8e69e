/*
 * Builds issuing-page invoices with HostRun and checks what
 * ViewBuildInvoiceHelper.buildInvoiceByView makes of them. page writes the form's header values
 * and page cache as JSON, and build passes that page with the detail lines to the helper, which
 * returns the invoice as a DynamicObject. The fillers dealTravelrItems, dealEstateSale and
 * rebuildExtraItems are called on their own, and their effect is read from the invoice argument
 * after the call. The last test expects a MsgException with a set message for each page that
 * breaks a rule.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.testsupport.HostRun;

/** IH11: the invoice built from the manual issuing page, with its special-business details. */
class ViewBuildInvoiceHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper#";
    /**
     * One taxed detail line: 1000.00 at rate 0.09 with tax 90.00; it holds a single closing brace,
     * which a test below relies on when it adds a field by replacing that brace.
     */
    private static final String LINE = "{\"xmmc\":\"*运输服务*货物运输\",\"spbm\":\"3010101000000000000\",\"xmje\":\"1000.00\","
            + "\"se\":\"90.00\",\"sl\":\"0.09\",\"xmlx\":\"0\"}";

    @TempDir
    Path folder;

    /** The issuing page over a new all-e invoice: the header given, plus the form's values and page cache. */
    private static String page(String specialType, String taxedType, String values, String pageCache) {
        // values is pasted straight after originalinvoicecode, so it must be empty or begin with a
        // comma; pageCache goes inside its own braces and must be empty or a list of members
        // without enclosing braces.
        return "{\"form\":\"sim_vatinvoice\",\"values\":{\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"specialtype\":\""
                + specialType + "\",\"taxedtype\":\"" + taxedType + "\",\"salertaxno\":\"91110000MA01ABCD1X\","
                + "\"buyername\":\"购方公司\",\"originalinvoicecode\":\"\"" + values + "},\"pageCache\":{" + pageCache + "}}";
    }

    private static DynamicObject build(HostRun host, String page, String lines) throws Throwable {
        // The lines text is encoded again as a JSON string, so the helper receives the lines as
        // one string argument rather than as an array.
        return (DynamicObject) host.call(HELPER + "buildInvoiceByView", page, "{}", JSON.toJSONString(lines), "\"sim_vatinvoice\"");
    }

    @Test
    void twoLinesMakeTheInvoiceWithTotalsAndExtraRows() throws Throwable {
        HostRun host = new HostRun(folder);
        // Totals trace: amounts 1000.00 + 500.00 = 1500.00, and adding the taxes 90.00 + 0.00
        // gives 1590.00; the second line, with slText 0.00Z1, is expected to come out exempt at
        // rate 0.
        DynamicObject invoice = build(host, page("00", "0", ",\"extra\":[{\"extrainfoname\":\"合同号\",\"extrainfovalue\":\"HT-001\"}]", ""),
                "[" + LINE + ",{\"xmmc\":\"*运输服务*装卸\",\"xmje\":\"500.00\",\"se\":\"0.00\",\"sl\":\"0.09\",\"xmsl\":\"2\","
                        + "\"xmdj\":\"250\",\"xmdw\":\"次\",\"slText\":\"0.00Z1\",\"xmlx\":\"0\"}]");
        assertEquals(2, invoice.getDynamicObjectCollection("items").size());
        // compareTo rather than equals, so 1500.00 and 1500 count as equal whatever scale the
        // helper gives.
        assertEquals(0, new BigDecimal("1500.00").compareTo(invoice.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("1590.00").compareTo(invoice.getBigDecimal("totalamount")));
        DynamicObject second = invoice.getDynamicObjectCollection("items").get(1);
        assertEquals("免税", second.getString("zzstsgl"));
        assertEquals("0", second.getString("taxrate"));
        assertEquals("HT-001", invoice.getDynamicObjectCollection("extra").get(0).getString("extrainfovalue"));
        assertEquals("0", invoice.getString("inventorymark"));
        assertEquals("0", invoice.getString("uploadmark"));
    }

    @Test
    void freightDeductionAndEstateDetailsComeFromThePage() throws Throwable {
        HostRun host = new HostRun(folder);
        // Special type E04 takes its freight rows from the page cache and taxedtype 02 takes the
        // deduction rows; the deduction is the sum of the rows' deduction amounts, 120.50 + 80 =
        // 200.50.
        DynamicObject freight = build(host, page("E04", "02", "",
                "\"freightItem\":[{\"startplace\":\"北京\",\"endplace\":\"上海\",\"transporttype\":\"公路运输\",\"licenseplate\":\"京A12345\","
                        + "\"transportgoods\":\"设备\"}],\"issueDeducItem\":[{\"evidencetype\":\"01\",\"invoicedate\":\"2024-11-01\","
                        + "\"evidenceamount\":\"300\",\"deductionamount\":\"120.50\"},{\"evidencetype\":\"01\",\"evidenceamount\":\"80\",\"deductionamount\":\"80\"}]"),
                "[" + LINE + "]");
        assertEquals("上海", freight.getDynamicObjectCollection("freights").get(0).getString("endplace"));
        assertEquals(0, new BigDecimal("200.50").compareTo(freight.getBigDecimal("deduction")));

        // Type E05 with one sale row and one co-buyer, and cobuyerflag 1 set in the values.
        DynamicObject estate = build(host, page("E05", "0", ",\"cobuyerflag\":\"1\",\"estatesales\":[{\"saleestatecode\":\"110101\","
                + "\"saledetailaddress\":\"某路1号\",\"onlinecontracteno\":\"WQ001\",\"leasestartdate\":\"2024-01-01\"}],"
                + "\"cobuyers\":[{\"cobuyer\":\"王五\",\"cobuyercardtype\":\"201\"}]", ""), "[" + LINE + "]");
        DynamicObject estateRow = estate.getDynamicObjectCollection("estatesales").get(0);
        assertEquals("WQ001", estateRow.getString("onlinecontracteno"));
        // a sale takes the sale fields, not the lease dates
        assertEquals("", estateRow.getString("leasestartdate"));
        assertEquals("王五", estate.getDynamicObjectCollection("cobuyers").get(0).getString("cobuyer"));
    }

    @Test
    void fillersForOtherIssuingForms() throws Throwable {
        HostRun host = new HostRun(folder);
        // The travel filler reads travelerItem from the page cache and fills the invoice, argument
        // 1, in place.
        host.call(HELPER + "dealTravelrItems", "{\"form\":\"sim_vatinvoice\",\"pageCache\":{\"travelerItem\":[{\"traveler\":\"赵六\","
                + "\"traveldate\":\"2024-11-02\"}]}}", "{\"entity\":\"sim_vatinvoice\",\"specialtype\":\"E09\",\"items\":[{\"rowtype\":\"0\"}]}");
        DynamicObject travel = (DynamicObject) host.outcome().getArgs().get(1);
        assertEquals("赵六", travel.getDynamicObjectCollection("travelers").get(0).getString("traveler"));

        // For type E03 the detail address and cross-city sign are copied from the page values onto
        // the invoice.
        host.call(HELPER + "dealEstateSale", "{\"form\":\"sim_vatinvoice\",\"values\":{\"detailaddress\":\"工地1号\",\"crosscitysign\":\"Y\"}}",
                "{\"entity\":\"sim_vatinvoice\",\"specialtype\":\"E03\"}");
        DynamicObject construction = (DynamicObject) host.outcome().getArgs().get(1);
        assertEquals("工地1号", construction.getString("detailaddress"));
        assertEquals("Y", construction.getString("crosscitysign"));

        // The invoice starts with an old extra row and ends with only the page's row, so the rows
        // are replaced rather than added to.
        host.call(HELPER + "rebuildExtraItems", "{\"form\":\"sim_vatinvoice\",\"values\":{\"extra\":[{\"extrainfoname\":\"项目\","
                + "\"extrainfovalue\":\"P1\"}]}}", "{\"entity\":\"sim_vatinvoice\",\"extra\":[{\"extrainfoname\":\"旧\"}]}");
        DynamicObject rebuilt = (DynamicObject) host.outcome().getArgs().get(1);
        assertEquals(1, rebuilt.getDynamicObjectCollection("extra").size());
        assertEquals("P1", rebuilt.getDynamicObjectCollection("extra").get(0).getString("extrainfovalue"));
    }

    @Test
    void pagesThatBreakTheRulesAreRefused() throws Throwable {
        HostRun host = new HostRun(folder);
        // E04 with no freight rows in the page cache.
        assertEquals("货物运输明细不能为空", assertThrows(MsgException.class,
                () -> build(host, page("E04", "0", "", ""), "[" + LINE + "]")).getMessage());
        // E09 allows only one detail line, and here gets two.
        assertEquals("旅客运输只支持一行商品明细", assertThrows(MsgException.class,
                () -> build(host, page("E09", "0", "", ""), "[" + LINE + "," + LINE + "]")).getMessage());
        // Adds a unit price of 10 with no quantity by replacing LINE's only closing brace.
        assertEquals("第1行明细单价不为空，数量为空", assertThrows(MsgException.class,
                () -> build(host, page("00", "0", "", ""), "[" + LINE.replace("}", ",\"xmdj\":\"10\"}") + "]")).getMessage());
        // With taxedtype 02, an evidence amount of 3x0 is not a number and is refused.
        assertEquals("差额明细第1行凭证合计金额格式有误", assertThrows(MsgException.class,
                () -> build(host, page("00", "02", "", "\"issueDeducItem\":[{\"evidenceamount\":\"3x0\",\"deductionamount\":\"1\"}]"),
                        "[" + LINE + "]")).getMessage());
        // A deduction of 50 against evidence of 30 is refused, since the deduction may not exceed
        // the evidence amount.
        assertEquals("差额扣除第1行本次扣除金额不能大于凭证合计金额", assertThrows(MsgException.class,
                () -> build(host, page("00", "02", "", "\"issueDeducItem\":[{\"evidenceamount\":\"30\",\"deductionamount\":\"50\"}]"),
                        "[" + LINE + "]")).getMessage());
    }
}
