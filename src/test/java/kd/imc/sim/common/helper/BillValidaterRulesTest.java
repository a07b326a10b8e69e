/*
 * Holds pushed bills to the line and text rules of the bill validation helper, mostly through
 * validBillDetailEntrance on bills of one or two lines for a single seller. Seller switches are
 * written into imc_config keyed by the seller's tax number, so a test can run the same bill with a
 * check on and off. Refusals are compared by exact message or by a fragment.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.testsupport.HostRun;

/** The rules pushed bills are held to: amount and tax tolerance, tax rate, discount rows, lengths. */
class BillValidaterRulesTest {

    private static final String HELPER = BillValidaterHelperTest.HELPER;

    /**
     * Line prefix left open at the end, so each test appends its own quantity, price, amount or
     * tax and the closing brace.
     */
    private static final String LINE = "{\"goodsName\":\"轴承\",\"goodsCode\":\"1090101010000000000\",\"taxRate\":\"0.13\",\"rowType\":2,";

    @TempDir
    Path folder;

    private HostRun host(String config) {
        // Writes imc_config after copying the data set. An empty config string gives an empty
        // list.
        return new HostRun(folder).copy("billvalid").write("imc_config", "[" + config + "]");
    }

    /**
     * extra, when not empty, must start with a comma, because it is pasted straight after the
     * seller fragment.
     */
    private static String bill(String extra, String... lines) {
        return "{\"billNo\":\"P1\",\"invoiceType\":\"026\"," + BillValidaterHelperTest.SELLER + extra
                + ",\"sim_original_bill_item\":[" + String.join(",", lines) + "]}";
    }

    private static ApiResult entrance(HostRun host, String bill) throws Throwable {
        return (ApiResult) host.call(HELPER + "validBillDetailEntrance", bill, "\"BILL\"");
    }

    /**
     * One config row keyed by the seller tax number from SELLER, so the switch applies to that
     * seller.
     */
    private static String config(String type, String value) {
        return "{\"id\":9,\"type\":\"" + type + "\",\"key\":\"913100000000000022\",\"value\":\"" + value + "\"}";
    }

    @Test
    void priceTimesQuantityMayMissTheAmountByOneCentUnlessTheSellerTurnsTheCheckOff() throws Throwable {
        HostRun host = host("");
        // 3 × 33.33 = 99.99 misses the amount 100 by exactly 0.01, which is allowed. Below, 3 ×
        // 33.3 = 99.90 misses by 0.10 and is refused.
        assertTrue(entrance(host, bill("", LINE + "\"num\":\"3\",\"unitPrice\":\"33.33\",\"amount\":100}")).getSuccess());
        ApiResult off = entrance(host, bill("", LINE + "\"num\":\"3\",\"unitPrice\":\"33.3\",\"amount\":100}"));
        assertTrue(off.getMessage().contains("误差大于0.01"), off.getMessage());
        // Setting sim_bill_save_check_amount to 0 for the seller turns the price-times-quantity
        // check off, so the same line passes.
        host = host(config("sim_bill_save_check_amount", "0"));
        assertTrue(entrance(host, bill("", LINE + "\"num\":\"3\",\"unitPrice\":\"33.3\",\"amount\":100}")).getSuccess());
    }

    @Test
    void taxMayMissTheRateBySixCentsWhereTheSellerTurnsTheTaxCheckOn() throws Throwable {
        // 100 at 0.13 gives tax 13.00. 13.10 misses by 0.10, which still passes while the tax
        // check is off.
        String wrongTax = LINE + "\"amount\":100,\"tax\":13.10}";
        assertTrue(entrance(host(""), bill("", wrongTax)).getSuccess());
        HostRun host = host(config("sim_bill_save_check_tax", "1"));
        // With sim_bill_save_check_tax at 1, 13.05 (0.05 off) is accepted and 13.10 is refused.
        assertTrue(entrance(host, bill("", LINE + "\"amount\":100,\"tax\":13.05}")).getSuccess());
        assertTrue(entrance(host, bill("", wrongTax)).getMessage().contains("明细金额与税额计算有误"));
    }

    @Test
    void taxRateIsRequiredAndMustBeARateThePurchaseInvoiceAllows() throws Throwable {
        HostRun host = host("");
        String line = LINE + "\"amount\":100}";
        // An empty rate is reported as not passed in. A non-numeric rate is reported as not valid,
        // quoting its value.
        assertEquals("单据编号[P1]第[1]行明细税率未传入", entrance(host, bill("", line.replace("0.13", ""))).getMessage());
        assertEquals("单据编号[P1]第[1]行明细税率[abc]不合法", entrance(host, bill("", line.replace("0.13", "abc"))).getMessage());
        // Special type 02 is an agricultural purchase invoice, whose rate must be 0, so 3% is
        // refused.
        ApiResult purchase = entrance(host, bill(",\"specialType\":\"02\"", line.replace("0.13", "3%")));
        assertEquals("单据编号[P1]第[1]行农产品收购发票的税率须为0", purchase.getMessage());
    }

    @Test
    void billAndContractDatesMustBeDates() throws Throwable {
        HostRun host = host("");
        // contractDate must be yyyy-MM-dd, and the message quotes "1.11" with the expected format.
        ApiResult contract = (ApiResult) host.call(HELPER + "checkBillDate", "{\"billNo\":\"P1\",\"billDate\":\"2026-11-01\",\"contractDate\":\"1.11\"}");
        assertEquals("单据编号[P1]对应合同日期[1.11]格式不正确(yyyy-MM-dd)", contract.getMessage());
    }

    @Test
    void discountRowFollowsALargerNormalRowAndCarriesANegativeAmount() throws Throwable {
        HostRun host = host("");
        String normal = LINE + "\"num\":\"2\",\"unitPrice\":\"50\",\"amount\":100}";
        // The discount row has rowType 1, quantity 1, no unit price and a negative amount.
        String discount = "{\"goodsName\":\"轴承\",\"goodsCode\":\"1090101010000000000\",\"taxRate\":\"0.13\",\"rowType\":1,\"num\":\"1\",\"amount\":-10}";
        assertTrue(entrance(host, bill("", normal, discount)).getSuccess());
        BillDetailVo discountRow = ((BillVo) host.outcome().getArgs().get(0)).getBillDetail().get(1);
        // An accepted discount row comes back with its quantity cleared to an empty string.
        assertEquals("", discountRow.getQuantity());
        // A discount row may not come first and may not be positive. An amount of -110 is also
        // refused because it is larger than the 100 of the row above.
        assertEquals("单据编号[P1]第一行不允许为折扣行", entrance(host, bill("", discount, normal)).getMessage());
        assertEquals("单据编号[P1]第[2]行折扣行金额不能大于0", entrance(host, bill("", normal, discount.replace("-10", "10"))).getMessage());
        assertEquals("单据编号[P1]第[2]行折扣行金额不能大于上一行", entrance(host, bill("", normal, discount.replace("-10", "-110"))).getMessage());
    }

    @Test
    void textsLongerThanTheInvoiceAllowsAreRefusedOrCutAsTheOrgSets() throws Throwable {
        HostRun host = host("");
        // 51 characters is over the contract number limit.
        String contract = "C".repeat(51);
        ApiResult longContract = (ApiResult) host.call(HELPER + "validBillCommon", bill(",\"contractNo\":\"" + contract + "\"", LINE + "\"amount\":1}"),
                "[]", "\"BILL\"", "false", "{}");
        assertEquals("单据：P1的合同编号超长", longContract.getMessage());
        // A nine-character drawer name is refused.
        ApiResult drawer = (ApiResult) host.call(HELPER + "drawerAndRemarkCheck", bill(",\"drawer\":\"一二三四五六七八九\""), "\"BILL\"");
        assertTrue(drawer.getMessage().contains("开票人[一二三四五六七八九]不合法"));
        // "备注" repeated 60 times is 120 Chinese characters, which is 240 bytes in GBK and over the
        // 230-byte limit named in the message.
        String remark = bill(",\"invoiceRemark\":\"" + "备注".repeat(60) + "\"");
        assertTrue(((ApiResult) host.call(HELPER + "drawerAndRemarkCheck", remark, "\"BILL\"")).getMessage().contains("[230]字节"));

        // 41 characters against the 40-character limit for the specification.
        String spec = "{\"specification\":\"" + "S".repeat(41) + "\"}";
        String allE = "{\"billNo\":\"P1\",\"invoiceType\":\"10xdp\"}";
        // fieldtolong "2" makes an over-long text throw. "1" cuts it instead, so the line passed
        // as fourth argument comes back 40 characters long.
        String hint = "{\"entity\":\"bdm_issue_inv_setting\",\"fieldtolong\":\"2\"}";
        MsgException refused = assertThrows(MsgException.class,
                () -> host.call(HELPER + "checkSpecificationAndUnitAndRemark", allE, "1", hint, spec));
        assertTrue(refused.getErrorMsg().contains("超过最大字符数[40]"));
        host.call(HELPER + "checkSpecificationAndUnitAndRemark", allE, "1", hint.replace("\"2\"", "\"1\""), spec);
        assertEquals(40, ((BillDetailVo) host.outcome().getArgs().get(3)).getSpecification().length());

        // With the org's issue setting set to cut, the same 240-byte remark is shortened to
        // exactly 230 GBK bytes instead of being refused.
        host.write("bdm_issue_inv_setting", "[{\"id\":1,\"org\":2001,\"fieldtolong\":\"1\"}]");
        host.call(HELPER + "drawerAndRemarkCheck", remark, "\"BILL\"");
        assertEquals(230, (int) GBKUtils.getGBKLength(((BillVo) host.outcome().getArgs().get(0)).getRemark()));
    }

    @Test
    void aRedVolumeBillNeedsAVolumeBlueInvoice() throws Throwable {
        // Type 025 is a volume invoice, and its blue invoice is given as type 007, so the red bill
        // is refused.
        ApiResult refused = (ApiResult) host("").call(HELPER + "checkRedNormalInfo", "{\"billNo\":\"R1\",\"invoiceType\":\"025\","
                + "\"billProperties\":-1,\"blueInvoiceCode\":\"044031900111\",\"blueInvoiceNo\":\"66660001\",\"blueInvoiceType\":\"007\"}");
        assertEquals("单据编号[R1]卷票的待冲发票种类只能是卷票", refused.getMessage());
    }
}
