/*
 * Tests how the org-mapping service reads front-system configuration. The system code list comes
 * from the FRONT_OPERA_SYSTEM_LIST setting split on semicolons, or from a built-in list when the
 * setting is blank. Front systems are loaded all together or by number, and source-to-target org
 * rows are filtered by a condition on the target org.
 */
package kd.imc.sim.billcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.sim.testsupport.HostRun;

/** BC7: front-system config and source→target org mapping. */
class BillCenterOrgMappingServiceTest {

    private static final String SERVICE = "kd.imc.sim.billcenter.BillCenterOrgMappingService#";

    @TempDir
    Path folder;

    @Test
    void readsFrontSystemsAndOrgMapping() throws Throwable {
        HostRun host = new HostRun(folder)
                .write("imc_config", "[{\"id\":1,\"type\":\"BILL_CENTER_FRONT_OPERA\",\"key\":\"FRONT_OPERA_SYSTEM_LIST\",\"value\":\"CH;OPERA\"}]")
                .write("sim_front_system_cfg", "[{\"id\":11,\"number\":\"OPERA\"},{\"id\":12,\"number\":\"FUJI\"}]")
                .write("sim_source_targe_org_rel", "[{\"id\":21,\"source_org\":\"H001\",\"target_org\":{\"id\":2001,\"number\":\"ORG01\"}},"
                        + "{\"id\":22,\"source_org\":\"F001\",\"target_org\":{\"id\":2002,\"number\":\"ORG02\"}}]");
        // The value CH;OPERA splits on the semicolon into two codes, kept in their stored order.
        assertEquals(List.of("CH", "OPERA"), host.call(SERVICE + "getSystemCodeListMethod"));
        assertEquals(2, ((DynamicObjectCollection) host.call(SERVICE + "loadAllFrontSystemList")).size());
        assertEquals(12L, ((DynamicObject) host.call(SERVICE + "loadSingleBySystemCode", "\"FUJI\"")).getPkValue());
        // An unknown number yields null, not an exception.
        assertNull(host.call(SERVICE + "loadSingleBySystemCode", "\"NOPE\""));
        // The filter is passed as a JSON triple of field, operator and value; only row 22, whose
        // target org number is ORG02, matches it.
        DynamicObjectCollection mapping = (DynamicObjectCollection) host.call(SERVICE + "loadSourceTargetOrgMapping",
                "[\"target_org.number\",\"=\",\"ORG02\"]");
        assertEquals(1, mapping.size());
        assertEquals("F001", mapping.get(0).getString("source_org"));
    }

    @Test
    void blankSettingGivesTheBuiltInSystemList() throws Throwable {
        HostRun host = new HostRun(folder)
                .write("imc_config", "[{\"id\":1,\"type\":\"BILL_CENTER_FRONT_OPERA\",\"key\":\"FRONT_OPERA_SYSTEM_LIST\",\"value\":\" \"}]");
        List<?> codes = (List<?>) host.call(SERVICE + "getSystemCodeListMethod");
        assertEquals(List.of("CH", "CHIMEL", "GZCLXJH", "HQBH", "MSH", "PANDAH", "PH", "YH", "CLGH"), codes);
    }
}
