/*
 * Tests how HistoryInvoiceDataImportService builds import and file-download tasks through HostRun.
 * Each save writes one sim_his_inv_data_import task per seller in SELLERS. The tests check which
 * issuing account each task gets, how entry rows are spread over invoice types and date ranges,
 * and the validations that abort the whole save. Account selection depends on the all-e auth rows
 * seeded by host().
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IH1, IH2: history import and file download tasks, one per seller. */
class HistoryInvoiceDataImportServiceTest {

    private static final String SERVICE = "kd.imc.sim.formplugin.issuing.dataimport.HistoryInvoiceDataImportService#";

    /**
     * Two sellers, S1 and S2, given as bdm_epinfo_mul rows whose fbasedataId holds id, number and
     * name.
     */
    private static final String SELLERS = "[{\"entity\":\"bdm_epinfo_mul\",\"fbasedataId\":{\"id\":1,\"number\":\"S1\",\"name\":\"销方一\"}},"
            + "{\"entity\":\"bdm_epinfo_mul\",\"fbasedataId\":{\"id\":2,\"number\":\"S2\",\"name\":\"销方二\"}}]";

    @TempDir
    Path folder;

    /**
     * Seeds all-e auth so that S1 has an enabled non-default acc0 and a default acc1, while S2 has
     * only a default acc2. The asserts show the default flag, not list order, decides the account.
     */
    private HostRun host() {
        return new HostRun(folder).write("bdm_allele_auth", "[{\"id\":71,\"taxno\":\"S1\",\"accounts\":[{\"account\":\"acc0\",\"enable\":\"1\"},"
                + "{\"account\":\"acc1\",\"isdefault\":\"1\",\"enable\":\"1\"}]},{\"id\":72,\"taxno\":\"S2\",\"accounts\":[{\"account\":\"acc2\",\"isdefault\":\"1\",\"enable\":\"1\"}]}]");
    }

    @Test
    void importTasksAreCreatedPerSellerWithTheirDefaultAccounts() throws Throwable {
        HostRun host = host();
        // The type list ",004,007" has an empty leading item that yields no entry, leaving two
        // types. With two date ranges each task gets 2 × 2 = 4 entries, with range outer and type
        // inner: entry 1 is (November, 007) and entry 3 is (December, 007). With "2" and an empty
        // account, each seller's default account is used.
        host.call(SERVICE + "saveHistoryImportTaskData", SELLERS, "\"1\"", "\",004,007\"", "\"2\"", "\"\"",
                "[\"2026-11-01~2026-11-30\",\"2026-12-01~2026-12-31\"]");
        JSONArray tasks = host.read("sim_his_inv_data_import");
        assertEquals(2, tasks.size());
        JSONObject first = tasks.getJSONObject(0);
        assertEquals("acc1", first.getString("issueaccount"));
        assertEquals("acc2", tasks.getJSONObject(1).getString("issueaccount"));
        assertEquals("1", first.getString("importmethod"));
        assertEquals(2001L, first.getLongValue("org"));
        // The bill number is generated, and only its "FP" prefix is fixed.
        assertTrue(first.getString("billno").startsWith("FP"), first.getString("billno"));
        JSONArray entries = first.getJSONArray("entryentity");
        assertEquals(4, entries.size());
        assertEquals("007", entries.getJSONObject(1).getString("detailinvoicetype"));
        assertEquals("2026-12-01~2026-12-31", entries.getJSONObject(3).getString("detailinvoicedate"));
    }

    @Test
    void aSellerWithoutDefaultAccountStopsTheWholeImport() throws Throwable {
        // Reseeds the auth so only S1 has accounts. The save throws an error naming seller two and
        // writes no task at all, not even S1's.
        HostRun host = host().write("bdm_allele_auth", "[{\"id\":71,\"taxno\":\"S1\",\"accounts\":[{\"account\":\"acc1\",\"isdefault\":\"1\",\"enable\":\"1\"}]}]");
        KDBizException noAccount = assertThrows(KDBizException.class, () -> host.call(SERVICE + "saveHistoryImportTaskData", SELLERS,
                "\"1\"", "\"004\"", "\"2\"", "\"\"", "[\"2026-12-01~2026-12-31\"]"));
        assertEquals("销方二默认账号为空，请检查数据", noAccount.getMessage());
        assertEquals(0, host.read("sim_his_inv_data_import").size());
        // A type list of nothing but commas yields no type and is rejected with the "select
        // invoice type" message. It is rejected even though an explicit account "acc" is given.
        KDBizException noType = assertThrows(KDBizException.class, () -> host.call(SERVICE + "saveHistoryImportTaskData", SELLERS,
                "\"1\"", "\",,\"", "\"1\"", "\"acc\"", "[\"2026-12-01~2026-12-31\"]"));
        assertEquals("请选择发票种类", noType.getMessage());
    }

    @Test
    void fileDownloadTasksGetATaskNumberPerEntry() throws Throwable {
        HostRun host = host();
        // With "1" and an explicit account acc9, every seller's task uses acc9 instead of its
        // default. Each entry gets its own detailtaskno, checked here only as differing between
        // the two entries.
        host.call(SERVICE + "saveInvoiceFileDownloadTaskData", SELLERS, "\"2\"", "\"004,007\"", "\"1\"", "\"acc9\"",
                "[\"2026-12-01~2026-12-31\"]");
        JSONArray tasks = host.read("sim_his_inv_data_import");
        assertEquals(2, tasks.size());
        JSONObject task = tasks.getJSONObject(1);
        assertEquals("acc9", task.getString("issueaccount"));
        assertEquals("1", task.getString("importmethod"));
        JSONArray entries = task.getJSONArray("entryentity");
        assertEquals(2, entries.size());
        assertTrue(!entries.getJSONObject(0).getString("detailtaskno").equals(entries.getJSONObject(1).getString("detailtaskno")));
    }
}
