/*
 * Builds JSON-ready maps from page-cache entries and model values, pushes them into HTML custom
 * controls through ViewUtil.bindDataToHtml, and handles the events those controls send back. The
 * item control is keyed "customcontrolap", the buyer title control "querytitlediy" and the seller
 * title control "salernamediy". The seller control is bound under the view's page id plus "2", and
 * init, update and the queryTitleSaler event must all use that same id. initCustomViewItems reads
 * the item lists from the page cache, so they must be cached before it runs, as
 * initCustomInvalidViewData does first. handleCustomViewEvent opens list forms whose
 * close-callback keys match the event names, and stashes the event argument in the page cache for
 * those callbacks.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.fpy.enums.BusinessSectorTypeEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;

/**
 * 开票自定义视图相关操作
 */
public class CreateInvoiceCustomViewControl {
    /**
     * Marker put into the page cache with itself as both key and value, so only the key's presence
     * carries meaning.
     */
    private static final String REISSUE_INVALID = "REISSUE_INVALID";
    public static final String EDIT_UNENABLE = "0"; // 不能编辑
    public static final String EDIT_ENABLE = "1"; // 可以编辑
    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceCustomViewControl.class);

    /**
     * Entry point for a normal page load: binds the item control, then the buyer and seller title
     * controls. taxedtype must already hold a value, because it is converted with toString before
     * being sent.
     */
    public static void initCustomViewData(AbstractFormPlugin formPlugin, String editType,
                                          String issueType, BigDecimal taxDiff) {
        IDataModel model = formPlugin.getView().getModel();
        initCustomViewItems(formPlugin, editType, issueType, model.getValue("taxedtype").toString(), taxDiff);
        initQueryTitleCustomView(formPlugin, model.getValue("buyername"), "querytitlediy", formPlugin.getView().getPageId());
        initQueryTitleCustomView(formPlugin, model.getValue("salername"), "salernamediy", formPlugin.getView().getPageId() + "2");
    }

    /**
     * 填充构件字段
     */
    private static void initCustomViewItems(AbstractFormPlugin formPlugin, String editType,
                                            String issueType, String zsfs, BigDecimal taxDiff) {

        // Only "loadItems" is parsed unconditionally. Deduction, freight, traveler and vessel
        // lists are added only when their cache entry is non-empty, so the page receives no key
        // for an absent list.
        Map<String, Object> showDataMap = new HashMap<>(2);
        String items = formPlugin.getPageCache().get("loadItems");
        String deducItems = formPlugin.getPageCache().get("loadDeducItems");
        if (StringUtils.isNotEmpty(deducItems)) {
            showDataMap.put("deducItems", JSON.parseArray(deducItems));
        }

        String freightItems = formPlugin.getPageCache().get("loadFreightItems");
        if (StringUtils.isNotEmpty(freightItems)) {
            showDataMap.put("freights", JSON.parseArray(freightItems));
        }

        String travelerItems = formPlugin.getPageCache().get("loadTravelerItems");
        if (StringUtils.isNotEmpty(travelerItems)) {
            showDataMap.put("travels", JSON.parseArray(travelerItems));
            // Traveler dropdown options are sent only alongside traveler rows. updateItemEnable
            // sends the same options for specialtype E09.
            showDataMap.put("travelerList", getTravelerListMethod());
        }

        String vesselShipItems = formPlugin.getPageCache().get("loadVesselShipItems");
        if (StringUtils.isNotEmpty(vesselShipItems)) {
            showDataMap.put("vehichevesselships", JSON.parseArray(vesselShipItems));
        }

        showDataMap.put("items", InvoiceUtils.convertField2String(JSON.parseArray(items)));
        showDataMap.put("editType", editType);
        showDataMap.put("kplx", issueType);
        showDataMap.put("zsfs", zsfs);
        // The seller tax number picks the channel flag: "leqi" when EnterpriseHelper reports that
        // channel, otherwise "rpa".
        boolean lqptChannel = EnterpriseHelper.isLqptChannel((String) formPlugin.getView().getModel().getValue("salertaxno"));
        if (lqptChannel) {
            showDataMap.put("channelType", "leqi");
        } else {
            showDataMap.put("channelType", "rpa");
        }
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(formPlugin));
        // companyType is "38" only when the org's enterprise record exists and its qyhyxzdm text
        // contains the housing-leasing sector value. Every other case, including a missing record,
        // sends "0".
        if (epInfoByOrg != null && epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
            showDataMap.put("companyType", "38");
        } else {
            showDataMap.put("companyType", "0");
        }

        showDataMap.put("specialtype", formPlugin.getView().getModel().getValue("specialtype"));
        // The default taxAdjustMode is "0" only when both "waitFromBill" and "click_edit" are
        // cached, otherwise "-1". Either default is overwritten further down by a cached
        // "taxAdjustMode".
        if (StringUtils.isNotEmpty(formPlugin.getPageCache().get("waitFromBill")) && StringUtils.isNotEmpty(formPlugin.getPageCache().get("click_edit"))) {
            //从待开票过来的申请重开,第一次设置是全新录入重开,默认不可选择调整
            showDataMap.put("taxAdjustMode", "0");
        } else {
            showDataMap.put("taxAdjustMode", "-1");
        }

        showDataMap.put("eventkey", "loadData");
        showDataMap.put("hsbz", formPlugin.getView().getModel().getValue("hsbz"));

        // A tax difference is sent only when it is non-null and non-zero. For example, -0.03 sends
        // taxdiff "-0.03" together with the DIFFF_06 equipment constant, while 0 or null sends
        // neither key.
        if (taxDiff != null && taxDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
            showDataMap.put("taxdiff", taxDiff.toPlainString());
            showDataMap.put("taxequipment", InvoiceConstant.DIFFF_06);
        }

        // This runs after the defaults on purpose: a non-empty cached mode always wins over the
        // "0" or "-1" chosen above.
        String cachedAdjustMode = formPlugin.getPageCache().get("taxAdjustMode");
        if (StringUtils.isNotEmpty(cachedAdjustMode)) {
            showDataMap.put("taxAdjustMode", cachedAdjustMode);
        }
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }


    /**
     * 开票页面初始化,把详情自定视图组件中部分字段给禁用
     */
    public static void initCustomInvalidViewData(AbstractFormPlugin formPlugin, DynamicObject invoiceDynamicObject) {
        // Reissue variant of the load, driven by an existing invoice object. Steps are ordered so
        // that the items are cached and taxedtype is set on the model before initCustomViewItems
        // reads them. taxDiff is null here, so no tax-difference keys are sent.
        IDataModel model = formPlugin.getView().getModel();
        //填充数据至缓存中,供自定义视图组件初始化填充数据
        CreateInvoiceWaitControl.putItems2PageCache(formPlugin, invoiceDynamicObject);
        formPlugin.getPageCache().put(REISSUE_INVALID, REISSUE_INVALID);
        model.setValue("taxedtype", invoiceDynamicObject.getString("taxedtype"));
        String editType = formPlugin.getPageCache().get("editType");
        initCustomViewItems(formPlugin, editType, invoiceDynamicObject.getString("issuetype"), invoiceDynamicObject.getString("taxedtype"), null);
        // The buyer control here is bound under the invoice's primary key as the page id, not the
        // view's page id. The seller control is bound only when specialtype is "02".
        initQueryTitleCustomView(formPlugin, model.getValue("buyername"), "querytitlediy", invoiceDynamicObject.getPkValue() + "");
        if ("02".equals(formPlugin.getView().getModel().getValue("specialtype"))) {
            initQueryTitleCustomView(formPlugin, model.getValue("salername"), "salernamediy", formPlugin.getView().getPageId() + "2");
        }
    }

    /**
     * 初始话抬头,在点击查询之后,再点择指定抬头
     */
    public static void initQueryTitleCustomView(AbstractFormPlugin formPlugin, Object cacheBuyerName, String key, String pageId) {
        // Always binds with eventkey "loadData"; the inline style string is passed to the page as
        // is.
        Map<String, Object> titleMap = new HashMap<>(6);
        titleMap.put("inputStyle", "text-indent: 8px;height: 28px;width: 100%; font-size: 14px;");
        titleMap.put("buyername", cacheBuyerName);
        titleMap.put("eventkey", "loadData");
        ViewUtil.bindDataToHtml(formPlugin, titleMap, key, pageId);
    }


    //更新抬头至视图
    public static void updateTitleToCustomView(AbstractFormPlugin formPlugin, String customViewKey, String buyerName) {

        // Sends the new name with isInit "1" and eventkey "updateTitle". Only the exact key
        // "querytitlediy" binds without an explicit page id; every other key goes to the page id
        // plus "2". customViewKey must not be null.
        Map<String, Object> showDataMap = new HashMap<>(6);
        showDataMap.put("buyername", buyerName);
        showDataMap.put("isInit", "1");
        showDataMap.put("eventkey", "updateTitle");
        if (customViewKey.equals("querytitlediy")) {
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, customViewKey);
        } else {
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, customViewKey, formPlugin.getView().getPageId() + "2");
        }
    }

    /**
     * Refreshes the item control's editable state from the current invoicetype, specialtype and
     * taxedtype. It is also triggered by the "addNewRow" event.
     */
    public static void updateItemEnable(AbstractFormPlugin plugin) {
        Map<String, Object> showDataMap = new HashMap<>(6);
        IDataModel model = plugin.getView().getModel();
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        showDataMap.put("specialtype", model.getValue("specialtype"));
        showDataMap.put("zsfs", model.getValue("taxedtype"));
        showDataMap.put("eventkey", "setSpecialtype");
        String specialType = (String) model.getValue("specialtype");
        if ("E09".equals(specialType)) {
            showDataMap.put("travelerList", getTravelerListMethod());
        }
        ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
    }

    /**
     * Groups the three traveler dropdowns (card type, transport type, seat class) into one map
     * sent as "travelerList".
     */
    private static Object getTravelerListMethod() {
        Map<String, Object> dataMap = new HashMap<>(8);
        dataMap.put("cardTypeList", getCardTypeListMethod());
        dataMap.put("transportTypeList", getTransportTypeListMethod());
        dataMap.put("seatClassList", getSeatClassListMethod());
        return dataMap;
    }

    /**
     * Each option is a value/text pair, built in enum declaration order, with the code as value
     * and the description as text.
     */
    private static List<Map<String, String>> getCardTypeListMethod() {
        List<Map<String, String>> cardTypeList = new ArrayList<>(8);
        for (TravelerCardTypeEnum travelerCardTypeEnum : TravelerCardTypeEnum.values()) {
            Map<String, String> cardTypeMap = new HashMap<>(8);
            cardTypeMap.put("value", travelerCardTypeEnum.getCode());
            cardTypeMap.put("text", travelerCardTypeEnum.getDesc());
            cardTypeList.add(cardTypeMap);
        }
        return cardTypeList;
    }

    private static List<Map<String, String>> getTransportTypeListMethod() {
        List<Map<String, String>> transportTypeList = new ArrayList<>(8);
        for (TransportTypeEnum transportTypeEnum : TransportTypeEnum.values()) {
            Map<String, String> transportTypeMap = new HashMap<>(16);
            transportTypeMap.put("value", transportTypeEnum.getCode());
            transportTypeMap.put("text", transportTypeEnum.getDesc());
            transportTypeList.add(transportTypeMap);
        }
        return transportTypeList;
    }

    private static List<Map<String, String>> getSeatClassListMethod() {
        List<Map<String, String>> seatClassList = new ArrayList<>(8);
        for (SeatClassTypeEnum seatClassTypeEnum : SeatClassTypeEnum.values()) {
            Map<String, String> seatClassMap = new HashMap<>(16);
            // Unlike the other two lists, seat class uses the enum name as value and
            // "description-name" as text. A constant with desc "A" and name "B" yields value "B"
            // and text "A-B".
            seatClassMap.put("value", seatClassTypeEnum.getName());
            seatClassMap.put("text", seatClassTypeEnum.getDesc() + "-" + seatClassTypeEnum.getName());
            seatClassList.add(seatClassMap);
        }
        return seatClassList;
    }


    /**
     * 点击HTML相关事件后回调处理
     */
    public static void handleCustomViewEvent(AbstractFormPlugin formPlugin, String event, String ars) {
        // Events without a case are ignored. The event must be non-null, since a String switch on
        // null throws NullPointerException.
        switch (event) {
            case "tipNotify":
                formPlugin.getView().showTipNotification(ars, 2000);
                break;
            case "success":
                formPlugin.getView().showSuccessNotification(ars, 2000);
                break;
            case "opendiscount":
                CreateInvoiceControl.getDiscount(ars, formPlugin);
                break;
            case "queryGoods":
                CreateInvoiceControl.queryGoods(ars, formPlugin);
                break;
            case "queryTitle":
                // Buyer title selection writes buyername to the model and then asks the client to
                // call back with "queryTitle".
                formPlugin.getView().getModel().setValue("buyername", ars);
                formPlugin.getView().addClientCallBack("queryTitle");
                break;
            case "queryTitleSaler":
                // Seller title selection queries against the seller control and its "+2" page id
                // before writing salername.
                CreateInvoiceControl.queryBuyerTitle(ars, "salernamediy", formPlugin, formPlugin.getView().getPageId() + "2");
                formPlugin.getView().getModel().setValue("salername", ars);
                break;
            case "updateBuyerTaxNo":
                CreateInvoiceControl.updateBuyerTaxNo(ars, formPlugin, "buyertaxno", "buyername");
                break;
            case "updateBuyerTaxNoSaler":
                CreateInvoiceControl.updateBuyerTaxNo(ars, formPlugin, "salertaxno", "salername");
                break;
            case "chooseTitle":
                clickTitleSearchIcon(formPlugin, "close_call_back_buyer_name");
                break;
            case "chooseTitleSaler":
                clickTitleSearchIcon(formPlugin, "close_call_back_seller_name");
                break;
            case "addDeduction":
                CreateInvoiceControl.addDeduction(ars, formPlugin);
                break;
            case "chooseAllEInvoice":
                // Both invoice pickers share openInvoiceF7. "chooseAllEInvoice" keeps e-invoice
                // types ("in"), while "chooseInvoice" excludes them ("not in").
                openInvoiceF7(formPlugin, event, "in", ars);
                break;
            case "chooseInvoice":
                openInvoiceF7(formPlugin, event, "not in", ars);
                break;
            case "addNewRow":
                updateItemEnable(formPlugin);
                break;
            case "checkback":
                // An argument of "1" asks for confirmation under callback key "taxedtype", because
                // the items will be cleared. Any other value applies the cached taxedtype
                // directly.
                if (ars.equals("1")) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("更改征税方式时，将会把现有添加的商品删除重新填写，确认是否继续操作？",
                            "CreateInvoiceCustomViewControl_0", "imc-sim-service"), "taxedtype");

                } else {
                    CreateInvoiceControl.changeZsff(formPlugin.getPageCache().get("taxedtype"), formPlugin, formPlugin.getView());
                }
                break;
            case "queryName":
                CreateInvoiceControl.queryLikeGoodsByName(formPlugin, ars);
                break;
            case "fixTaxDiff":
                CreateInvoiceControl.fixTaxDiff(formPlugin, ars);
                break;
            case "queryPlace": {
                // Opens the administrative-division list with a close callback named after the
                // event. The event argument is cached under the page id plus the event name, the
                // same key shape the traveler case uses.
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "queryPlace"));
                formPlugin.getView().showForm(showParameter);
                formPlugin.getPageCache().put(formPlugin.getView().getPageId() + "queryPlace", ars);
                break;
            }
            case "queryTravelerPlace": {
                ListShowParameter showParameter2 = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter2.setCloseCallBack(new CloseCallBack(formPlugin, "queryTravelerPlace"));
                formPlugin.getView().showForm(showParameter2);
                formPlugin.getPageCache().put(formPlugin.getView().getPageId() + "queryTravelerPlace", ars);
                break;
            }
            case "updateDeducation":
                // Sums every row's deductionamount, skipping empty values. A non-numeric value
                // throws NumberFormatException from the BigDecimal constructor, and ars must parse
                // as a JSON array of objects.
                JSONArray jsons = JSONObject.parseArray(ars);
                BigDecimal deducAmount = BigDecimal.ZERO;
                // 添加部分扣除信息到备注
                for (Object json : jsons) {
                    String deductionAmount = ((JSONObject) json).getString("deductionamount");
                    if (StringUtils.isNotEmpty(deductionAmount)) {
                        deducAmount = deducAmount.add(new BigDecimal(deductionAmount));
                    }
                }

                // 先取出原有备注
                String remark = (String) formPlugin.getView().getModel().getValue("remark");
                // 去除扣除备注，只保留用户输入，重新拼接
                String deducRemarkStart = "扣除额：%s。".substring(0, 3); // 3
                // An old deduction line is removed only when the remark starts with the template's
                // first three characters and contains "。". Everything through the first "。" is
                // cut, then one leading line separator, or failing that one "\n". For example,
                // "扣除额：100。\nabc" becomes "abc", and a remark holding only the line becomes "".
                if (StringUtils.isNotEmpty(remark)
                        && remark.startsWith(deducRemarkStart)
                        && remark.contains("。")) {
                    int index = remark.indexOf("。");
                    if (remark.length() == index + 1) {
                        remark = "";
                    } else {
                        remark = remark.substring(index + 1);
                    }
                    if (remark.startsWith(System.lineSeparator())) {
                        remark = remark.substring(System.lineSeparator().length());
                    } else if (remark.startsWith("\n")) {
                        remark = remark.substring(1);
                    }
                }

                String deductionRemark = "";

                // A new line is built only when BigDecimalUtil.compareZero returns false for the
                // sum. The sum is rounded half-up to 2 places and trailing zeros are stripped, so
                // 100.50 gives "100.5", 100.005 gives "100.01", and 100 gives "100", because
                // toPlainString expands 1E+2.
                if (!BigDecimalUtil.compareZero(deducAmount)) {
                    deductionRemark = String.format("扣除额：%s。", deducAmount.setScale(2,
                            RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                }
                // The deduction line goes first, followed by a line separator and the user's text.
                // With no deduction, the remark keeps only the user's text, since the old line was
                // already removed.
                remark = StringUtils.isBlank(deductionRemark) ? remark : deductionRemark + System.lineSeparator() + remark;
                formPlugin.getView().getModel().setValue("remark", remark);
                // Refreshes the remark field so the client shows the rewritten text.
                formPlugin.getView().updateView("remark");
                break;
        }
    }


    /**
     * Lists invoices of the same org that have a positive amount, an issue status of ok, an
     * invoicestatus other than "6", and a type inside or outside the e-invoice set. orgid may hold
     * a DynamicObject or a raw id; both reduce to the id. ars must be a JSON object whose "index"
     * is a string, which is cached as "deducIndex" and the list opens with the event name as
     * callback key.
     */
    public static void openInvoiceF7(AbstractFormPlugin formPlugin, String event, String invoiceTypeFitler, String ars) {
        QFilter qFilter = new QFilter("invoiceamount", ">", BigDecimal.ZERO);
        Object orgPk = formPlugin.getView().getModel().getValue("orgid");
        formPlugin.getView().getModel();
        Object orgId;
        if (orgPk instanceof DynamicObject) {
            orgId = ((DynamicObject) orgPk).getPkValue();
        } else {
            orgId = orgPk;
        }
        qFilter.and("orgid", "=", orgId);
        qFilter.and("invoicetype", invoiceTypeFitler, InvoiceUtils.getAllEInvoiceType());
        qFilter.and("issuestatus", "=", IssueStatusEnum.ok.getCode());
        qFilter.and("invoicestatus", "!=", "6");
        JSONObject deducJson = JSONObject.parseObject(ars);
        String index = (String) deducJson.get("index");
        formPlugin.getPageCache().put("deducIndex", index);
        ViewUtil.openListPage(formPlugin, qFilter, "sim_vatinvoice", event, true, false, null, null, null);
    }

    /**
     * Opens the invoice-title list filtered for the view's org. The callback key tells the close
     * handler whether the buyer or the seller title was being chosen.
     */
    public static void clickTitleSearchIcon(AbstractFormPlugin formPlugin, String callBackKey) {
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(CreateInvoiceBaseControl.getOrgIdByView(formPlugin));
        ViewUtil.openListPage(formPlugin, filter, "bdm_invice_title_strate", callBackKey);
    }
}
