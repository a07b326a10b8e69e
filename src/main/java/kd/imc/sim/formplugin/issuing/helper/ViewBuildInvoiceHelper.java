/*
 * Turns an invoice form's view into a new invoice data entity, validates it and returns it for
 * issuing. buildInvoiceByView is the entry point: it copies header fields from the view model,
 * runs the base checks, and turns the item JSON rows into the items collection while summing
 * amount and tax. It then rebuilds the sub-collections (deductions, freights, travelers, vehicle
 * and vessel tax rows, estate sales, co-buyers, extra rows) from page-cache JSON or view entry
 * rows, and adjusts and saves the linked original-bill records. Last, it sets totals and main data
 * and runs the final checks. The page cache is the shared state: keys "invoiceBatchFid",
 * "issueDeducItem", "freightItem", "travelerItem", "vesselShipItem" and "qdhp" must be filled by
 * the form before the build runs.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.AllELqInvoiceConstant;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BeanUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 视图层开票请求执行类
 */
public class ViewBuildInvoiceHelper {

    /**
     * 全电开票处理过路过桥明细行
     *
     * @param plugin
     * @param waitInvoiceDynamicObject
     */
    public static void dealFreightItems(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        //如果不是全电type=E04的则不需处理
        if (!"E04".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            // Returning here leaves the freights collection untouched, so for any other special
            // type the existing freight rows stay as they are.
            return;
        }

        // Freight rows come from the page cache as a JSON array string, not from the view model,
        // so the form must write "freightItem" to the cache before this runs.
        String freights = plugin.getPageCache().get("freightItem");
        DynamicObjectCollection freightItems = waitInvoiceDynamicObject.getDynamicObjectCollection("freights");
        // Clearing first makes the collection mirror the cache: calling twice adds no duplicate
        // rows, and a missing or empty cache value leaves zero freight rows.
        freightItems.clear();
        if (StringUtils.isNotEmpty(freights)) {
            JSONArray dedcArray = JSONObject.parseArray(freights);
            int rowIndex = 1;
            // Each element must be a JSON object or the cast throws. The five fields are copied as
            // raw values with no checks, and an absent key sets null.
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = freightItems.addNew();
                item.set("startplace", row.get("startplace"));
                item.set("endplace", row.get("endplace"));
                item.set("transporttype", row.get("transporttype"));
                item.set("licenseplate", row.get("licenseplate"));
                item.set("transportgoods", row.get("transportgoods"));
                rowIndex++;
            }
        }
    }

    /**
     * 全电处理代收车船明细
     *
     * @param plugin
     * @param invoiceDynamicObject
     */
    public static  void dealVesselShipItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject) {

        // Only special type E07 is handled. For any other value the method does nothing, including
        // leaving the vehichevesselships collection untouched.
        if ("E07".equals(invoiceDynamicObject.getString("specialtype"))) {

            String billNo = invoiceDynamicObject.getString("billno");
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            // Every item row whose rowtype is "2" or "0" must carry exactly the unit string
            // compared below. The first row that fails aborts with a MsgException that names the
            // bill number, and rows of other rowtypes are not checked.
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if (("2".equals(rowtype) || "0".equals(rowtype)) && !"辆".equals(unit)) {
                    String errorMsg = String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service"), billNo);
                    throw new MsgException(errorMsg);
                }
            }
            // Vehicle and vessel tax rows come from the page-cache key "vesselShipItem" as a JSON
            // array string.
            String vesselShipList = plugin.getPageCache().get("vesselShipItem");
            //代收车船税明细集合
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            if (!vesselShipCollection.isEmpty()) {
                vesselShipCollection.clear();
            }
            // A missing or blank value, or the literal "[]", is rejected because this special type
            // needs at least one row. The collection has already been cleared, so it is left empty
            // when this throws.
            if (StringUtils.isBlank(vesselShipList) || "[]".equals(vesselShipList)) {
                String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service"), billNo);
                throw new MsgException(errorMsg);
            }
            if (StringUtils.isNotEmpty(vesselShipList)) {
                // Each element must be a JSON object. Key names follow the sample shown below.
                JSONArray jsonArray = JSONObject.parseArray(vesselShipList);
                //全部不填时报错
                boolean flag = checkVesselShipIsAllNull(jsonArray);
                if(flag){
                    String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service"), billNo);
                    throw new MsgException(errorMsg);
                }
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    // {"policyno":"111","vehiclecode":"222","perioddate":"xxxx-10 xxxx-10","vehiclevesselamount":3,"vehiclelateamount":4,"vehicletotalamount":5,"shipsno":"666"}
                    //保险单号
                    String policyNo = jsonObject.getString("policyno");
                    //车牌号/船舶登记号
                    String vehiclecode = jsonObject.getString("vehiclecode");
                    //船税证舱单号
                    String shipsNo = jsonObject.getString("shipsno");
                    //税款所属期
                    String perioddate = jsonObject.getString("perioddate");
                    //车船税金额
                    BigDecimal vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
                    //滞纳金金额
                    BigDecimal vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
                    //合计
                    BigDecimal vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");
                    // All seven values must be filled. The first null or blank one throws the
                    // required-fields message, so a partly filled row never reaches the entity.
                    Object[] array = new Object[]{policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount, vehicletotalamount};
                    for (Object element : array) {
                        if (StringUtils.isBlank(element)) {
                            String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service");
                            throw new MsgException(errorMsg);
                        }
                    }
                    // Rows are appended in the JSON array's order, one entity row per array
                    // element.
                    DynamicObject vesselShipItem = vesselShipCollection.addNew();
                    vesselShipItem.set("policyno", policyNo);
                    vesselShipItem.set("vehiclecode", vehiclecode);
                    //税款所属期
                    vesselShipItem.set("perioddate", perioddate);
                    // perioddate must hold the start and end month separated by one space, in the
                    // form "yyyy-MM yyyy-MM". With no space the array has length 1, the end
                    // becomes "" and the check below throws. Two spaces in a row give an empty
                    // second part, which is rejected too.
                    String[] periodDateArray = perioddate.split(" ");
                    String periodStartDate = periodDateArray[0];
                    String periodEndDate = periodDateArray.length > 1 ? periodDateArray[1] : "";
                    if (StringUtils.isBlank(periodStartDate) || StringUtils.isBlank(periodEndDate)) {
                        String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期字段必填!", "BillValidaterHelper_137", "imc-sim-service");
                        throw new MsgException(errorMsg);
                    }
                    // Both halves are parsed with the pattern yyyy-MM into separate date fields,
                    // while the combined raw string is kept in perioddate.
                    vesselShipItem.set("periodstartdate", DateUtils.stringToDate(periodStartDate,"yyyy-MM"));
                    vesselShipItem.set("periodenddate", DateUtils.stringToDate(periodEndDate,"yyyy-MM"));
                    vesselShipItem.set("shipsno", shipsNo);
                    vesselShipItem.set("vehiclevesselamount", vehiclevesselamount);
                    vesselShipItem.set("vehiclelateamount", vehiclelateamount);
                    vesselShipItem.set("vehicletotalamount", vehicletotalamount);
                }
            }
        }
    }

    /**
     * 全电处理旅客信息
     *
     * @param plugin
     * @param invoiceDynamicObject
     */
    public static void dealTravelrItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject) {
        //  is  E09
        if ("E09".equals(invoiceDynamicObject.getString("specialtype"))) {
            // Only special type E09 is handled. The item rows are checked first, because this type
            // allows a single counted item row.
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            //不能大于1
            int count = countItemNumMethod(itemObjectCollection);
            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细", "BillValidaterHelper_129", "imc-sim-service");
                throw new MsgException(errorMsg);
            }
            // Unlike the vessel case, a missing or empty "travelerItem" cache value is accepted
            // and leaves no traveler rows after the clear below.
            String travelerList = plugin.getPageCache().get("travelerItem");
            DynamicObjectCollection travelerCollection = invoiceDynamicObject.getDynamicObjectCollection("travelers");
            if (!travelerCollection.isEmpty()) {
                travelerCollection.clear();
            }
            if (StringUtils.isNotEmpty(travelerList)) {
                JSONArray jsonArray = JSONObject.parseArray(travelerList);
                //判断是不是全部不填，直接不处理
                boolean flag = checkTravelerIsAllNull(jsonArray);
                if(flag){
                    return;
                }
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    //旅客姓名
                    String traveler = jsonObject.getString("traveler");
                    //旅客出发地
                    String startPlace = jsonObject.getString("travelerstartplace");
                    //旅客目的地
                    String endPlace = jsonObject.getString("travelerendplace");
                    //旅客运输工具
                    String transportType = jsonObject.getString("travelertransporttype");
                    //身份证件号码
                    String cardNo = jsonObject.getString("travelercardno");
                    //身份证件种类
                    String cardType = jsonObject.getString("travelercardtype");
                    //座位等级
                    String seatClass = jsonObject.getString("travelerseatclass");
                    //交通日期
                    String travelDate = jsonObject.getString("traveldate");

                    // Traveler fields are copied without per-field required checks; any such
                    // checks are left to later validation.
                    DynamicObject travelerItem = travelerCollection.addNew();
                    travelerItem.set("traveler", traveler);
                    travelerItem.set("travelerstartplace", startPlace);
                    travelerItem.set("travelerendplace", endPlace);
                    travelerItem.set("travelertransporttype", transportType);
                    travelerItem.set("travelercardno", cardNo);
                    travelerItem.set("travelercardtype", cardType);
                    travelerItem.set("travelerseatclass", seatClass);
                    // traveldate is parsed with DateUtils' default pattern, unlike the explicit
                    // yyyy-MM pattern used for vessel periods.
                    travelerItem.set("traveldate", DateUtils.stringToDate(travelDate));
                }
            }
        }
    }

    /**
     * Counts item rows whose rowtype is "0" or "2". A null or empty collection gives 0.
     */
    private static int countItemNumMethod(DynamicObjectCollection itemObjectCollection) {
        int count = 0;
        if (itemObjectCollection != null && !itemObjectCollection.isEmpty()) {
            for (DynamicObject dynamicObject : itemObjectCollection) {
                String rowtype = dynamicObject.getString("rowtype");
                if ("0".equals(rowtype) || "2".equals(rowtype)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 判断是不是全部不填，全部为null返回true
     *
     * @param jsonArray
     * @return
     */
    private static boolean checkVesselShipIsAllNull(JSONArray jsonArray) {
        // num counts rows whose seven values are all blank. The result is true only when the array
        // has at least one row and every row counted; an empty array gives false because num stays
        // 0.
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            //保险单号
            String policyNo = jsonObject.getString("policyno");
            //车牌号/船舶登记号
            String vehiclecode = jsonObject.getString("vehiclecode");
            //船税证舱单号
            String shipsNo = jsonObject.getString("shipsno");
            //税款所属期
            String perioddate = jsonObject.getString("perioddate");
            BigDecimal vehiclevesselamount;
            BigDecimal vehiclelateamount;
            BigDecimal vehicletotalamount;
            // The amount keys are checked in order: vessel amount, then late fee, then total. The
            // first one that is absent or an empty string throws the required-fields message, and
            // only when all three are present is each checked for being numeric.
            if (!"".equals(jsonObject.get("vehiclevesselamount")) && jsonObject.get("vehiclevesselamount") != null) {
                if (!"".equals(jsonObject.get("vehiclelateamount")) && jsonObject.get("vehiclelateamount") != null) {
                    if (!"".equals(jsonObject.get("vehicletotalamount")) && jsonObject.get("vehicletotalamount") != null) {
                        //车船税金额
                        if (checkAmountRule(jsonObject.get("vehiclevesselamount"))) {
                            vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
                        } else {
                            throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service"));
                        }
                        //滞纳金金额
                        if (checkAmountRule(jsonObject.get("vehiclelateamount"))) {
                            vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
                        } else {
                            throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service"));
                        }
                        //合计
                        if (checkAmountRule(jsonObject.get("vehicletotalamount"))) {
                            vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");
                        } else {
                            throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service"));
                        }
                    } else {
                        String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service");
                        throw new MsgException(errorMsg);
                    }
                } else {
                    String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service");
                    throw new MsgException(errorMsg);
                }
            } else {
                String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service");
                throw new MsgException(errorMsg);
            }

            // A row counts as blank only when the blank count equals the array length of 7. For
            // example, a row with only policyno filled gives a count of 6 and is not counted.
            Object[] array = new Object[]{policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount, vehicletotalamount};
            int count = 0;
            for (Object element : array) {
                if (StringUtils.isBlank(element)) {
                    count++;
                }
            }
            if (array.length == count) {
                num++;
            }
        }
        return num > 0 && num == jsonArray.size();
    }

    /**
     * 校验金额是否为数字
     *
     * @param object
     * @return
     */
    private static boolean checkAmountRule(Object object) {
        // A null value fails. Any value whose toString parses as a double passes, such as "12.50"
        // or "1e3"; "abc" or "" make parseDouble throw, which returns false.
        if (object == null) {
            return false;
        }
        try {
            Double.parseDouble(object.toString());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 判断旅客信息是否全部为空，所有行都为空才返回true
     *
     * @param jsonArray
     * @return
     */
    private static boolean checkTravelerIsAllNull(JSONArray jsonArray) {
        // Applies the same all-blank rule as the vessel check, but over eight string fields and
        // with no amount checks. For example, with two rows where only one has a traveler name,
        // num is 1 and size is 2, so the result is false.
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            //旅客姓名
            String traveler = jsonObject.getString("traveler");
            //旅客出发地
            String startPlace = jsonObject.getString("travelerstartplace");
            //旅客目的地
            String endPlace = jsonObject.getString("travelerendplace");
            //旅客运输工具
            String transportType = jsonObject.getString("travelertransporttype");
            //身份证件号码
            String cardNo = jsonObject.getString("travelercardno");
            //身份证件种类
            String cardType = jsonObject.getString("travelercardtype");
            //座位等级
            String seatClass = jsonObject.getString("travelerseatclass");
            //交通日期
            String travelDate = jsonObject.getString("traveldate");

            // All eight fields must be blank for the row to count; one filled field keeps the row
            // in.
            String[] array = new String[]{traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};
            int count = 0;
            for (String element : array) {
                if (StringUtils.isBlank(element)) {
                    count++;
                }
            }
            if (array.length == count) {
                num++;
            }
        }
        return num > 0 && num == jsonArray.size();
    }

    /**
     * 视图单据转单据数据实体
     *
     * @param view
     * @param itemJsonArray
     * @return
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entityName) {


        // Empty item JSON aborts before any entity is created or any cache value is read.
        if (StringUtils.isEmpty(itemJsonArray)) {
            throw new MsgException(ResManager.loadKDString("请填写明细行信息", "ViewBuildInvoiceHelper_0", "imc-sim-service"));
        }
        //获取发票实体属性
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();
        //设置租赁日期
        try {
            //租赁结束时间
            invoiceDynamicObject.set("endleasedate", plugin.getView().getModel().getValue("endleasedate"));
            //租赁开始时间
            invoiceDynamicObject.set("startleasedate", plugin.getView().getModel().getValue("startleasedate"));
        } catch (Exception e) {

        }

        // Each property that has a same-named control on the plugin's form, and is not an entry
        // collection, gets the view model's value. Entry collections are skipped because they are
        // rebuilt separately below, and properties without a control keep the new entity's
        // defaults.
        DataEntityPropertyCollection collect = entityType.getProperties();
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            Control control = plugin.getControl(field);
            if (control != null && !(property instanceof EntryProp)) {
                invoiceDynamicObject.set(field, view.getModel().getValue(field));
            }
        }

        //修改或者继续开票时，既有单据id又有批次id
        if (!StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"))) {
            // The cached batch id becomes the entity id, so invoiceId and the original-bill
            // adjustment below work against the existing bill. Without it, the id is whatever the
            // new entity carries.
            invoiceDynamicObject.set("id", Long.parseLong(plugin.getPageCache().get("invoiceBatchFid")));
        }

        //红字发票信息维护
        if (!StringUtils.isEmpty(view.getModel().getValue("originalinvoicecode").toString())) {
            // Red-invoice source fields are copied only when the original invoice code in the view
            // is non-empty.
            invoiceDynamicObject.set("originalinvoicecode", view.getModel().getValue("originalinvoicecode"));
            invoiceDynamicObject.set("originalinvoiceno", view.getModel().getValue("originalinvoiceno"));
            invoiceDynamicObject.set("originalinvoicetype", view.getModel().getValue("originalinvoicetype"));
            invoiceDynamicObject.set("redreason", view.getModel().getValue("redreason"));
        }

        //全电电子发票
        invoiceDynamicObject.set("iselepaper", view.getModel().getValue("iselepaper"));

        //通过进项发票开具的销项发票进行购买方与销售方互换
        IssueInvoiceService.reverseBuyerSellerByPurchase(invoiceDynamicObject);

        // isCheckDevice is true only for a fresh bill with no cached batch id. The same flag is
        // passed to both checkBaseParams and checkParams.
        boolean isCheckDevice = StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"));

        // orgid is set explicitly after the generic copy, so it holds the view value even if no
        // control of that name exists.
        invoiceDynamicObject.set("orgid", view.getModel().getValue("orgid"));

        //建立在参数校验通过的前提下进行视图与数据实体绑定
        String errorMsg = InvoiceCheckService.checkBaseParams(invoiceDynamicObject, isCheckDevice);
        // Header errors are reported here, before any item row is parsed.
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }

        //将明细行赋值
        JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
        //建立默认值为0的价税合计、金额、税额
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Untaxed amount (xmje) and tax (se) are summed separately from the row values as entered.
        // For example, rows of 100.00/13.00 and 50.00/6.50 give invoiceamount 150.00, totaltax
        // 19.50 and totalamount 169.50.
        BigDecimal totalTax = BigDecimal.ZERO;
        //获取视图ID
        Long invoiceId = invoiceDynamicObject.getLong("id");
        DynamicObjectCollection invoiceItemList = invoiceDynamicObject.getDynamicObjectCollection("items");
        // 发票类型
        String specialType = String.valueOf(view.getModel().getValue("specialtype"));
        // String.valueOf turns a null view value into the text "null", so these two strings are
        // never null.
        String invoiceType = String.valueOf(view.getModel().getValue("invoicetype"));
        // Maps a row id to its adjustedData and is consumed by taxAdjustAndEditOriginal. A
        // duplicate id overwrites the earlier entry.
        Map<Long, BigDecimal> itemIdMap = new HashMap<>();
        // Each item row is appended to the entity before it is validated. A failing row throws,
        // which aborts the whole build.
        for (int i = 0; i < itemJSONArray.size(); i++) {
            //初始化发票明细
            DynamicObject invoiceItemDynamicObject = invoiceItemList.addNew();

            JSONObject itemJson = itemJSONArray.getJSONObject(i);

            //判断不应出现空金额情况
            String xmje = itemJson.getString("xmje");//明细金额
            String se = itemJson.getString("se");//明细税额
            //明细数量
            String num = itemJson.getString("xmsl");
            String price = itemJson.getString("xmdj");
            String unit = itemJson.getString("xmdw");
            String rowType = itemJson.getString("xmlx");
            // Any exception from checkVehicleItem is rewrapped as a MsgException with the same
            // message, so callers only ever see MsgException.
            try {
                //校验单位与单价与数量
                InvoiceCheckService.checkVehicleItem(specialType, invoiceType, rowType, i, num, price, unit);
            } catch (Exception e) {
                throw new MsgException(e.getMessage());
            }
            // Quantity and unit price must be both blank or both filled. The row number in
            // messages is i + 1, so it counts from 1.
            if (StringUtils.isBlank(num) && StringUtils.isNotBlank(price)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价不为空，数量为空", "ViewBuildInvoiceHelper_1", "imc-sim-service"), i + 1));
            }
            if (StringUtils.isBlank(price) && StringUtils.isNotBlank(num)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价为空，数量不为空", "ViewBuildInvoiceHelper_2", "imc-sim-service"), i + 1));
            }
            // Only null or empty strings are caught here. Non-numeric text reaches the BigDecimal
            // constructor below, which throws NumberFormatException.
            if (StringUtils.isEmpty(xmje)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细金额不能为0", "ViewBuildInvoiceHelper_3", "imc-sim-service"), i + 1));
            }
            if (StringUtils.isEmpty(se)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细税额不能为空", "ViewBuildInvoiceHelper_4", "imc-sim-service"), i + 1));
            }
            // When the header taxedtype equals the reduced-tax value, every row's zzstsgl must
            // equal T_10's name, and one non-matching row fails the whole build.
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(itemJson.getString("zzstsgl")) &&
                    TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("减按征税，优惠政策必须是按5%简易征收减按1.5%计征", "ViewBuildInvoiceHelper_8", "imc-sim-service"));
            }
            // These parsed values feed only the totals; buildItemData stores the original strings
            // on the row.
            BigDecimal xmjeBigDecimal = new BigDecimal(xmje);
            BigDecimal seBigDecimal = new BigDecimal(se);
            totalAmount = totalAmount.add(xmjeBigDecimal);
            totalTax = totalTax.add(seBigDecimal);
            //将发票明细数据加入发票实体

            buildItemData(i, invoiceItemDynamicObject, itemJson);
            //将减少的金额量进行记录
            if (itemJson.get("id") != null && itemJson.get("adjustedData") != null) {
                // Only rows that carry both an id and adjustedData are recorded for the
                // original-bill adjustment.
                itemIdMap.put(itemJson.getLong("id"), itemJson.getBigDecimal("adjustedData"));
            }
        }
        // 处理差额明细
        dealCEZSItems(plugin, invoiceDynamicObject);

        //处理过路过桥明细
        dealFreightItems(plugin, invoiceDynamicObject);
        //处理旅客信息,全电E09
        dealTravelrItems(plugin, invoiceDynamicObject);
        //处理代收车船税信息,全电E07
        dealVesselShipItems(plugin, invoiceDynamicObject);

        //对原发票进行税率审批处理
        taxAdjustAndEditOriginal(invoiceId, itemIdMap);
        //处理不动产、机动车信息
        dealEstateSalesItemsAndCobuyerItems(plugin, invoiceDynamicObject, invoiceType, specialType);
        //重新处理附加行
        rebuildExtraItems(view, invoiceDynamicObject);

        //处理是否销售清单单据
        String inventoryMark = null;
        try {
            // inventorymark is read inside a try, so a read failure or a non-String value leaves
            // it null.
            inventoryMark = (String) view.getModel().getValue("inventorymark");
        } catch (Exception e) {
        }
        // More than 8 item rows always give "1". With 8 or fewer, the view value is kept, or "0"
        // if it is null: 9 rows give "1", 5 rows with null give "0", and 5 rows with "1" give "1".
        if (null == inventoryMark && invoiceItemList.size() <= 8) {
            inventoryMark = "0";
        }

        if (invoiceItemList.size() > 8) {
            inventoryMark = "1";
        }

        invoiceDynamicObject.set("inventorymark", inventoryMark);
        // The page-cache flag "qdhp" equal to "1" forces "1" whatever the row count.
        if ("1".equals(view.getPageCache().get("qdhp"))) {
            invoiceDynamicObject.set("inventorymark", "1");
        }
        //赋值发票价税合计、金额、税额
        invoiceDynamicObject.set("totalamount", totalAmount.add(totalTax));
        // The header totals come from the per-row sums above, not from price times quantity.
        invoiceDynamicObject.set("invoiceamount", totalAmount);
        invoiceDynamicObject.set("totaltax", totalTax);

        //各单据主要信息赋值
        buildInvoiceMainData(view, invoiceDynamicObject);
        //最后进行数据校验,返回校验错误提示
        errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, isCheckDevice);
        // These checks run after buildInvoiceMainData, so they see the final header values,
        // including the specialtype and taxedtype set there.
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }

        // 校验全面专特
        checkAllEleSpecialFields(invoiceDynamicObject);
        // 校验附加行
        errorMsg = InvoiceCheckService.checkExtraItems(invoiceDynamicObject);
        // The extra rows are checked last; the entity is returned only after every check has
        // passed.
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }

        // The invoice entity itself is not saved here; within this class, only
        // taxAdjustAndEditOriginal persists data.
        return invoiceDynamicObject;

    }

    /******
     * 重新处理附加行
     * @param view
     * @param invoiceDynamicObject
     **/
    public static void rebuildExtraItems(IFormView view, DynamicObject invoiceDynamicObject) {

        // Extra rows are copied from the view's "extra" entry. Clearing first replaces any
        // existing rows, and row order is preserved.
        DynamicObjectCollection extraItems = view.getModel().getEntryEntity("extra");
        DynamicObjectCollection invExtraItems = invoiceDynamicObject.getDynamicObjectCollection("extra");
        invExtraItems.clear();
        for (DynamicObject extraItem : extraItems) {
            DynamicObject newExtraItem = invExtraItems.addNew();
            DynamicObjectUtil.copyDynamicObject(extraItem, newExtraItem);
        }
    }

    /******
     *
     * @param plugin
     * @param invoiceDynamicObject
     * @param invoiceType
     * @param specialType
     **/
    private void dealEstateSalesItemsAndCobuyerItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject, String invoiceType, String specialType) {
        // Runs only for an all-electronic invoice type with special type E05 or E06. Rows are
        // rebuilt from the view's estatesales entry, one per entry row.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && ("E05".equals(specialType) || "E06".equals(specialType))) {
            DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
            estatesales.clear();

            DynamicObjectCollection salesEntity = plugin.getView().getModel().getEntryEntity("estatesales");
            // Copying into a new list keeps addAll from changing the shared constant. The base
            // list is extended by either the sale list (E05) or the lease list (E06).
            List<String> estateProperties = new ArrayList<>(AllELqInvoiceConstant.ESTATETRING);
            if ("E05".equals(specialType)) {
                estateProperties.addAll(AllELqInvoiceConstant.ESTATESALESTRING);
            }
            if ("E06".equals(specialType)) {
                estateProperties.addAll(AllELqInvoiceConstant.ESTATELEASESTRING);
            }

            for (int i = 0; i < salesEntity.size(); i++) {
                DynamicObject estatesale = estatesales.addNew();
                // seq here counts from 0. Each listed property is read from the view model by the
                // same row index.
                estatesale.set("seq", i);
                for (String s : estateProperties) {
                    estatesale.set(s, plugin.getView().getModel().getValue(s, i));
                }

            }

        }

        // 共同购买方信息
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E05".equals(specialType) && "1".equals(plugin.getView().getModel().getValue("cobuyerflag"))) {
            // Co-buyers are rebuilt only for E05 with cobuyerflag "1"; otherwise the cobuyers
            // collection keeps its current rows.
            DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
            cobuyers.clear();
            DynamicObjectCollection cobuyerEntity = plugin.getView().getModel().getEntryEntity("cobuyers");
            for (int i = 0; i < cobuyerEntity.size(); i++) {
                DynamicObject cobuyer = cobuyers.addNew();
                cobuyer.set("seq", i);
                for (String s : AllELqInvoiceConstant.COBUYERSTRING) {
                    cobuyer.set(s, plugin.getView().getModel().getValue(s, i));
                }
            }
        }
    }

    /******
     * 获取差额扣除项的明细
     * 将差额扣除明细组装数据
     * 将差额扣除明细金额之和赋值给deduction属性
     *
     * @param plugin
     * @param waitInvoiceDynamicObject
     * @return void
     **/
    public static void dealCEZSItems(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // Only the all-electronic deduction taxed type is handled. Otherwise the method returns
        // without clearing deductions or touching the deduction field.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(waitInvoiceDynamicObject.getString("taxedtype"))) {
            return;
        }
        // Deduction rows come from the page-cache key "issueDeducItem" as a JSON array string.
        String deducItems = plugin.getPageCache().get("issueDeducItem");
        DynamicObjectCollection dedcItems = waitInvoiceDynamicObject.getDynamicObjectCollection("deductions");
        dedcItems.clear();
        BigDecimal totalDeducAmount = BigDecimal.ZERO;
        // The total starts at zero, so an empty or missing cache value still sets deduction to 0
        // after the clear.
        if (StringUtils.isNotEmpty(deducItems)) {
            JSONArray dedcArray = JSONObject.parseArray(deducItems);
            // rowIndex counts from 1 and appears in error messages, so the user sees the failing
            // row number.
            int rowIndex = 1;
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = dedcItems.addNew();
                //凭证类型
                item.set("evidencetype", row.get("evidencetype"));
                item.set("etaxinvoiceno", row.get("etaxinvoiceno"));
                //凭证代码
                item.set("deductioninvoicecode", row.get("deductioninvoicecode"));
                //凭证号
                item.set("deductioninvoiceno", row.get("deductioninvoiceno"));
                //差额扣除凭证号
                item.set("evidenceno", row.get("evidenceno"));
                // The date is optional. Only a non-blank value is parsed, with pattern yyyy-MM-dd,
                // and a parse failure is reported with its row number.
                if (StringUtils.isNotBlank(row.getString("invoicedate"))) {
                    try {
                        Date date = DateUtils.stringToDate(row.getString("invoicedate"), "yyyy-MM-dd");
                        //开票日期
                        item.set("invoicedate", date);
                    } catch (Exception e) {
                        throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行日期格式有误,格式为yyyy-MM-dd", "ViewBuildInvoiceHelper_5", "imc-sim-service"), rowIndex));
                    }
                }
                // The set is wrapped so that any exception the entity throws for a bad value
                // becomes a row-specific message.
                try {
                    //凭证合计金额
                    item.set("evidenceamount", row.get("evidenceamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行凭证合计金额格式有误", "ViewBuildInvoiceHelper_6", "imc-sim-service"), rowIndex));
                }
                //本次扣除金额
                try {
                    item.set("deductionamount", row.get("deductionamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行本次扣除金额格式有误", "ViewBuildInvoiceHelper_7", "imc-sim-service"), rowIndex));
                }
                //扣除备注
                item.set("deductionremark", row.get("deductionremark"));
                item.set("orievidenceamount", row.get("orievidenceamount"));
                //计算合计金额
                totalDeducAmount = totalDeducAmount.add(item.getBigDecimal("deductionamount"));
                rowIndex++;
            }
        }
        waitInvoiceDynamicObject.set("deduction", totalDeducAmount);
    }


    /**
     * @param dynamicObject
     */
    private void checkAllEleSpecialFields(DynamicObject dynamicObject) {

        // The entity is copied into a BaseInvoice bean, and sub-lists are attached below so that
        // the bean-based checks in InvoiceCheckService can be reused.
        BaseInvoice baseInvoice = (BaseInvoice) DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
        // 由于视图构建没有构建成数据实体，借用一下数据实体处理的其他逻辑检查
        String invoiceType = dynamicObject.getString("invoicetype");
        String specialType = dynamicObject.getString("specialtype");
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");

        // For E12, the invoice type must equal the ALL_E_NORMAL type code, and every item needs
        // the exact zzstsgl literal compared below and a tax rate equal to zero.
        if ("E12".equals(specialType)) { // 自产农产品
            // 只支持电子发票（普通发票）
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new MsgException(ResManager.loadKDString(
                        "当前发票类型不支持开具自产农产品销售发票",
                        "ViewBuildInvoiceHelper_9",
                        "imc-sim-service"));
            }
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                String taxRate = item.getString("taxrate");
                String zzstsgl = item.getString("zzstsgl"); // 看看是优惠政策是不是免税
                item.getString("goodscode");
                // The default of TEN makes a null or unparseable rate fail the zero test. For
                // example, "0.00" compares equal to zero and passes, while "abc" stays 10 and
                // throws.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {

                }

                // 只管是不是免税，别的不管
                if (!"免税".equals(zzstsgl) || !(taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0)) {
                    throw new MsgException(String.format(ResManager.loadKDString(
                            "第%s行明细明细税率必须为：0,优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                            "ViewBuildInvoiceHelper_10",
                            "imc-sim-service"), i + 1));
                }
            }
        }

        // 拼装数据实体的明细列表
        if (!items.isEmpty()) {
            // Each item row is converted to a BaseInvoiceItem in collection order.
            List<BaseInvoiceItem> itemList = new ArrayList<>(items.size());
            items.forEach(item -> itemList.add(BeanUtil.dynamicObject2SimpleBean(item, BaseInvoiceItem.class)));
            baseInvoice.setInvoiceItemList(itemList);
        }
        // 组装差额扣除列表
        DynamicObjectCollection deducItems = dynamicObject.getDynamicObjectCollection("deductions");
        // 差额扣除列表
        if (!deducItems.isEmpty()) {
            // Deduction rows are mapped field by field, and the invoice date is formatted back to
            // a yyyy-MM-dd string for the bean.
            ArrayList<BillDeductionItemVo> deducList = new ArrayList<>();
            for (DynamicObject deducItem : deducItems) {
                BillDeductionItemVo vo = new BillDeductionItemVo();
                vo.setDeduction(deducItem.getBigDecimal("deductionamount"));
                vo.setEtaxInvoiceNo(deducItem.getString("etaxinvoiceno"));
                vo.setInvoiceCode(deducItem.getString("deductioninvoicecode"));
                vo.setInvoiceNo(deducItem.getString("deductioninvoiceno"));
                vo.setInvoiceDate(DateUtils.format(deducItem.getDate("invoicedate"), "yyyy-MM-dd"));
                vo.setRemark(deducItem.getString("deductionremark"));
                vo.setEvidenceType(deducItem.getString("evidencetype"));
                vo.setEvidenceNo(deducItem.getString("evidenceno"));
                vo.setEvidenceAmount(deducItem.getBigDecimal("evidenceamount"));
                vo.setOriEvidenceAmount(deducItem.getBigDecimal("orievidenceamount"));
                deducList.add(vo);
            }
            baseInvoice.setDeductionItems(deducList);
        }

        //组装过路过桥(货物运输费用)列表
        DynamicObjectCollection freightsItems = dynamicObject.getDynamicObjectCollection("freights");
        // 过路过桥列表
        if (!freightsItems.isEmpty()) {
            // Freight rows are mapped into BillFreightItemVo objects and attached as the bean's
            // freight items.
            ArrayList<BillFreightItemVo> deducList = new ArrayList<>();
            for (DynamicObject freightItem : freightsItems) {
                BillFreightItemVo vo = new BillFreightItemVo();
                vo.setStartPlace(freightItem.getString("startplace"));
                vo.setEndPlace(freightItem.getString("endplace"));
                vo.setTransportType(freightItem.getString("transporttype"));
                vo.setLicensePlate(freightItem.getString("licenseplate"));
                vo.setTransportGoods(freightItem.getString("transportgoods"));
                deducList.add(vo);
            }
            baseInvoice.setFreightItems(deducList);
        }

        // 校验差额扣除信息
        InvoiceCheckService.checkEleDeduction(baseInvoice, true);

        // 只校验全电和纸票修改成全电的单据

        if (!InvoiceUtils.isAllEInvoice(baseInvoice.getInvoicetype()) &&
                !AllEleAuthHelper.isElePaper(baseInvoice.getIselepaper())) {
            // The checks below run only for an all-electronic invoice or paper switched to
            // electronic. The next guard further limits them to special types in the
            // all-electronic set.
            return;
        }
        if (!InvoiceSpecialType.allEleSpecialType(baseInvoice.getSpecialtype())) {
            return;
        }


        //赋值专票信息
        //简易地址
        DynamicObject simpleAddress = dynamicObject.getDynamicObject("simpleaddress");
        // The simple address is a referenced object, and only its name is passed to the bean.
        if (simpleAddress != null) {
            baseInvoice.setSimpleaddress(simpleAddress.getString("name"));
        }

        // Estate rows are mapped for the special-type check. The lease dates are passed as strings
        // read from the entity.
        DynamicObjectCollection estateSaleItems = dynamicObject.getDynamicObjectCollection("estatesales");
        if (!estateSaleItems.isEmpty()) {
            ArrayList<BillEstateSaleItemVo> salesList = new ArrayList<>();
            for (DynamicObject estateSaleItem : estateSaleItems) {
                BillEstateSaleItemVo vo = new BillEstateSaleItemVo();
                //销售不动产或租赁不动产坐落地址所属的地市编码BSLDZ_SSDSDM
                vo.setEstateCode(estateSaleItem.getString("saleestatecode"));
                //房屋网签备案号
                vo.setOnLineContracteNo(estateSaleItem.getString("onlinecontracteno"));

                //省市区编码
                //省
                vo.setProvinceAdress(estateSaleItem.getString("saleprincename"));
                //市
                vo.setCityAdreess(estateSaleItem.getString("salecityname"));
                //详细地址
                vo.setDetailAddress(estateSaleItem.getString("saledetailaddress"));
                //土地增值税预征缴款单号
                vo.setLandTaxNo(estateSaleItem.getString("salelandtaxno"));
                //跨地市标志
                vo.setCrossCitySign(estateSaleItem.getString("salecrosscitysign"));
                //评估计税金额
                vo.setApprovedPrice(estateSaleItem.getBigDecimal("assessmenttaxamount"));
                //实际成交含增值税销售额
                vo.setActualTurnover(estateSaleItem.getBigDecimal("actualtotalamount"));
                vo.setEstateId(estateSaleItem.getString("saleestateid"));
                vo.setAreaunit(estateSaleItem.getString("saleunit"));
                vo.setStartLeaseDate(estateSaleItem.getString("leasestartdate"));
                vo.setEndLeaseDate(estateSaleItem.getString("leaseenddate"));
                vo.setCarBrandNo(estateSaleItem.getString("carbrandno"));
                salesList.add(vo);
            }
            baseInvoice.setEstateSaleItems(salesList);
        }
        // Co-buyer rows are mapped with name, card type and card number.
        DynamicObjectCollection coBuyerItems = dynamicObject.getDynamicObjectCollection("cobuyers");
        if (!coBuyerItems.isEmpty()) {
            ArrayList<BillCoBuyerItemVo> coBuyerList = new ArrayList<>();
            for (DynamicObject coBuyerItem : coBuyerItems) {
                BillCoBuyerItemVo vo = new BillCoBuyerItemVo();
                vo.setCoBuyer(coBuyerItem.getString("cobuyer"));
                vo.setCardType(coBuyerItem.getString("cobuyercardtype"));
                vo.setCardNo(coBuyerItem.getString("cobuyercardno"));
                coBuyerList.add(vo);
            }
            baseInvoice.setCoBuyerItems(coBuyerList);
        }

        // The fully assembled bean, with estate and co-buyer lists, goes to the special-type check
        // last.
        InvoiceCheckService.checkEleSpecialType(baseInvoice);
    }

    /**
     * Nothing is done unless the bill id is non-zero and at least one item row carried
     * adjustedData.
     */
    private void taxAdjustAndEditOriginal(Long tbillid, Map<Long, BigDecimal> itemIdMap) {
        // 进行原发票审批表的税差调整和原发票数据的更新
        if (tbillid == 0L || itemIdMap.isEmpty()) {
            return;
        }
        //获取蓝票
        QFilter qFilter = new QFilter("tbillid", "=", tbillid)
                .and("ttable", "=", "sim_vatinvoice")
                .and("isdelete", "!=", "Y");
        // Loads the relation rows whose target bill is this id, whose target table is
        // sim_vatinvoice and whose isdelete is not "Y". With none, the method returns.
        DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
        if (billInvRelations.length == 0) {
            return;
        }
        //获取原发票
        Object[] sbillIds = Stream.of(billInvRelations).map((dy) -> dy.getLong("sbillid")).distinct().toArray();
        // Distinct source bill ids are loaded as full sim_original_bill entities, with their item
        // collections.
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(sbillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        //获取原发票明细,且将原发票明细分类归组

        //key为原明细id，Pair<String, DynamicObject>中的String为confirmState+hsbz+主表id
        Map<Long, Pair<String, DynamicObject>> itemsMap = new HashMap<>();
        // Each original item id maps to a key of "confirmstate#&@hsbz#&@id" paired with the item.
        // For example, state "2", hsbz "0" and id "123" give "2#&@0#&@123", which splits to
        // ["2","0","123"].
        for (DynamicObject originalBill : originalBills) {
            //获取确认状态
            String confirmState = originalBill.getString("confirmstate");
            //是否合计
            String hsbz = originalBill.getString("hsbz");
            //获取id
            String mainId = originalBill.getString("id");
            //获取submodel
            DynamicObjectCollection oriItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject oriItem : oriItems) {
                itemsMap.put(oriItem.getLong("id"), Pair.of(confirmState + "#&@" + hsbz + "#&@" + mainId, oriItem));
            }
        }
        //对发票明细的价税合计进行归组
        Map<Long, List<DynamicObject>> tDetialIdGroup =
                Stream.of(billInvRelations).collect(Collectors.groupingBy((dy) -> dy.getLong("tdetailid")));

        // For each adjusted target row, the linked original items are gathered through the
        // relations grouped by tdetailid, and only the one with the largest tax absorbs the
        // adjustment.
        itemIdMap.forEach((tDetialId, adjustedData) -> {
            //根据蓝票明细id获取到关联关系，再根据关联关系的原明细id获取到原明细
            List<DynamicObject> invRelationList = tDetialIdGroup.get(tDetialId);
            List<Pair<String, DynamicObject>> oriItemsList = Lists.newArrayListWithCapacity(itemsMap.size());
            for (DynamicObject relation : invRelationList) {
                oriItemsList.add(itemsMap.get(relation.getLong("sdetailid")));
            }
            //进行税差调整，调整的是税额最大的明细
            List<DynamicObject> tempOriList = Lists.newArrayListWithCapacity(itemsMap.size());
            for (Pair<String, DynamicObject> pair : oriItemsList) {
                tempOriList.add(pair.getRight());
            }
            //税额最大的原明细
            DynamicObject detail = tempOriList.stream().max(Comparator.comparing((itemTax) -> itemTax.getBigDecimal("tax"))).get();
            String confirmState = itemsMap.get(detail.getLong("id")).getLeft();
            String[] confirmAndHsbz = confirmState.split("#&@");
            // Confirm state "2" moves the adjustment from taxdeviation to amountdeviation: with an
            // adjustment of 0.01, taxdeviation goes from 0.05 to 0.04 and amountdeviation from
            // 0.00 to 0.01. Otherwise, remainvalidtax drops by the adjustment, and
            // remainvalidamount rises only when hsbz is "0".
            if (confirmAndHsbz[0].equals("2")) {//已确认，则设置税差与金额差
                // 税差减少adjustedData金额差增加
                detail.set("taxdeviation", detail.getBigDecimal("taxdeviation").subtract(adjustedData));
                detail.set("amountdeviation", detail.getBigDecimal("amountdeviation").add(adjustedData));
            } else {
                // 剩余可勾选额度增加adjustedData,合计的不用增加
                if (confirmAndHsbz[1].equals("0")) {//非合计的才设置
                    detail.set("remainvalidamount", detail.getBigDecimal("remainvalidamount").add(adjustedData));
                }
                // 剩余可勾选税额减少adjustedData
                detail.set("remainvalidtax", detail.getBigDecimal("remainvalidtax").subtract(adjustedData));
            }
            //原发票确认金额减少adjustedData(原发票必须为非合计)
            if (confirmAndHsbz[1].equals("0")) {
                // The original bill whose id equals the last part of the key has its confirmamount
                // reduced by the adjustment.
                Arrays.stream(originalBills).forEach(o -> {
                    if (o.getString("id").equals(confirmAndHsbz[confirmAndHsbz.length - 1])) {
                        o.set("confirmamount", o.getBigDecimal("confirmamount").subtract(adjustedData));
                    }
                });
            }
            //增加蓝票明细的税，减少蓝票明细的金额
            DynamicObject billRelationDTO = invRelationList.stream()
                    .filter(bd -> detail.getLong("id") == bd.getLong("sdetailid"))
                    .findFirst().orElse(null);
            // The relation row for the chosen item shifts the adjustment from amount to tax,
            // keeping their sum unchanged: tax 13.00 and amount 100.00 with 0.01 become 13.01 and
            // 99.99.
            if (billRelationDTO != null) {
                billRelationDTO.set("tax", billRelationDTO.getBigDecimal("tax").add(adjustedData));
                billRelationDTO.set("amount", billRelationDTO.getBigDecimal("amount").subtract(adjustedData));
            }
        });
        // After all adjustments, each original bill's maintaxdeviation is recomputed as the sum of
        // its items' taxdeviation.
        for (DynamicObject originalBill : originalBills) {
            BigDecimal mainTaxDeviation = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject originalBillItem : originalBillItems) {
                mainTaxDeviation = mainTaxDeviation.add(originalBillItem.getBigDecimal("taxdeviation"));
                amount = amount.add(originalBillItem.getBigDecimal("remainvalidamount"));
                tax = tax.add(originalBillItem.getBigDecimal("remainvalidtax"));
            }
            //以明细的值来填充主表的值
            originalBill.set("maintaxdeviation", mainTaxDeviation);
        }
        //保存数据
        ImcSaveServiceHelper.update(originalBills);
        // Both arrays are saved here, during the build and before buildInvoiceByView runs its
        // final checks.
        ImcSaveServiceHelper.update(billInvRelations);
    }

    /**
     * 单据主体数据赋值
     *
     * @param view
     * @param dynamicObject
     */
    private void buildInvoiceMainData(IFormView view, DynamicObject dynamicObject) {
        // createtime is stamped with the current time at build.
        dynamicObject.set("createtime", new Date());


        dynamicObject.set("issuetype", view.getModel().getValue("issuetype"));
        // The cast requires issuetype to be held as a String in the view model.
        String value = (String) view.getModel().getValue("issuetype");
        // For a red issue, originalinvoicetype is overwritten with the electronic normal type
        // code, replacing the value copied earlier, and originalissuetime is copied.
        if (String.valueOf(IssueTypeEnum.red.getValue()).equals(value)) {
            dynamicObject.set("originalinvoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            dynamicObject.set("originalissuetime", view.getModel().getValue("originalissuetime"));

        }
        //发票家族编码作为内部主键单据ID回写
        dynamicObject.set("wxid", view.getModel().getValue("wxid"));
        //启用系统来源字段
        dynamicObject.set("systemsource", view.getModel().getValue("systemsource"));

        //在视图层开票的情况下将（卷烟）复选框的值赋值给特殊票种
        if ("11".equals(String.valueOf(view.getModel().getValue("checkboxtobacco")))) {
            // A checkbox value of "11" forces specialtype "11". Otherwise a null view value gives
            // "00", and any other value keeps what the generic copy set.
            dynamicObject.set("specialtype", "11");
        } else if (view.getModel().getValue("specialtype") == null) {
            dynamicObject.set("specialtype", "00");
        }

        //在视图层开票的情况下将扣除额赋值给单据
        BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
        //全电无需设置扣除额
        if (!InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))) {
            // Applies only to invoices that are not all-electronic. A zero deduction with
            // taxedtype not set to deduction clears deduction and sets normal; otherwise the
            // deduction type is set and the amount is rounded to 2 places, HALF_UP, so 12.345
            // becomes 12.35.
            if (MathUtils.isZero(deduction)
                    && !TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxedtype"))) {
                dynamicObject.set("deduction", null);
                dynamicObject.set("taxedtype", TaxedTypeEnum.normal.getValue());
            } else {
                dynamicObject.set("taxedtype", TaxedTypeEnum.deduction.getValue());
                dynamicObject.set("deduction", deduction.setScale(2, RoundingMode.HALF_UP));
            }
        }
        // uploadmark is reset to "0" on every build.
        dynamicObject.set("uploadmark", "0");
    }

    /**
     * 将明细JSON数据赋值给判断的发票明细数据
     * 主要对税相关属性赋值回写
     *
     * @param index
     * @param itemDynamicObject
     * @param json
     */
    public static void buildItemData(int index, DynamicObject itemDynamicObject, JSONObject json) {
        // seq is the zero-based JSON index. Field values are copied from the JSON keys shown, with
        // no checks.
        itemDynamicObject.set("seq", index);
        itemDynamicObject.set("goodsname", json.getString("xmmc"));
        itemDynamicObject.set("goodscode", json.getString("spbm"));
        itemDynamicObject.set("specification", json.getString("ggxh"));
        itemDynamicObject.set("unit", json.getString("xmdw"));
        // Quantity and prices are set as BigDecimal, while amount, tax and rate are set as the raw
        // strings and left to the entity's conversion.
        itemDynamicObject.set("num", json.getBigDecimal("xmsl"));
        itemDynamicObject.set("unitprice", json.getBigDecimal("xmdj"));
        itemDynamicObject.set("taxunitprice", json.getBigDecimal("xmdjhs"));
        itemDynamicObject.set("amount", json.getString("xmje"));
        itemDynamicObject.set("taxamount", json.getBigDecimal("xmjehs"));
        itemDynamicObject.set("tax", json.getString("se"));
        itemDynamicObject.set("taxrate", json.getString("sl"));

        //判断零税率类型
        if ("0.00Z1".equals(json.getString("slText"))) {
            // Each of the slText codes Z0 to Z3 forces taxrate "0" and sets its own zerotaxmark.
            // Z0, Z1 and Z2 set taxpremark 1 with a fixed zzstsgl, while Z3 sets taxpremark 0 and
            // an empty zzstsgl.
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 1);
            itemDynamicObject.set("zzstsgl", "免税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z2".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 2);
            itemDynamicObject.set("zzstsgl", "不征税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z0".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 0);
            itemDynamicObject.set("zzstsgl", "出口退税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z3".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 0);
            itemDynamicObject.set("zerotaxmark", 3);
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxrate", "0");
        } else if (!StringUtils.isEmpty(json.getString("zzstsgl"))) {
            // Without a zero-rate code, a non-empty zzstsgl from the JSON sets taxpremark 1;
            // otherwise zzstsgl is emptied and taxpremark is 0.
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zzstsgl", json.getString("zzstsgl"));
        } else {
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxpremark", 0);
        }
        // taxflag is always "0" for rows built here.
        itemDynamicObject.set("taxflag", "0");
        itemDynamicObject.set("rowtype", json.getString("xmlx"));
        //优化简称自动带出
        itemDynamicObject.set("simplegoodsname", json.getString("spmc"));

        //ITEMREMAINREDAMOUNT：单据明细可红冲剩余金额
        itemDynamicObject.set("itemremainredamount", json.get("itemremainredamount"));
        // fastjson's getLongValue yields 0 when the key is absent, so this field is never null.
        itemDynamicObject.set("originalinvoiceitemid", json.getLongValue("originalinvoiceitemid"));
        itemDynamicObject.set("billsourceid", json.get("billsourceid"));
    }

    /**
     * 获取不动产扣销售去的处理逻辑
     *
     * @param plugin
     * @param waitInvoiceDynamicObject
     * @return void
     **/
    public static void dealEstateSale(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // For E03, the cross-city and address fields are copied onto the header from the view
        // model.
        if ("E03".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            //增加不动产的跨市跨区域扣除额的单独录入
            waitInvoiceDynamicObject.set("crosscitytaxverifyno", plugin.getView().getModel().getValue("crosscitytaxverifyno"));
            //详细地址
            waitInvoiceDynamicObject.set("detailaddress", plugin.getView().getModel().getValue("detailaddress"));
            //楼盘名称
            waitInvoiceDynamicObject.set("buildingname", plugin.getView().getModel().getValue("buildingname"));
            //土地增值税预征缴款单号
            waitInvoiceDynamicObject.set("landtaxno", plugin.getView().getModel().getValue("landtaxno"));
            //跨地市标志
            waitInvoiceDynamicObject.set("crosscitysign", plugin.getView().getModel().getValue("crosscitysign"));
            //简易地址
            waitInvoiceDynamicObject.set("simpleaddress", plugin.getView().getModel().getValue("simpleaddress"));

        }
        // For E05 or E06, estate rows are rebuilt from the view's entry rows by index with a fixed
        // field list. No invoice-type check is made here and no seq is set.
        if ("E05".equals(waitInvoiceDynamicObject.getString("specialtype")) || "E06".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            DynamicObjectCollection estateSaleList = waitInvoiceDynamicObject.getDynamicObjectCollection("estatesales");
            estateSaleList.clear();

            DynamicObjectCollection estatesales = plugin.getView().getModel().getEntryEntity("estatesales");
            for (int i = 0; i < estatesales.size(); i++) {
                // One entity row is added per view entry row, in order, after the clear above.
                DynamicObject item = estateSaleList.addNew();
                //销售不动产或租赁不动产坐落地址所属的地市编码BSLDZ_SSDSDM
                item.set("saleestatecode", plugin.getView().getModel().getValue("saleestatecode", i));
                //房屋网签备案号
                item.set("onlinecontracteno", plugin.getView().getModel().getValue("onlinecontracteno", i));

                //省市区编码
                //省
                item.set("saleprincename", plugin.getView().getModel().getValue("saleprincename", i));
                //市
                item.set("salecityname", plugin.getView().getModel().getValue("salecityname", i));
                item.set("salecityname", plugin.getView().getModel().getValue("salecityname", i));
                //详细地址
                item.set("saledetailaddress", plugin.getView().getModel().getValue("saledetailaddress", i));
                //土地增值税预征缴款单号
                item.set("salelandtaxno", plugin.getView().getModel().getValue("salelandtaxno", i));
                //跨地市标志
                item.set("salecrosscitysign", plugin.getView().getModel().getValue("salecrosscitysign", i));
                item.set("saleestateid", plugin.getView().getModel().getValue("saleestateid", i));

                //评估计税金额
                item.set("assessmenttaxamount", plugin.getView().getModel().getValue("assessmenttaxamount", i));
                //实际成交含增值税销售额
                item.set("actualtotalamount", plugin.getView().getModel().getValue("actualtotalamount", i));
                item.set("saleunit", plugin.getView().getModel().getValue("saleunit", i));
                item.set("carbrandno", plugin.getView().getModel().getValue("carbrandno", i));
                item.set("leasestartdate", plugin.getView().getModel().getValue("leasestartdate", i));
                item.set("leaseenddate", plugin.getView().getModel().getValue("leaseenddate", i));
            }
        }
    }
}
