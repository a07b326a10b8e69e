/*
 * Exercises the bill validation helper on bills loaded from the billvalid data set and on bills
 * passed as JSON. The checks covered are issue, common, buyer, seller and line checks,
 * special-industry fill-ins, deductions, red-invoice checks, seller settings, vehicle tax and coal
 * rules. Each check either returns an ApiResult whose message is compared word for word, returns
 * null or a message string, or throws. Many helpers change the bill they are given instead of
 * returning it. The tests therefore read the changed argument back through
 * host.outcome().getArgs() right after the call.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.sim.testsupport.HostRun;

/** BV1-BV8: checks of original bills before issue, of pushed bills, and the fill-ins they make. */
class BillValidaterHelperTest {

    /**
     * Method references take the form class#method. The rules test reuses this prefix.
     */
    static final String HELPER = "kd.imc.sim.common.helper.BillValidaterHelper#";

    /**
     * Seller tax number and org 2001, shared with the rules test, whose seller configuration rows
     * are keyed by this tax number.
     */
    static final String SELLER = "\"salerTaxNo\":\"913100000000000022\",\"orgId\":2001";

    @TempDir
    Path folder;

    /**
     * A fresh host over the per-test temporary folder keeps stored data from one test out of the
     * next.
     */
    HostRun host() {
        return new HostRun(folder).copy("billvalid");
    }

    /**
     * Reference to a stored original bill by id. The host passes it on as a loaded entity, as the
     * DynamicObject read back below shows.
     */
    static String stored(long id) {
        return "{\"entity\":\"sim_original_bill\",\"id\":" + id + "}";
    }

    @Test
    void storedBillPassesTheIssueChecksAndASpecialInvoiceWithoutBuyerBankIsRefused() throws Throwable {
        HostRun host = host();
        // Bill 701 is complete and passes. Bill 702 is a special invoice without a buyer bank
        // account, so the same call is refused with a message naming its bill number.
        ApiResult good = (ApiResult) host.call(HELPER + "validBillInvoice", stored(701), "true", "{\"checkAllESpecialFields\":false}");
        assertTrue(good.getSuccess(), good.getMessage());
        ApiResult refused = (ApiResult) host.call(HELPER + "validBillInvoice", stored(702), "true", "{\"checkAllESpecialFields\":false}");
        assertEquals("单据编号[OB702]开具专用发票购方银行账号不能为空", refused.getMessage());
    }

    @Test
    void pushedBillIsNormalisedAndABillNumberStoredForTheSellerIsRefused() throws Throwable {
        HostRun host = host();
        // Line one gives its rate as "13%" with a full 19-digit goods code. Line two gives "0.13",
        // an 11-digit code and a discount of 20. The amounts 100 + 200 - 20 = 280 match
        // invoiceAmount.
        String bill = "{\"billNo\":\"P001\",\"invoiceType\":\"026\"," + SELLER + ",\"buyerName\":\"北京买方有限公司\",\"invoiceAmount\":280,"
                + "\"sim_original_bill_item\":[{\"goodsName\":\"轴承\",\"goodsCode\":\"1090101010000000000\",\"taxRate\":\"13%\",\"rowType\":2,"
                + "\"num\":\"2\",\"unitPrice\":\"50\",\"amount\":100},{\"goodsName\":\"齿轮\",\"goodsCode\":\"10901010100\",\"taxRate\":\"0.13\","
                + "\"rowType\":2,\"num\":\"1\",\"unitPrice\":\"200\",\"amount\":200,\"discountAmount\":20}]}";
        // P001 passes the common checks. P002, further down, is refused because the data set
        // already holds it for this seller.
        assertTrue(((ApiResult) host.call(HELPER + "validBillCommon", bill, "[\"P009\"]", "\"BILL\"", "false", "{}")).getSuccess());
        assertTrue(((ApiResult) host.call(HELPER + "validBillBuyer", bill, "\"BILL\"")).getSuccess());
        host.call(HELPER + "validSpecialType", bill);
        // The seller call writes name and bank-and-account from org 2001 and invoice setting 503
        // into the bill passed in.
        host.call(HELPER + "validBillSeller", bill, "{\"entity\":\"bd_org\",\"id\":2001}", "{\"entity\":\"sim_invoice_setting\",\"id\":503}", "\"BILL\"");
        BillVo seller = (BillVo) host.outcome().getArgs().get(0);
        assertEquals("上海卖方有限公司", seller.getSellerName());
        assertEquals("建设银行浦东支行 6222009", seller.getSellerBankAndAccount());

        // The detail check puts the 20 discount on line two into its own row, giving three rows.
        // Rates become decimals, so "13%" becomes "0.13". The short goods code is padded with
        // zeros to 19 digits. The new row has line property 1 and a tax-inclusive amount of -20 ×
        // 1.13 = -22.60. The bill total becomes 280 × 1.13 = 316.40.
        assertTrue(((ApiResult) host.call(HELPER + "validBillDetailEntrance", bill, "\"BILL\"")).getSuccess());
        BillVo pushed = (BillVo) host.outcome().getArgs().get(0);
        List<BillDetailVo> lines = pushed.getBillDetail();
        assertEquals(3, lines.size());
        assertEquals("0.13", lines.get(0).getTaxRate());
        assertEquals("1090101010000000000", lines.get(1).getRevenueCode());
        assertEquals(1, lines.get(2).getLineProperty());
        assertEquals("-22.60", lines.get(2).getIncludeTaxAmount().toPlainString());
        assertEquals("316.40", pushed.getIncludeTaxAmount().toPlainString());

        // P002 is already stored for this seller, so the same bill under that number is refused as
        // existing.
        ApiResult duplicate = (ApiResult) host.call(HELPER + "validBillCommon", bill.replace("P001", "P002"), "[]", "\"BILL\"", "false", "{}");
        assertEquals("单据编号[P002]已存在", duplicate.getMessage());
    }

    @Test
    void estateSaleIsFilledFromTheMatchedBuildingAndFreightNeedsItsItems() throws Throwable {
        HostRun host = host();
        // Estate-sale bill (special type E05) with one empty estate item.
        // supplementSpecialIndustryInfo fills province, city and estate id from the matched
        // building in the data set, after which the full special-element check passes.
        String sale = "{\"billNo\":\"P101\",\"invoiceType\":\"10xdp\",\"specialType\":\"E05\",\"fromBillPush\":true,\"orgId\":2001,"
                + "\"buyerTaxNo\":\"B9\",\"estateSaleItems\":[{}],\"sim_original_bill_item\":[{\"goodsName\":\"房屋\",\"rowType\":2}]}";
        host.call(HELPER + "supplementSpecialIndustryInfo", sale);
        BillEstateSaleItemVo estate = ((BillVo) host.outcome().getArgs().get(0)).getEstateSaleItems().get(0);
        assertEquals("广东省", estate.getProvinceAdress());
        assertEquals("深圳市", estate.getCityAdreess());
        assertEquals("粤房002", estate.getEstateId());
        assertTrue(((ApiResult) host.call(HELPER + "validAllESpecial", sale, "true")).getSuccess());

        // A freight bill (E04) must carry freight rows. Its item list is empty, so the freights
        // array is the only content checked.
        String freight = "{\"billNo\":\"P102\",\"invoiceType\":\"10xdp\",\"specialType\":\"E04\",\"sim_original_bill_item\":[],\"freights\":"
                + "[{\"startPlace\":\"上海\",\"endPlace\":\"北京\",\"transportType\":\"公路运输\",\"transportGoods\":\"钢材\"}]}";
        assertTrue(((ApiResult) host.call(HELPER + "validAllESpecial", freight, "true")).getSuccess());
        // replaceAll cuts from the freights key to the end and closes the object again, so the
        // JSON stays valid but has no freight rows.
        ApiResult empty = (ApiResult) host.call(HELPER + "validAllESpecial", freight.replaceAll(",\"freights\".*", "}"), "true");
        assertEquals("单据编号[P102]货物运输信息不能为空", empty.getMessage());

        // countItemNumMethod gets one stored item of rowtype 2 and three pushed rows, two of them
        // rowType 2, and must report 3.
        assertEquals(3, host.call(HELPER + "countItemNumMethod", "[{\"entity\":\"sim_original_bill_item\",\"rowtype\":\"2\"}]",
                "[{\"rowType\":2},{\"rowType\":1},{\"rowType\":2}]"));
    }

    @Test
    void deductionIsSummedIntoTheRemarkEvidenceIsFilledAndADeductionAboveTheAmountIsRefused() throws Throwable {
        HostRun host = host();
        // Two deduction rows of 30 and 20.5 on an invoice amount of 100. The first evidence row
        // has only an e-invoice number, and the second carries its own evidenceAmount.
        String bill = "{\"billNo\":\"P201\",\"invoiceType\":\"10xdp\",\"taxationStyle\":\"02\",\"orgId\":2001,\"invoiceAmount\":100,"
                + "\"billProperties\":1,\"invoiceRemark\":\"原备注\",\"sim_original_bill_item\":[],\"deductions\":[{\"evidenceType\":\"01\","
                + "\"etaxInvoiceNo\":\"24310000000000000901\",\"deductionAmount\":30},{\"evidenceType\":\"03\",\"evidenceAmount\":40,\"deductionAmount\":20.5}]}";
        // A pass returns null. The sum 30 + 20.5 = 50.5 is written to the bill's deduction and put
        // at the head of the remark, before the original text.
        assertNull(host.call(HELPER + "checkDeduction", bill, "\"INVOICE\"", "{\"checkAllESpecialFields\":true}"));
        BillVo summed = (BillVo) host.outcome().getArgs().get(0);
        assertEquals("50.5", summed.getDeduction().toPlainString());
        assertTrue(summed.getRemark().startsWith("扣除额：50.5。"));
        // With an invoice amount of 40, the 50.5 deduction exceeds it and the call returns a
        // refusal.
        ApiResult tooLarge = (ApiResult) host.call(HELPER + "checkDeduction", bill.replace("\"invoiceAmount\":100", "\"invoiceAmount\":40"),
                "\"INVOICE\"", "{\"checkAllESpecialFields\":true}");
        assertEquals("单据编号[P201]差额大于发票金额", tooLarge.getMessage());

        // The head deduction is set to 50.5, the sum of the rows, before the element-level check
        // runs.
        String withDeduction = bill.replace("\"orgId\"", "\"deduction\":50.5,\"orgId\"");
        assertTrue(((ApiResult) host.call(HELPER + "validAllEDeduction", withDeduction, "\"BILL\"")).getSuccess());
        Object evidence = ((BillVo) host.outcome().getArgs().get(0)).getDeductionItems().get(0);
        // The first evidence row, identified by its e-invoice number, gets its invoice date filled
        // from stored data. DataStore.toJsonValue turns the item into JSON so the field can be
        // read by its stored key.
        assertEquals("2026-10-08", ((JSONObject) DataStore.toJsonValue(evidence)).getString("invoicedate"));
        // Replacing "20.5}" with "0}" sets only the second row's deduction to zero, and the
        // refusal names that row.
        ApiResult zero = (ApiResult) host.call(HELPER + "validAllEDeduction", withDeduction.replace("20.5}", "0}"), "\"BILL\"");
        assertEquals("差额扣除第2行本次扣除金额必须大于0", zero.getMessage());
    }

    @Test
    void redNormalBillTakesTheBlueInvoiceTypeAndDateAndAVoidBlueInvoiceIsRefused() throws Throwable {
        HostRun host = host();
        // Red normal bill (billProperties -1) naming its blue invoice by code and number.
        String red = "{\"billNo\":\"R301\",\"invoiceType\":\"007\",\"billProperties\":-1,\"blueInvoiceCode\":\"031001900111\",\"blueInvoiceNo\":\"12345678\"}";
        // A pass returns null and copies the blue invoice's type and original issue time into the
        // bill.
        assertNull(host.call(HELPER + "checkRedNormalInfo", red));
        BillVo bill = (BillVo) host.outcome().getArgs().get(0);
        assertEquals("007", bill.getBlueInvoiceType());
        assertEquals("2026-10-01", bill.getOriginalIssueTime());
        // The blue invoice numbered 12345679 is stored as already red-flushed or voided, so a bill
        // pointing at it is refused.
        ApiResult refused = (ApiResult) host.call(HELPER + "checkRedNormalInfo", red.replace("12345678", "12345679"));
        assertEquals("单据编号[R301]待冲发票已红冲或已作废", refused.getMessage());
    }

    @Test
    void sellerAddressAndBankComeFromTheInvoiceSettings() throws Throwable {
        HostRun host = host();
        // Settings come back grouped by seller tax number, and S1 has two of them.
        Map<?, ?> settings = (Map<?, ?>) host.call(HELPER + "getSettingByTaxNo", "[\"S1\",\"S9\"]");
        assertEquals(2, ((List<?>) settings.get("S1")).size());
        // The first bill has no seller address and takes it from the S1 settings. The second
        // brings its own salerBank, which is kept.
        host.call(HELPER + "setSaleInfoByTaxNo", "[{\"salerTaxNo\":\"S1\",\"buyerTaxNo\":\"B2\"},{\"salerTaxNo\":\"S1\",\"salerBank\":\"自有银行 1\"}]");
        List<?> bills = (List<?>) host.outcome().getArgs().get(0);
        assertEquals("上海市路2号 021-2", ((BillVo) bills.get(0)).getSellerAddressAndTel());
        assertEquals("自有银行 1", ((BillVo) bills.get(1)).getSellerBankAndAccount());
        // With a seller object as second argument, the rows are plain maps. The given saleraddr is
        // kept, while salerbank is filled in.
        host.call(HELPER + "setSaleInfoByTaxNo", "[{\"saleraddr\":\"原地址\"}]", "{\"saleTaxNo\":\"S1\",\"saleName\":\"上海卖方\"}");
        Map<?, ?> row = (Map<?, ?>) ((List<?>) host.outcome().getArgs().get(0)).get(0);
        assertEquals("原地址", row.get("saleraddr"));
        assertEquals("建设银行 6222001", row.get("salerbank"));
        // For a stored bill, the seller bank is set on the loaded entity itself.
        host.call(HELPER + "setSaleInfo", stored(601));
        assertEquals("招商银行 6222002", ((DynamicObject) host.outcome().getArgs().get(0)).getString("salerbank"));
    }

    @Test
    void storedBillChecksOfVehicleTaxPeriodsPartiesAndExtraElements() throws Throwable {
        HostRun host = host();
        // Bill 1201 passes. Bill 1202 is issued through a tax-control device, which cannot carry
        // collected vehicle and vessel tax, so the call throws.
        host.call(HELPER + "dealCheckVessalVehicheMethod", stored(1201));
        KDBizException taxDevice = assertThrows(KDBizException.class, () -> host.call(HELPER + "dealCheckVessalVehicheMethod", stored(1202)));
        assertEquals("开具税控发票时，不能够支持代收车船税服务", taxDevice.getMessage());
        // The first vehicle row's period date is written as start and end month joined by a space.
        host.call(HELPER + "dealSetPeriodDateMethod", stored(1201));
        DynamicObject period = ((DynamicObject) host.outcome().getArgs().get(0)).getDynamicObjectCollection("vehichevesselships").get(0);
        assertEquals("2026-01 2026-12", period.getString("perioddate"));
        // Returns null when the digital invoice's buyer and seller details are complete. Otherwise
        // it returns a message naming the missing field, here the buyer bank account of bill 1203.
        assertNull(host.call(HELPER + "checkDigitalInvoiceBuyerSellerInfo", stored(1201)));
        assertTrue(((String) host.call(HELPER + "checkDigitalInvoiceBuyerSellerInfo", stored(1203))).contains("购方银行账号"));
        host.call(HELPER + "checkExtraInfo", stored(1201));
        // checkExtraInfo returns quietly for 1201 and throws for 1202.
        assertThrows(KDBizException.class, () -> host.call(HELPER + "checkExtraInfo", stored(1202)));
    }

    @Test
    void coalLinesNeedAKnownCoalTypeCodeOutsideTheDirectChannel() throws Throwable {
        HostRun host = host();
        // Coal line with coal type code 0100, which is accepted for seller S-TC.
        String coal = "{\"billNo\":\"C1\",\"salerTaxNo\":\"S-TC\",\"billProperties\":1,\"sim_original_bill_item\":"
                + "[{\"goodsCode\":\"1020101000000000000\",\"coalTypeCode\":\"0100\"}]}";
        assertTrue(((ApiResult) host.call(HELPER + "checkCoalTypeCodeAndQuality", coal, "true")).getSuccess());
        // Code 0999 is refused, and the message starts with the bill number and row 1.
        ApiResult wrong = (ApiResult) host.call(HELPER + "checkCoalTypeCodeAndQuality", coal.replace("\"0100\"", "\"0999\""), "true");
        assertTrue(wrong.getMessage().startsWith("单据编号[C1]第[1]行煤炭类型代码填写有误"));
        // The same wrong code passes under seller S-LQ, which falls in the direct channel where
        // the code is not checked.
        String direct = coal.replace("\"0100\"", "\"0999\"").replace("S-TC", "S-LQ");
        assertTrue(((ApiResult) host.call(HELPER + "checkCoalTypeCodeAndQuality", direct, "true")).getSuccess());
    }
}
