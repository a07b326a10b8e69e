/*
 * Covers mapping materials to goods info for org 2001 and converting a bill line to the material's
 * unit. In both tests the lookup is built from a bill list before any material is looked up, and
 * each lookup prints the goods record it matched. The first test then converts a two-box line at a
 * rate of 12 per box. The second checks that a material is found in a goods record whose entries
 * also include a name-only entry.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.testsupport.HostRun;

/** CH4: materials mapped to goods info, and a line's quantity and prices converted to the material's unit. */
class MaterialToGoodsInfoHelp2Test {

    @TempDir
    Path folder;

    @Test
    void twoMaterialsFindTheirGoodsInfoAndABoxLineIsConvertedToPieces() throws Throwable {
        HostRun host = new HostRun(folder).copy("helpers");
        String bill = "{\"billNo\":\"OB1\",\"orgId\":2001}";
        // All steps run in one host call, separated by "--". setUnitConversion gets match options,
        // goods-info items with the box unit and rate 12, the line, and a flag.
        host.call("kd.imc.sim.common.helper.MaterialToGoodsInfoHelp2#instanceMaterialInfoUtilByBillList2",
                "[{\"orgId\":2001,\"sim_original_bill_item\":[{\"goodsName\":\"螺丝\",\"materialNumber\":\"M01\"}]}]", "2001", "false",
                "--", "#getGoodInfoByMaterial", bill, "\"M01\"", "\"螺丝\"", "2001", "true",
                "--", "#getGoodInfoByMaterial", bill, "\"M02\"", "\"螺母\"", "2001", "true",
                "--", "#setUnitConversion", "{\"unitToGoodsInfo\":true,\"matchRulesType\":\"01\",\"fromPricePrecision\":2}",
                "{\"items\":[{\"sourcetype\":\"0\",\"material\":{\"entity\":\"bd_material\",\"id\":21},\"baseunit\":{\"entity\":\"bd_measureunits\","
                        + "\"id\":2,\"name\":\"箱\"},\"modelnumrate\":\"12\"}]}",
                "{\"entity\":\"sim_original_bill_item\",\"materielfield\":{\"entity\":\"bd_material\",\"id\":21},\"oriunit\":\"箱\",\"num\":2,"
                        + "\"amount\":240,\"taxamount\":271.2,\"fromprice\":120,\"fromtaxprice\":135.6,\"fromamount\":240,\"fromtaxamount\":271.2}", "false");
        // Results with priority 1 and with priority 2 show that the two materials matched
        // different goods records.
        assertTrue(host.output().contains("result: {\"filter_tag\":\"\",\"priority\":1"), host.output());
        assertTrue(host.output().contains("result: {\"filter_tag\":\"\",\"priority\":2"), host.output());
        DynamicObject line = (DynamicObject) host.outcome().getArgs().get(2);
        // 2 boxes × 12 = 24 pieces, and unit price 240 / 24 = 10. Tax-inclusive price is 135.6 /
        // 12 = 11.30 at price precision 2. The line's unit becomes unit 1.
        assertEquals("24", line.getBigDecimal("num").toPlainString());
        assertEquals("10", line.getBigDecimal("unitprice").toPlainString());
        assertEquals("11.30", line.getBigDecimal("fromtaxprice").toPlainString());
        assertEquals(1L, line.getDynamicObject("unitfield").getPkValue());
    }

    @Test
    void aMaterialIsFoundInAGoodsRecordThatAlsoListsAGoodsName() throws Throwable {
        // Goods record 34 lists a name-keyed entry (sourcetype 2) before the material entry for
        // M01 (sourcetype 0). The lookup by M01 must still find the record.
        HostRun host = new HostRun(folder).copy("helpers").write("bdm_goods_info", "[{\"id\":34,\"createorg\":2001,\"priority\":1,"
                + "\"ctrlstrategy\":\"1\",\"filter_tag\":\"\",\"items\":[{\"id\":341,\"sourcetype\":\"2\",\"materialname\":\"垫片\"},"
                + "{\"id\":342,\"sourcetype\":\"0\",\"material\":{\"id\":21,\"name\":\"螺丝\",\"number\":\"M01\"}}]}]");
        host.call("kd.imc.sim.common.helper.MaterialToGoodsInfoHelp2#instanceMaterialInfoUtilByBillList2", "[]", "2001", "false",
                "--", "#getGoodInfoByMaterial", "{\"orgId\":2001}", "\"M01\"", "\"螺丝\"", "2001", "true");
        assertTrue(host.output().contains("result: {\"filter_tag\":\"\",\"priority\":1"), host.output());
    }
}
