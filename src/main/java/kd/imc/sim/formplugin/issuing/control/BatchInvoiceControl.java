/*
 * Static helpers for issuing invoices in batches: they check that selected invoices can be issued,
 * stamp device numbers on them and pass them to the message queue. checkBatchData rejects statuses
 * outside the allowed set and invoices still being issued asynchronously. checkAsyncInvoiceIssuing
 * may, as a side effect, correct a stuck all-electronic invoice's stored issue status or clear its
 * number on the passed object. checkSelectData runs either the batch checks or the invalidation
 * checks over a selection and reports its invoice type.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

public class BatchInvoiceControl {

    /**
     * Issue statuses from which a batch issue may start: none, underway, failed and submit. The
     * set is immutable, so the shared instance returned by the getter cannot be changed.
     */
    private static final Set<String> invoiceStatusSet=new ImmutableSet.Builder().
            add(IssueStatusEnum.none.getCode()).
            add(IssueStatusEnum.underway.getCode()).
            add(IssueStatusEnum.failed.getCode()).
            add(IssueStatusEnum.submit.getCode()).build();

    private static final Log LOGGER = LogFactory.getLog(BatchInvoiceControl.class);

    public static Set<String> getInvoiceStatusSet() {
        return invoiceStatusSet;
    }


    /**
     * Invoices are changed only in memory before being passed to the queue helper; nothing is
     * saved here. With a blank jqbh the list is queued unchanged.
     */
    public static void doBatchInvoice(Object jqbh, Object termerialNo, DynamicObject[] vatInvoiceList) {
        long start = System.currentTimeMillis();
        LOGGER.info("开始处理发票数据" + start);
        if (StringUtils.isNotBlank(jqbh)) {
            String equipmentType = EquipmentHelper.getEquipmentTypeByNo((String) jqbh);

            for (DynamicObject vatInvoiceDynamicObject : vatInvoiceList) {
                vatInvoiceDynamicObject.set("jqbh", jqbh);
                // For every known device type except 8, the terminal number is cleared, and the
                // device type becomes the issue source. When the type lookup returns blank, both
                // fields keep their values.
                if(StringUtils.isNotBlank(equipmentType)){
                    if(!"8".equals(equipmentType)){
                        vatInvoiceDynamicObject.set("terminalno","");
                    }
                    vatInvoiceDynamicObject.set("issuesource",equipmentType);
                }
            }
        }

        LOGGER.info("结束处理发票数据，耗时:" + (System.currentTimeMillis() - start));

        IssueInvoiceMqHelper.submitInvoice2MQ(vatInvoiceList);

    }

    /**
     * 判断所选的开票任务是否可以进行开票
     */
    public static void checkBatchData(DynamicObject dObject) {
        String issueStatus = dObject.getString("issuestatus");
        String billNo = dObject.getString("billno");
        // The status check comes first, so the asynchronous check runs only for issuable statuses;
        // the first failing invoice aborts with a business exception.
        if (!invoiceStatusSet.contains(issueStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s],开票状态是[%2$s]，无法进行开具", "BatchInvoiceControl_0", "imc-sim-service"),
                    billNo, IssueStatusEnum.getName(issueStatus)));
        }
        if (checkAsyncInvoiceIssuing(dObject)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]流水号[%2$s]正在异步开票中，请重新选择", "BatchInvoiceControl_1", "imc-sim-service"),
                    billNo, dObject.getString("orderno")));
        }
    }

    /**
     * Every invoice is checked first, so any failure throws before a type is returned. Without
     * all-electronic types, one distinct type is returned and mixed types give an empty string. If
     * an all-electronic normal or special type is present, the result is whichever type the hash
     * set yields first.
     */
    public static String checkSelectData(DynamicObject[] dynamicObjects,boolean checkBatch) {
        Set<String> invoiceTypeSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            invoiceTypeSet.add(dynamicObject.getString("invoicetype"));
            if (checkBatch) {
                checkBatchData(dynamicObject);
            } else {
                InvalidInvoiceControl.checkInvalidData(dynamicObject);
            }
        }
        if (!invoiceTypeSet.contains(InvoiceType.ALL_E_NORMAL.getTypeCode())
                && !invoiceTypeSet.contains(InvoiceType.ALL_E_SPECIAL.getTypeCode())) {
            if (invoiceTypeSet.size() == 1) {
                return invoiceTypeSet.iterator().next();
            }
            return "";
        } else {
            return invoiceTypeSet.iterator().next();
        }
    }

    /**
     * Vehicle invoices are set to submit status, cleared of their previous result and issue
     * source, and saved before being queued.
     */
    public static void doBatchVehicleInvoice(String jqbh, String account, DynamicObject[] vehicleInvoices) {
        for (DynamicObject vehicle : vehicleInvoices) {
            vehicle.set("jqbh", jqbh);
            vehicle.set("account", account);
            vehicle.set("issuestatus", IssueStatusEnum.submit.getCode());
            // 清空错误信息
            vehicle.set("result", "");
            vehicle.set("issuesource", "");
        }
        ImcSaveServiceHelper.update(vehicleInvoices);
        // 下发至MQ
        IssueInvoiceMqHelper.submitVehicleInvoice2MQ(vehicleInvoices);
    }

    /**
     * 判断发票是否正在异步开票中 若是则可能需要修正该发票的开票状态
     *
     * @return 是否正在开票中
     */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        // Only underway or submit invoices can be in progress; all other statuses return false at
        // once.
        if (IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"))
                || IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"))) {
            // Only all-electronic invoices, server-type issue sources and source 4 are looked up
            // in the asynchronous issue records by order number.
            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                    || EquipmentType.isLyServer(invoice.getString("issuesource"))
                    || "4".equals(invoice.getString("issuesource"))) {
                boolean exists = QueryServiceHelper.exists("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
                if (exists) {
                    return true;
                } else {
                    // 若无开票流水但处于开票中状态的全电票，则判断其发票号码的版式文件是否存在且属于当前发票，若属于则修正其为开票成功状态
                    // 若不属于，判断该号码是否已被其它开票成功的发票占用，若有，则清空其发票号码和开票日期
                    // 若没有，则修正其为开票失败
                    if(!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                        return false;
                    }
                    String invoiceNo = invoice.getString("invoiceno");
                    if (StringUtils.isBlank(invoiceNo)) {
                        return false;
                    }
                    DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file", "orderno",
                            new QFilter("invoiceno", "=", invoiceNo).toArray());
                    // If no layout file exists for the number, nothing changes and false is
                    // returned.
                    if (invoiceFile != null) {
                        if (invoice.getString("orderno").equals(invoiceFile.getString("orderno"))) {
                            // 1、版式文件属于当前发票，修正为开票成功
                            updateInvoiceIssueStatus(invoice, IssueStatusEnum.ok.getCode());
                            return true;
                        } else {
                            // Looks for another invoice with the same number already issued
                            // successfully from source 13 or 12, excluding this one by id.
                            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", invoiceNo)
                                    .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                                    .and("issuesource", "in", new String[]{"13", "12"})
                                    .and("id", "!=", invoice.get("id"));
                            if (QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray())) {
                                // 2、号码已被其它开票成功的发票占用，则清空当前发票号码
                                invoice.set("invoiceno", "");
                                invoice.set("issuetime", null);
                            } else {
                                // 3、号码未被其它发票占用，则修正为开票失败
                                updateInvoiceIssueStatus(invoice, IssueStatusEnum.failed.getCode());
                                // Returning true makes checkBatchData reject this invoice with the
                                // asynchronous-issuing message even though its stored status is
                                // now failed.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The update object carries only the invoice's primary key, the issue status and possibly the
     * invoice status, so no other field is written. Exceptions are logged and swallowed, so the
     * caller's return value does not depend on the save succeeding.
     */
    private static void updateInvoiceIssueStatus(DynamicObject invoice, String issueStatus) {
        try {
            DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            updateInvoice.set("id", invoice.getPkValue());
            updateInvoice.set("issuestatus", issueStatus);
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                // 开票成功且发票状态为空时，补充发票状态
                String invoiceStatus = invoice.getString("invoicestatus");
                if (StringUtils.isBlank(invoiceStatus)) {
                    // A successful issue whose invoice status is blank gets status 0.
                    updateInvoice.set("invoicestatus", "0");
                }
            }
            SaveServiceHelper.update(updateInvoice);
        } catch (Exception e) {
            LOGGER.error("设置开票状态失败" + e.getMessage(), e);
        }
    }

}
