/*
 * Stand-in for the device servers and the issuing service reached through the sibling module (neither is
 * available here). They answer from the devices' invoices, the store entity "device_invoice" (see
 * ComponentServiceHelper; pdffile a file under the data folder): "SimDownloadPdf" the Base64 of an invoice's PDF
 * by serial number, "BwQueryInvoice" and "LyQueryInvoice" an invoice by device, code and number, "LyQueryByOrderNo"
 * an invoice by serial number.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

public class RequestUtils {

    public static MsgResponse doRequest(String requestId, String type, JSONArray data) {
        JSONObject request = data.getJSONObject(0);
        QFilter filter = "BwQueryInvoice".equals(type) || "LyQueryInvoice".equals(type)
                ? new QFilter("jqbh", "=", request.getString("jqbh")).and("fpdm", "=", request.getString("invoicecode"))
                        .and("fphm", "=", request.getString("invoiceno"))
                : new QFilter("fplsh", "=", request.getString("fplsh"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("device_invoice", filter.toArray());
        if (invoice == null) {
            return new MsgResponse(ErrorType.FAIL.getCode(), "发票不存在", null);
        }
        String answer;
        if ("SimDownloadPdf".equals(type)) {
            answer = invoice.getString("pdffile").isEmpty() ? "" : Base64.getEncoder().encodeToString(read(invoice.getString("pdffile")));
        } else if ("LyQueryByOrderNo".equals(type)) {
            JSONObject found = new JSONObject();
            found.put("fplsh", invoice.getString("fplsh"));
            found.put("fpdm", invoice.getString("fpdm"));
            found.put("fphm", invoice.getString("fphm"));
            answer = found.toJSONString();
        } else {
            JSONArray invoices = new JSONArray();
            invoices.add(DataStore.toJson(invoice.getDynamicObject("sjd")));
            answer = invoices.toJSONString();
        }
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getDescription(), answer);
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(DataStore.get().getFolder().resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
