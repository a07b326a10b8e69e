/*
 * Supports layout files of fully electronic invoices: one method reads a stream into bytes, the
 * other queues an invoice's file URLs for download by saving a new sim_allele_file_record row.
 */
package kd.imc.sim.common.helper.allele;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 数电发票版式文件处理
 */
public class AllEleInvoiceFileHelper {

    /**
     * Reads the stream to its end without closing it, so the caller still owns and must close the
     * stream.
     */
    public static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }

    /**
     * 登记发票的版式文件（ofd、pdf、xml）待下载记录（sim_allele_file_record）
     *
     * @param invoice 开具成功的发票
     * @param source  文件来源：rpa、virtual
     */
    public static void addFileRecord(DynamicObject invoice, String source) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_allele_file_record");
        record.set("invoiceid", invoice.getPkValue());
        record.set("invoiceno", invoice.getString("invoiceno"));
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("source", source);
        // The three URLs are copied from the invoice as they are, so blank URLs are stored as
        // blank.
        record.set("ofdurl", invoice.getString("fileurl"));
        record.set("pdfurl", invoice.getString("pdffileurl"));
        record.set("xmlurl", invoice.getString("xmlfileurl"));
        // Every new record starts in download status 0, and each call adds a new row even for an
        // invoice already recorded.
        record.set("downloadstatus", "0");
        record.set("createtime", new Date());
        ImcSaveServiceHelper.save(record);
    }
}
