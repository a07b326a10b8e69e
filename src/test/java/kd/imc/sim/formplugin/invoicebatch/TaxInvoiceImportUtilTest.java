/*
 * Builds a two-sheet XLSX of issued invoices in the temp folder and feeds it to the import
 * utility. The utility reads the header sheet and the detail sheet, joins lines to invoices by
 * code and number or by all-e number, and writes sim_vatinvoice rows. Rows it cannot take are
 * reported in errMap and not written, and an invoice already stored only has its status updated.
 * Other tests register the file as an import batch, refuse the same content twice, and check the
 * size-limit helper.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.imc.sim.testsupport.HostRun;

/** IB1, IB2: an issued-invoice workbook imported into sim_vatinvoice, and registered as an import batch. */
class TaxInvoiceImportUtilTest {

    private static final String UTIL = "kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil#";

    @TempDir
    Path folder;

    /** Three invoices (an all-e one, one with a discount line, one without lines) and one whose code is not numeric. */
    private HostRun host() throws Exception {
        HostRun host = new HostRun(folder).write("bdm_enterprise_baseinfo",
                "[{\"id\":1,\"number\":\"S1\",\"name\":\"销方\",\"org\":{\"id\":2001,\"number\":\"ORG01\",\"name\":\"本组织\"}}]");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet head = book.createSheet("发票基础信息");
            row(head, 0, "序号", "发票代码", "发票号码", "数电票号码", "销方识别号", "销方名称", "购方识别号", "购买方名称",
                    "开票日期", "金额", "税额", "价税合计", "发票票种", "发票状态");
            // Row 1 has no code or number, only the 20-digit all-e number, which the detail
            // sheet's first line repeats to join the two.
            row(head, 1, "1", "", "", "24440000000000000001", "S1", "销方", "B1", "购方", "2026-12-01 10:00:00",
                    "100.00", "13.00", "113.00", "数电发票（普通发票）", "正常");
            row(head, 2, "2", "044001900111", "00000002", "", "S1", "销方", "", "个人", "2026-12-02 10:00:00",
                    "90.00", "11.70", "101.70", "增值税电子普通发票", "已红冲");
            row(head, 3, "3", "044001900111", "00000003", "", "S1", "销方", "B1", "购方", "2026-12-03 10:00:00",
                    "10.00", "1.30", "11.30", "增值税普通发票", "正常");
            // Row 4's code contains letters. Counting the heading row and starting from 1, it is
            // reported at sheet row 5, column 2.
            row(head, 4, "4", "0440019001AB", "00000004", "", "S1", "销方", "B1", "购方", "2026-12-03 10:00:00",
                    "10.00", "1.30", "11.30", "增值税普通发票", "正常");
            Sheet detail = book.createSheet("汇总信息");
            row(detail, 0, "序号", "发票代码", "发票号码", "数电票号码", "税收分类编码", "特定业务类型", "名称", "规格", "单位",
                    "数量", "单价", "金额", "税率", "税额");
            row(detail, 1, "1", "", "", "24440000000000000001", "1090000", "", "服务费", "", "次", "1", "100", "100.00", "13%", "13.00");
            row(detail, 2, "1", "044001900111", "00000002", "", "1090000", "", "钢材", "", "吨", "2", "50", "100.00", "13%", "13.00");
            // A negative line under invoice 2 with no unit, quantity or price. The test expects
            // this line to get rowtype 1 and the line above it rowtype 2.
            row(detail, 3, "2", "044001900111", "00000002", "", "1090000", "", "钢材", "", "", "", "", "-10.00", "13%", "-1.30");
            Files.createDirectories(folder.resolve("import"));
            try (OutputStream out = Files.newOutputStream(folder.resolve("import/tax.xlsx"))) {
                book.write(out);
            }
        }
        return host;
    }

    /**
     * Writes each value as a string cell from column 0 onward, so amounts and dates reach the
     * parser as text.
     */
    private static void row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    @Test
    void workbookFillsInvoicesAndReportsTheOnesItCannotTake() throws Throwable {
        HostRun host = host();
        JSONObject result = (JSONObject) host.call(UTIL + "parseTaxFile", "{\"form\":\"sim_original_bill_import\"}",
                "\"import/tax.xlsx\"", "\"tax.xlsx\"");
        // Four invoice rows are read and two are written: invoice 3 has no detail lines, and
        // invoice 4 has a non-numeric code.
        assertEquals(4, result.getIntValue("total"));
        assertEquals(2, result.getIntValue("success"));
        String errors = result.get("errMap").toString();
        assertTrue(errors.contains("发票:044001900111-00000003=缺少明细行"), errors);
        assertTrue(errors.contains("工作表 发票基础信息第5行2列=发票代码只能是数字"), errors);
        // The parse also opens the import result form.
        assertTrue(host.output().contains("view: form sim_inv_import_result"), host.output());
        JSONArray invoices = host.read("sim_vatinvoice");
        assertEquals(2, invoices.size());
        JSONObject allE = invoices.getJSONObject(0);
        assertEquals("24440000000000000001", allE.getString("invoiceno"));
        assertEquals("10xdp", allE.getString("invoicetype"));
        assertEquals(2001L, allE.getLongValue("orgid"));
        JSONObject red = invoices.getJSONObject(1);
        assertEquals("026", red.getString("invoicetype"));
        assertEquals("3", red.getString("invoicestatus"));
        // The red invoice's buyer has no tax number and is named as an individual, which maps to
        // buyerproperty 1.
        assertEquals("1", red.getString("buyerproperty"));
        JSONArray items = red.getJSONArray("items");
        assertEquals("2", items.getJSONObject(0).getString("rowtype"));
        assertEquals("1", items.getJSONObject(1).getString("rowtype"));
        assertEquals(0, host.read("sim_import_temp").size());
    }

    @Test
    void importOfAnInvoiceAlreadyStoredUpdatesOnlyItsStatus() throws Throwable {
        HostRun host = host();
        // An invoice already stored under the same code, number and seller, with its own buyer
        // name.
        host.write("sim_vatinvoice", "[{\"id\":900,\"invoicecode\":\"044001900111\",\"invoiceno\":\"00000002\",\"salertaxno\":\"S1\","
                + "\"invoicestatus\":\"0\",\"buyername\":\"原购方\",\"billno\":\"B900\"}]");
        // Passing "null" supplies no form. The stored row takes the sheet's status 3 but keeps its
        // buyer name, and the only new row is the all-e invoice, giving two in all.
        host.call(UTIL + "parseTaxFile", "null", "\"import/tax.xlsx\"", "\"tax.xlsx\"");
        JSONObject stored = host.read("sim_vatinvoice").getJSONObject(0);
        assertEquals("3", stored.getString("invoicestatus"));
        assertEquals("原购方", stored.getString("buyername"));
        assertEquals(2, host.read("sim_vatinvoice").size());
    }

    @Test
    void fileIsRegisteredOnceAsAnImportBatch() throws Throwable {
        HostRun host = host();
        host.call(UTIL + "insertDataImport", "\"import/tax.xlsx\"", "\"tax.xlsx\"");
        JSONObject batch = host.read("sim_his_inv_data_import").getJSONObject(0);
        assertEquals("2", batch.getString("importmethod"));
        // The file hash is stored as a 32-character string.
        assertEquals(32, batch.getString("filehash").length());
        assertEquals(batch.getString("billno"), host.read("bos_attachment").getJSONObject(0).getString("uid"));
        // Registering the same file under another name is refused with a message naming the first
        // batch, so a duplicate is found by content, not by file name.
        KDBizException again = assertThrows(KDBizException.class,
                () -> host.call(UTIL + "insertDataImport", "\"import/tax.xlsx\"", "\"again.xlsx\""));
        assertTrue(again.getMessage().contains(batch.getString("billno")));
    }

    @Test
    void fileOverTheSizeLimitIsRefused() throws Throwable {
        HostRun host = host();
        String helper = "kd.imc.sim.formplugin.invoicebatch.TaxInvoiceParseHelper#checkFileSize";
        // The second argument is the limit in megabytes. With 1, the whole file comes back as
        // bytes; with 0, this non-empty file exceeds the limit.
        assertEquals(Files.size(folder.resolve("import/tax.xlsx")), ((byte[]) host.call(helper, "\"import/tax.xlsx\"", "1")).length);
        KDException tooLarge = assertThrows(KDException.class, () -> host.call(helper, "\"import/tax.xlsx\"", "0"));
        assertEquals("文件大小超过最大文件(0MB)限制", tooLarge.getMessage());
    }
}
