/*
 * Checks OriginalBillValidateHelper's payload and party checks, where a null result means the
 * input passed and an ApiResult carries the message or error code of the rule it broke. The single
 * test starts from one valid open API bill and varies one field at a time. It then runs the issue
 * and quick-red buyer and seller checks with values just inside or past their limits.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.testsupport.HostRun;

/** CH6: payloads of the open API and the buyer and seller of issue and quick-red requests. */
class OriginalBillValidateHelperTest {

    private static final String HELPER = "kd.imc.sim.common.helper.OriginalBillValidateHelper#";

    @TempDir
    Path folder;

    @Test
    void goodPayloadPassesAndFaultyOnesGetTheirMessage() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        // A valid payload: one bill in a batch of one, total 113, two detail lines and invoice
        // type A01; the failing cases below are made by string replacement on it.
        String bills = "[{\"businessSystemCode\":\"ERP1\",\"batchNo\":\"BATCH1\",\"batchQuantity\":1,\"billNo\":\"NB001\",\"totalAmount\":113,"
                + "\"totalRows\":2,\"invoiceType\":\"A01\",\"billLineDetail\":[{\"lineid\":\"1\",\"detailId\":\"D-1\",\"lineProperty\":2},"
                + "{\"lineid\":\"2\",\"detailId\":\"D-2\",\"lineProperty\":1}]}]";
        assertNull(host.call(HELPER + "dealValidateBillNewVoMethod", bills));
        // Bill number NB002 already exists under batch BATCH1 in the copied data, so the same
        // payload with only the number changed is refused as a duplicate.
        assertEquals("当前批次号:BATCH1，下的订单号:NB002数据已存在！",
                ((ApiResult) host.call(HELPER + "dealValidateBillNewVoMethod", bills.replace("NB001", "NB002"))).getMessage());
        // An invoice type that matches no known type (Z09) is refused before anything else is
        // checked.
        assertEquals("发票类型参数未匹配到！", ((ApiResult) host.call(HELPER + "dealValidateBillNewVoMethod", bills.replace("A01", "Z09"))).getMessage());

        assertNull(host.call(HELPER + "dealCheckBuyerInfoByIssueInvoice", "{\"invoiceType\":\"02\",\"buyerTaxpayerId\":\"911100000000000011\"}"));
        // A seller taxpayer id of 21 digits is too long and gives error code 1210.
        ApiResult longTaxNo = (ApiResult) host.call(HELPER + "dealCheckSellerInfoByIssueInvoice", "{\"invoiceType\":\"01\",\"sellerTaxpayerId\":\"" + "9".repeat(21) + "\"}");
        assertEquals("1210", longTaxNo.getErrorCode());
        // The quick-red checks take name, tax number, bank, account, phone and address as separate
        // JSON string arguments; valid values give null.
        assertNull(host.call(HELPER + "dealCheckSellerInfoByQuickRed", "\"上海卖方\"", "\"S1\"", "\"建设银行\"", "\"6222009\"", "\"021-9999\"", "\"上海市\""));
        // A phone of 24 characters ('010-' plus twenty ones) breaks the buyer's length limit and
        // gives code 1208.
        ApiResult longTel = (ApiResult) host.call(HELPER + "dealCheckBuyerInfoByQuickRed", "\"北京买方\"", "\"B1\"", "\"工商银行\"", "\"6222001\"",
                "\"010-" + "1".repeat(20) + "\"", "\"北京市\"");
        assertEquals("1208", longTel.getErrorCode());
    }
}
