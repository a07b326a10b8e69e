/*
 * Stand-in for the issuing service of the tax devices and for the device servers, reached through the sibling
 * module (neither is available here). They answer from the devices' invoices, the store entity "device_invoice"
 * (jqbh, fplsh the serial number, fpdm, fphm, kprq, kpzt: "0" issued, "1" failed with kpsbdm and kpsbyy, any
 * other still issuing; sjd the invoice as the device reports it; pdffile its PDF under the data folder):
 * "SimQueryIssueResult" the issue result of a serial number, "SimDownloadPdf" the Base64 of an invoice's PDF by
 * serial number, "BwQueryInvoice" and "LyQueryInvoice" an invoice by device, code and number,
 * "LyQueryByOrderNo" an invoice by serial number.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * Requests to the issuing service and the device servers.
 */
public class RequestUtils {

    public static MsgResponse doRequest(String requestId, String type, JSONArray data) {
        JSONObject request = data.getJSONObject(0);
        boolean byNumber = "BwQueryInvoice".equals(type) || "LyQueryInvoice".equals(type);
        QFilter filter = byNumber ? new QFilter("jqbh", "=", request.getString("jqbh"))
                .and("fpdm", "=", request.getString("invoicecode")).and("fphm", "=", request.getString("invoiceno"))
                : new QFilter("fplsh", "=", request.getString("fplsh"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("device_invoice", filter.toArray());
        MsgResponse response = new MsgResponse();
        boolean known = byNumber || "SimQueryIssueResult".equals(type) || "SimDownloadPdf".equals(type) || "LyQueryByOrderNo".equals(type);
        if (!known || invoice == null) {
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(ResManager.loadKDString("发票不存在", "RequestUtils_0", "imc-bdm-common"));
            return response;
        }
        String answer;
        if ("SimDownloadPdf".equals(type)) {
            answer = invoice.getString("pdffile").isEmpty() ? "" : Base64.getEncoder().encodeToString(read(invoice.getString("pdffile")));
        } else if (byNumber) {
            JSONArray invoices = new JSONArray();
            invoices.add(DataStore.toJson(invoice.getDynamicObject("sjd")));
            answer = invoices.toJSONString();
        } else {
            JSONObject found = new JSONObject();
            for (String field : new String[] {"fplsh", "fpdm", "fphm", "kprq", "kpzt", "kpsbdm", "kpsbyy"}) {
                found.put(field, invoice.getString(field));
            }
            answer = found.toJSONString();
        }
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(answer);
        return response;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(DataStore.get().getFolder().resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
