/*
 * Builds and saves historical invoice import task bills of type sim_his_inv_data_import, one bill
 * per selected seller. Each save method checks the seller rows, builds one bill per row and saves
 * the whole list in one call. setBaseData fills the bill header. The entry rows pair each date
 * range with an invoice type taken from a comma-separated list. The file-download variant also
 * gives each entry its own task number and does not look up an issue account.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HistoryInvoiceDataImportService {
    /**
     * Shared prefix for the random bill number (length 8) and the per-entry task number (length
     * 20).
     */
    private static final String BATCH_NO_PRE = "FP";

    /**
     * Every bill is built before the single save, so a builder exception for any seller, such as a
     * missing default account, leaves nothing saved. Each row's seller is read from its
     * fbasedataId reference.
     */
    public static void saveHistoryImportTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel,
                                                 String issueAccount, List<String> dateRangeList) {
        if (epInfos == null || epInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择销方信息", "HistoryInvoiceDataImportService_0", "imc-sim-service"));
        }
        List<DynamicObject> dataList = new ArrayList<>(epInfos.size());
        for (DynamicObject epInfoMul : epInfos) {
            DynamicObject epInfo = epInfoMul.getDynamicObject("fbasedataId");
            DynamicObject dynamicObject = getHistoryImportTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
            dataList.add(dynamicObject);
        }
        ImcSaveServiceHelper.save(dataList);
    }

    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel,
                                                         String issueAccount, List<String> dateRangeList) {
        // The invoice type string is checked even when dataType is not "1", so an empty value
        // fails here either way.
        String[] invoiceTypeArr = checkInvoiceType(invoiceType);
        boolean isInvoiceData = "1".equals(dataType);
        String importMethod = "1";
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");

        setBaseData(dynamicObject, dataType, invoiceType, importMethod, epInfo);

        dynamicObject.set("downloadchannel", downloadChannel);
        // Only channel "2" with a blank account needs a lookup: the seller's number serves as the
        // tax number, and the left part of the account pair becomes the account. A caller-supplied
        // account is used as given.
        if ("2".equals(downloadChannel) && StringUtils.isEmpty(issueAccount)) {
            String taxNo = epInfo.getString("number");
            DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(taxNo);
            boolean accountIsNull = true;
            if (accountDO != null) {
                Pair<String, Map<String, String>> accountPair = AllEleAuthHelper.getAccountList(accountDO, true);
                issueAccount = accountPair.getLeft();
                if (StringUtils.isNotEmpty(issueAccount)) {
                    accountIsNull = false;
                }
            }
            // This throws if no account record exists for the tax number or if its default account
            // is empty. The message includes the seller name.
            if (accountIsNull) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s默认账号为空，请检查数据", "HistoryInvoiceDataImportService_2", "imc-sim-service"),
                        epInfo.getString("name")));
            }
        }
        dynamicObject.set("issueaccount", issueAccount);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // With dataType "1", the entries are every date range crossed with every invoice type. For
        // example, two ranges and ",01,02" give four entries. With any other dataType, each range
        // gets one entry carrying the whole raw invoiceType string. An empty dateRangeList gives a
        // bill with no entries.
        for (String dateRange : dateRangeList) {
            if (!isInvoiceData) {
                // 非发票数据：每个日期区间一条明细，发票种类取整体值
                setEntryEntityData(entryEntity, invoiceType, dateRange);
                continue;
            }
            for (String invoiceTypeStr : invoiceTypeArr) {

                setEntryEntityData(entryEntity, invoiceTypeStr, dateRange);
            }
        }
        return dynamicObject;
    }

    /**
     * Org and creator come from the current request context. Execution status starts at "0" and
     * the bill status is set to audited, so the saved task needs no separate audit step.
     */
    public static void setBaseData(DynamicObject dynamicObject, String dataType, String invoiceType, String importMethod, DynamicObject epInfo) {

        dynamicObject.set("billno", getBatchNo());
        dynamicObject.set("org", RequestContext.get().getOrgId());
        dynamicObject.set("epinfo", epInfo);
        dynamicObject.set("executionstatus", "0");
        dynamicObject.set("datatype", dataType);
        dynamicObject.set("invoicetype", invoiceType);
        dynamicObject.set("importmethod", importMethod);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
    }

    /**
     * Each entry starts with execution status "0", the same as the header.
     */
    private static void setEntryEntityData(DynamicObjectCollection entryEntity, String invoiceTypeStr, String dateRange) {
        DynamicObject item = entryEntity.addNew();
        item.set("detailinvoicetype", invoiceTypeStr);
        item.set("detailinvoicedate", dateRange);
        item.set("detailexecutionstatus", "0");
    }

    /**
     * Like setEntryEntityData, but each entry also gets a fresh 20-character task number, so every
     * entry in this bill can be told apart.
     */
    private static void setEntryEntityDataWithTaskNo(DynamicObjectCollection entryEntity, String invoiceTypeStr, String dateRange) {
        DynamicObject item = entryEntity.addNew();
        item.set("detailtaskno", NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 20));
        item.set("detailinvoicetype", invoiceTypeStr);
        item.set("detailinvoicedate", dateRange);
        item.set("detailexecutionstatus", "0");
    }

    /**
     * 生成批处理号
     */
    private static String getBatchNo() {
        return NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 8);
    }

    /**
     * Strips at most one leading comma, then splits. String.split drops trailing empty strings, so
     * ",01,02," gives ["01","02"], while ",," becomes "," and splits to an empty array, which hits
     * the second check.
     */
    private static String[] checkInvoiceType(String invoiceType) {
        String[] invoiceTypeArr;
        if (StringUtils.isEmpty(invoiceType)) {
            throw new KDBizException(ResManager.loadKDString("请选择发票种类", "HistoryInvoiceDataImportService_1", "imc-sim-service"));
        }
        if (invoiceType.startsWith(",")) {
            invoiceType = invoiceType.substring(1);
        }
        invoiceTypeArr = invoiceType.split(",");
        if (invoiceTypeArr.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择发票种类", "HistoryInvoiceDataImportService_1", "imc-sim-service"));
        }
        return invoiceTypeArr;
    }

    /**
     * This follows the same validate, build-all and save-once flow as saveHistoryImportTaskData,
     * but each bill is built by getInvoiceFileTaskData.
     */
    public static void saveInvoiceFileDownloadTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel, String issueAccount, List<String> dateRangeList) {
        if (epInfos == null || epInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择销方信息", "HistoryInvoiceDataImportService_0", "imc-sim-service"));
        }
        List<DynamicObject> dataList = new ArrayList<>(epInfos.size());
        for (DynamicObject epInfoMul : epInfos) {
            DynamicObject epInfo = epInfoMul.getDynamicObject("fbasedataId");
            DynamicObject dynamicObject = getInvoiceFileTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
            dataList.add(dynamicObject);
        }
        ImcSaveServiceHelper.save(dataList);
    }

    public static DynamicObject getInvoiceFileTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel, String issueAccount, List<String> dateRangeList) {
        String[] invoiceTypeArr = checkInvoiceType(invoiceType);
        String importMethod = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");

        setBaseData(dynamicObject, dataType, invoiceType, importMethod, epInfo);

        dynamicObject.set("downloadchannel", downloadChannel);
        dynamicObject.set("importmethod", "1");
        dynamicObject.set("issueaccount", issueAccount);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Unlike the history import, dataType does not matter here: entries are always every date
        // range crossed with every parsed invoice type.
        for (String dateRange : dateRangeList) {
            for (String invoiceTypeStr : invoiceTypeArr) {

                setEntryEntityDataWithTaskNo(entryEntity, invoiceTypeStr, dateRange);
            }
        }
        return dynamicObject;
    }


}
