/*
 * Checks that the external-system data handler sends each bill-center call to the class that the
 * class-mapping data names for the system code. The host run is seeded with the billcenter data
 * set. One request for system OPERA goes through the data fetch and the QR-code paths. Three push
 * methods then run in one host call, and what they send is read back from the frontsys_received
 * store. A system code with no mapping must fail with business error 1002.
 */
package kd.imc.sim.billcenter.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.testsupport.HostRun;

/** BC5: bill-center calls routed to the class that the class-mapping config names for the system. */
class ExternalSystemDataHandlerTest {

    private static final String HANDLER = "kd.imc.sim.billcenter.sys.ExternalSystemDataHandler#";

    /**
     * The paramContent value is itself JSON carried as an escaped string, so the handler receives
     * a string to parse, not a nested object.
     */
    private static final String REQUEST = "{\"systemCode\":\"OPERA\",\"opType\":\"payStatus\",\"paramContent\":\"{\\\"billNo\\\":\\\"F001\\\"}\"}";

    @TempDir
    Path folder;

    @Test
    void eachCallReachesTheConfiguredSystem() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        // The result is a list of BillVo, so the buyer name comes from the bill built by the class
        // mapped to OPERA.
        List<?> bills = (List<?>) host.call(HANDLER + "getExternalSystemData", REQUEST);
        assertEquals("Acme Ltd", ((BillVo) bills.get(0)).getBuyerName());
        assertEquals("https://front.test/qr/F001", host.call(HANDLER + "dealGetQrCodeMethod", REQUEST));

        // Each "--" starts another call in the same host run, and a leading "#" names another
        // method of the handler. The invoice-status call takes an entity reference and a separate
        // JSON payload.
        host.call(HANDLER + "dealPushCallBackStatusToFrontSystem", REQUEST, "--", "#dealPushApprovalResultMethod", REQUEST,
                "--", "#dealUpdateOpenInvoiceStatus", "{\"entity\":\"sim_vatinvoice\",\"systemsource\":\"OPERA\"}",
                "{\"systemSource\":\"OPERA\",\"billNo\":\"F001\",\"invoiceNum\":\"9\"}");
        // Everything the three push calls send lands in this store, so three records are expected.
        // The third holds its payload in content as a JSON string, which is why it is parsed again
        // before invoiceNum is read.
        JSONArray sent = host.read("frontsys_received");
        assertEquals(3, sent.size());
        assertEquals("payStatus", sent.getJSONObject(1).getString("optype"));
        assertEquals("invoiceStatus", sent.getJSONObject(2).getString("operate"));
        assertEquals("9", JSONObject.parseObject(sent.getJSONObject(2).getString("content")).getString("invoiceNum"));

        // NOPE has no class mapping, so the call fails with business error code 1002.
        KDBizException missing = assertThrows(KDBizException.class,
                () -> host.call(HANDLER + "getExternalSystemData", "{\"systemCode\":\"NOPE\"}"));
        assertEquals("1002", missing.getErrorCode().getCode());
    }
}
