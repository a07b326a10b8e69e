/*
 * Runs the actions of an invoice list page: resend, export, import, sync, file download, invoice
 * and list printing, voiding, callbacks and PDF preview links. Most public entries read the
 * selected rows of the "billlistap" list control and load the full invoice records. They then
 * check organisation permission and per-invoice rules, and either show a tip and stop, open a
 * dialog, build a download or call a service. Downloads first turn each invoice into a map of file
 * metadata through putOfdMapData or putAllEOfdMapData. They then serve either one file through a
 * temporary URL or a zip or download-center batch, after which the records are saved. Anything
 * shared between calls lives in the page cache, the temporary file cache or the database, not in
 * this class.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.EquipmentConstant;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryUrlDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryUrlResponseDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询列表操作控制
 */
@SdkDeprecated
public class InvoiceQueryControl {

    private static final Log LOG = LogFactory.getLog(InvoiceQueryControl.class);

    /**
     * Form id of the dialog opened when exactly one invoice is resent.
     */
    private static final String SIM_MESSAGE_RESEND = "sim_message_resend";

    /**
     * Invoice status codes that listAbolish accepts; its tip names them as the 'normal' and 'being
     * voided' statuses.
     */
    private static final Set<String> INVOICE_STATUS_CAN_INVALID = Sets.newHashSet("0", "7");

    /**
     * Callback id of the single-row resend dialog; public, as is MSG_RE_SEND_EMAIL, the callback
     * id of the multi-row dialog.
     */
    public static final String MSG_RE_SEND = "msg_resend";

    public static final String MSG_RE_SEND_EMAIL = "msg_resend_email";

    /**
     * Page-cache key under which the list keeps its search date; export reads it when no row is
     * selected.
     */
    public static final String SEARCH_DATE = "search_date";

    /**
     * 重发操作
     */
    public static void reSend(AbstractListPlugin formPlugin) {
        // Every action in this class finds the list through the control id "billlistap".
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Both null and empty selections stop here, before any record is loaded.
        if (selectedRows == null || selectedRows.isEmpty()) {
            formPlugin.getView()
                    .showTipNotification(ResManager.loadKDString("请先选中要操作的数据行",
                            "InvoiceQueryControl_0", "imc-sim-service"));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Caps a resend at 200 rows; for example, 201 selected rows only show a tip and nothing is
        // loaded.
        if (primaryKeyValues.length > 200) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中少于200条要操作的数据行", "InvoiceQueryControl_1", "imc-sim-service"));
            return;
        }
        // Loads full records because the checks below read fields such as fileurl and buyertype
        // that the list rows do not carry.
        DynamicObject[] objects = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        int selLength = objects.length;
        // 当前批量重发操作需要检查当前组织的权限
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(formPlugin, ImcPermItemEnum.BTN_RE_SEND, objects);
        // The first invoice that fails a check decides the outcome. Type and import problems show
        // a tip and return, while file-address problems throw KDBizException. A paper invoice with
        // no address therefore gets the type tip rather than the address exception.
        for (DynamicObject obj : objects) {
            // Accepts only invoices that InvoiceUtils treats as electronic, or volume invoices set
            // up to create a PDF.
            if (!(InvoiceUtils.isEtcInvoice(obj.getString("invoicetype")) || InvoiceUtils.isVolumeInvCreatePdf(obj))) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择发票种类为'电子发票'的数据行进行重发操作", "InvoiceQueryControl_2", "imc-sim-service"));
                return;
            }
            // 导入的发票不允许重发
            if ("8".equals(obj.getString("buyertype"))) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的发票信息不允许进行重发操作", "InvoiceQueryControl_3", "imc-sim-service"));
                return;
            }
            // 非数电发票必须存在发票文件地址
            String fileUrl = obj.getString("fileurl");
            // Invoices that are not all-electronic must already have a file address;
            // all-electronic ones may still be blank at this point.
            if (!InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && StringUtils.isBlank(fileUrl)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s,发票号码：%2$s,的发票文件地址不存在，不支持重发,请重新选择", "InvoiceQueryControl_4", "imc-sim-service"), obj.getString("invoicecode"), obj.getString("invoiceno")));
            }
            // 进项下载的数据不支持重发
            if ("9".equals(obj.getString("buyertype"))) {
                throw new KDBizException(ResManager.loadKDString("所选数据包含进项下载数据不允许重发", "InvoiceQueryControl_5", "imc-sim-service"));
            }
            // An all-electronic invoice whose address does not start with "http" is stored only
            // locally and is always rejected.
            if (InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && StringUtils.isNotBlank(fileUrl) && !fileUrl.startsWith("http")) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s未上传公网，无可访问链接，不支持重发,请重新选择", "InvoiceQueryControl_6", "imc-sim-service"), obj.getString("invoiceno")));
            }
            // For other invoice types, a local (non-http) address is rejected unless the config
            // SendWithoutHttp is "1".
            if (StringUtils.isNotBlank(fileUrl) && !fileUrl.startsWith("http") && !"1".equals(ImcConfigUtil.getValue("SendWithoutHttp","SendWithoutHttp"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s未上传公网，无可访问链接，不支持重发,请重新选择", "InvoiceQueryControl_6", "imc-sim-service"), obj.getString("invoiceno")));
            }
            // With exactly one row, a blank address is rejected for every type, including
            // all-electronic. The same all-electronic invoice inside a multi-row batch passes.
            if (selLength == 1) {
                if (StringUtils.isBlank(obj.getString("fileurl"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s,发票号码：%2$s,的发票文件地址不存在，不支持重发,请重新选择", "InvoiceQueryControl_4", "imc-sim-service"), obj.getString("invoicecode"), obj.getString("invoiceno")));
                }
            }
        }
        Map<String, Object> customParams = new HashMap<>(4);
        // 数据量为一时
        if (primaryKeyValues.length == 1) {
            customParams.put("pks", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            ViewUtil.openDialog(formPlugin, customParams, SIM_MESSAGE_RESEND, MSG_RE_SEND);
        } else {
            customParams.put("pks", primaryKeyValues);
            ViewUtil.openDialog(formPlugin, customParams, "sim_message_resend_label", MSG_RE_SEND_EMAIL);
        }
    }

    /**
     * 按发票生成excel明细数据
     *
     * @param formPlugin
     */
    public static void export(AbstractListPlugin formPlugin) {
        Map<String, Object> customParams = new HashMap<>(4);
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Without a selection, the export runs by date and filter. Both values come from the page
        // cache, where the list must have stored them, and may be null if it has not.
        if (selectedRows == null || selectedRows.isEmpty()) {
            // 无选中行，按查询日期导出
            String searchDate = formPlugin.getPageCache().get(SEARCH_DATE);
            customParams.put(SEARCH_DATE, searchDate);
            String qfilterCache = formPlugin.getPageCache().get("exportFilters");
            customParams.put("exportFilters", qfilterCache);
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // The cap comes from getLimitSize; with the default of 1000, for example, 1200
            // selected rows only show the tip.
            int limitSize = getLimitSize();
            if (ids.length > limitSize) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("按发票导出不能超过1000条，超过1000条请取消勾选后按日期导出", "InvoiceQueryControl_57", "imc-sim-service"));
                return;
            }
            // 有选中行，按选中导出
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // Permission is checked only when exporting selected rows; the date export relies on
            // the main-org filter added below.
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.SIM_BDM_DERIVE, invoiceArray);
            customParams.put("keys", selectedRows.getPrimaryKeyValues());
        }
        // 将过滤条件放进去
        customParams.put("orgIdFilter", SerializationUtils.toJsonString(billList.getMainOrgQFilter()));
        ViewUtil.openDialog(formPlugin, customParams, "sim_export_invoice_dialog", "export_invoice_dialog");
    }

    /**
     * 取导出接口允许导出发票的数量
     *
     * @return
     */
    private static int getLimitSize() {
        // Reads the export cap from the sim_vatinvoice config. A blank value gives 1000, and so
        // does an unparseable one such as "abc"; "500" gives 500, and "0" blocks every
        // selected-row export.
        String exportLimit = ImcConfigUtil.getValue("sim_vatinvoice", "export_limit");
        if (StringUtils.isBlank(exportLimit)) {
            return 1000;
        } else {
            try {
                return Integer.parseInt(exportLimit);
            } catch (Exception e) {
                return 1000;
            }
        }
    }

    /**
     * 发票导入
     *
     * @param formPlugin
     */
    public static void invoiceImport(AbstractListPlugin formPlugin) {
        // Opens the import dialog with no parameters.
        ViewUtil.openDialog(formPlugin, null, "sim_invoice_import", "invoice_import");
    }

    /**
     * 发票同步概述弹窗
     *
     * @param formPlugin
     */
    public static void invoicesync(AbstractListPlugin formPlugin) {
        // Opens the invoice sync overview dialog with no parameters.
        ViewUtil.openDialog(formPlugin, null, "sim_sync_invoice_dialog", "sync_invoice_dialog");
    }
    /**
     * 差异发票同步弹窗
     *
     * @param formPlugin
     */
    public static void invoiceStSync(AbstractListPlugin formPlugin,Map<String, Object> paramMap) {
        // Passes the caller's paramMap unchanged to the difference-sync popup.
        ViewUtil.openDialog(formPlugin, paramMap, "sim_sync_invoice_st_popup", "sync_invoice_st_popup");
    }

    /**
     * 下载发票文件
     * 文件数量未超过配置上限时本地生成zip包下载，超过时转下载中心处理
     *
     * @return 是否执行下载（本地生成zip/下载中心）
     */

    public static boolean download(AbstractListPlugin formPlugin) {
        // Expects a non-empty selection; the rows are loaded with the list's own entity type
        // rather than a fixed one.
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getListModel().getDataEntityType());
        // 当前下载需要检查当前组织的权限
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.BTN_DOWNLOAD, dObjects);
        // 下载文件列表
        List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
        boolean isChooseDownloadInvoiceType = false;
        StringBuilder errInvoiceNo = new StringBuilder();
        // An invoice is downloadable if it is all-electronic or its ofdstatus is "1". Any other
        // invoice adds its number and a comma to errInvoiceNo, for example "1001,1002,".
        for (DynamicObject invoiceDynamicObject : dObjects) {
            if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) || "1".equals(invoiceDynamicObject.getString("ofdstatus"))) {
                // putOfdMapData appends to ofdList here even for invoices that later send the user
                // to the file-type chooser. In that case the list is simply dropped.
                putOfdMapData(ofdList, invoiceDynamicObject);
                if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) ||
                        InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoiceDynamicObject.getString("invoicetype")))
                    isChooseDownloadInvoiceType = true;
            } else
                errInvoiceNo.append(invoiceDynamicObject.getString("invoiceno")).append(',');
        }
        // A single invoice without a file aborts the whole download and shows every collected
        // number.
        if (errInvoiceNo.length() > 0) {
            formPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码:%s还未生成发票文件，请稍候下载", "InvoiceQueryControl_7", "imc-sim-service"), errInvoiceNo.toString()));
            return false;
        }
        // An all-electronic, vehicle or used-car invoice means the user must choose the file
        // types. The method returns false so the caller knows nothing was downloaded yet.
        if (isChooseDownloadInvoiceType) {//选择下载的文件类型
            ViewUtil.openDialog(formPlugin, null, "sim_choose_invoice_type", "sim_choose_invoice_type");
            return false;
        }
        // Only selections without such invoices reach the direct download, which also marks them
        // as downloaded.
        downloadFile(formPlugin, dObjects, ofdList);
        return true;
    }

    /**
     * 下载全电发票，按所选文件类型（pdf、ofd或xml）下载
     *
     * @param formPlugin 列表页
     * @param fileType   文件类型，可选pdf或ofd或xml，多个用逗号分隔
     */
    public static void downloadAllEleFile(AbstractListPlugin formPlugin, String fileType) {
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getListModel().getDataEntityType());
        // 下载文件列表
        List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
        // Splits the comma-separated types, drops blanks and removes duplicates: "pdf,,ofd,pdf"
        // becomes {pdf, ofd}. The set has no fixed order, so the order of types in the download is
        // not guaranteed.
        Set<String> splitType = Arrays.stream(fileType.split(",")).filter((item) -> StringUtils.isNotBlank(item)).collect(Collectors.toSet());
        boolean isNeedLogin = false;
        // A blank address for any requested type on any all-electronic, vehicle or used-car
        // invoice means the address must be fetched from the tax interface, which may first need a
        // login.
        for (String s : splitType) {
            for (DynamicObject invoice : dObjects) {
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) ||
                        InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoice.getString("invoicetype"))) {
                    if (s.equalsIgnoreCase("pdf") && StringUtils.isBlank(invoice.getString("pdffileurl"))) {
                        isNeedLogin = true;
                    }
                    if (s.equalsIgnoreCase("ofd") && StringUtils.isBlank(invoice.getString("fileurl"))) {
                        isNeedLogin = true;
                    }
                    if (s.equalsIgnoreCase("xml") && StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
                        isNeedLogin = true;
                    }
                }
            }
        }
        if (isNeedLogin) {
            LOG.info("enterOpenLogin");
            // The login check uses only the first invoice's tax number. As in queryUrl and
            // listAbolish, specialtype "02" switches to the buyer's tax number.
            String taxNo = dObjects[0].getString("salertaxno");
            String specialType = dObjects[0].getString("specialtype");
            if ("02".equals(specialType)) {
                taxNo = dObjects[0].getString("buyertaxno");
            }
            HashMap<String, Object> param = Maps.newHashMap();
            param.put("salertaxno", taxNo);
            boolean isNeedlogin = AllEleServiceHelper.isNeedLogin(formPlugin, param);
            LOG.info("是否进行了登录" + isNeedlogin);
            // When a login is started, the requested types are kept in the page cache under
            // "fileType" so they survive the login step. The method then returns without
            // downloading.
            if (isNeedlogin) {
                formPlugin.getPageCache().put("fileType", fileType);
                return;
            }
        }
        // The outer loop runs over types and the inner one over invoices, so ofdList gets one
        // entry per type and invoice, grouped by type. For example, 2 types and 3 invoices give 6
        // entries.
        for (String type : splitType) {
            for (DynamicObject invoice : dObjects) {
                putAllEOfdMapData(ofdList, invoice, type);
            }
        }
        downloadAllEleFile(formPlugin, dObjects, ofdList);
    }

    private static void downloadAllEleFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
        // Detects the vehicle invoice list by comparing the plugin's class name; that list skips
        // the download flag.
        boolean isUsedCarList = "kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin".equals(formPlugin.getPluginName());
        // 只下载一个文件
        if (ofdList.size() == 1) {
            String fileName = DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0));
            LOG.info("ofdList:" + JSONObject.toJSONString(ofdList));
            try (InputStream in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0))) {
                LOG.info("fileSize:" + in.available());
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 60 * 60 * 2);
                PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
                formPlugin.getView().openUrl(urls);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("发票文件下载异常", "InvoiceQueryControl_8", "imc-sim-service"));
            }
        }
        // 批量下载
        else {
            // Batch downloads name the zip 电子 or 纸质 from the first invoice's type only, then
            // record the file count in the download center as a zip item.
            downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
            DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
        }
        //如果是二手车列表，则不标识下载
        if (isUsedCarList) {
            return;
        }
        //发票标识已下载
        saveDownloadLable(dObjects);
    }

    /**
     * 标识选中的单据下载标识
     *
     * @param dObjects
     */
    private static void saveDownloadLable(DynamicObject[] dObjects) {
        // Sets downloadflag to "2" on every passed record and saves them all in one call. This
        // also saves any address fields that putAllEOfdMapData wrote on these objects.
        for (DynamicObject dObject : dObjects) {
            dObject.set("downloadflag", "2");
        }
        // 增加字段，标识已下载
        ImcSaveServiceHelper.save(dObjects);
    }

    public static void downloadFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
        boolean isUsedCarList = "kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin".equals(formPlugin.getPluginName());
        // 只下载一个文件
        if (ofdList.size() == 1) {
            String fileName;
            if (isUsedCarList) {
                Map<String, String> fileMap = ofdList.get(0);
                String invoiceNo = fileMap.get("fileInvoiceNo");
                String buyerName = fileMap.get("buyername");
                String invoiceAmount = fileMap.get("invoiceamount");
                String issueTime = fileMap.get("issuetime");
                String fileType = fileMap.get("fileType");
                fileName = String.format("dzfp_%s_%s_%s_%s.%s", invoiceNo, buyerName, invoiceAmount, issueTime.substring(0, 8), fileType);
            } else {
                fileName = DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0));
            }
            InputStream in;
            // A failure to open the stream becomes the generic download error. The stream is
            // opened outside a try-with-resources block, so the finally block below closes it by
            // hand.
            try {
                in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("发票文件下载异常", "InvoiceQueryControl_8", "imc-sim-service"));
            }
            String urls;
            try {
                urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 60 * 60 * 2);
                // The temporary URL's permission is bound to the vehicle entity on the used-car
                // list and to sim_vatinvoice otherwise.
                if (isUsedCarList) {
                    PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice_vehicles", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
                } else {
                    PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice", ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
                }
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        //
                    }
                }
            }
            formPlugin.getView().openUrl(urls);
        }
        // 批量下载
        else {
            // More than one entry goes to the zip or download-center path, labelled by the first
            // invoice's type.
            downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
            DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
        }
        //如果是二手车列表，则不标识下载
        if (isUsedCarList) {
            ImcSaveServiceHelper.save(dObjects);
            return;
        }
        saveDownloadLable(dObjects);
    }

    /**
     * 组装全电发票,数据包含模板数据和文件链接地址
     *
     * @param ofdList 拼接数据
     * @param invoice 发票数据
     * @param fileType 文件类型，可选pdf或ofd或xml
     */
    public static void putAllEOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoice, String fileType) {
        String fileUrl;
        // 通过本地文件服务器获取文件
        if (StringUtils.isNotBlank(fileType) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) && !FileType.XML.getFileExtension().equals(fileType)) {
            // Matches sim_vatinvoice_file by invoice number and lower-cased type, reading only
            // localfileurl.
            QFilter qFilter = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("filetype", "=", fileType.toLowerCase());
            // 获取本地文件地址
            DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file", "localfileurl", qFilter.toArray());
            if (invoiceFile != null) {
                String localFileUrl = invoiceFile.getString("localfileurl");
                if (StringUtils.isNotBlank(localFileUrl)) {
                    LOG.info(String.format("发票号码[%s]文件类型[%s]从本地文件服务器下载文件", invoice.getString("invoiceno"), fileType));
                    // A local hit adds an entry with the requested type and the local address and
                    // returns at once, so nothing is queried or written back.
                    Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
                    ofdMap.put("fileType", fileType);
                    ofdMap.put("fileUrl", localFileUrl);
                    return;
                }
            }
        }
        // 本地无文件时取发票上的地址，为空则查询接口获取并回写
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) && !InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoice.getString("invoicetype"))) {
            fileUrl = invoice.getString("fileurl");
            if (EquipmentConstant.isOfdDevice(invoice.getString("issuesource"))) {
                fileType = "OFD";
            } else {
                fileType = "PDF";
            }
        } else {
            // A blank address is fetched through queryUrl with code 2 for PDF, 1 for OFD and 3 for
            // XML, then written back with SaveServiceHelper.update so later downloads skip the
            // query. Fetching an OFD also sets ofdstatus to "1".
            if ("PDF".equalsIgnoreCase(fileType)) {
                fileUrl = invoice.getString("pdffileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 2);
                    invoice.set("pdffileurl", fileUrl);
                    SaveServiceHelper.update(invoice);
                }
            } else if ("OFD".equalsIgnoreCase(fileType)) {
                fileUrl = invoice.getString("fileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 1);
                    invoice.set("fileurl", fileUrl);
                    invoice.set("ofdstatus", "1");
                    SaveServiceHelper.update(invoice);
                }
            } else {
                fileUrl = invoice.getString("xmlfileurl");
                if (StringUtils.isBlank(fileUrl)) {
                    fileUrl = queryUrl(invoice, 3);
                    invoice.set("xmlfileurl", fileUrl);
                    SaveServiceHelper.update(invoice);
                }
                // An XML address that does not start with "http" is a local file and keeps the
                // type "xml". An http address, and also a blank one, gives the entry the type
                // "zip".
                boolean isLocalSave = StringUtils.isNotEmpty(fileUrl) && !fileUrl.startsWith("http");
                fileType = isLocalSave ? "xml" : "zip";
            }
        }
        // putOfdMapData fills in the defaults for fileType and fileUrl; both are overwritten right
        // after with the values chosen above.
        Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
        ofdMap.put("fileType", fileType);
        ofdMap.put("fileUrl", fileUrl);
    }

    /**
     * Asks the tax interface for a file address, using type codes 1 for OFD, 2 for PDF and 3 for
     * XML, matching fileType(int). issuetime must be set, because it is formatted as yyyy-MM-dd
     * HH:mm:ss before the call.
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        AllEleQueryUrlDTO queryUrlDto = new AllEleQueryUrlDTO();
        Date issueTime = invoice.getDate("issuetime");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatStr = format.format(issueTime);
        queryUrlDto.setInvoiceDate(formatStr);
        queryUrlDto.setInvoiceNo(invoice.getString("invoiceno"));
        queryUrlDto.setRequest_path(AllEleInterfaceTypeEnum.DOWN_FILE.getRequestPath());
        queryUrlDto.setFileType(fileType);
        queryUrlDto.setFpdkType(4);
        queryUrlDto.setSerialNo(invoice.getString("orderno"));
        String specialType = invoice.getString("specialtype");
        String taxNo = invoice.getString("salertaxno");
        if ("02".equals(specialType)) {
            taxNo = invoice.getString("buyertaxno");
        }
        LOG.info("queryUrlRequest:" + JSONObject.toJSONString(queryUrlDto));
        // The request is sent under the seller's tax number, or the buyer's when specialtype is
        // "02".
        AllEleResponseDTO<AllEleQueryUrlResponseDTO> response = AllEleServiceHelper.doPost(taxNo, queryUrlDto, AllEleQueryUrlResponseDTO.class);
        LOG.info("queryUrlResponse:" + JSONObject.toJSONString(response));
        // Only a success code returns the address. Any other response throws, naming the invoice
        // number and the type name from fileType(int).
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            AllEleQueryUrlResponseDTO data = (AllEleQueryUrlResponseDTO) response.getData();
            return data.getUrl();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("发票：%1$s未查询到%2$s地址", "InvoiceQueryControl_9", "imc-sim-service"), invoice.getString("invoiceno"), fileType(fileType)));
    }

    /**
     * Turns an interface file-type code into a name for messages: 2 gives "pdf", 1 gives "ofd" and
     * any other value gives "xml".
     */
    private static String fileType(int fileTypeIntValue) {
        if (2 == fileTypeIntValue) {
            return "pdf";
        } else if (1 == fileTypeIntValue) {
            return "ofd";
        } else {
            return "xml";
        }
    }

    /**
     * 根据设备类型决定 传pdf还是ofd版式文件
     */
    public static Map<String, String> putOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoiceDynamicObject) {
        // Builds one map per invoice, appends it to ofdList and returns it, so callers can
        // override fileType and fileUrl. The keys are what DownLoadCenterHelper and the used-car
        // file name read.
        Map<String, String> ofdMap = new HashMap<>(8);
        ofdMap.put("fileUrl", invoiceDynamicObject.getString("fileurl"));
        ofdMap.put("issueSource", invoiceDynamicObject.getString("issuesource"));
        ofdMap.put("fileOrderNo", invoiceDynamicObject.getString("orderno"));
        ofdMap.put("fileInvoiceNo", invoiceDynamicObject.getString("invoiceno"));
        // The default type is OFD when the issuing device produces OFD or the invoice is
        // all-electronic, and PDF otherwise.
        if (EquipmentConstant.isOfdDevice(invoiceDynamicObject.getString("issuesource")) || InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
            ofdMap.put("fileType", "OFD");
        } else {
            ofdMap.put("fileType", "PDF");
        }
        ofdMap.put("pdffileurl", invoiceDynamicObject.getString("pdffileurl"));
        //全电发票拆分填充
        ofdMap.put("invoicetype", invoiceDynamicObject.getString("invoicetype"));
        // orgid is stored as the string form of the organisation's long id.
        ofdMap.put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"))));
        ofdMap.put("buyername", invoiceDynamicObject.getString("buyername"));
        // The amount is rounded half-up to two decimals and written without an exponent: 1234.5
        // gives "1234.50" and 10.005 gives "10.01".
        ofdMap.put("invoiceamount", invoiceDynamicObject.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // The issue time is kept as yyyyMMddHHmmss; the used-car file name takes its first eight
        // characters.
        ofdMap.put("issuetime", DateUtils.format(invoiceDynamicObject.getDate("issuetime"), "yyyyMMddHHmmss"));
        ofdList.add(ofdMap);
        return ofdMap;
    }

    // 批量打包下载，文件数量超过配置上限时转下载中心处理
    private static void downloadFile(IFormView view, List<Map<String, String>> ofdUrls, String invoicetype) {
        // Builds the zip name from the localised "invoice download" label plus the paper or
        // electronic word, through generateFileName.
        String fileName = DownLoadCenterHelper.generateFileName(String.format(ResManager.loadKDString("发票下载%s", "InvoiceQueryControl_10", "imc-sim-service"), invoicetype), ".zip");
        // The configured file limit is parsed as an int, and a non-numeric value throws. Counts up
        // to and including the limit are zipped locally; with a limit of 50, for example, 50 files
        // are zipped and 51 go to the download center.
        if (ofdUrls.size() <= Integer.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.BDM_DOWNLOAD_LIMIT_FILE_NUM))) {
            File zipFile = DownLoadCenterHelper.createZipFile(fileName, ofdUrls);
            // A null zip means it could not be built and is reported as a failed download.
            if (zipFile == null) {
                throw new KDBizException(ResManager.loadKDString("下载失败", "InvoiceQueryControl_11", "imc-sim-service"));
            }
            try (InputStream in = new FileInputStream(zipFile)) {
                // The zip stays in the temporary file cache for 5000 seconds, shorter than the
                // 7200 used for single files.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                view.openUrl(url);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("下载失败", "InvoiceQueryControl_11", "imc-sim-service"));
            } finally {
                // The local zip is deleted in finally whether or not the upload worked; a failed
                // delete is only logged.
                if (zipFile.exists() && !zipFile.delete()) {
                    LOG.error("删除临时文件失败");
                }
            }
        } else {
            // Larger batches are recorded in the download center and their files uploaded from
            // their URLs. The user is then shown a confirm view instead of receiving a file now.
            DynamicObject obj = DownLoadCenterHelper.saveDownLoadCenter(view, fileName, ofdUrls.size(), new Date());
            DownLoadCenterHelper.uploadFileByUrls(obj, ofdUrls);
            DownLoadCenterHelper.showConfirmView(view);
        }
    }


    /**
     * 超链接点击事件
     *
     * @param formPlugin
     */
    public static void handleHyperLinkClick(AbstractFormPlugin formPlugin) {
        // The current selected row is the clicked row; its key opens the invoice view dialog
        // without a callback id.
        BillList billList = formPlugin.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", row.getPrimaryKeyValue());
        ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
    }

    /**
     * 显示单据
     *
     * @param formPlugin
     */
    public static void showInvoiceView(AbstractFormPlugin formPlugin, DynamicObject invoiceDynamicObject) {
        // Opens the same view dialog as the hyperlink, keyed by the given record's primary key.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", invoiceDynamicObject.getPkValue());
        ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
    }

    /**
     * 发票打印（弹出打印页面,由打印模块进行打印）
     */
    public static void invPrint(AbstractListPlugin plugin, String printType) {
        BillList billList = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection shows a tip; unlike reSend, there is no null check.
        if (selectedRows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印的发票", "InvoiceQueryControl_12", "imc-sim-service"));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        // 发票打印需要检查是否是当前组织
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
        // Invoice numbers are compared as BigDecimal, so leading zeros do not matter ("00001234"
        // equals 1234). A non-numeric number throws here.
        List<BigDecimal> noList = new ArrayList<>(objects.length);
        boolean isLackSkm = false;
        boolean isLackCheckCode = false;
        Set<String> elePaperSet = new HashSet<>(objects.length);
        // The first invalid invoice returns with a tip. The imported, input-download and AWS
        // checks come before the paper-only check.
        for (DynamicObject dObject : objects) {
            // 发票号码集合
            noList.add(new BigDecimal(dObject.getString("invoiceno")));
            String invoiceType = dObject.getString("invoicetype");
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的发票信息不允许进行发票打印操作", "InvoiceQueryControl_13", "imc-sim-service"));
                return;
            }
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含进项下载数据不允许发票打印", "InvoiceQueryControl_14", "imc-sim-service"));
                return;
            }
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含AWS同步数据不允许发票打印", "InvoiceQueryControl_15", "imc-sim-service"));
                return;
            }
            // 选中的发票中存在非纸质发票
            if (!InvoiceUtils.isPaperInvoice(invoiceType)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对纸质发票进行打印操作，请重新选择", "InvoiceQueryControl_21", "imc-sim-service"));
                return;
            }
            // A printType of "1" opens the template-print page, which digital paper invoices
            // cannot use. For other print types they count as "1" in elePaperSet.
            if (AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))) {
                if ("1".equals(printType)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("不支持数电纸质套打发票，请电子纸票打印。", "InvoiceQueryControl_16", "imc-sim-service"));
                    return;
                }
                elePaperSet.add("1");
            } else {
                // Missing check codes (normal paper invoices only) and missing password areas
                // matter only for printType "1". The check code is tested first, and break leaves
                // the loop at once; the lists below are rebuilt from all selected invoices.
                if ("1".equals(printType)) {
                    // 普票是否缺失校验码
                    if (StringUtils.isBlank(dObject.getString("checkcode")) && InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
                        isLackCheckCode = true;
                        break;
                    }
                    // 是否缺失密码区
                    if (StringUtils.isBlank(dObject.getString("skm"))) {
                        isLackSkm = true;
                        break;
                    }
                }
                elePaperSet.add("0");
            }
        }
        // 缺失密码区提示
        if (isLackSkm) {
            // Collects the numbers of every selected invoice that lacks a password area, not just
            // the one that stopped the loop, and shows them joined with 、.
            List<String> noSKMList = Arrays.stream(objects).filter(row -> StringUtils.isBlank(row.getString("skm")))
                    .map(obj -> obj.getString("invoiceno")).collect(Collectors.toList());
            if (noSKMList.size() > 0) {
                plugin.getView().showConfirm(ResManager.loadKDString("以下发票缺失密码区，不允许打印", "InvoiceQueryControl_17", "imc-sim-service"), String.join("、", noSKMList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }
        }
        // 缺失校验码提示
        if (isLackCheckCode) {
            // Collects, in the same way, every normal paper invoice that lacks a check code.
            List<String> noCheckCodeList = Arrays.stream(objects).filter((row) -> StringUtils.isBlank(row.getString("checkcode")) && InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(row.getString("invoicetype")))
                    .map(obj -> obj.getString("invoiceno")).collect(Collectors.toList());
            if (noCheckCodeList.size() > 0) {
                plugin.getView().showConfirm(ResManager.loadKDString("以下普通纸质发票缺失校验码，不允许打印", "InvoiceQueryControl_18", "imc-sim-service"), String.join("、", noCheckCodeList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }
        }
        // After sorting, the numbers must be consecutive: the first plus (count - 1) must equal
        // the last. For example, 101, 102, 103 pass since 101 + 2 = 103, while 101, 102, 104 fail
        // since 103 ≠ 104.
        Collections.sort(noList);
        // 判断是否连号
        if (noList.get(0).add(new BigDecimal(objects.length - 1)).compareTo(noList.get(objects.length - 1)) != 0) {
            // 不是连号提示
            plugin.getView().showTipNotification(ResManager.loadKDString("所选择的发票号码不是连续，请重新选择", "InvoiceQueryControl_19", "imc-sim-service"));
            return;
        }
        // 弹出打印对话框
        if (elePaperSet.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数电纸票不能与非数电纸票一起打印。", "InvoiceQueryControl_56", "imc-sim-service"));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        customParams.put("type", PrintTypeEnum.INVOICE_PRINT.getType());
        // Exactly one value is left in the set here, "1" for digital paper or "0" otherwise, and
        // it is passed to the print page.
        customParams.put("elePaper", elePaperSet.iterator().next());
        // printType "1" opens the selection print page under the template title, and any other
        // value opens the plain paper print page. pageId serves as both form id and callback id.
        customParams.put("pageId", "1".equals(printType) ? "sim_labelape_print_select" : "sim_labelape_print");
        ViewUtil.openDialog(plugin, "1".equals(printType) ? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service") : ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"), customParams, (String) customParams.get("pageId"), (String) customParams.get("pageId"));
    }


    /**
     * 清单打印
     */
    public static void listPrint(AbstractListPlugin plugin, String printType) {
        BillList billList = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection shows a tip before any record is loaded.
        if (selectedRows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印清单的发票", "InvoiceQueryControl_24", "imc-sim-service"));
            return;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        // 清单打印需要检查当前组织的权限
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.PRINT_LIST, objects);
        // Each invoice must be marked as having a list (inventorymark not "0") and must not be an
        // imported, electronic, input-download, AWS-synced or digital paper invoice. The first
        // failure returns with a tip.
        for (DynamicObject dObject : objects) {
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的发票信息不允许进行发票清单打印操作", "InvoiceQueryControl_25", "imc-sim-service"));
                return;
            }
            if ("0".equals(dObject.getString("inventorymark"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("选择数据中存在非清单发票，请重新选择", "InvoiceQueryControl_26", "imc-sim-service"));
                return;
            }
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的发票信息不允许进行发票清单打印操作", "InvoiceQueryControl_25", "imc-sim-service"));
                return;
            }
            // 选中的发票中存在非纸质发票
            if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对纸质发票进行打印操作，请重新选择", "InvoiceQueryControl_21", "imc-sim-service"));
                return;
            }
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含进项下载数据不允许清单打印", "InvoiceQueryControl_27", "imc-sim-service"));
                return;
            }
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含AWS同步数据不允许清单打印", "InvoiceQueryControl_28", "imc-sim-service"));
                return;
            }
            // 电子纸清单打印校验
            if (AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("不支持数电纸质清单打印，请在电子税局进行打印。", "InvoiceQueryControl_29", "imc-sim-service"));
                return;
            }
        }
        // 弹出打印对话框
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        // List printing uses QD_PRINT and, unlike invPrint, has no consecutive-number, check-code
        // or password-area checks.
        customParams.put("type", PrintTypeEnum.QD_PRINT.getType());
        customParams.put("pageId", "1".equals(printType) ? "sim_labelape_print_select" : "sim_labelape_print");
        ViewUtil.openDialog(plugin, "1".equals(printType) ? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service") : ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"), customParams, (String) customParams.get("pageId"), (String) customParams.get("pageId"));
    }

    /**
     * 作废
     */
    public static void listAbolish(AbstractListPlugin plugin) {
        // 弹出作废确认页
        Map<String, Object> customParams = new HashMap<>(4);
        // Expects a non-empty selection: objects[0] is read below without a length check.
        BillList billList = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // 作废需要检查当前组织的权限
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INV_ABOLISH, objects);
        // 校验销方信息是否充足
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(objects[0].get("orgid")));
        // The current month as yyyyMM; each invoice's issue month must match it unless the
        // volume-invoice exception below applies.
        String strDate = DateUtils.format(new Date(), "yyyyMM");
        List<String> statusList = Arrays.asList(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), BillStatusEnum.AUDIT_SUCCESS.getCode());
        // Starts as null and takes the first invoice's digital-paper flag; every later invoice
        // must match it.
        Boolean isFirstElePaper = null;
        for (DynamicObject dObject : objects) {
            if ("8".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("Excel导入的发票不允许被作废，请重新选择", "InvoiceQueryControl_30", "imc-sim-service"));
                return;
            }
            if (null == isFirstElePaper) {
                isFirstElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
            }
            boolean isCurrentElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
            if (isFirstElePaper != isCurrentElePaper) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选发票不能同时包含数电纸票和非数电纸票，请重新选择", "InvoiceQueryControl_31", "imc-sim-service"));
                return;
            }

            Date issuetime = dObject.getDate("issuetime");
            // Cross-month voiding is allowed only for paper volume invoices while
            // VOLUME_INVOICE_CREATE_PDF is "1". For example, a last-month volume invoice with that
            // config at "0" shows the tip.
            if (!strDate.equals(DateUtils.format(issuetime, "yyyyMM"))) {
                // 只能作废本月发票，开启卷票生成PDF配置时卷票可跨月作废
                if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dObject.getString("invoicetype"))
                        || !"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF))) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("只有当月的发票才允许作废，请重新选择", "InvoiceQueryControl_32", "imc-sim-service"));
                    return;
                }
            }
            if (!INVOICE_STATUS_CAN_INVALID.contains(dObject.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择", "InvoiceQueryControl_33", "imc-sim-service"));
                return;
            }
            // 只能对纸质发票进行作废操作
            if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("只能对纸质发票进行作废操作，请重新选择", "InvoiceQueryControl_34", "imc-sim-service"));
                return;
            }
            // 只能对无需审批和已审批的单据进行作废操作
            if (!statusList.contains(dObject.getString("billstatus"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("仅可对“无需审批”、“已审核”状态的发票进行作废操作", "InvoiceQueryControl_35", "imc-sim-service"));
                return;
            }
            // 进项下载数据不允许作废
            if ("9".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含进项下载数据不允许作废", "InvoiceQueryControl_36", "imc-sim-service"));
                return;
            }
            // AWS同步数据不允许作废
            if ("10".equals(dObject.getString("buyertype"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含AWS同步数据不允许作废", "InvoiceQueryControl_37", "imc-sim-service"));
                return;
            }

            // The device check uses the buyer's tax number for specialtype "02" and the seller's
            // otherwise, paired with the invoice's jqbh.
            String sellerTaxNo = dObject.getString("salertaxno");
            if ("02".equals(dObject.getString("specialtype"))) {
                sellerTaxNo = dObject.getString("buyertaxno");
            }
            String jqbh = dObject.getString("jqbh");
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                // 设备已禁用时不允许作废
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据包含已经禁用的设备：%s，不允许作废", "InvoiceQueryControl_38", "imc-sim-service"), jqbh));
                return;
            }
            // 关联业务单据校验
            String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(dObject, "");
            if (StringUtils.isNotBlank(errmsg)) {
                plugin.getView().showTipNotification(errmsg);
                return;
            }
            // 关联单据信息已关闭不允许作废
            if (!EasBusinessHelper.billCanCancel(dObject)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s的原蓝票关联的单据信息已经关闭，无法作废。", "InvoiceQueryControl_40", "imc-sim-service"), dObject.getString("invoicecode"), dObject.getString("invoiceno")));
                return;
            }
        }

        //调用单据中心的作废冲销应收单
        JSONObject param = BotpHelper.cancelOrRedArInvoice(objects, CancelRedEum.CANCEL_INVOICE);
        Integer billPksSize = param.getInteger("billPksSize");
        // If receivable bills are affected, the reversal JSON and, for digital paper, an
        // "iselepaper" marker go into the page cache so they survive the confirm round trip. The
        // method then stops at a confirm with callback id "cancelOrRedArInvoice" instead of
        // opening the void dialog.
        if (billPksSize > 0) {
            if (isFirstElePaper)
                plugin.getPageCache().put("iselepaper", "iselepaper");
            plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            ViewUtil.openNormalConfirm(plugin,
                    ResManager.loadKDString("开票申请单已确认应收，作废发票将冲销开票申请单所关联的财务应收单，是否继续？", "InvoiceQueryControl_41", "imc-sim-service"),
                    "cancelOrRedArInvoice");
            return;
        }
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        // Digital paper batches open the "_alle" void dialog and others the standard one; both use
        // the callback id msg_inv_abolish.
        if (isFirstElePaper) {
            ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
        } else {
            ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
        }
    }

    /**
     * Validates invoices for printing or downloading and returns their kinds, "0" for electronic
     * and "1" for paper. desc is compared with the localised "electronic print" string, so callers
     * must pass that same loaded string to get the electronic-print rules. The first bad invoice
     * throws KDBizException.
     */
    public static Set<String> checkDownLoadData(DynamicObject[] objects, String desc, boolean isUsedCar) {
        // 是否为电票打印
        boolean isElecPrint = ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service").equals(desc);
        Set<String> typeSet = Sets.newHashSetWithExpectedSize(4);
        // 打印校验逻辑
        for (DynamicObject obj : objects) {
            // 区分电票与纸票
            String invType = obj.getString("invoicetype");
            if (InvoiceUtils.isEtcInvoice(invType)) {
                typeSet.add("0");
            } else {
                typeSet.add("1");
            }
            String invoiceCode = obj.getString("invoicecode");
            String invoiceNo = obj.getString("invoiceno");
            // Every invoice needs a serial number (orderno), whichever list it comes from.
            if (StringUtils.isBlank(obj.getString("orderno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s的发票没有流水号不支持%3$s", "InvoiceQueryControl_43", "imc-sim-service"), invoiceCode, invoiceNo, desc));
            }
            // On the used-car list, only all-electronic vehicle or used-car invoices are allowed,
            // and the source is read from billsource. There "3" is an Excel import and "1" an
            // input download, instead of the buyertype codes used elsewhere.
            if (isUsedCar) {
                if (!InvoiceUtils.isAllEVehicleOrAllEUsedCar(invType)) {
                    throw new KDBizException(ResManager.loadKDString("机动车/二手车发票暂时仅支持电票下载", "InvoiceQueryControl_58", "imc-sim-service"));
                }
                String buyerType = obj.getString("billsource");
                if ("3".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为excel导入的发票，不支持%3$s", "InvoiceQueryControl_44", "imc-sim-service"), invoiceCode, invoiceNo, desc));
                }
                if ("1".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为进项下载的发票，不支持%3$s", "InvoiceQueryControl_45", "imc-sim-service"), invoiceCode, invoiceNo, desc));
                }
            } else {
                String buyerType = obj.getString("buyertype");
                if ("8".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为excel导入的发票，不支持%3$s", "InvoiceQueryControl_44", "imc-sim-service"), invoiceCode, invoiceNo, desc));
                }
                if ("9".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为进项下载的发票，不支持%3$s", "InvoiceQueryControl_45", "imc-sim-service"), invoiceCode, invoiceNo, desc));
                }
                if ("10".equals(buyerType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为AWS同步的发票，不支持%3$s", "InvoiceQueryControl_46", "imc-sim-service"), invoiceCode, invoiceNo, desc));
                }
            }
            // 如果为电票打印，那么所有选中的发票都要是电票。
            if (isElecPrint && !InvoiceUtils.isEtcInvoice(obj.getString("invoicetype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s非电票不能电票打印", "InvoiceQueryControl_47", "imc-sim-service"), invoiceCode, invoiceNo));
            }
        }
        // Outside electronic print, a set holding both "0" and "1" means paper and electronic
        // invoices were mixed and is rejected. Under electronic print the set can only be {"0"}.
        if (!isElecPrint && typeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选择数据中包含了纸质发票和电子发票，请重新选择", "InvoiceQueryControl_48", "imc-sim-service"));
        }
        return typeSet;
    }


    /**
     * 电票打印
     *
     * @param plugin
     */
    public static void elecPrint(AbstractListPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // 电票打印需要检查当前组织的权限
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
        try {
            // The validation's exception is turned into a tip, so a bad selection does not reach
            // the error dialog.
            checkDownLoadData(objects, ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service"), false);
        } catch (KDBizException e) {
            plugin.getView().showTipNotification(e.getMessage());
            return;
        }
        // Collects invoices whose ofdstatus is "0" and whose device does not produce OFD, joined
        // with 、. Any such invoice stops the print with a list of numbers.
        String noPdfNo = Stream.of(objects)
                .filter(dObject -> ("0".equals(dObject.getString("ofdstatus"))
                        && !DeviceHelper.isOfdDevice(dObject.getString("issuesource"))))
                .map(dObject -> dObject.getString("invoiceno"))
                .collect(Collectors.joining("、"));
        if (StringUtils.isNotBlank(noPdfNo)) {
            plugin.getView().showConfirm(ResManager.loadKDString("以下发票未生成版式文件，无法进行电票打印，点击发票号码可以生成对应版式文件", "InvoiceQueryControl_49", "imc-sim-service"), noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return;
        }
        // Sorts by the string "code_number" so the merged PDF has a stable order. This is text
        // order, not numeric: "2_10" sorts before "2_9".
        List<DynamicObject> sortInvoice = Stream.of(objects).sorted(Comparator.comparing(obj -> obj.getString("invoicecode") + "_" + obj.getString("invoiceno"))).collect(Collectors.toList());
        List<Map<String, String>> ofdList = new ArrayList<>(objects.length);
        for (DynamicObject invoiceDynamicObject : sortInvoice) {
            String issueSource = invoiceDynamicObject.getString("issuesource");
            // Rows with ofdstatus "0" from non-OFD devices were already stopped above, so this
            // branch catches other ofdstatus values, such as a blank one.
            if ("1".equals(invoiceDynamicObject.getString("ofdstatus")) || DeviceHelper.isOfdDevice(issueSource)) {
                putOfdMapData(ofdList, invoiceDynamicObject);
            } else {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service"), invoiceDynamicObject.getString("invoiceno")));
                return;
            }
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<byte[]> list = new ArrayList<>(ofdList.size());
        // 根据开票类型下载相应的文件
        for (Map<String, String> fileMap : ofdList) {
            // All-electronic invoices need a PDF address. An http address is fetched through
            // DownLoadCenterHelper and any other address is read from the attachment file service.
            // The whole file is read into memory and the stream closed in finally.
            if (InvoiceUtils.isAllEInvoice(fileMap.get("invoicetype"))) {
                String pdfFileUrl = fileMap.get("pdffileurl");
                if (StringUtils.isBlank(pdfFileUrl)) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
                    return;
                }
                InputStream inputStream = null;
                try {
                    if (pdfFileUrl.startsWith("http")) {
                        inputStream = DownLoadCenterHelper.getInputStream(pdfFileUrl);
                    } else {
                        inputStream = fileService.getInputStream(pdfFileUrl);
                    }
                    list.add(AllEleInvoiceFileHelper.inputStreamToByteArray(inputStream));
                } catch (Exception e) {
                    plugin.getView().showErrorNotification(e.getMessage());
                    return;
                } finally {
                    try {
                        if (null != inputStream) {
                            inputStream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Skips the serial-number request below, which is used only for invoices that are
                // not all-electronic.
                continue;
            }
            // 按流水号组装请求参数
            JSONArray jsonArray = DownLoadCenterHelper.getOrderNoJson(fileMap.get("fileOrderNo"));
            JSONObject json = (JSONObject) jsonArray.get(0);
            // 标识只下载pdf
            json.put("SimDownloadOnlyPdf", "SimDownloadOnlyPdf");
            MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "SimDownloadPdf", jsonArray);
            // Only a success response adds bytes. Any other response stops the print with an
            // error.
            if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                // 返回pdf文件的base64编码
                String respData = msgResponse.getRespData();
                // 接口返回3：纸质发票不存在PDF文本文件，依据税局规定，只有电子发票才有PDF版式文件，接口返回""，pdf文件内容为空，此时要提示用户。
                if ("3".equals(respData)) {
                    throw new KDBizException(ResManager.loadKDString("下载失败： 纸质发票不存在PDF文件，依据税局规定，只有电子发票才有PDF版式文件", "InvoiceQueryControl_51", "imc-sim-service"));
                }
                // A blank payload is treated like a failed request for that invoice number.
                if (StringUtils.isBlank(respData)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
                }
                // The payload is Base64 PDF content; malformed Base64 throws
                // IllegalArgumentException, which is not caught here.
                byte[] decodeOfdBytes = Base64.getDecoder().decode(respData);
                list.add(decodeOfdBytes);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service"), fileMap.get("fileInvoiceNo")));
            }
        }
        byte[] bytes;
        try {
            // Merges the PDFs in the sorted order; a merge failure is shown to the user and
            // logged.
            bytes = PrintServiceHelper.mergeMultiPdf(list);
        } catch (Exception e) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("合并pdf失败，请检查pdf是否正常", "InvoiceQueryControl_53", "imc-sim-service"));
            LOG.error("合并pdf失败，请检查pdf是否正常", e);
            return;
        }
        // 上传合并后的pdf
        String pdfName = RequestContext.get().getUserName() + "_preview" + ".pdf";
        // The merged PDF is uploaded under elecInvoicePrint/ with a name built from the user name,
        // so it is the same for every print by one user.
        String uploadUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("elecInvoicePrint/") + pdfName, pdfName, new ByteArrayInputStream(bytes));
        if (StringUtils.isBlank(uploadUrl)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("生成打印数据失败", "InvoiceQueryControl_54", "imc-sim-service"));
            return;
        }
        // getFileUrl turns the uploaded path into a preview URL before it is opened.
        plugin.getView().openUrl(getFileUrl(uploadUrl));
    }


    /**
     * 发票回调
     */
    public static void callback(AbstractListPlugin plugin) {
        BillList billList = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // Sends the callbacks synchronously; the success tip only says they were triggered and
        // stays for 4000 ms.
        loopCallBack(objects);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已触发回调，请稍后查看回调结果。发票云》系统管理》发票回推日志", "InvoiceQueryControl_55", "imc-sim-service"), 4000);
    }


    /**
     * 回调
     */
    public static void loopCallBack(DynamicObject[] objects) {
        for (DynamicObject invoiceDynamicObject : objects) {
            // Every invoice is called back with the business type INVOICE_OPEN.
            String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
            // Invoices whose systemsource is BILL_CENTER are passed by primary key to the
            // bill-center callback service. All others go through CallbackHelperUtil with their
            // system source.
            if ("BILL_CENTER".equals(invoiceDynamicObject.getString("systemsource"))) {
                LOG.info(String.format("开始回调账单中心，发票流水号是%s", invoiceDynamicObject.getString("orderno")));
                DispatchServiceHelper.invokeBizService("imc", "sim", "BillCenterCallBackServiceImpl", "callback", new Object[]{invoiceDynamicObject.getPkValue()});
            } else {
                // 系统来源为空时，按配置从购方下载的红字信息中获取
                String systemSource = invoiceDynamicObject.getString("systemsource");
                // A blank system source is looked up from the buyer's downloaded red-letter info,
                // but only while INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO is "1".
                if (StringUtils.isBlank(systemSource) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                    systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(invoiceDynamicObject);
                }
                CallbackHelperUtil.sendCallbackMessage(invoiceDynamicObject, systemSource, businessType);
            }
        }
        //本期开票金额回写
        ThreadPools.executeOnceIncludeRequestContext("invoicequery_invoice_write_back", () -> {
            for (DynamicObject invoiceDynamicObject : objects) {
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoiceDynamicObject);
            }
        });

    }

    /**
     * 全电发票-打开pdf文件预览界面
     *
     * @param url
     * @return 预览跳转地址
     */
    public static String getFileUrl(String url) {

        // The default preview URL comes from UrlService with the session's CSRF token appended as
        // kd_cs_ticket.
        String urlStr = UrlService.getAttachmentPreviewUrl(url) + "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        // 配置了预览地址时使用配置的地址
        String previeInvoiceUrl = ImcConfigUtil.getValue("preview_invoice", "url");
        if (StringUtils.isNotBlank(previeInvoiceUrl)) {
            urlStr = previeInvoiceUrl + "/attachment/preview.do?path=/" + url + "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        }
        try {
            // Looks up loadPublicParametersFromCache by reflection and calls it on a new helper
            // instance to read the bos_fileserverconfig parameters.
            Method method = SystemParamServiceHelper.class.getMethod("loadPublicParametersFromCache", String.class);
            Map<String, Object> params = (Map<String, Object>) method.invoke(SystemParamServiceHelper.class.newInstance(), "bos_fileserverconfig");
            if (params != null) {
                String previewtype = (String) params.get("previewbuttongroup");
                // A previewbuttongroup that is non-blank and not "0" means the preview is resolved
                // by a GET with the session id as access_token. The "url" field of the JSON
                // response becomes the result.
                if (StringUtils.isNotBlank(previewtype) && !"0".equals(previewtype)) {
                    String responseStr = HttpUtil.doGet(urlStr + "&access_token=" + RequestContext.get().getGlobalSessionId(), null, null, null);
                    JSONObject urlJson = JSONObject.parseObject(responseStr);
                    urlStr = urlJson.getString("url");
                }
            }
        } catch (Throwable e) {
            LOG.error("获取预览地址失败" + e.getMessage(), e);
        }
        return urlStr;
    }

}
