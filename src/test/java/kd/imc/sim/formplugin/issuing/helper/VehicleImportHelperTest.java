/*
 * Drives the vehicle-invoice import checks of VehicleImportHelper through HostRun, which runs a
 * named method on JSON-built arguments with the vehicle data copied in. row builds a complete,
 * self-consistent vehicle row and overrides chosen fields. check calls commonCheck or issuedCheck
 * with that row and gathers four things into one object: the pass flag, the logged messages, the
 * row as the helper left it and the total-check flag. The tests compare messages as whole JSON
 * arrays, so both their wording and their order are fixed.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.imc.sim.testsupport.HostRun;

/** IH10: checks and normalisation of vehicle-invoice import rows. */
class VehicleImportHelperTest {

    /**
     * Target prefix: the method name is appended after the # to name what HostRun calls.
     */
    private static final String HELPER = "kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper#";
    /**
     * Total-check argument for commonCheck; its device set holds 661234567890, the same number as
     * the base row's jqbh, which is why the base row passes and a row with 669999999999 is
     * refused.
     */
    private static final String ISSUE = "{\"from\":\"ISSUE\",\"jspEquipmentNoSet\":[\"661234567890\"]}";

    /**
     * JUnit gives each test a new empty folder, so what one test writes through HostRun never
     * reaches another.
     */
    @TempDir
    Path folder;

    /** A good row of the tax-device vehicle invoice with the given changes. */
    private static JSONObject row(Object... changes) {
        // The base amounts agree: 100000 + 13000 = 113000, and 13% of 100000 is 13000, so a row
        // fails only through the fields a test changes.
        JSONObject row = JSONObject.parseObject("{\"invoicetype\":\"机动车发票\",\"buyername\":\"张三\","
                + "\"buyertaxno\":\"91310000MA1FL0BUY1\",\"totalamount\":\"113000\",\"invoiceamount\":\"100000\","
                + "\"totaltax\":\"13000\",\"taxrate\":\"13%\",\"taxpremark\":\"不使用\",\"version\":\"新版\","
                + "\"jqbh\":\"661234567890\",\"vehicletype\":\"轿车\",\"brandmodel\":\"XX7150\",\"producingarea\":\"北京\","
                + "\"certificatenum\":\"WAB123456789\",\"enginenum\":\"E123456\",\"vehicleidcode\":\"LSVAB2180E2123456\","
                + "\"drawer\":\"李四\",\"producingname\":\"某汽车有限公司\",\"goodscode\":\"1090305000000000000\"}");
        // changes are read as key/value pairs: an even index is the key, cast to String, and the
        // next entry is its value; a key already in the row is overwritten and a new one is added.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < changes.length; i += 2) {
            row.put((String) changes[i], changes[i + 1]);
        }
        return row;
    }

    /** Runs the check on the row; returns the logged messages, the row as left and the two results. */
    private static JSONObject check(HostRun host, String method, JSONObject row, String totalCheck) throws Throwable {
        // The row sits under data with startIndex 2, and that 2 comes back as the "2: " prefix of
        // each logged message; the last argument is the total-check object.
        Object passed = host.call(HELPER + method, "{}", "{\"data\":" + row.toJSONString() + ",\"startIndex\":2}", "{}", totalCheck);
        // The arguments are read after the call because the helper reports through them: index 0
        // holds the messages, 1 the row as normalised and 3 the total-check object; index 2 is not
        // read.
        List<Object> args = host.outcome().getArgs();
        JSONObject outcome = new JSONObject();
        outcome.put("passed", passed);
        outcome.put("messages", ((JSONObject) DataStore.toJsonValue(args.get(0))).getJSONArray("messages"));
        outcome.put("row", ((JSONObject) DataStore.toJsonValue(args.get(1))).getJSONObject("data"));
        // checkSuccess is read from the object passed as totalCheck, so a failing row is expected
        // to set it to false there.
        outcome.put("total", ((JSONObject) DataStore.toJsonValue(args.get(3))).getBoolean("checkSuccess"));
        return outcome;
    }

    @Test
    void goodRowsPassAndAreNormalisedBadOnesAreLogged() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // A good row passes, and its text values for invoice type, tax rate, privilege mark and
        // version come back as codes, with a remark filled in although the row had none.
        JSONObject good = check(host, "commonCheck", row(), ISSUE);
        assertEquals(true, good.getBoolean("passed"));
        JSONObject normalised = good.getJSONObject("row");
        assertEquals("006", normalised.getString("invoicetype"));
        assertEquals("0.13", normalised.getString("taxrate"));
        assertEquals("0", normalised.getString("taxpremark"));
        assertEquals("1", normalised.getString("version"));
        assertEquals("一车一票", normalised.getString("remark"));

        // A 26-character vehicle identification code and a malformed buyer tax number give two
        // messages, the tax number first; the JSON comparison fails if that order changes.
        JSONObject bad = check(host, "commonCheck", row("vehicleidcode", "LSVAB2180E2123456789012345", "buyertaxno", "9131-BAD"), ISSUE);
        assertEquals(false, bad.getBoolean("passed"));
        assertEquals(false, bad.getBoolean("total"));
        assertEquals("[\"2: 购方纳税人识别号有误\",\"2: 车辆识别代号/车架号码不能为空长度不能超过23个字节;\"]",
                bad.getJSONArray("messages").toJSONString());

        // issuedCheck takes an empty total-check object; an unknown invoice number passes and its
        // issue date gains a 00:00:00 time.
        JSONObject issued = check(host, "issuedCheck", row("invoicecode", "011002400111", "invoiceno", "00000009",
                "issuetime", "2024-11-20", "issuetype", "0"), "{}");
        assertEquals(true, issued.getBoolean("passed"));
        assertEquals("2024-11-20 00:00:00", issued.getJSONObject("row").getString("issuetime"));
        // Number 00000001 under the same code is expected to be already recorded in the copied
        // data, so the row is logged as a duplicate.
        JSONObject known = check(host, "issuedCheck", row("invoicecode", "011002400111", "invoiceno", "00000001",
                "issuetime", "2024-11-20", "issuetype", "0"), "{}");
        assertEquals("[\"2: 该发票代码011002400111号码00000001在系统中已经存在\"]", known.getJSONArray("messages").toJSONString());
    }

    @Test
    void devicesAndTaxNumberOfTheCurrentOrg() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // The device set of the current org's tax number holds the one device that ISSUE also
        // lists.
        assertEquals("[661234567890]", host.call(HELPER + "getJspSet", "\"91110000MA01ABCD1X\"", "null").toString());
        assertEquals("91110000MA01ABCD1X", host.call(HELPER + "getCurrentOrgTaxNo"));
        // Pointing the settings at org 2999 makes the tax-number lookup throw, as that org is
        // expected to have no imported record.
        host.write("settings", "{\"userId\": 1001, \"orgId\": 2999}");
        KDBizException notImported = assertThrows(KDBizException.class, () -> host.call(HELPER + "getCurrentOrgTaxNo"));
        assertEquals("当前组织未引入，请联系管理员引入该组织!", notImported.getMessage());
    }

    @Test
    void amountsMustAddUpWithinTheTaxTolerance() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // Tolerance trace: 100000 × 0.13 = 13000, so a tax of 13000.05 is off by 0.05 and passes,
        // while 13000.07 is off by 0.07 > 0.06 and is logged; totalamount moves with the tax so
        // the sum rule still holds.
        assertEquals(true, check(host, "commonCheck", row("totaltax", "13000.05", "totalamount", "113000.05"), ISSUE).getBoolean("passed"));
        assertEquals("[\"2: 金额乘以税率所得税额与导入税额误差大于0.06;\"]", check(host, "commonCheck",
                row("totaltax", "13000.07", "totalamount", "113000.07"), ISSUE).getJSONArray("messages").toJSONString());
        // Only the sum is broken here: 100000 + 13000 = 113000, not 113001.
        assertEquals("[\"2: 合计金额加合计税额不等于价税合计;\"]", check(host, "commonCheck",
                row("totalamount", "113001"), ISSUE).getJSONArray("messages").toJSONString());
    }

    @Test
    void zeroRateNeedsAnExemptionContentWhenThePrivilegeIsUsed() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // At a zero rate the tax is 0 and the total equals the amount, so only the privilege rules
        // decide; with taxpremark 1 the zzstsgl value must be one of the three the message lists.
        JSONObject exempt = check(host, "commonCheck", row("taxrate", "0%", "totaltax", "0", "totalamount", "100000",
                "taxpremark", "1", "zzstsgl", "免税"), ISSUE);
        assertEquals(true, exempt.getBoolean("passed"));
        assertEquals("[\"2: 明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种\"]", check(host, "commonCheck",
                row("taxrate", "0%", "totaltax", "0", "totalamount", "100000", "taxpremark", "1", "zzstsgl", "简易征收"), ISSUE)
                .getJSONArray("messages").toJSONString());
        // With taxpremark 0 the helper fills zzstsgl itself.
        assertEquals("普通零税率", check(host, "commonCheck", row("taxrate", "0%", "totaltax", "0", "totalamount", "100000",
                "taxpremark", "0"), ISSUE).getJSONObject("row").getString("zzstsgl"));
    }

    @Test
    void onlyTheOrgsTaxDiskMayIssueAndRedRowsNeedTheirBlueInvoice() throws Throwable {
        HostRun host = new HostRun(folder).copy("vehicle");
        // A device number outside ISSUE's set is refused even though the rest of the row is good.
        assertEquals("[\"2: 仅支持该组织维护的金税盘开具的机动车销售统一发票。\"]", check(host, "commonCheck",
                row("jqbh", "669999999999"), ISSUE).getJSONArray("messages").toJSONString());
        // issuetype 1 needs the original invoice code, number and date; each one missing is
        // logged, in that order.
        assertEquals("[\"2: 原发票代码不能为空;\",\"2: 原发票号码不能为空;\",\"2: 原开票日期不能为空;\"]", check(host, "issuedCheck",
                row("invoicecode", "011002400111", "invoiceno", "00000010", "issuetime", "2024-11-20", "issuetype", "1"), "{}")
                .getJSONArray("messages").toJSONString());
    }
}
