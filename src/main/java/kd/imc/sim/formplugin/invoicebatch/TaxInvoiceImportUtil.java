/*
 * Imports sales tax-control invoice spreadsheets into VAT invoice records, and separately
 * registers an uploaded file as a batch-import record. parseTaxFile has TaxInvoiceParseHelper
 * stage the INVOICE and DETAIL sheets as temp data under an MD5 of the file path. dealTempData
 * then drains that data chunk by chunk: rows become field maps, detail rows are joined to their
 * invoice by invoice key, fullValue fills defaults and validates, save inserts or updates
 * invoices, and the processed temp rows are deleted. The org cache, the set of invoice type codes,
 * the last billno batch and index, and the validation message set live on the instance and carry
 * over between calls.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.MD5Util;
import kd.imc.sim.formplugin.issuing.dataimport.HistoryInvoiceDataImportService;

/**
 * 处理 sim_original_bill_import 销项税控信息
 */
public class TaxInvoiceImportUtil {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceImportUtil.class);
    /**
     * 发票的sheet名称
     */
    private String INVOICE_SHEET = "INVOICE";
    /**
     * 明细的sheet名称
     */
    private String DETAIL_SHEET = "DETAIL";

    /**
     * Fields copied onto an already stored invoice when the same invoice is imported again; a
     * field is copied only when the imported value is non-null.
     */
    private String[] UPDATE_FIELD = {"invoicetype", "invoicestatus", "issuetime"};

    /**
     * Lazily created cache from seller tax number to org id for the life of this instance; a
     * failed lookup is cached as 0 so it is not retried.
     */
    private Map<String, Long> orgMap = null;

    /**
     * Collects the type code chosen for every invoice passed to setInvoiceType, across all files
     * this instance handles; invoices later rejected for missing details are still counted.
     */
    private Set<String> invoiceTypeSet = new HashSet<>(8);

    /**
     * Last billno batch and index used by this instance, so later calls continue the sequence.
     */
    private long lastBillBatch = 0L;

    /**
     * Holds the per-batch index, 0 to 999; written together with lastBillBatch only at the end of
     * fullValue.
     */
    private int lastBillIndex = 0;

    /**
     * Validation messages of the file being processed, shared by all its temp-data batches.
     */
    private Set<String> checkErrorSet = new HashSet<>(16);

    /**
     * 插入到数据到文件批量导入界面
     */
    public void insertDataImport(String path, String fileName) {

        /*
         * 获取文件hash
         */
        JSONObject fileInfo = getFileHashByUrl(path);

        /*
         * 判断是否已经上传此文件
         */
        QFilter filter1 = new QFilter("filehash", "=", fileInfo.getString("fileHash"));
        // Only records with data type "1" and execution status "0" or "2" count as duplicates, so
        // an identical file can be uploaded again once its earlier record has any other status.
        QFilter filter2 = new QFilter("datatype", "=", "1");
        QFilter filter3 = new QFilter("executionstatus", "in", new String[]{"0", "2"});
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_his_inv_data_import", "id,billno",
                new QFilter[] { filter1, filter2, filter3 });

        // Any match blocks the upload; the message reports the bill number of the first match
        // only.
        if (collect != null && collect.size() > 0) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("已经上传了相同的文件，批次号%1$s，请检查", "TaxInvoiceImportUtil_8", "imc-sim-service",
                                    new Object[0]),
                            collect.get(0).getString("billno")));
        }

        /*
         * 创建单据
         */
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        HistoryInvoiceDataImportService.setBaseData(dynamicObject,
                "1",
                "",
                "2",
                null);
        dynamicObject.set("filehash", fileInfo.getString("fileHash"));

        // The record is saved before the attachment upload, which is bound to this record's
        // primary key value.
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

        /** 添加附件 **/
        List<Map<String, Object>> attachmentDataList = new ArrayList<>(1);
        Map<String, Object> map = new HashMap<>();
        map.put("name", fileName);
        map.put("size", fileInfo.getLong("size"));
        map.put("url", path);
        map.put("uploadTime", new Date());
        map.put("entityNum", "sim_his_inv_data_import");
        map.put("createtime", new Date());
        // The attachment uid reuses the record's bill number, tying the uploaded file to its
        // import record.
        map.put("uid", dynamicObject.getString("billno"));
        attachmentDataList.add(map);
        AttachmentServiceHelper.upload("sim_his_inv_data_import", dynamicObject.getPkValue(), "attachmentpanel",
                attachmentDataList);

    }

    /**
     * 计算excel hash值
     * 
     * @Param: [path]
     * @return: com.alibaba.fastjson.JSONObject
     */
    private JSONObject getFileHashByUrl(String path) {
        // Passing null selects the "_task" size limit, so hashing always uses the background-task
        // limit rather than the page limit.
        int maxMb = getMaxMb(null);
        int maxbyte = maxMb * 1024 * 1024;
        JSONObject file = new JSONObject();
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(path)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                byte[] buffer = new byte[1024];
                int len = 0;
                int total = 0;
                // Reads in 1024-byte chunks and keeps the whole file in memory, because the hash
                // is taken over the full byte array.
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    total += len;
                    // The limit is checked after each chunk, so reading stops as soon as the
                    // running total passes it; for an 8 MB limit, any file larger than 8388608
                    // bytes fails. This KDException is not an IOException and reaches the caller
                    // unchanged.
                    if (total > maxbyte) {
                        throw new KDException(String.format(
                                ResManager.loadKDString("文件大小超过最大文件(%1$sMB)限制", "TaxInvoiceParseHelper_1",
                                        "imc-sim-service", new Object[0]),
                                maxMb));
                    }
                }
                bos.flush();
                // The hash is the MD5 hex of the exact bytes, so an identical file at a different
                // path gives the same hash; size is the byte count actually read.
                file.put("fileHash", MD5Util.md5Hex(bos.toByteArray()));
                file.put("size", total);
            }
        } catch (IOException e) {
            LOGGER.error("文件处理失败", e);
            // An I/O failure is logged with its cause and rethrown as a business exception that
            // carries only the request trace id.
            throw new KDBizException(String.format(
                ResManager.loadKDString("文件处理失败,请求id:%1$s", "TaxInvoiceImportUtil_0", "imc-sim-service", new Object[0]),
                RequestContext.get().getTraceId()));
        }
        return file;
    }

    /**
     * 解析税控表格
     * 
     * @param formPlugin
     * @param filepath
     * @param fileName
     * @return com.alibaba.fastjson.JSONObject
     */
    public JSONObject parseTaxFile(AbstractFormPlugin formPlugin, String filepath, String fileName) {
        LOGGER.info("销项税控文件导入，开始:{}", fileName);
        JSONObject result = new JSONObject();
        try {
            int maxmb = getMaxMb(formPlugin);
            // The batch number is derived from the path, not the content, so parsing the same path
            // twice reuses the same temp-data batch key.
            String batchNo = MD5.md5Hex(filepath);
            TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
            helper.parseTaxFile(batchNo, filepath, maxmb);
            // Parsing must finish before this call, because dealTempData reads only what the
            // helper has staged under the batch number.
            result = dealTempData(batchNo);
            if (formPlugin != null) {
                int total = result.getIntValue("total");
                int success = result.getIntValue("success");
                Map<String, String> errMap = (Map<String, String>)result.get("errMap");
                //总条数大于成功条数就弹出处理结果界面
                if (success < total) {
                    // Arguments are passed in parameter order, so "sim_inv_import_result" is the
                    // dialog form id and "sim_original_bill_import" is the callback key.
                    showErrorResult(total, success, errMap, formPlugin, "sim_original_bill_import", "sim_inv_import_result");
                } else {
                    formPlugin.getView()
                        .showSuccessNotification(ResManager.loadKDString("处理成功", "TaxInvoiceImportUtil_1",
                            "imc-sim-service", new Object[0]));
                }
            }
        } catch (KDException e) {
            // With a form plugin, errors go to the page; without one, as in a background task,
            // they are put into the returned errMap, so callers must read the result.
            if (formPlugin != null) {
                formPlugin.getView().showErrorNotification(e.getMessage());
            } else {
                addErrMap(result, e.getMessage());
            }
        } catch (Exception e) {
            // Unexpected exceptions are logged in full, but the user sees only a generic message
            // with the request trace id.
            LOGGER.error("文件处理失败", e);
            String msg = String.format(
                ResManager.loadKDString("文件处理失败,请求id:%1$s", "TaxInvoiceImportUtil_0", "imc-sim-service", new Object[0]),
                RequestContext.get().getTraceId());
            if (formPlugin != null) {
                formPlugin.getView().showErrorNotification(msg);
            } else {
                addErrMap(result, msg);
            }
        }

        return result;
    }

    /**
     * 获取excel大小配置
     * 
     * @param formPlugin
     * @return
     */
    private int getMaxMb(AbstractFormPlugin formPlugin) {
        // A null form plugin means a background task, which reads the "_task" setting and falls
        // back to 50 MB; a page reads "_page" and falls back to 8 MB.
        String configType = formPlugin == null ? "_task" : "_page";
        int maxmb =
            BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("bdm_excel_config", "maxfile_mb" + configType)).intValue();
        // Any configured value below 1 uses the default, e.g. 0 from a page gives 8.
        if (maxmb < 1) {
            maxmb = formPlugin == null ? 50 : 8;
        }
        return maxmb;
    }

    /**
     * 分批处理临时数据并保存，返回统计结果
     * 
     * @param batchNo
     * @return com.alibaba.fastjson.JSONObject
     */
    private JSONObject dealTempData(String batchNo) {
        JSONObject result = new JSONObject();
        TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
        Map<String, List<RowValue>> map = new HashMap<>(4);
        Map<String, String> errMap = new LinkedHashMap<>(32);
        // The message set is reset per file but shared by every chunk of that file, so numbered
        // validation entries keep accumulating across chunks.
        checkErrorSet = new HashSet<>(16);
        int success = 0;
        int total = 0;
        while (true) {
            // The helper fills map with the INVOICE and DETAIL rows of one chunk and returns their
            // row keys; the keys are needed to delete exactly those rows afterwards.
            List<String> rowKeyList = helper.queryTempData(map, errMap, batchNo);
            // Total counts every staged invoice row, including rows getRigthMap later drops, so
            // total minus success covers those rows as well as rejected invoices.
            total += map.get(INVOICE_SHEET).size();
            List<RowValue> list = map.get(INVOICE_SHEET);
            if (list != null && !list.isEmpty()) {// 结束保存判断
                List<Map<String, Object>> invoiceList = getRigthMap(map.get(INVOICE_SHEET), INVOICE_SHEET);
                List<Map<String, Object>> detailList = getRigthMap(map.get(DETAIL_SHEET), DETAIL_SHEET);

                // Details are grouped by the same key as invoices, computed from the raw values
                // before setInvoiceNo rewrites numbers, so both sides match.
                Map<Object, List<Map<String, Object>>> detail =
                        detailList.stream().collect(Collectors.groupingBy(mapObject -> getInvoiceNumber(mapObject),
                                HashMap::new, Collectors.toList()));

                // An invoice with no detail rows gets null items, which fullValue reports as
                // missing details.
                invoiceList.forEach(mapObject -> {
                    String invoiceKey = getInvoiceNumber(mapObject);
                    mapObject.put("items", detail.get(invoiceKey));
                });
                // fullValue returns only the invoices that passed; the rest leave their messages
                // in errMap or checkErrorSet.
                List<Map<String, Object>> excelInvoiceList = fullValue(invoiceList, errMap);
                success += excelInvoiceList.size();
                save(excelInvoiceList);
                // Deleting the processed rows is what lets the next query return the following
                // chunk; the loop ends when a query yields no invoice rows. If save throws, these
                // rows stay staged.
                helper.deleteTempData(batchNo, rowKeyList);
            } else {
                break;
            }
        }
        result.put("total", total);
        result.put("success", success);
        result.put("errMap", errMap);
        return result;
    }

    /**
     * 弹出处理结果界面
     * 
     * @param dataNum 总条数
     * @param successSize 成功条数
     * @param errMap 错误消息
     * @param formPlugin 列表插件
     * @param callbackKey 回调Key
     * @param formId 回调FormId
     */
    private static void showErrorResult(int dataNum, int successSize, Map<String, String> errMap,
        AbstractFormPlugin formPlugin, String callbackKey, String formId) {

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("totalline", dataNum);
        customParams.put("successline", successSize);
        // The failure count is derived, e.g. 120 total and 115 successful gives 5.
        customParams.put("failline", (dataNum - successSize));
        customParams.put("url", "");
        customParams.put("errMap", errMap);

        // Opens the result form as a dialog; the empty url is passed as given.
        ViewUtil.openDialog(formPlugin, customParams, formId, callbackKey);
    }

    /**
     * 更新发票 或者 新增发票
     * 
     * @param excelInvoiceList
     */
    private void save(List<Map<String, Object>> excelInvoiceList) {
        Map<String, DynamicObject> existsMap = queryExistsInvoice(excelInvoiceList);
        List<DynamicObject> updateList = new ArrayList<>(16);
        List<DynamicObject> addList = new ArrayList<>(16);
        String batchbelong = UUID.getBatchNumber();
        for (Map<String, Object> invoice : excelInvoiceList) {
            // Matches on invoice code plus number concatenated without a separator, the same key
            // that queryExistsInvoice builds.
            DynamicObject obj = existsMap
                .get(nullToEmpty(invoice.get("invoicecode")) + nullToEmpty(invoice.get("invoiceno")));
            if (obj != null) {// 修改
                // 已存在的发票只更新部分字段
                DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, newobj);
                // The import is mapped onto a throwaway object only to read typed values; just the
                // UPDATE_FIELD values, and the remark for red invoices, reach the stored invoice.
                setUpdateValue(obj, newobj);
                dealSetInvoiceRemarkMethod(obj, newobj);
                updateList.add(obj);
            } else {// 新增
                // New invoices go through item filtering, red-remaining-amount and discount
                // calculation before saving, in that order.
                obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, obj);
                InvoiceUtils.filterOneInvoiceIllegalItems(obj);
                //计算回写蓝票冲红剩余金额
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(obj);
                //计算折扣对应信息
                IssueInvoiceService.updateDiscountInfo(obj);
                // Every invoice added in one save call shares the same batch number.
                obj.set("batchbelong", batchbelong);
                addList.add(obj);
            }
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if (!addList.isEmpty()) {
            // Each saved object is pushed to the wide table, so only invoices that reached this
            // save are added there.
            DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            // 保存至宽表
            for (DynamicObject obj : objs) {
                WideInvoiceSevice.addInvoiceToWide(obj);
            }
        }
    }

    /**
     * 取得发票标识: 数电票号码 或 发票代码-发票号码
     * 
     * @param mapObject
     * @return java.lang.String
     */
    private String getInvoiceNumber(Map<String, Object> mapObject) {
        String invoiceCode = nullToEmpty(mapObject.get("invoicecode"));
        String invoiceNo = nullToEmpty(mapObject.get("invoiceno"));
        String allInvoiceNo = nullToEmpty(mapObject.get("alletaxinvoiceno"));
        // A number longer than 10 characters is treated as the digital invoice number and used
        // alone; otherwise the key is code and number joined by a dash, e.g. code "1100" and
        // number "0001" give "1100-0001".
        if (allInvoiceNo.length() > 10) {
            return allInvoiceNo;
        } else {
            return invoiceCode + "-" + invoiceNo;
        }
    }

    /**
     * 决定是否设置备注
     * @param invoiceObject 原发票对象
     * @param newInvoiceObject 新发票对象
     */
    private void dealSetInvoiceRemarkMethod(DynamicObject invoiceObject, DynamicObject newInvoiceObject) {
        String issueType = newInvoiceObject.getString("issuetype");
        // Only red invoices overwrite the stored remark; for blue invoices the stored remark is
        // kept.
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            invoiceObject.set("remark", newInvoiceObject.getString("remark"));
        }
    }

    /**
     * 取得发票更新后的状态值
     */
    private void setUpdateValue(DynamicObject oldobj, DynamicObject newobj) {
        for (String field : UPDATE_FIELD) {
            // A null value never clears a stored field.
            if (null != newobj.get(field)) {
                oldobj.set(field, newobj.get(field));
            }
        }
    }

    /**
     * 查询此次导入中已存在的发票。 由 发票号+发票代码 匹配
     * 
     * @param list
     * @return
     */
    private Map<String, DynamicObject> queryExistsInvoice(List<Map<String, Object>> list) {
        List<String> invoiceNoList = new ArrayList<>(list.size());
        Set<String> keySet = new HashSet<>(list.size());
        Set<String> taxSet = new HashSet<>(list.size());
        for (Map<String, Object> map : list) {
            // The query narrows by invoice number and seller tax number; the exact
            // code-plus-number match is applied afterwards in memory.
            invoiceNoList.add((String) map.get("invoiceno"));
            taxSet.add((String) map.get("salertaxno"));
            keySet.add(nullToEmpty(map.get("invoicecode")) + nullToEmpty(map.get("invoiceno")));
        }
        // Number and tax number are filtered separately, so rows pairing one invoice's number with
        // another seller's tax number can be returned too; the key check below screens them by
        // code and number.
        QFilter filter1 = new QFilter("invoiceno", "in", invoiceNoList);
        QFilter filter2 = new QFilter("salertaxno", "in", taxSet);
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice", "id,invoicecode,invoiceno",
            new QFilter[] {filter1, filter2});
        List<Long> idList = new ArrayList<>(collect.size());
        collect.forEach(obj -> {
            // add returns false when the key is already present, so an id is kept only when its
            // code-plus-number key came from the import list or from an earlier row of this query.
            if (!keySet
                .add(nullToEmpty(obj.getString("invoicecode")) + nullToEmpty(obj.getString("invoiceno")))) {
                idList.add(obj.getLong("id"));
            }
        });
        // Full objects are loaded only for the matched ids; if several stored rows share a key,
        // the last one loaded wins in the map.
        DynamicObject[] invoices =
            BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        Map<String, DynamicObject> map = new HashMap<>(invoices.length);
        for (DynamicObject obj : invoices) {
            map.put(nullToEmpty(obj.getString("invoicecode")) + nullToEmpty(obj.getString("invoiceno")), obj);
        }
        return map;
    }

    /**
     * 补齐默认值
     * 
     * @param invoiceList
     * @param errMap 错误信息放这里
     * @return
     */
    private List<Map<String, Object>> fullValue(List<Map<String, Object>> invoiceList, Map<String, String> errMap) {
        List<Map<String, Object>> invoiceNewList = new ArrayList<>(invoiceList.size());
        // The batch is the current time as a 14-digit number, so each second starts a new batch.
        long batch = Long.parseLong(DateUtils.format(new Date(), "yyyyMMddHHmmss"));
        int index = 0;
        // Continue from the last number used by this instance when its batch is not yet past.
        if (lastBillBatch >= batch) {
            // If this instance already used this second or moved past it, numbering resumes where
            // it stopped, so bill numbers stay unique within the instance.
            batch = lastBillBatch;
            index = lastBillIndex;
        }
        // Pads the index to three digits, e.g. 7 becomes "007".
        DecimalFormat decimalFormat = new DecimalFormat("000");
        for (Map<String, Object> map : invoiceList) {
            try {
                // The rollover check comes before the increment so the index never exceeds 999;
                // after index 999 in batch B the next invoice gets B+1 and "001". The index is
                // consumed even by invoices that are later rejected.
                if (index >= 999) {
                    batch++;
                    index = 0;
                }
                index++;
                List<Map<String, Object>> detail = (List<Map<String, Object>>)map.get("items");
                // An invoice whose total amount is below zero is negative; fullDetailValue uses
                // this so negative lines on a negative invoice are not treated as deduction lines.
                boolean negative =
                    BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("totalamount"))) > 0;
                // Invoice type is checked here before setInvoiceType converts it, so the raw
                // spreadsheet value is tested.
                boolean isAllEle = InvoiceUtils.isAllEInvoice((String)map.get("invoicetype"))
                                       || "1".equals(map.get("iselepaper"));// 1是数电票
                fullDetailValue(detail, negative, isAllEle);

                map.put("orderno", UUID.randomUUID());
                map.put("buyertype", "8");
                map.put("issuestatus", "0");

                // An empty buyer tax number sets buyerproperty to "1", otherwise "0".
                if (StringUtils.isEmpty(nullToEmpty(map.get("buyertaxno")))) {
                    map.put("buyerproperty", "1");
                } else {
                    map.put("buyerproperty", "0");
                }

                String remark = nullToEmpty(map.get("remark"));
                // Remarks are cut to their first 230 characters.
                if (remark.length() > 230) {
                    map.put("remark", remark.substring(0, 230));
                }
                map.put("hsbz", "0");
                map.put("billno", "300_" + batch + "_" + decimalFormat.format(index));
                map.put("taxedtype", TaxedTypeEnum.normal.getValue());// 税控默认普通

                // Type and number must be normalized before invoiceCode is read below, since
                // setInvoiceNo may blank the code for digital invoices.
                setInvoiceType(map);
                setInvoiceNo(map);
                String invoiceCode = nullToEmpty(map.get("invoicecode"));

                // 缺少明细行
                if (detail == null || detail.isEmpty()) {
                    // Each invoice without details gets its own errMap key built from its invoice
                    // key and is excluded from the returned list.
                    String msg = String.format(ResManager.loadKDString("发票:%1$s", "TaxInvoiceImportUtil_10",
                        "imc-sim-service", new Object[0]), getInvoiceNumber(map));
                    errMap.put(msg, String.format(
                        ResManager.loadKDString("缺少明细行", "TaxInvoiceImportUtil_11", "imc-sim-service", new Object[0])));
                    continue;
                } else if (StringUtils.isNotEmpty(invoiceCode) && detail.size() > 8) {
                    map.put("inventorymark", "1");
                } else {
                    map.put("inventorymark", "0");
                }
                // Status, org, special type and issue type are set after the detail check; setOrg
                // throws when the seller has no org, which drops the invoice through the catch
                // below.
                setInvoiceStatus(map);

                setOrg(map);

                setSpecialtype(map);

                setIssuType(map);
                invoiceNewList.add(map);
            } catch (KDException e) {
                // A failed invoice is dropped from the returned list; because its message goes
                // into a set, identical messages from many invoices appear once.
                checkErrorSet.add(e.getMessage());
            } catch (Exception e) {
                checkErrorSet.add(e.getMessage());
                LOGGER.error("发票处理失败:" + map.get("alletaxinvoiceno") + map.get("invoiceno") + map.get("invoicecode"),
                    e);
            }
            // After every invoice the whole message set is rewritten into errMap under keys
            // numbered from 1, so earlier keys are overwritten and errMap ends with one entry per
            // distinct message.
            Iterator<String> iterator = checkErrorSet.iterator();
            int i = 1;
            while (iterator.hasNext()) {
                String msg = String.format(
                    ResManager.loadKDString("数据校验错误%1$s", "TaxInvoiceImportUtil_9", "imc-sim-service", new Object[0]), i++);
                errMap.put(msg, iterator.next());
            }
        }

        // Saving the final batch and index lets the next chunk or file continue the sequence.
        lastBillBatch = batch;
        lastBillIndex = index;
        return invoiceNewList;
    }

    /**
     * 取得组织 id
     * 
     * @param map
     */
    private void setOrg(Map<String, Object> map) {
        Long orgId = getOrgId(nullToEmpty(map.get("salertaxno")));
        // An empty tax number and a failed lookup both give 0, so both end here.
        if (orgId <= 0) {
            throw new KDException(String.format(ResManager.loadKDString("税号[%1$s]未配置组织，请先在企业信息中维护组织",
                "TaxInvoiceImportUtil_4", "imc-sim-service", new Object[0]), nullToEmpty(map.get("salertaxno"))));
        }
        map.put("orgid", orgId);
    }

    /**
     * 根据税号获取组织id
     *
     * @param taxNo 税号
     * @return java.lang.Long 组织id
     */
    private Long getOrgId(String taxNo) {
        // An empty tax number returns 0 without touching the cache.
        if (StringUtils.isEmpty(taxNo)) {
            return 0L;
        }
        if (orgMap == null) {
            orgMap = new HashMap<>(2);
        }
        // A cached 0 is not null, so a failed lookup is not repeated.
        if (orgMap.get(taxNo) == null) {
            try {
                DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                // Any exception during lookup, including a missing org object, is cached as 0.
                orgMap.put(taxNo, orgDynamicObject.getLong("id"));
            } catch (Exception e) {
                //找不到组织时记为0
                orgMap.put(taxNo, 0L);
            }
        }
        return orgMap.get(taxNo);
    }

    /**
     * 取得开票状态
     */
    private void setInvoiceStatus(Map<String, Object> map) {
        String status = nullToEmpty(map.get("invoicestatus"));
        // Checks run in order and the first hit wins: text containing "废" becomes "6", text
        // containing "红" becomes "2" if it also has "部" and "3" otherwise, and anything else,
        // including empty text, becomes "0".
        if (status.indexOf("废") >= 0) {
            status = "6";
        } else if (status.indexOf("红") >= 0) {
            if (status.indexOf("部") >= 0) {
                status = "2";
            } else {
                status = "3";
            }
        } else {
            status = "0";
        }
        map.put("invoicestatus", status);
    }

    private void setInvoiceType(Map<String, Object> map) {
        String type = nullToEmpty(map.get("invoicetype"));
        // "数电" is tested before "电" because it contains "电"; in each group, text containing "专用"
        // selects the special type and anything else, including empty text, the normal one.
        if (type.indexOf("数电") >= 0) {
            if (type.indexOf("专用") >= 0) {
                type = InvoiceType.ALL_E_SPECIAL.getTypeCode();
            } else {
                type = InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
        } else if (type.indexOf("电") >= 0) {
            if (type.indexOf("专用") >= 0) {
                type = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            } else {
                type = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            }
        } else {
            if (type.indexOf("专用") >= 0) {
                type = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            } else {
                type = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            }
        }
        // Records the final code, not the raw text, for getInvoiceTypeSet.
        invoiceTypeSet.add(type);
        map.put("invoicetype", type);
    }

    private void setInvoiceNo(Map<String, Object> detail) {
        String eInvoiceNo = nullToEmpty(detail.get("alletaxinvoiceno"));
        String invoiceNo = nullToEmpty(detail.get("invoiceno"));
        // 数电票号码20位
        if (eInvoiceNo.length() == 20 && StringUtils.isEmpty(invoiceNo)) {
            // A 20-character digital number with no invoice number is moved into invoiceno, and
            // both code and digital number are cleared.
            detail.put("invoiceno", eInvoiceNo);
            detail.put("invoicecode", "");
            detail.put("alletaxinvoiceno", "");
        }
        // 已有发票号码且数电票号码不足20位时，清空数电票号码
        if (StringUtils.isNotEmpty(invoiceNo) && StringUtils.isNotBlank(eInvoiceNo)
            && eInvoiceNo.length() < 20) {
            // Runs on the original invoiceNo, so it never undoes the move above; a digital number
            // shorter than 20 beside a real invoice number is cleared.
            detail.put("alletaxinvoiceno", "");
        }
    }

    private void fullDetailValue(List<Map<String, Object>> detailList, boolean negative, boolean isAllEle) {
        if (detailList != null) {
            // 扣减行所在扣减行序数组
            List<Integer> deducIndex = new ArrayList<>(8);
            for (int i = 0; i < detailList.size(); i++) {
                Map<String, Object> map = detailList.get(i);
                // Tax rates arrive as percentage text and are stored in point form as TaxRateUtil
                // returns it.
                String taxRate = TaxRateUtil.percent2Point((String)map.get("taxrate"));
                map.put("taxrate", taxRate);

                // Every row starts as "0"; on a non-negative invoice, a negative-amount row
                // becomes "1" and the row before it is recorded so it can be marked "2" later.
                boolean detailnegative =
                    BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("amount"))) > 0;
                map.put("rowtype", "0");
                // 遇到扣减行
                if (!negative && detailnegative) {
                    map.put("rowtype", "1");
                    deducIndex.add(i - 1);
                }
                map.put("taxpremark", "0");
                // Tax-included amount is amount plus tax, e.g. 100 and 13 give 113.
                map.put("taxamount", BigDecimalUtil.transDecimal(map.get("amount"))
                    .add(BigDecimalUtil.transDecimal(map.get("tax"))));
                try {
                    BigDecimal num = BigDecimalUtil.transDecimal(map.get("num"));
                    BigDecimal taxamount = BigDecimalUtil.transDecimal(map.get("taxamount"));
                    BigDecimal unitPrice = BigDecimalUtil.transDecimal(map.get("unitprice"));

                    // Any failure in the unit price calculation is ignored, leaving taxunitprice
                    // unset on that row.
                    BigDecimal taxUnit = PriceHelper.getTaxUnitPriceByBHS(BigDecimalUtil.transDecimal(taxRate), num,
                        taxamount, unitPrice, isAllEle);
                    map.put("taxunitprice", taxUnit);
                } catch (Exception e) {
                }
                // Sequence numbers are zero-based positions in the filtered detail list.
                map.put("seq", i);
            }
            // 设置扣减行
            for (Integer index : deducIndex) {
                // Marked after the loop, so a later row cannot reset "2" back to "0".
                Map<String, Object> map = detailList.get(index);
                map.put("rowtype", "2");
            }
        }
    }

    /**
     * 判空
     * 
     * @param obj
     * @return java.lang.String
     */
    private String nullToEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        // Values are trimmed, so whitespace-only cells count as empty.
        return obj.toString().trim();
    }

    /**
     * 转换字段编码名
     * 
     * @param list
     * @return
     */
    private List<Map<String, Object>> getRigthMap(List<RowValue> list, String type) {
        List<Map<String, Object>> returnlist = new ArrayList<>(8);
        if (list != null) {
            for (RowValue val : list) {
                // Rows with isRight false are dropped here, but they still count toward
                // dealTempData's total.
                if (val.isRight()) {
                    Map<String, Object> valMap = new HashMap<>(8);
                    val.getCellList().forEach(e -> valMap.put(e.getFieldCode(), e.getFieldValue()));
                    String seq = nullToEmpty(valMap.get("cellSeq"));
                    // Rows whose cellSeq contains "合计" are skipped and never become invoices or
                    // details.
                    if (seq.indexOf("合计") >= 0) {
                        continue;
                    }
                    String goodsname = nullToEmpty(valMap.get("goodsname"));
                    // Lines whose goods name contains "详见销货清单" are skipped, so only real goods
                    // lines count toward inventorymark.
                    if (goodsname.indexOf("详见销货清单") >= 0) {
                        continue;
                    }
                    returnlist.add(valMap);
                }
            }
        }
        return returnlist;
    }

    /**
     * 按总金额设置开票类型
     * 
     * @param invoice
     */
    private void setIssuType(Map<String, Object> invoice) {
        // Only a total below zero makes a red invoice; zero or unparsed totals are treated as
        // blue.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("totalamount"))) > 0) {
            invoice.put("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoice.put("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
    }

    /**
     * 设置特殊类型
     * 
     * @param invoice
     */
    private void setSpecialtype(Map<String, Object> invoice) {
        List<Map<String, Object>> item = (List<Map<String, Object>>)invoice.get("items");
        if (item != null && !item.isEmpty()) {
            // Only the first detail row decides the code; matching runs in order and the first
            // match wins, e.g. text with both "货物" and "农" gives "E04".
            String specialTypeName = nullToEmpty(item.get(0).get("specialtype"));
            String specialType = null;
            if (specialTypeName.indexOf("建筑服务") >= 0) {
                specialType = "E03";
            } else if (specialTypeName.indexOf("货物") >= 0) {
                specialType = "E04";
            } else if (specialTypeName.indexOf("旅客") >= 0) {
                specialType = "E09";
            } else if (specialTypeName.indexOf("农") != -1) {
                specialType = "02";
            } else {
                specialType = "00";
            }
            if (specialType != null) {
                invoice.put("specialtype", specialType);
            }
        } else {
            // An invoice without items gets "00", the same as an unmatched name.
            invoice.put("specialtype", "00");
        }
    }

    private void addErrMap(JSONObject result, String msg) {
        // Reuses an errMap already in the result if present, otherwise creates one.
        Map<String, String> errMap = (Map<String, String>)result.get("errMap");
        if (errMap == null) {
            errMap = new HashMap<>(1);
        }
        // Always uses the same localized key, so a second failure replaces the first message.
        errMap.put(ResManager.loadKDString("文件处理失败", "TaxInvoiceImportUtil_7", "imc-sim-service", new Object[0]),
            msg);
        result.put("errMap", errMap);
    }

    /**
     * Returns the live set, so callers see codes added by later imports on this instance.
     */
    public Set<String> getInvoiceTypeSet() {
        return invoiceTypeSet;
    }
}
