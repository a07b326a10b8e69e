/*
 * Fills in the buyer fields of invoice-request bills from invoice title records in
 * "bdm_invice_title_strate", following one organization's title setting. Bills come either as
 * import maps or as BillVo objects, and each overload runs two passes. The mapping pass overwrites
 * buyer name, tax number and contact fields from the matched title. The completion pass only fills
 * gaps. Title lookups go through getTitleObject, whose per-call cache feeds getTitleObjByFilter;
 * natural-person buyers fall back to matchBuyerPersonInfo, and setAsstactInfo separately fills a
 * blank buyer name from customer or supplier base data.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AsstactTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvTitleMatchHelper {

    private static final Log LOG = LogFactory.getLog(InvTitleMatchHelper.class);

    /**
     * 抬头匹配
     *
     * @param billList
     * @param orgId
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void matchInvTitle(List<Map<String, Object>> billList, Long orgId) {

        //获取抬头匹配配置
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        // Without a title setting for the organization, neither the mapping pass nor the
        // completion pass runs, so the list is left exactly as given.
        if (invTitleSetting == null) {
            return;
        }

        // 抬头缓存信息，<key,value>=<购方名称+税号+抬头编号+组织+抬头类型,titleObj>
        Map<String, Object> cacheTitleResult = new HashMap<>(16);

        //发票抬头数据匹配
        if(invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode())) {
            // One helper instance is shared by every row of the mapping loop.
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // A null or empty list ends the whole method here, completion included; the completion
            // pass has the same guard for when mapping is switched off.
            if (null == billList || billList.isEmpty()) {
                return;
            }
            for (Map<String, Object> map : billList) {
                // String.valueOf turns a missing key into the text "null", so such a row counts as
                // a non-person buyer and searches title type "1".
                String buyerProperty = String.valueOf(map.get("buyerproperty"));

                // Both values must be String or null; any other type makes these casts throw.
                String buyerName = (String) map.get("buyername");
                String originalBuyerTaxNo = (String) map.get("buyertaxno");
                // 根据名称和税号查询抬头
                DynamicObject titleObj = getTitleObject(buyerName, originalBuyerTaxNo, "", orgId, getTitleBuyerType(buyerProperty), cacheTitleResult);
                if (null == titleObj) {
                    // 强制匹配开票抬头，提示
                    if (invTitleSetting.getBoolean("forcemapping")) {
                        throw new MsgException(ResManager
                                .loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单",
                                        "OriginalBillImportPlugin_308", "imc-sim-formplugin"));
                    }
                    // 未找到可映射的开票抬头时，当购买方为个人时这里自动进行个人抬头匹配(名称+开票方)，并设置为购买方信息
                    if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(originalBuyerTaxNo)) { // 自然人
                        LOG.info("匹配个人信息...");
                        // matchBuyerPerson returns null when nothing matches, and that null is
                        // then stored as buyertaxno.
                        map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                    }
                } else {
                    // 购方关键信息齐全时不覆盖
                    if ((StringUtils.equals(buyerProperty, "1")  && checkBuyerInfoByPerson(map))||checkBuyerInfo(map)) { // 自然人
                        continue;
                    }
                    // 设置购买方基础信息
                    map.put("buyername", titleObj.getString("name"));

                    String buyerTaxNo = titleObj.getString("taxno");
                    // For a natural person the title's idcode, not its taxno, becomes the buyer
                    // tax number.
                    if (StringUtils.equals(buyerProperty, "1")) { // 自然人
                        buyerTaxNo = titleObj.getString("idcode");
                    }
                    map.put("buyertaxno", buyerTaxNo);
                    // 获取抬头的地址、银行信息集合，用于字段数据匹配
                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    // Contact fields change only when the title has item rows; otherwise the row
                    // keeps its own address, bank, phone and email.
                    if(!CollectionUtils.isEmpty(items)) {
                        // 封装 matchBuyerAddrAndBank 数据
                        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        DynamicObjectUtil.map2DynamicObject(map, billHead);
                        billMatchHelper.matchBuyerAddrAndBank(billHead, items);
                        map.put("buyeraddr", billHead.getString("buyeraddr"));
                        map.put("buyerbank", billHead.getString("buyerbank"));
                        map.put("buyerphone", billHead.getString("buyerphone"));
                        map.put("buyeremail", billHead.getString("buyeremail"));
                    }
                    // 税号仍为空时，当购买方为个人时这里自动进行个人抬头匹配(名称+开票方)，并设置为购买方信息
                    if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(buyerTaxNo)) { // 自然人
                        LOG.info("匹配个人信息2...");
                        map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                    }
                }
            }
        }

        /*
         * 抬头  补全功能
         */
        boolean isComplete = invTitleSetting.getBoolean("iscomplete");
        // Completion is set independently of mapping and runs after it, so it sees the values the
        // mapping pass just wrote.
        if (isComplete) {
            if (null == billList || billList.isEmpty()) {
                return;
            }
            for (Map<String, Object> map : billList) {
                String buyerProperty = String.valueOf(map.get("buyerproperty"));

                // 自然人购买方不进行抬头补全
                if ("1".equals(buyerProperty)) { // 自然人
                    continue;
                }

                String buyerName = (String) map.get("buyername");
                String buyerTaxpayerId = (String) map.get("buyertaxno");

                // The organization's title filter is narrowed to the title type derived from the
                // buyer property, and each query below is combined with it.
                QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(orgId)
                    .and("buyertype", "=", getTitleBuyerType(buyerProperty));
                QFilter titleFilter = null;
                DynamicObject titleObj = null;
                // With both values present, an exact name-plus-tax match is tried first, then the
                // tax number alone. A title whose name differs but whose tax number agrees still
                // matches.
                if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                    // 先名称和纳税人识别号查询,再单独纳税人识别号查询
                    titleFilter = new QFilter("name", "=", buyerName);
                    titleFilter.and("taxno", "=", buyerTaxpayerId);
                    // 调用查询单条数据接口，查询抬头
                    titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                        titleFilter.and(orgIdFilter).toArray());
                    if (titleObj == null) {
                        titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());
                    }
                } else {
                    // Here at most one of the two values is non-blank, so one filter or none is
                    // built. With neither, for example both empty or only whitespace, no query
                    // runs and the row is untouched.
                    if (StringUtils.isNotBlank(buyerName)) {
                        titleFilter = new QFilter("name", "=", buyerName);
                    }
                    if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                        titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                    }
                    if (titleFilter != null) {
                        // 调用查询单条数据接口，查询抬头
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());
                    }
                }
                // A found title always replaces the tax number, even one the row already had; the
                // name is taken only when the row's is blank.
                if (titleObj != null) {
                    // 根据匹配到的数据，补全税号
                    map.put("buyertaxno", titleObj.getString("taxno"));
                    // 当购买方名称为空时，取 抬头中的数据
                    if (StringUtils.isBlank(map.get("buyername"))) {
                        map.put("buyername", titleObj.getString("name"));
                    }

                    // 获取抬头的地址、银行信息集合，用于字段数据匹配
                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    if(!CollectionUtils.isEmpty(items)) {
                        // 封装 matchBuyerAddrAndBank 数据
                        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        DynamicObjectUtil.map2DynamicObject(map, billHead);
                        // A new helper is created per row in this pass.
                        BillMatchHelper billMatchHelper = new BillMatchHelper();
                        billMatchHelper.matchBuyerAddrAndBank(billHead, items);
                        // Unlike the mapping pass, each contact field is filled only when the
                        // row's own value is blank.
                        if (StringUtils.isBlank(map.get("buyeraddr"))) {
                            map.put("buyeraddr", billHead.getString("buyeraddr"));
                        }
                        if (StringUtils.isBlank(map.get("buyerbank"))) {
                            map.put("buyerbank", billHead.getString("buyerbank"));
                        }
                        if (StringUtils.isBlank(map.get("buyerphone"))) {
                            map.put("buyerphone", billHead.getString("buyerphone"));
                        }
                        if (StringUtils.isBlank(map.get("buyeremail"))) {
                            map.put("buyeremail", billHead.getString("buyeremail"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached title for the same name, tax number, code, org and type, or queries
     * getTitleObjByFilter once and records the result. Both hits and misses are remembered for the
     * caller's map.
     */
    private static DynamicObject getTitleObject(String buyerName, String originalBuyerTaxNo, String buyerCode, Long orgId, String titleBuyerType, Map<String, Object> cacheTitleResult) {
        DynamicObject titleObj;// 取缓存数据
        // The key is plain concatenation; for example name "ACME", tax "9100", empty code, org 7
        // and type "1" give "ACME910071". Null parts appear as the text "null".
        String titleCacheKey = buyerName + originalBuyerTaxNo + buyerCode + orgId + titleBuyerType;
        Object cacheObject = cacheTitleResult.get(titleCacheKey);
        // A cached String "null" marks an earlier miss; it fails the instanceof test and the
        // method returns null without querying again.
        if (cacheObject != null) {
            if (cacheObject instanceof DynamicObject) {
                return (DynamicObject) cacheObject; // 命中缓存数据
            }
        } else {
            titleObj = getTitleObjByFilter(buyerName, originalBuyerTaxNo, buyerCode, orgId, titleBuyerType); // 根据查询条件，匹配抬头信息
            if (titleObj != null) {
                cacheTitleResult.put(titleCacheKey, titleObj); // 缓存抬头查询结果
                return titleObj;
            } else {
                // Storing a marker rather than nothing keeps a failed lookup from being repeated
                // for later rows with the same key.
                cacheTitleResult.put(titleCacheKey, "null"); // 缓存无抬头
            }
        }
        return null;
    }

    /**
     * 【个人抬头信息维护】手动匹配个人抬头
     *
     * @param orgId     纳税主体
     * @param buyerName 购买方名称
     * @return 个人抬头编码
     */
    public static String matchBuyerPerson(long orgId, String buyerName) {
        // Only the identity code of the match is returned; null both for a blank name and for no
        // match.
        Map<String, String> matchResult = matchBuyerPersonInfo(orgId, buyerName);
        if (null == matchResult) {
            return null;
        }
        return matchResult.get("idcode");
    }

    /**
     * 匹配个人抬头的购买方名称及身份码
     *
     * @param orgId     纳税主体
     * @param buyerName 购买方名称
     * @return 购买方信息
     */
    public static Map<String, String> matchBuyerPersonInfo(long orgId, String buyerName) {
        // The name is put in before the blank check, but a blank name returns null anyway, so the
        // pre-filled map is only used when a match follows.
        Map<String, String> matchResult = new HashMap<>();
        matchResult.put("name", buyerName);
        if (StringUtils.isBlank(buyerName)) {
            return null;
        }

        DynamicObject fpyTitle = null;
        String queryFields = "name,idcode";
        // 1.先按客户名称去【发票抬头】查询
        QFilter qFilterBase = new QFilter("buyertype", "=", InvoiceBuyerTypeEnum.person.getTypeCode());
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);

        QFilter custNameFilter = new QFilter("cust.customername", "=", buyerName);
        // Copies are combined so that qFilterBase and baseDataFilter stay available to build the
        // name-only query below.
        QFilter copy = qFilterBase.copy();
        QFilter baseFilterCopy = baseDataFilter.copy();
        QFilter filter = baseFilterCopy.and(copy).and(custNameFilter);
        // The first search matches titles whose linked customer has this name.
        DynamicObject[] fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, filter.toArray());
        // With no customer-linked title, titles are searched by their own name under the same
        // person type and organization filter.
        if (fpyTitleColl.length == 0) {
            // 根据客户没查到，直接根据名称查
            QFilter qFilter = qFilterBase.copy();
            qFilter.and("name", "=", buyerName);
            qFilter.and(baseDataFilter.copy());
            fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, qFilter.toArray());
        }
        // When several titles match, only the first returned one is used.
        if (fpyTitleColl.length > 0) {
            LOG.info("购方抬头信息：{}", fpyTitleColl[0].getString("idcode"));
            fpyTitle = fpyTitleColl[0];
        }
        // A title hit returns the title's name and idcode, which may differ in spelling from the
        // given buyer name.
        if (null != fpyTitle) {
            matchResult.put("name", fpyTitle.getString("name"));
            matchResult.put("idcode", fpyTitle.getString("idcode"));
            return matchResult;
        }

        // 2.无值则取平台中的基础资料（客户），仅匹配到一条时使用
        QFilter platformFilter = new QFilter("type", "=", "4");
        QFilter baseCustomerFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
        platformFilter.and("enable", "=", "1"); // 正常状态的数据
        platformFilter.and("name", "=", buyerName);
        platformFilter.and(baseCustomerFilter);
        DynamicObject[] platformColl = BusinessDataServiceHelper.load("bd_customer", "idno", platformFilter.toArray());
        // Only a single unambiguous customer is used: zero matches or two or more return null.
        if (platformColl != null && platformColl.length == 1) {
            LOG.info("平台基础资料匹配到一个直接更新数据：{}", platformColl[0].getString("idno"));
            // The customer's idno is stored under the key "idcode", which matchBuyerPerson reads.
            matchResult.put("idcode", platformColl[0].getString("idno")); // 纳税人识别号、统一社会信用代码、身份证号码
            return matchResult;
        }
        return null;
    }

    /**
     * 抬头匹配：给单据实体中的购方信息赋值，
     * 购方税号根据【自然人标志】而赋值不同，非个人（纳税人识别号）、个人（身份证号码）
     *
     * @param billVoList
     * @param isOpenTitleMapping
     * @param invTitleSettingDO
     */
    @SdkDeprecated
    public static void matchInvTitle(List<BillVo> billVoList, boolean isOpenTitleMapping, DynamicObject invTitleSettingDO) {
        // Every exception below, including the MsgException raised by forced mapping, is logged
        // and rethrown wrapped in a KDBizException carrying the original's text.
        try {

            if (LOG.isInfoEnabled()) {
                LOG.info("抬头映射 " + isOpenTitleMapping);
            }
            if (invTitleSettingDO == null) {
                return;
            }
            if (CollectionUtils.isEmpty(billVoList)) {
                return;
            }

            // The first bill's source decides for the whole list: when it is "5", the scan-mapping
            // flag of the setting replaces the isOpenTitleMapping argument.
            boolean isScanMapping = invTitleSettingDO.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_SCAN_INVOICE.getCode());
            String billSource = billVoList.get(0).getBillSource();
            boolean isFromScan = "5".equals(billSource);

            if (isFromScan) {
                isOpenTitleMapping = isScanMapping;
            }

            if (isOpenTitleMapping) {
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                // 抬头缓存信息，<key,value>=<购方名称+税号+抬头编号+组织+抬头类型,titleObj>
                Map<String, Object> cacheTitleResult = new HashMap<>(16);
                for (BillVo billVo : billVoList) {
                    String buyerProperty = String.valueOf(billVo.getBuyerProperty()); // 购买方属性
                    // 自然人购买方信息在导入时相应进行了手动抬头匹配并已获取到购买方信息的,则不进行抬头匹配
                    if("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        continue;
                    }

                    String buyerName = billVo.getBuyerName(); // 先根据购方纳税人名称匹配
                    //获取最新匹配到的数据
                    DynamicObject titleObj = getTitleObject(buyerName, billVo.getBuyerTaxpayerId(), billVo.getBuyerCode(), billVo.getOrgId(), getTitleBuyerType(buyerProperty), cacheTitleResult);
                    if (null == titleObj) {
                        // 未找到可映射的开票抬头时，当购买方为个人时这里自动进行个人抬头匹配(名称+开票方)，并设置为购买方信息
                        setBuyInfoByBill(buyerProperty, buyerName, billVo);
                        // 强制匹配开票抬头，提示
                        if (invTitleSettingDO.getBoolean("forcemapping")) {
                            throw new MsgException(ResManager.loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单","OriginalBillImportPlugin_308", "imc-sim-formplugin"));
                        }
                    } else {
                        // The title's name replaces the bill's buyer name unconditionally.
                        billVo.setBuyerName(titleObj.getString("name")); // 补全购买方名称

                        if (StringUtils.equals(buyerProperty, "1")) { // 自然人
                            // 若匹配到发票抬头，则设置购方税号，若无个人匹配的抬头，则用名字直接匹配个人抬头，若匹配到则用身份证号码设置为购方税号，不管有无匹配到都用购方税号作为最后的判断
                            billVo.setBuyerTaxpayerId(titleObj.getString("idcode"));
                        } else {
                            billVo.setBuyerTaxpayerId(titleObj.getString("taxno")); // 补全购买方税号
                        }

                        // 获取抬头的地址、银行信息集合，用于字段数据匹配
                        DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                        if(!CollectionUtils.isEmpty(items)) {
                            // 封装 matchBuyerAddrAndBank 数据
                            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                            // The bean is copied into a temporary sim_original_bill so
                            // matchBuyerAddrAndBank can run on it; its four buyer fields then
                            // overwrite the bill's values.
                            DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                            billMatchHelper.matchBuyerAddrAndBank(bill, items);
                            billVo.setBuyerAddressAndTel(bill.getString("buyeraddr"));
                            billVo.setBuyerBankAndAccount(bill.getString("buyerbank"));
                            billVo.setBuyerRecipientPhone(bill.getString("buyerphone"));
                            billVo.setBuyerRecipientMail(bill.getString("buyeremail"));
                        }
                        // 税号仍为空时，当购买方为个人时这里自动进行个人抬头匹配(名称+开票方)，并设置为购买方信息
                        setBuyInfoByBill(buyerProperty, buyerName, billVo);
                    }
                }
            }

            /*
             * 抬头  补全功能
             */
            boolean isComplete = invTitleSettingDO.getBoolean("iscomplete");
            if (isComplete) {
                for (BillVo billVo : billVoList) {
                    String buyerProperty = String.valueOf(billVo.getBuyerProperty()); // 购买方属性
                    // 自然人购买方信息在导入时相应进行了手动抬头匹配并已获取到购买方信息的,则不进行抬头补全
                    if("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        continue;
                    }

                    String buyerName = billVo.getBuyerName();
                    String buyerTaxpayerId = billVo.getBuyerTaxpayerId();

                    // Each bill's own organization is used here, while the map overload applies
                    // one organization to all rows.
                    QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(billVo.getOrgId())
                        .and("buyertype", "=", getTitleBuyerType(buyerProperty));
                    QFilter titleFilter = null;
                    DynamicObject titleObj = null;
                    // Same search order as the map overload: name and tax number together, then
                    // tax number alone, or whichever single value is non-blank.
                    if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                        // 先名称和纳税人识别号查询,再单独纳税人识别号查询
                        titleFilter = new QFilter("name", "=", buyerName);
                        titleFilter.and("taxno", "=", buyerTaxpayerId);
                        // 调用查询单条数据接口，查询抬头
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());
                        if (titleObj == null) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    } else {
                        if (StringUtils.isNotBlank(buyerName)) {
                            titleFilter = new QFilter("name", "=", buyerName);
                        }
                        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        }
                        if (titleFilter != null) {
                            // 调用查询单条数据接口，查询抬头
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    }
                    // The tax number is always taken from the title's taxno, even for a person
                    // bill that mapping just gave an idcode.
                    if (titleObj != null) {
                        // 根据匹配到的数据，补全税号
                        billVo.setBuyerTaxpayerId(titleObj.getString("taxno"));
                        // 当购买方名称为空时，取 抬头中的数据
                        if (StringUtils.isBlank(billVo.getBuyerName())) {
                            billVo.setBuyerName(titleObj.getString("name"));
                        }

                        // 获取抬头的地址、银行信息集合，用于字段数据匹配
                        DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                        if(!CollectionUtils.isEmpty(items)) {
                            // 封装 matchBuyerAddrAndBank 数据
                            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                            DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                            BillMatchHelper billMatchHelper = new BillMatchHelper();
                            billMatchHelper.matchBuyerAddrAndBank(bill, items);
                            // isEmpty rather than isBlank is used in this pass, so a
                            // whitespace-only value counts as filled and is kept.
                            if (StringUtils.isEmpty(billVo.getBuyerAddressAndTel())) {
                                billVo.setBuyerAddressAndTel(bill.getString("buyeraddr"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerBankAndAccount())) {
                                billVo.setBuyerBankAndAccount(bill.getString("buyerbank"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerRecipientPhone())) {
                                billVo.setBuyerRecipientPhone(bill.getString("buyerphone"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerRecipientMail())) {
                                billVo.setBuyerRecipientMail(bill.getString("buyeremail"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is formatted into both the log line and the new message text.
            LOG.info(String.format("匹配开票抬头失败：%s", e));
            throw new KDBizException(String.format(ResManager.loadKDString("匹配开票抬头失败：%s", "InvTitleMatchHelper_0", "imc-sim-service"), e));
        }
    }

    /**
     * 获取开票抬头的购方属性
     *
     * @param billBuyerType 提单中购方属性
     * @return 发票抬头中的购方属性
     */
    private static String getTitleBuyerType(String billBuyerType) {
        // 默认企业
        String buyerType = "1";
        // 自然人
        if ("1".equals(billBuyerType)) {
            // Maps bill property to title type: "1" to "2", "2" to "3", and anything else,
            // including "null", to the default "1".
            buyerType = "2";
        }
        // 单位
        else if ("2".equals(billBuyerType)) {
            buyerType = "3";
        }
        return buyerType;
    }

    /**
     * 根据购买方属性和名称，设置购买方信息
     * @param buyerProperty 购买方属性
     * @param buyerName 购买方名称
     * @param billVo 单据信息
     */
    private static void setBuyInfoByBill(String buyerProperty, String buyerName, BillVo billVo) {
        // 购买方为个人且税号为空时，自动进行个人抬头匹配(名称+开票方)，并设置为购买方信息
        if (StringUtils.equals(buyerProperty, "1")) { // 自然人
            // Only an empty tax number triggers the lookup, by buyer name within the bill's
            // organization; a null result leaves it null.
            if (StringUtils.isEmpty(billVo.getBuyerTaxpayerId())) {
                billVo.setBuyerTaxpayerId(matchBuyerPerson(billVo.getOrgId(), buyerName));
            }
        }
    }

    /**
     * 根据查询条件，匹配有权限的抬头信息
     *
     * @param name
     * @param taxNo
     * @param buyerCode
     * @param orgId
     * @param cusType
     * @return
     */
    private static DynamicObject getTitleObjByFilter(String name, String taxNo, String buyerCode, Long orgId, String cusType) {
        // 查询单条抬头信息
        DynamicObject titleObj;
        // All properties of the title entity are loaded, so callers can read name, taxno, idcode
        // and the items collection.
        String selFields = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
        // 增加抬头类型过滤
        QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(orgId)
                .and("buyertype", "=", cusType);

        // 1.先根据抬头编号查
        if (StringUtils.isNotBlank(buyerCode)) {
            // The buyer code is compared by number, and a hit returns at once without the name and
            // tax searches.
            QFilter titleBuyerCodeFilter = new QFilter("number", "in", buyerCode);
            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
                    titleBuyerCodeFilter.and(orgIdFilter).toArray());
            if (null != titleObj) {
                return titleObj; // 根据抬头编号查到值，直接return无需继续判断
            }
        }

        // With no code match and neither name nor tax number, there is nothing left to search, so
        // null is returned.
        if(StringUtils.isBlank(name) && StringUtils.isBlank(taxNo)) {
            return null; // 抬头编号未找到，购方名称、税号均为空，则直接return
        }

        // 2.先名称、税号查抬头档案
        QFilter titleFilter = new QFilter("1", "=", -1);
        if (StringUtils.isNotBlank(name)) {
            titleFilter.or("name", "=", name);
        }
        if (StringUtils.isNotBlank(taxNo)) {
            titleFilter.or("taxno", "=", taxNo);
        }
        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
                titleFilter.and(orgIdFilter).toArray());

        // 3.根据名称、税号查抬头档案和客户关联表，获取客户对应抬头值
        if (null == titleObj) {
            // The same OR search is repeated against the linked customer's name and tax number,
            // but only when the title's own fields gave no match.
            QFilter cusFilter = new QFilter("1", "=", -1);
            if (StringUtils.isNotBlank(name)) {
                cusFilter.or("cust.".concat("customername"), "=", name);
            }
            if (StringUtils.isNotBlank(taxNo)) {
                cusFilter.or("cust.".concat("customertaxno"), "=", taxNo);
            }
            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
                    cusFilter.and(orgIdFilter).toArray());
        }
        return titleObj;
    }

    /**
     *
     * @param bill
     * @return true为关键信息齐全、false为关键信息缺失
     */
    public static boolean checkBuyerInfoByPerson(Object bill){
            //手动输入个人才需消息
            if (bill instanceof Map){
                // Map, BillVo and DynamicObject bills are complete when tax number and name are
                // both non-blank; any other object type yields false.
                return StringUtils.isNotBlank(((Map) bill).get("buyertaxno")) &&
                    StringUtils.isNotBlank(((Map) bill).get("buyername"));
            }else if (bill instanceof BillVo){
                return StringUtils.isNotBlank(((BillVo) bill).getBuyerTaxpayerId()) &&
                    StringUtils.isNotBlank(((BillVo) bill).getBuyerName());
            }else if (bill instanceof DynamicObject){
                return StringUtils.isNotBlank(((DynamicObject) bill).getString("buyertaxno")) &&
                    StringUtils.isNotBlank(((DynamicObject) bill).getString("buyername"));
            }
            return false;
    }

    /**
     *  校验购方信息关键信息是否齐全
     */
    public static boolean checkBuyerInfo(Map<String, Object> bill) {
        // Complete means tax number, name, address and bank are all non-blank; phone and email are
        // not checked.
        return StringUtils.isNotBlank(bill.get("buyertaxno")) && StringUtils.isNotBlank(bill.get("buyername"))
            && StringUtils.isNotBlank(bill.get("buyeraddr")) && StringUtils.isNotBlank(bill.get("buyerbank"));
    }

    public static boolean checkOpenTitleMapping(Long org) {
        // True only when a setting exists and its bill-import mapping flag is on.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(org);
        return invTitleSetting!= null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode());
    }

    public static void setAsstactInfo(List<BillVo> bills,
        boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        // When a setting is given, the list must be non-empty because the first bill is read. A
        // source-"5" list without scan mapping stops here, and every other case forces the flag on
        // whatever was passed.
        if (null != invTitleSetting) {
            boolean isScanMapping = invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_SCAN_INVOICE.getCode());
            String billSource = bills.get(0).getBillSource();
            boolean isFromScan = "5".equals(billSource);
            if (!isScanMapping && isFromScan) {
                LOG.info("InvTitleMatchHelper setAsstactInfo isOpenTitleMapping is false ,reason: bill from scan");
                return;
            } else {
                isOpenTitleMapping = true;
            }
        }
        // Reached with the caller's flag only when no setting was given.
        if (!isOpenTitleMapping) {
            LOG.info("InvTitleMatchHelper setAsstactInfo isOpenTitleMapping is false");
            return;
        }
        for (BillVo bill : bills) {
            String asstactType = bill.getAsstactType();
            String asstact = bill.getAsstact();
            // Bills lacking either the related-party type or its number are left unchanged.
            if (StringUtils.isBlank(asstactType) || StringUtils.isBlank(asstact)) {
                continue;
            }
            getAsstactInfo(bill);
        }
    }

    public static void setAsstactInfo(List<BillVo> bills,
        boolean isOpenTitleMapping) {
        // Without a setting, the caller's flag alone decides whether anything runs.
        setAsstactInfo(bills, isOpenTitleMapping, null);
    }


    private static void getAsstactInfo(BillVo bill) {
        // A type code unknown to AsstactTypeEnum makes the method return without a query.
        AsstactTypeEnum asstact = AsstactTypeEnum.getByCode(bill.getAsstactType());
        // The whole bill is logged as JSON before the type check, so every bill reaching here is
        // logged.
        LOG.info(String.format("InvTitleMatchHelper getAsstactInfo bill:%s", SerializationUtils.toJsonString(bill)));
        if (null == asstact) {
            return;
        }
        String number = bill.getAsstact();
        // Only enabled records with exactly this number are considered.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("enable", "=", "1");
        Long orgId = bill.getOrgId();
        DynamicObject dynamicObject = null;
        // Only customer and supplier types are looked up; any other enum value leaves the result
        // null and the bill unchanged.
        switch (asstact) {
            case CUSTOMERS:
                QFilter customer = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
                dynamicObject = BusinessDataServiceHelper.loadSingle("bd_customer", "name", qFilter.and(customer).toArray());
                break;
            case SUPPLIER:
                QFilter supplier = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
                dynamicObject = BusinessDataServiceHelper.loadSingle("bd_supplier", "name", qFilter.and(supplier).toArray());
                break;
            default:
                break;
        }
        // The base-data name is used only when the bill has no buyer name yet.
        if (dynamicObject != null && StringUtils.isBlank(bill.getBuyerName())) {
            bill.setBuyerName(dynamicObject.getString("name"));
        }
    }

}
