/*
 * Runs OriginalBillHelper methods through HostRun against the "helpers" data set, which is copied
 * into a fresh temporary folder for each test, then checks both the bills handed back and the
 * stored records. One test fills drawer, seller and goods data on bills 1302 and 1303 and queries
 * three ids in one call. The other deletes red bill 1301 and reads back the blue invoices it had
 * occupied.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.testsupport.HostRun;

/** CH5: drawer, seller and goods info of original bills; a deleted red bill releases its blue invoice. */
class OriginalBillHelperTest {

    /**
     * Call-target prefix: the class name followed by '#', to which each call appends the method
     * name.
     */
    private static final String HELPER = "kd.imc.sim.common.helper.OriginalBillHelper#";

    /**
     * Two bill references as the JSON the helpers receive; their order decides which bill is
     * bills.get(0) and which is bills.get(1) below.
     */
    private static final String BILLS = "[{\"entity\":\"sim_original_bill\",\"id\":1302},{\"entity\":\"sim_original_bill\",\"id\":1303}]";

    @TempDir
    Path folder;

    @Test
    void billsGetDrawerSellerAndGoodsInfoAndAreQueriedInBatches() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        host.call(HELPER + "setDrawer", BILLS);
        // The filled bills are read from the first argument recorded for the call, not from a
        // return value.
        List<?> bills = (List<?>) host.outcome().getArgs().get(0);
        assertEquals("王五", ((DynamicObject) bills.get(0)).getString("drawer"));
        assertEquals("设备开票人", ((DynamicObject) bills.get(1)).getString("drawer"));
        host.call(HELPER + "setSaleInfo", BILLS);
        bills = (List<?>) host.outcome().getArgs().get(0);
        assertEquals("招商银行 6222002", ((DynamicObject) bills.get(0)).getString("salerbank"));
        assertEquals("上海市路1号 021-1", ((DynamicObject) bills.get(1)).getString("saleraddr"));

        Map<?, ?> mapped = (Map<?, ?>) host.call(HELPER + "setGoodsInfoMapping", "[{\"entity\":\"sim_original_bill\",\"id\":1302}]");
        BillVo bill = (BillVo) ((List<?>) mapped.get("data")).get(0);
        assertEquals("1090101010000000000", bill.getBillDetail().get(0).getRevenueCode());
        // Only the detail row that found no match is reported, prefixed by its bill number, while
        // the matched row still arrives in data with its revenue code.
        assertEquals(List.of("单据编号：OB1302明细行：未知货物 匹配失败"), mapped.get("failInfo"));

        // Three ids in give three bills out, whatever batches the helper splits the query into.
        assertEquals(3, ((Object[]) host.call(HELPER + "queryOriginalbillsByIds", "[1301,1302,1303]")).length);
    }

    @Test
    void deletedRedBillReleasesItsBlueInvoiceAndRestoresTheLinesRemainingAmounts() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        host.call(HELPER + "redBillDelete", "[{\"entity\":\"sim_original_bill\",\"id\":1301}]", "[]");
        JSONObject blue = host.read("sim_vatinvoice").getJSONObject(0);
        assertEquals("0", blue.getString("occupystatus"));
        // The released line's remaining red amount and tax are back at 100.00 and 13.00; comparing
        // plain strings also checks the scale of two decimals.
        assertEquals("100.00", blue.getJSONArray("items").getJSONObject(0).getBigDecimal("itemremainredamount").toPlainString());
        assertEquals("13.00", blue.getJSONArray("items").getJSONObject(0).getBigDecimal("itemremainredtax").toPlainString());
        // The second blue invoice stays occupied, so the release reaches only the invoice tied to
        // bill 1301.
        assertEquals("1", host.read("sim_vatinvoice").getJSONObject(1).getString("occupystatus"));
        // The wide invoice store is released as well, not only sim_vatinvoice.
        assertEquals("0", host.read("sim_vatinvoice_wide").getJSONObject(0).getString("occupystatus"));
    }
}
