/*
 * Tests the invoice-query list control on the "issuing" data set plus two generated one-page PDFs.
 * Each action takes a selection and is checked through the first view's records: opened dialogs
 * with their parameters and callback keys, download URLs, tips and errors. Downloads use the
 * invoice's own file or an address fetched and then stored. Prints check paper, list or electronic
 * type, and electronic PDFs are merged into one preview. Invalidation accepts only the statuses
 * its tip names and asks for confirmation when a confirmed receivable exists. Callbacks log and
 * write amounts back, or go through the bill-center data.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.sim.testsupport.HostRun;

/** IC4 to IC8: the invoice-query list's dialogs, downloads, prints, invalidation check and callbacks. */
class InvoiceQueryControlTest {

    private static final String CONTROL = "kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl#";

    @TempDir
    Path folder;

    private static String list(long... ids) {
        return HostRun.list("sim_vatinvoice", ids);
    }

    private List<String> records(HostRun host) {
        return host.outcome().getViews().get(0).getRecords();
    }

    private static JSONObject byId(JSONArray records, long id) {
        return records.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    /** Two one-page PDFs as the invoices' files. */
    private HostRun host() throws Exception {
        HostRun host = new HostRun(folder).copy("issuing");
        Files.createDirectories(folder.resolve("files"));
        for (String name : new String[] {"706", "707"}) {
            try (PDDocument pdf = new PDDocument()) {
                pdf.addPage(new PDPage());
                pdf.save(folder.resolve("files/" + name + ".pdf").toFile());
            }
        }
        return host;
    }

    @Test
    void listDialogsOpenWithTheSelectedInvoices() throws Throwable {
        HostRun host = host().write("imc_config", "[{\"id\":33,\"type\":\"SendWithoutHttp\",\"key\":\"SendWithoutHttp\",\"value\":\"1\"}]");
        // One call chains six list actions, each opening one form, so records 0 to 5 follow the
        // chain order. invoiceStSync also takes a parameter object with batch B1, and
        // showInvoiceView takes the row key.
        host.call(CONTROL + "reSend", list(706), "--", "#export", list(), "--", "#invoiceImport", list(), "--", "#invoicesync", list(),
                "--", "#invoiceStSync", list(), "{\"batch\":\"B1\"}", "--", "#showInvoiceView", list(), "{\"entity\":\"sim_vatinvoice\",\"id\":706}");
        List<String> records = records(host);
        assertEquals("form sim_message_resend {\"pks\":706} callback msg_resend", records.get(0));
        assertTrue(records.get(1).startsWith("form sim_export_invoice_dialog ") && records.get(1).contains("\"keys\":[706]"), records.get(1));
        assertEquals("form sim_invoice_import {} callback invoice_import", records.get(2));
        assertEquals("form sim_sync_invoice_dialog {} callback sync_invoice_dialog", records.get(3));
        assertEquals("form sim_sync_invoice_st_popup {\"batch\":\"B1\"} callback sync_invoice_st_popup", records.get(4));
        assertEquals("form sim_invoice_show {\"id\":706} callback null", records.get(5));
        // Invoice 708 is not an electronic invoice, so resend is refused with a tip.
        host.call(CONTROL + "reSend", list(708));
        assertEquals("tip: 请选择发票种类为'电子发票'的数据行进行重发操作", records(host).get(0));
    }

    @Test
    void filesAreDownloadedFromTheInvoiceOrTheAddressThePlatformGives() throws Throwable {
        HostRun host = host();
        // Invoice 706 has its own file, so download returns true, serves the file as
        // tempfile/00000706.pdf, and sets downloadflag to 2.
        assertEquals(true, host.call(CONTROL + "download", list(706)));
        assertEquals("url: tempfile/00000706.pdf", records(host).get(0));
        assertEquals("2", byId(host.read("sim_vatinvoice"), 706).getString("downloadflag"));
        // For 707, download returns false and opens the file-type chooser. downloadAllEleFile with
        // "pdf" then stores files/707.pdf as pdffileurl and serves a copy of the same size.
        assertEquals(false, host.call(CONTROL + "download", list(707)));
        assertEquals("form sim_choose_invoice_type {} callback sim_choose_invoice_type", records(host).get(0));
        host.call(CONTROL + "downloadAllEleFile", list(707), "\"pdf\"");
        assertEquals("url: tempfile/24440000000000000707.pdf", records(host).get(0));
        assertEquals("files/707.pdf", byId(host.read("sim_vatinvoice"), 707).getString("pdffileurl"));
        assertEquals(Files.size(folder.resolve("files/707.pdf")), Files.size(folder.resolve("tempfile/24440000000000000707.pdf")));
        host.call(CONTROL + "download", list(708));
        // Invoice 708 has no file yet, so the error names its number.
        assertEquals("error: 发票号码:00000708,还未生成发票文件，请稍候下载", records(host).get(0));
        KDBizException unknown = assertThrows(KDBizException.class,
                () -> host.call(CONTROL + "queryUrl", "{\"entity\":\"sim_vatinvoice\",\"id\":706}", "2"));
        assertEquals("发票：00000706未查询到pdf地址", unknown.getMessage());
    }

    @Test
    void printsCheckTheSelectionAndMergeTheElectronicFiles() throws Throwable {
        // Gives 706 a PDF through a device record, and gives 707 a stored pdffileurl and ofdstatus
        // 1.
        HostRun host = host().write("device_invoice", "[{\"id\":42,\"jqbh\":\"JQ01\",\"fplsh\":\"O706\",\"fpdm\":\"044001900111\","
                + "\"fphm\":\"00000706\",\"pdffile\":\"files/706.pdf\"}]");
        host.write("sim_vatinvoice", host.read("sim_vatinvoice").toJSONString().replace("\"invoiceno\":\"24440000000000000707\"",
                "\"invoiceno\":\"24440000000000000707\",\"pdffileurl\":\"files/707.pdf\",\"ofdstatus\":\"1\""));
        // invPrint opens the select form for paper invoices 708 and 709 with type 1; electronic
        // invoice 706 is refused.
        host.call(CONTROL + "invPrint", list(708, 709), "\"1\"");
        String print = records(host).get(0);
        assertTrue(print.startsWith("form sim_labelape_print_select ") && print.contains("\"keys\":[708,709]") && print.contains("\"type\":\"1\""), print);
        host.call(CONTROL + "invPrint", list(706), "\"1\"");
        assertEquals("tip: 只能对纸质发票进行打印操作，请重新选择", records(host).get(0));
        // listPrint on 708 opens the print form with type 2. Invoice 709 is not a list invoice and
        // is refused.
        host.call(CONTROL + "listPrint", list(708), "\"0\"");
        String listPrint = records(host).get(0);
        assertTrue(listPrint.startsWith("form sim_labelape_print ") && listPrint.contains("\"keys\":[708]") && listPrint.contains("\"type\":\"2\""), listPrint);
        host.call(CONTROL + "listPrint", list(709), "\"0\"");
        assertEquals("tip: 选择数据中存在非清单发票，请重新选择", records(host).get(0));
        // elecPrint writes one merged file under invoice/elecInvoicePrint and returns its preview
        // URL; it has one page from each source PDF.
        host.call(CONTROL + "elecPrint", list(706, 707));
        String url = records(host).get(0);
        assertTrue(url.startsWith("url: http://localhost/attachment/preview.do?path=invoice/elecInvoicePrint/张三_preview.pdf&kd_cs_ticket="), url);
        try (PDDocument merged = org.apache.pdfbox.Loader.loadPDF(folder.resolve("invoice/elecInvoicePrint/张三_preview.pdf").toFile())) {
            assertEquals(2, merged.getNumberOfPages());
        }
    }

    @Test
    void invalidationTakesThisMonthsNormalPaperInvoices() throws Throwable {
        // Issue time is set to now, so both invoices fall in the current month.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String invoice = "{\"id\":%d,\"billno\":\"A%d\",\"orderno\":\"OA%d\",\"invoicetype\":\"004\",\"invoicestatus\":\"%s\",\"billstatus\":\"C\","
                + "\"issuestatus\":\"0\",\"issuetime\":\"" + now + "\",\"invoiceno\":\"0000%d\",\"salertaxno\":\"S1\",\"jqbh\":\"JQ01\","
                + "\"buyertype\":\"2\",\"orgid\":{\"id\":2001,\"number\":\"ORG01\",\"name\":\"本组织\"}}";
        // Both invoices use paper type 004 and differ only in invoicestatus: 721 has 0 and is
        // accepted, 722 has 2 and is refused.
        HostRun host = host().write("sim_vatinvoice", "[" + String.format(invoice, 721, 721, 721, "0", 721) + ","
                + String.format(invoice, 722, 722, 722, "2", 722) + "]");
        host.call(CONTROL + "listAbolish", list(721));
        assertEquals("form sim_inv_prev_abolish {\"keys\":[721]} callback msg_inv_abolish", records(host).get(0));
        host.call(CONTROL + "listAbolish", list(722));
        assertEquals("tip: 只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择", records(host).get(0));
        // A confirmed receivable pointing at 721 turns invalidation into a confirm about
        // cancelling or reddening it.
        host.write("ar_finarbill", "[{\"id\":96,\"invoiceid\":721,\"billstatus\":\"C\"}]");
        host.call(CONTROL + "listAbolish", list(721));
        assertTrue(records(host).get(0).startsWith("confirm cancelOrRedArInvoice: 开票申请单已确认应收"), records(host).get(0));
    }

    @Test
    void callbackReachesTheSourceSystemAndWritesTheIssuedAmountBack() throws Throwable {
        HostRun host = host().write("sim_bill_inv_relation", "[{\"id\":95,\"sbillid\":601,\"sdetailid\":6011,\"tbillid\":706,\"amount\":100}]")
                .write("sim_original_bill", "[{\"id\":601,\"billno\":\"OB601\",\"sim_original_bill_item\":[{\"id\":6011,\"amount\":100}]}]");
        host.call(CONTROL + "callback", list(706));
        assertEquals("success: 已触发回调，请稍后查看回调结果。发票云》系统管理》发票回推日志", records(host).get(0));
        // The callback is logged with source ERP1 and type invoice.open, and 100 is written to the
        // bill's and the line's issuedamount.
        JSONObject log = host.read("callback_log").getJSONObject(0);
        assertEquals("ERP1", log.getString("systemsource"));
        assertEquals("invoice.open", log.getString("businesstype"));
        JSONObject bill = host.read("sim_original_bill").getJSONObject(0);
        assertEquals(0, bill.getBigDecimal("issuedamount").compareTo(new java.math.BigDecimal(100)));
        assertEquals(0, bill.getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("issuedamount")
                .compareTo(new java.math.BigDecimal(100)));
        host.call(CONTROL + "callback", list(706));
        // A second callback still leaves 100, so the write-back does not add up across repeated
        // calls.
        assertEquals(0, host.read("sim_original_bill").getJSONObject(0).getBigDecimal("issuedamount").compareTo(new java.math.BigDecimal(100)));
    }

    @Test
    void billCenterInvoicesAreCalledBackThroughTheBillCenterService() throws Throwable {
        HostRun host = new HostRun(folder).copy("billcenter");
        JSONArray invoices = host.read("sim_vatinvoice");
        invoices.getJSONObject(0).put("systemsource", "BILL_CENTER");
        host.write("sim_vatinvoice", invoices.toJSONString());
        // With source BILL_CENTER, the callback sets the bill-center record's invoice_status to 1
        // and writes no callback_log row.
        host.call(CONTROL + "callback", list(500));
        assertEquals("1", host.read("sim_isomerism_bill_data").getJSONObject(0).getString("invoice_status"));
        assertEquals(0, host.read("callback_log").size());
    }
}
