/*
 * Calls BillMergeHelper.mergeBill on the merge data set, with requests that name original bills by
 * id, a device number and whether details merge. Each test checks the merged bills, their item
 * totals and the relation list in the MergeResponseDTO. Refusals come back as exceptions:
 * KDBizException for rule failures and MsgException for a tax deviation over the device limit. One
 * test rewrites the bill store to build an offset case, and getItemsMaxTaxDiff is checked for the
 * per-device allowance that decides the deviation test.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.testsupport.HostRun;

/** SM1: merge of original bills into invoice-ready bills, with the rules it rests on. */
class BillMergeHelperTest {

    private static final String HELPER = "kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper#";

    @TempDir
    Path folder;

    /**
     * Builds the request with mergeBill always true; ids become entity references to
     * sim_original_bill, joined by commas.
     */
    private static String request(String jqbh, boolean mergeDetail, long... ids) {
        StringBuilder bills = new StringBuilder();
        for (long id : ids) {
            bills.append(bills.length() == 0 ? "" : ",").append("{\"entity\":\"sim_original_bill\",\"id\":").append(id).append('}');
        }
        return "{\"bills\":[" + bills + "],\"jqbh\":\"" + jqbh + "\",\"mergeBill\":true,\"mergeBillDetail\":" + mergeDetail + "}";
    }

    private static MergeResponseDTO merge(HostRun host, String request) throws Throwable {
        return (MergeResponseDTO) host.call(HELPER + "mergeBill", request);
    }

    @Test
    void billsOfOneBuyerMergeAndTheNegativeRowIsOffset() throws Throwable {
        HostRun host = new HostRun(folder).copy("merge");
        // Bills 200 and 210 share a buyer and become one bill; its negative row is offset into the
        // single remaining item, leaving 146.9 gross and 13 units.
        MergeResponseDTO response = merge(host, request("", true, 200, 210));
        assertEquals(1, response.getBills().size());
        DynamicObject bill = response.getBills().get(0);
        assertEquals(1, bill.getDynamicObjectCollection("sim_original_bill_item").size());
        DynamicObject pen = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals(0, new BigDecimal("146.9").compareTo(pen.getBigDecimal("remainvalidamount")));
        assertEquals(0, new BigDecimal("13").compareTo(pen.getBigDecimal("remainvalidnum")));
        assertEquals(0, new BigDecimal("146.9").compareTo(bill.getBigDecimal("totalamount")));
        // Three source details feed that item, and every relation points at its id.
        assertEquals(3, response.getRelations().size());
        assertTrue(response.getRelations().stream().allMatch(relation -> relation.gettDetailId() == pen.getLong("id")));

        // Bill 220, merged alone without detail merging, is refused with a message naming MB003.
        KDBizException discountFirst = assertThrows(KDBizException.class, () -> merge(host, request("", false, 220)));
        assertTrue(discountFirst.getMessage().contains("MB003"));

        // a positive row cancelled by one negative row absorbs nothing more: 45.2+33.9+33.9-45.2-56.5 leaves 11.3
        StringBuilder items = new StringBuilder();
        // Units per row; each row gets an amount of 10, a gross of 11.3 and a tax of 1.3 per unit,
        // with ids 261 to 265.
        int[] units = {4, 3, 3, -4, -5};
        for (int i = 0; i < units.length; i++) {
            items.append(i == 0 ? "" : ",").append(String.format("{\"id\":%d,\"rowtype\":\"2\",\"goodsname\":\"G%d\",\"taxrate\":\"0.13\","
                    + "\"amount\":%d,\"remainvalidamount\":%s,\"remainvalidtax\":%s,\"remainvalidnum\":%d,\"unitprice\":10,\"taxunitprice\":11.3}",
                    261 + i, i, 10 * units[i], new BigDecimal("11.3").multiply(new BigDecimal(units[i])), new BigDecimal("1.3").multiply(new BigDecimal(units[i])), units[i]));
        }
        // Replaces the whole bill store with bill 260, whose total of 11.3 is what the offset
        // should leave.
        host.write("sim_original_bill", "[{\"id\":260,\"billno\":\"MB007\",\"orgid\":2001,\"invoicetype\":\"026\",\"hsbz\":\"1\",\"buyername\":\"Acme Ltd\","
                + "\"confirmstate\":\"0\",\"totalamount\":11.3,\"totaltax\":1.3,\"mergerule\":{\"id\":900},\"sim_original_bill_item\":[" + items + "]}]");
        DynamicObject offset = merge(host, request("", true, 260)).getBills().get(0);
        assertEquals(0, new BigDecimal("11.3").compareTo(offset.getBigDecimal("totalamount")));

        // Device JQ006 allows 0.06 of tax difference; JQ404 gets 0.01.
        assertEquals(new BigDecimal("0.06"), host.call(HELPER + "getItemsMaxTaxDiff", "\"JQ006\""));
        assertEquals(new BigDecimal("0.01"), host.call(HELPER + "getItemsMaxTaxDiff", "\"JQ404\""));
    }

    @Test
    void billsOfDifferentBuyersStaySeparate() throws Throwable {
        HostRun host = new HostRun(folder).copy("merge");
        // Bills 200 and 230 differ in buyer and are returned as two bills.
        assertEquals(2, merge(host, request("", true, 200, 230)).getBills().size());
    }

    @Test
    void negativeRowWithoutPositiveRowOfItsRateIsRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("merge");
        // Bill 240 adds a negative row with no positive row at its rate; the merge is refused with
        // a message that the negative goods cannot be offset.
        KDBizException refused = assertThrows(KDBizException.class, () -> merge(host, request("", true, 200, 240)));
        assertTrue(refused.getMessage().contains("负数商品冲抵不了"));
    }

    @Test
    void taxDeviationBeyondTheDeviceLimitIsRefused() throws Throwable {
        HostRun host = new HostRun(folder).copy("merge");
        // Bill 250 fails without a device, with singleMoreThanTaxControl, but merges once device
        // JQ006 and its 0.06 allowance is named.
        MsgException refused = assertThrows(MsgException.class, () -> merge(host, request("", false, 250)));
        assertTrue(refused.toString().contains("singleMoreThanTaxControl"));
        assertEquals(1, merge(host, request("JQ006", false, 250)).getBills().size());
    }
}
