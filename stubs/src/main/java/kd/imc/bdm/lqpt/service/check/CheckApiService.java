/*
 * Stand-in for the tax platform's ("lqpt") invoice check service, reached through the sibling module (neither is
 * available here). The platform's invoices are kept in the store entity "taxplatform_invoice" (fields by the
 * platform's names: fphm, fplx, kprq as yyyyMMdd, xsfnsrsbh, xsfmc, gmfnsrsbh, gmfmc, hjje, hjse, jshj, ...).
 * A check finds the invoice by number: "00" with the invoice as Base64 of gzipped JSON (cyjgxx) when its issue
 * date and total agree with the request, "01" when they do not, "02" when the platform holds no such invoice.
 */
package kd.imc.bdm.lqpt.service.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * The platform's check of one invoice.
 */
public class CheckApiService {

    public JSONObject send(JSONObject request) {
        JSONObject reply = new JSONObject();
        if (StringUtils.isBlank(request.getString("fphm"))) {
            reply.put("errcode", ErrorType.EMPTY_PARAM.getCode());
            reply.put("description", ErrorType.EMPTY_PARAM.getDescription());
            return reply;
        }
        reply.put("errcode", ErrorType.SUCCESS.getCode());
        reply.put("description", ErrorType.SUCCESS.getDescription());
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter("fphm", "=", request.getString("fphm")).toArray());
        JSONObject data = new JSONObject();
        if (invoice == null) {
            data.put("returncode", "02");
            data.put("returnmsg", "查无此票");
        } else if (!invoice.getString("kprq").equals(request.getString("kprq"))
                || invoice.getBigDecimal("jshj").compareTo(DynamicObject.toBigDecimal(request.get("kpje"))) != 0) {
            data.put("returncode", "01");
            data.put("returnmsg", "查验信息不一致");
        } else {
            data.put("returncode", "00");
            data.put("returnmsg", "查验成功");
            data.put("cyjgxx", Base64.getEncoder().encodeToString(gzip(DataStore.toJson(invoice).toJSONString())));
        }
        reply.put("data", data);
        return reply;
    }

    private static byte[] gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
