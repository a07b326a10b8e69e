/*
 * Imports a tax-bureau Excel workbook in batches through the sim_import_temp table and reads it
 * back a page at a time. parseTaxFile copies the attachment to a local temp file and deletes any
 * earlier rows of the batch. It then SAX-parses each sheet whose name marks it as INVOICE or
 * DETAIL, handing rows to TaxInvoiceSheetHandler with a column config cached per sheet type.
 * queryTempData reads up to 200 INVOICE rows of a batch plus the DETAIL rows sharing their
 * rowkeys, turning each stored data_tag JSON into RowValue and CellValue objects and collecting
 * cell errors. The rowkeys it returns are what deleteTempData needs to remove that page for both
 * data types.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.CellValue;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.sim.formplugin.invoicebatch.model.TaxInvoiceSheetHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TaxInvoiceParseHelper {


    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceParseHelper.class);

    /**
     * 流式解析excel文件，分批写入临时表
     * @param batchNo 批次号
     * @param filepath 文件路径
     * @param maxMb 文件大小MB
     * @throws Exception
     */
    public void parseTaxFile(String batchNo, String filepath, int maxMb)throws Exception{
        // The temp file is deleted in the finally block even when parsing fails, and a failed
        // delete is ignored.
        File tempFile = null;
        long start = System.currentTimeMillis();
        try {
            tempFile = createTempFile(filepath, batchNo);
            try (OPCPackage pkg = OPCPackage.open(tempFile)){
                XSSFReader r = new XSSFReader(pkg);
                SharedStrings sst = r.getSharedStringsTable();
                StylesTable styles = r.getStylesTable();
                XSSFReader.SheetIterator sheetsData = (XSSFReader.SheetIterator) r.getSheetsData();
                //清理该批次临时表数据
                QFilter qfilter = new QFilter("batchno", "=", batchNo);
                // Clears rows left from an earlier run of the same batch before any sheet is
                // parsed.
                DeleteServiceHelper.delete("sim_import_temp", qfilter.toArray());

                // Caches column configs by sheet type, so several sheets of one type load the
                // template only once.
                Map<String, Map<Integer, FileField>> configMap = new HashMap<>(2);
                while (sheetsData.hasNext()) {
                    InputStream sheetIn = sheetsData.next();
                    InputSource sheetSource = new InputSource(sheetIn);
                    String sheetName = sheetsData.getSheetName();
                    // Sheets whose name holds neither keyword are skipped.
                    String sheetType =getSheetType(sheetsData.getSheetName());
                    if (null != sheetType) {
                        Map<Integer, FileField> config = getConfig(sheetType, configMap);

                        TaxInvoiceSheetHandler sheetHandler = new TaxInvoiceSheetHandler(sheetType, sheetName, batchNo,config);
                        // Passing false makes the handler report formula results rather than
                        // formula text.
                        XSSFSheetXMLHandler xssfSheetHandler = new XSSFSheetXMLHandler(styles,sst, sheetHandler,false);
                        // parser设置-解决xxe注入漏洞
                        XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                        parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        parser.setContentHandler(xssfSheetHandler);
                        //分批读取excel，写入数据库。
                        parser.parse(sheetSource);
                        sheetIn.close();
                    }
                }
                // Logs the elapsed milliseconds since the method started.
                LOGGER.info("销项税局文件导入，总耗时:{}", (System.currentTimeMillis() - start));
            }
        } finally {
            // 删除缓存
            if(null != tempFile){
                try {
                    Files.delete(tempFile.toPath());
                }catch (IOException ioException){
                    //ignore
                }
            }
        }
    }

    /**
     * Copies the attachment into a local file because OPCPackage.open reads from a File;
     * File.createTempFile throws IllegalArgumentException when the prefix, here the batch number,
     * is shorter than three characters.
     */
    private File createTempFile(String filepath, String temFileName)throws IOException {
        File tempFile = null;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try(InputStream inputStream = service.getInputStream(filepath)){
            tempFile = File.createTempFile(temFileName, "xlsx");
            FileUtils.copyInputStreamToFile(inputStream, tempFile);
        }
        return tempFile;
    }

    /**
     * 校验文件大小
     * @param path 文件路径
     * @param maxMb 最大允许的文件大小，MB
     * @return  文件内容字节
     */
    public byte[] checkFileSize(String path, int maxMb) {
        byte[] bs;
        // The limit is counted in bytes, e.g. maxMb 10 gives 10485760; a maxMb of 2048 or more
        // overflows int.
        int maxbyte = maxMb * 1024 * 1024;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (
                InputStream inputStream = service.getInputStream(path)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int len = 0;
                int total = 0;
                // Reads the whole file into memory, throwing KDException as soon as the running
                // total passes the limit rather than after the full read; an IOException makes the
                // method return null.
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    total += len;
                    if (total > maxbyte) {
                        throw new KDException(String.format(
                                ResManager.loadKDString("文件大小超过最大文件(%1$sMB)限制",
                                "TaxInvoiceParseHelper_1", "imc-sim-service", new Object[0]), maxMb));
                    }
                }
                bs = bos.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
        return bs;
    }
    /**
     * 查询数据临时表
     * @param dataMap
     * @param errMap
     * @param batchNo
     * @return 查询到的数据rowkey数据
     */
    public List<String> queryTempData(Map<String, List<RowValue>> dataMap, Map<String, String> errMap, String batchNo) {

        // Page size, i.e. at most 200 INVOICE rows per call.
        int pageNo = 200;

        List<String> rowKeyList = new ArrayList<>(pageNo);
        List<RowValue> listRwoValue = new ArrayList<>(pageNo);
        // The INVOICE query has no ordering and is capped at pageNo rows.
        DynamicObjectCollection collect = queryInvoice(batchNo, pageNo);
        for (DynamicObject obj : collect) {//主单
            rowKeyList.add(obj.getString("rowkey"));
            listRwoValue.add(createRowValue(obj, errMap));
        }
        // Each call replaces the INVOICE and DETAIL lists in dataMap.
        dataMap.put("INVOICE", listRwoValue);


        List<RowValue> detailRwoValue = new ArrayList<>(pageNo);
        // Details are fetched only for the rowkeys of this page.
        DynamicObjectCollection detailList = queryDetail(batchNo, rowKeyList);
        for (DynamicObject obj : detailList) {//明细
            detailRwoValue.add(createRowValue(obj, errMap));
        }
        dataMap.put("DETAIL", detailRwoValue);
        return rowKeyList;
    }

    /**
     * 删除临时数据
     * @param batchNo
     * @param rowKeyList
     */
    public void deleteTempData(String batchNo, List<String> rowKeyList) {
        // No datatype filter is used, so both INVOICE and DETAIL rows of the page are removed.
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter1 = new QFilter("rowkey", "in", rowKeyList);
        DeleteServiceHelper.delete("sim_import_temp", new QFilter[]{filter2,filter1});
    }
    /**
     * 创建sheet的一行数据
     * @param obj
     * @param errMap
     * @return
     */
    private RowValue createRowValue(DynamicObject obj, Map<String, String> errMap) {
        List<CellValue> cellList = new ArrayList<>(32);
        RowValue rowValue = new RowValue();
        rowValue.setRowIndex(obj.getInt("rowid"));
        rowValue.setSheetName(obj.getString("sheetname"));
        // 解析单元格数据
        JSONArray array = JSONArray.parseArray(obj.getString("data_tag"));
        for(int i = 0; i < array.size(); i ++){
            JSONObject cell = array.getJSONObject(i);
            CellValue cellValue = new CellValue(rowValue.getRowIndex(), cell.getIntValue("i"), cell.getString("v"));
            cellValue.setFieldCode(cell.getString("k"));
            cellValue.setFieldName(cell.getString("n"));
            cellList.add(cellValue);
            // 校验不通过的单元格
            if("0".equals(cell.getString("s"))){
                rowValue.setRight(false);
                errMap.put(String.format(
                        ResManager.loadKDString("工作表 %1$s第%2$s行%3$s列",
                                "TaxInvoiceParseHelper_0", "imc-sim-service", new Object[0]),
                        rowValue.getSheetName() , rowValue.getRowIndex() + 1, cellValue.getCellIndex() + 1), cell.getString("m"));
            }
        }

        rowValue.setCellList(cellList);
        return rowValue;
    }
    /**
     * 查询批次的主单
     * @param batchNo
     * @param pageNo
     * @return
     */
    private DynamicObjectCollection queryInvoice(String batchNo, int pageNo) {
        QFilter filter1 = new QFilter("datatype", "=", "INVOICE");
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_import_temp",  "id,rowid,rowkey,status,sheetname,errormsg,data_tag",
                new QFilter[]{filter1, filter2}, "", pageNo);
        return collect;
    }

    /**
     * 查询批次的明细
     * @param batchNo
     * @param invoiceList
     * @return
     */

    private DynamicObjectCollection queryDetail(String batchNo, List<String> invoiceList) {
        QFilter filter1 = new QFilter("datatype", "=", "DETAIL");
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter3 = new QFilter("rowkey", "in", invoiceList);
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_import_temp",  "id,rowid,rowkey,status,sheetname,errormsg,data_tag",
                new QFilter[]{filter1, filter2, filter3}, "rowkey,rowid");
        return  collect;

    }
    /**
     * 获取sheet类型对应的字段配置
     *
     * @param sheetType
     * @param configMap
     * @return
     */
    private Map<Integer, FileField> getConfig(String sheetType, Map<String, Map<Integer, FileField>> configMap) {
        // Loads TaxInvoice_<type>.json, e.g. TaxInvoice_DETAIL.json, and re-keys each field from
        // its 1-based colIndex to the 0-based cell index.
        if(configMap.get(sheetType) == null) {
            List<FileField> fileFieldList = ExcelHelper.readTemplate("excel_templates",
                    "TaxInvoice_" + sheetType + ".json");
            Map<Integer, FileField> fileFieldMap = new HashMap<>(fileFieldList.size());
            fileFieldList.forEach(fileField -> fileFieldMap.put(fileField.getColIndex() - 1, fileField));
            configMap.put(sheetType, fileFieldMap);
            return fileFieldMap;
        }
        return configMap.get(sheetType);
    }

    /**
     * 获取sheet的类型
     *
     * @param sheetName sheet的名称
     * @return sheet类型 INVOICE为基础信息 DETAIL为汇总类型
     */
    private String getSheetType(String sheetName) {
        // The summary keyword is checked first, so a name holding both keywords is treated as
        // DETAIL.
        if (sheetName.indexOf("汇总") >= 0) {
            return "DETAIL";
        } else if (sheetName.indexOf("基础") >= 0) {
            return "INVOICE";
        }
        return null;
    }
}
