package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Fills the special-industry details of a bill (E03 build info, E05 estate sale, E06 estate lease)
 * from bdm_estatelease_info records. A record is found either by the number entered on the bill or
 * by rule matching for pushed bills.
 * <p>
 * 蓝票开票校验
 * <p>
 * These checks run in a fixed order, and the first failure is returned as an ApiResult. Besides
 * validating, they also fill in or normalize some fields on the BillVo.
 * <p>
 * Validates bills before invoicing.
 * <p>
 * Static checks that validate the drawer, payee, reviewer and remark of a bill, and the buyer fields
 * (name, bank account and address with telephone), returning a failure result when a
 * value breaks the GBK encoding or length rules.
 * <p>
 * 单据校验辅助类
 * <p>
 * Static validators for bills before issuing. Each method stops at the first problem and reports
 * only that one.
 */
public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
    /**
     * Accepts one or more ASCII letters, digits, underscores or hyphens and nothing else.
     * validBillDetail applies the same pattern, written out inline, to each line's source id.
     */
    private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

    /**
     * 验证数电特殊类型发票
     * @param bill 源发票实体
     * @param isIssueProcess 是否是开票流程
     * @return 返回状态
     */
    public static ApiResult validAllESpecial(BillVo bill, boolean isIssueProcess) {
        // 非数电且非数电纸票的发票不走数电特殊票种逻辑
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())){
            // 除02外，数电特殊票种不支持当前发票种类
            if (InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())
                    && !"02".equals(bill.getSpecialType())) {
                // Reached only for bills that are neither digital nor paper-electronic. Such a
                // bill is refused when allEleSpecialType recognizes its special type and that type
                // is not "02". A blank or ordinary special type falls through to the success below
                // without further checks.
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】",
                        "BillValidaterHelper_0",
                                "imc-sim-service", new Object[0]),
                                        InvoiceType.getDescription(bill.getInvoiceType()),
                                        InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(bill.getSpecialType())));
            }
            // For a non-digital bill, success here ends the method, so the purchase, industry,
            // address and final issue checks below never apply to it.
            return ResponseVo.success("");
        }
        // Purchase invoices are settled before the general special-type gate. They pass only when
        // the invoice type is the digital normal type, and nothing after this block runs for them.
        if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
            // 收购发票只支持数电普票
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())){
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                                bill.getBillNo(), ResManager.loadKDString("发票类型不支持数电农产品收购发票",
                                        "BillValidaterHelper_128", "imc-sim-service" ,new Object[0]) ));
            }
            return ResponseVo.success("");
        }
        // 非数电特殊票种不校验后续的信息
        if (!InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {
            // Digital bills whose special type is not in the digital special set stop here with
            // success. The reduced-tax, industry-info, address and final checks below therefore
            // apply only to digital special types.
            return ResponseVo.success("");
        }

        // 减按征税只支持数电不动产经营租赁服务
        if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
                && !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
                && !"00".equals(bill.getSpecialType())) {
            // Taxation style "3" is allowed here only with the estate lease code or "00". The
            // special type cannot be empty at this point, because the previous gate already
            // returned for any type outside the digital special set.
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税",
                                    "BillValidaterHelper_127", "imc-sim-service" ,new Object[0]) ));

        }
        // Fills blank building, estate-sale or estate-lease fields from bdm_estatelease_info
        // records before they are validated. This lets a bill that carries only a record number
        // pass the null and address checks that follow.
        if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType()) || "E05".equals(bill.getSpecialType())){
            // 补齐特殊行业信息
            supplementSpecialIndustryInfo(bill);
        }
        // The building-info object is required only while issuing. During a plain bill check, a
        // missing object is not reported by this test.
        if (isIssueProcess && "E03".equals(bill.getSpecialType())
                && bill.getBuildInfo() == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("建筑服务信息不能为空",
                                    "BillValidaterHelper_1", "imc-sim-service" ,new Object[0]) ));
        }
        // Freight rows are required for E04 only while issuing. getFreightItems() must return a
        // list, even an empty one, because its size is read directly.
        if (isIssueProcess && "E04".equals(bill.getSpecialType()) && bill.getFreightItems().size() == 0) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("货物运输信息不能为空",
                                    "BillValidaterHelper_4", "imc-sim-service" ,new Object[0]) ));
        }
        // E12 departs from this method's usual ApiResult convention. A wrong invoice type or a
        // non-exempt line throws KDBizException, so callers must be ready for an exception rather
        // than a failed result.
        if ("E12".equals(bill.getSpecialType())){
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())){
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "单据：%s的发票类型不支持数电农产品收购发票","BillValidaterHelper_140",
                        "imc-sim-service" ,new Object[0]),bill.getBillNo()));
            }
            List<BillDetailVo> details = bill.getBillDetail();
            for (int i=0;i<details.size();i++){
                String privilegeContent = details.get(i).getPrivilegeContent();
                int privilegeFlag = details.get(i).getPrivilegeFlag();
                String taxRate = details.get(i).getTaxRate();
                // The TEN default stays when the rate is null or not numeric, and TEN is non-zero,
                // so such a line fails the zero-rate test below instead of being skipped.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e){
                    //ignore
                }
                // A line passes only when all three hold: privilege flag 1, content exactly 免税,
                // and a rate numerically equal to zero. Because compareTo is used, "0", "0.00" and
                // "0E-10" all count as zero. Example: flag 1, 免税, rate "0.13" fails on the rate
                // and reports line i+1.
                if (privilegeFlag != 1 || (!"免税".equals(privilegeContent) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0)){
                    throw new KDBizException( String.format(ResManager.loadKDString(
                            "单据：%1$s第%2$s行明细明细税率必须为：0,是否享受优惠政策标识为：享受，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                            "BillValidaterHelper_141",
                            "imc-sim-service" ,new Object[0]),bill.getBillNo(),(i+1)));
                }
            }
        }
        if("E09".equals(bill.getSpecialType())){
            List<BillDetailVo> billDetailList = bill.getBillDetail();
            // With no collection passed, countItemNumMethod counts only BillDetailVo lines whose
            // line property is 2. Example: two normal rows and one discount row give a count of 2,
            // which fails the single-row rule.
            int count = countItemNumMethod(null, billDetailList);
            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细",
                        "BillValidaterHelper_129", "imc-sim-service" ,new Object[0]);
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                                bill.getBillNo(), errorMsg));
            }
        } else if ("E07".equals(bill.getSpecialType())) {
            // 行性质为2的明细单位必须为辆
            List<BillDetailVo> billDetailList = bill.getBillDetail();
            // For E07, each row with line property 2 must use the unit 辆, and rows of any other
            // property are not checked. A violation throws MsgException instead of returning a
            // failure.
            for (BillDetailVo billDetailVo : billDetailList) {
                String unit = billDetailVo.getUnits();
                int lineProperty = billDetailVo.getLineProperty();
                if (2 == lineProperty && !"辆".equals(unit)){
                    String errorMsg = String.format(ResManager
                            .loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124",
                                    "imc-sim-service" ,new Object[0]),
                            bill.getBillNo());
                    throw  new MsgException(errorMsg);
                }
            }
        }
        // 行业特殊信息校验
        BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
        String simpleaddress = baseInvoice.getSimpleaddress();
        // The address may hold either a numeric primary key or an exact administrative-division
        // name. Both lookups go through the cache.
        if (StringUtils.isNotBlank(simpleaddress)) {
            DynamicObject adminDivision;
            // A value that BigDecimalUtil.isNumber accepts is read as a division id. Anything else
            // is matched with equals on the name field, so a partial or differently written name
            // finds nothing.
            if (BigDecimalUtil.isNumber(simpleaddress)){
                // 本身是id格式
                adminDivision =  BusinessDataServiceHelper
                        .loadSingleFromCache(Long.parseLong(simpleaddress) ,"bdm_admindivision");

            } else {
                // 按名称精确查询
                adminDivision
                        = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                        new QFilter("name", "=", simpleaddress).toArray());
            }
            // A failed lookup becomes a failure whose wording names the building-service location
            // for E03 and the estate address for every other type.
            if (adminDivision == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                                bill.getBillNo(), String.format(ResManager.loadKDString("%s不正确",
                                        "BillValidaterHelper_5", "imc-sim-service" ,new Object[0]) ,
                                        "E03".equals(bill.getSpecialType())
                                                ? ResManager.loadKDString("建筑服务发生地", "BillValidaterHelper_6", "imc-sim-service" ,new Object[0])
                                                : ResManager.loadKDString("不动产地址", "BillValidaterHelper_7", "imc-sim-service" ,new Object[0])) ));
            }
            // The converted invoice gets the division's name, so the final check sees a name even
            // when the bill held an id. The bill's own industry-info objects receive the division
            // id below.
            baseInvoice.setSimpleaddress(adminDivision.getString("name"));
            // 将行政区划基础资料id回写到特殊行业信息
            if ("E03".equals(bill.getSpecialType())) {
                bill.getBuildInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
            if ("E06".equals(bill.getSpecialType())) {
                bill.getEstateLeaseInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
            if ("E05".equals(bill.getSpecialType())) {
                bill.getEstateSaleInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
        }
        // checkEleSpecialType runs only while issuing. A MsgException from it becomes a failure
        // carrying its error message, while any other exception type is not caught here.
        try {
            // 开票流程最终校验
            if (isIssueProcess) {
                InvoiceCheckService.checkEleSpecialType(baseInvoice);
            }
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }


    /**
     * 计算行性质为2的明细行数
     * @param itemObjectCollection 单据数据对象
     * @param billDetailList 单据明细
     * @return 行数
     */
    @SdkDeprecated
    public static int countItemNumMethod(DynamicObjectCollection itemObjectCollection, List<BillDetailVo> billDetailList) {
        // Sums matches from both sources, and either argument may be null or empty. Example: a
        // collection with rowtype "2", "1", "2" and a list with one property-2 line gives 3.
        int count = 0;
        if (itemObjectCollection != null && !itemObjectCollection.isEmpty()) {
            for (DynamicObject itemObject : itemObjectCollection) {
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype)) {
                    count++;
                }
            }
        }
        if (billDetailList != null && !billDetailList.isEmpty()) {
            for (BillDetailVo billDetailVo : billDetailList) {
                int lineProperty = billDetailVo.getLineProperty();
                if (lineProperty == 2) {
                    count++;
                }
            }
        }
        return count;
    }

   /**
     * 补充发票明细中的行业信息数据
     * @param cacBill 原始单据
     * @return 原始单据
     */
    public static BillVo supplementSpecialIndustryInfo(BillVo cacBill) {
        // Holds the record found for the current target. In the list loops it is reset to null for
        // each item, so one item's lookup never carries over to the next.
        DynamicObject estateInfo = null;
        if("E03".equals(cacBill.getSpecialType())){
            // An explicit record number always wins. Rule matching is tried only for bills pushed
            // from another bill, and only when every building field is blank.
            if(StringUtils.isNotBlank(cacBill.getBuildInfo().getSpecialIndustryNumber())){
                // Loads the whole bdm_estatelease_info record by number. The null test below
                // covers a lookup that finds nothing, in which case no field is filled.
                estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),new QFilter("number","=",cacBill.getBuildInfo().getSpecialIndustryNumber()).toArray());
            } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E03", cacBill)){
                estateInfo = matchBuilding(cacBill,"buildInfo");
            }
            // The record must have estatetype buildInfo. A number pointing at a lease or sale
            // record is ignored rather than reported. equals is called on the stored value, so
            // estatetype must be non-null on the record.
            if(null != estateInfo && estateInfo.get("estatetype").equals("buildInfo")){
                // Fills only when all five building fields are blank. A bill with even one value
                // keeps its own data, so bill and record values are never mixed.
                if(isAllBlank(new String[]{cacBill.getBuildInfo().getBuildingName(),cacBill.getBuildInfo().getCrossCitySign(),cacBill.getBuildInfo().getDetailAddress(),cacBill.getBuildInfo().getLandTaxNo(),cacBill.getBuildInfo().getSimpleAddress()})){
                    // The address is stored as the division name taken from the record's
                    // simpleaddress reference. validAllESpecial later looks that name up and
                    // writes the division id back.
                    cacBill.getBuildInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                    cacBill.getBuildInfo().setBuildingName(estateInfo.getString("buildingname"));
                    cacBill.getBuildInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                    cacBill.getBuildInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                    cacBill.getBuildInfo().setLandTaxNo(estateInfo.getString("landtaxno"));
                }
            }
        }
        // Lease data comes in two shapes. One is a list of lease items, each of which may carry
        // its own record number. The other is a single lease-info object, used when the list is
        // empty.
        if("E06".equals(cacBill.getSpecialType())){
            if(!CollectionUtils.isEmpty(cacBill.getEstateLeaseItems())){
                // Cached across iterations, so matchBuilding, which queries and evaluates filter
                // expressions, runs at most once per bill even when several items lack a number.
                DynamicObject matchBuilding =  null;
                for (int i = 0; i < cacBill.getEstateLeaseItems().size(); i++) {
                    estateInfo = null;
                    if (StringUtils.isNotBlank(cacBill.getEstateLeaseItems().get(i).getSpecialIndustryNumber())) {
                        estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateLeaseItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E06", cacBill)){
                        if(null == matchBuilding){
                            matchBuilding = matchBuilding(cacBill,"estateLeaseInfo");
                        }
                        estateInfo  = matchBuilding;
                    }

                    BillEstateSaleItemVo estateLeaseItem = cacBill.getEstateLeaseItems().get(i);
                    // An item is filled only from a lease-type record, and only when its five own
                    // fields are all blank.
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateLeaseInfo")){
                        if(isAllBlank(new String[]{estateLeaseItem.getCityAdreess(),estateLeaseItem.getAreaunit(),estateLeaseItem.getCrossCitySign(),estateLeaseItem.getDetailAddress(),estateLeaseItem.getEstateId()})){
                            String simpleAddress = ((DynamicObject) estateInfo.get("simpleaddress")).getString("name");
                            // Items keep province and city separately, so the division name is
                            // split into those two parts instead of being stored whole.
                            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                            String provinceName = adrressMap.get("province");
                            String cityName = adrressMap.get("city");
                            cacBill.getEstateLeaseItems().get(i).setProvinceAdress(provinceName);
                            cacBill.getEstateLeaseItems().get(i).setCityAdreess(cityName);
                            cacBill.getEstateLeaseItems().get(i).setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateLeaseItems().get(i).setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateLeaseItems().get(i).setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateLeaseItems().get(i).setEstateId(estateInfo.getString("estateid"));
                        }
                    }
                }
            }else{
                // Single-object form: getEstateLeaseInfo() must be non-null whenever the item list
                // is empty, since it is read without a null test. A number is looked up directly;
                // otherwise a pushed bill with completely blank lease info uses the first matching
                // rule record.
                if (StringUtils.isNotBlank(cacBill.getEstateLeaseInfo().getSpecialIndustryNumber())) {
                    estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateLeaseInfo")) {
                        // Unlike the item form, the single object keeps the address as one
                        // division name, without splitting it into province and city.
                        if(isAllBlank(new String[]{cacBill.getEstateLeaseInfo().getSimpleAddress(),cacBill.getEstateLeaseInfo().getAreaunit(),cacBill.getEstateLeaseInfo().getCrossCitySign(),cacBill.getEstateLeaseInfo().getDetailAddress(),cacBill.getEstateLeaseInfo().getEstateId()})){
                            cacBill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                            cacBill.getEstateLeaseInfo().setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateLeaseInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateLeaseInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateLeaseInfo().setEstateId(estateInfo.getString("estateid"));
                        }
                    }
                }else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E06", cacBill)){
                    // matchBuilding is called once here without caching, because the single object
                    // needs only one result.
                    DynamicObject matchBuilding = matchBuilding(cacBill,"estateLeaseInfo");
                    if(null != matchBuilding && matchBuilding.get("estatetype").equals("estateLeaseInfo")) {
                        if(isAllBlank(new String[]{cacBill.getEstateLeaseInfo().getSimpleAddress(),cacBill.getEstateLeaseInfo().getAreaunit(),cacBill.getEstateLeaseInfo().getCrossCitySign(),cacBill.getEstateLeaseInfo().getDetailAddress(),cacBill.getEstateLeaseInfo().getEstateId()})){
                            cacBill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) matchBuilding.get("simpleaddress")).getString("name"));
                            cacBill.getEstateLeaseInfo().setAreaunit(matchBuilding.getString("areaunit"));
                            cacBill.getEstateLeaseInfo().setCrossCitySign(matchBuilding.getString("crosscitysign"));
                            cacBill.getEstateLeaseInfo().setDetailAddress(matchBuilding.getString("detailaddress"));
                            cacBill.getEstateLeaseInfo().setEstateId(matchBuilding.getString("estateid"));
                        }
                    }
                }
            }

        }
        // Sale data mirrors the lease handling with more fields: estate code, land tax number,
        // approved price and actual turnover, plus the online contract number for items.
        if("E05".equals(cacBill.getSpecialType())){
            if(!CollectionUtils.isEmpty(cacBill.getEstateSaleItems())){
                DynamicObject matchBuilding =  null;
                for (int i = 0; i < cacBill.getEstateSaleItems().size(); i++) {
                    estateInfo = null;
                    if (StringUtils.isNotBlank(cacBill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
                        estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateSaleItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E05", cacBill)){
                        if(null == matchBuilding){
                            matchBuilding = matchBuilding(cacBill,"estateSaleInfo");
                        }
                        estateInfo  = matchBuilding;
                    }
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateSaleInfo")){
                        // Seven fields must all be blank before anything is filled. Approved
                        // price, actual turnover and contract number are not part of this test, so
                        // they are overwritten whenever the test passes.
                        if(isAllBlank(new String[]{cacBill.getEstateSaleItems().get(i).getProvinceAdress(),cacBill.getEstateSaleItems().get(i).getEstateCode(),cacBill.getEstateSaleItems().get(i).getDetailAddress(),cacBill.getEstateSaleItems().get(i).getCrossCitySign(),cacBill.getEstateSaleItems().get(i).getLandTaxNo(),cacBill.getEstateSaleItems().get(i).getAreaunit(),cacBill.getEstateSaleItems().get(i).getEstateId()})){
                            String simpleAddress = ((DynamicObject) estateInfo.get("simpleaddress")).getString("name");
                            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                            String provinceName = adrressMap.get("province");
                            String cityName = adrressMap.get("city");
                            cacBill.getEstateSaleItems().get(i).setProvinceAdress(provinceName);
                            cacBill.getEstateSaleItems().get(i).setCityAdreess(cityName);
                            cacBill.getEstateSaleItems().get(i).setEstateCode(estateInfo.getString("estatecode"));
                            cacBill.getEstateSaleItems().get(i).setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateSaleItems().get(i).setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateSaleItems().get(i).setLandTaxNo(estateInfo.getString("landtaxno"));
                            // The two amounts are read from the record as strings and parsed. A
                            // blank or non-numeric stored value makes the BigDecimal constructor
                            // throw NumberFormatException, which nothing in this method catches.
                            cacBill.getEstateSaleItems().get(i).setApprovedPrice(new BigDecimal(estateInfo.getString("approvedprice")));
                            cacBill.getEstateSaleItems().get(i).setActualTurnover(new BigDecimal(estateInfo.getString("actualturnover")));
                            cacBill.getEstateSaleItems().get(i).setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateSaleItems().get(i).setEstateId(estateInfo.getString("estateid"));
                            cacBill.getEstateSaleItems().get(i).setOnLineContracteNo(estateInfo.getString("onlinecontracteno"));
                        }
                    }
                }
            }else{
                // Single-object sale form: getEstateSaleInfo() must be non-null when the item list
                // is empty, because it is dereferenced directly.
                if (StringUtils.isNotBlank(cacBill.getEstateSaleInfo().getSpecialIndustryNumber())) {
                    estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateSaleInfo")) {
                        if(isAllBlank(new String[]{cacBill.getEstateSaleInfo().getSimpleAddress(),cacBill.getEstateSaleInfo().getEstateCode(),cacBill.getEstateSaleInfo().getDetailAddress(),cacBill.getEstateSaleInfo().getCrossCitySign(),cacBill.getEstateSaleInfo().getLandTaxNo(),cacBill.getEstateSaleInfo().getAreaunit(),cacBill.getEstateSaleInfo().getEstateId()})){
                            cacBill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                            cacBill.getEstateSaleInfo().setEstateCode(estateInfo.getString("estatecode"));
                            cacBill.getEstateSaleInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateSaleInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateSaleInfo().setLandTaxNo(estateInfo.getString("landtaxno"));
                            cacBill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(estateInfo.getString("approvedprice")));
                            cacBill.getEstateSaleInfo().setActualTurnover(new BigDecimal(estateInfo.getString("actualturnover")));
                            cacBill.getEstateSaleInfo().setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateSaleInfo().setEstateId(estateInfo.getString("estateid"));
                        }
                    }
                }else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E05", cacBill)){
                    // The match result is used once, so it is not cached as it is in the item
                    // loop. The same seven-field blank test guards the fill.
                    DynamicObject matchBuilding = matchBuilding(cacBill,"estateSaleInfo");
                    if(null != matchBuilding && matchBuilding.get("estatetype").equals("estateSaleInfo")) {
                        if(isAllBlank(new String[]{cacBill.getEstateSaleInfo().getSimpleAddress(),cacBill.getEstateSaleInfo().getEstateCode(),cacBill.getEstateSaleInfo().getDetailAddress(),cacBill.getEstateSaleInfo().getCrossCitySign(),cacBill.getEstateSaleInfo().getLandTaxNo(),cacBill.getEstateSaleInfo().getAreaunit(),cacBill.getEstateSaleInfo().getEstateId()})){
                            cacBill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) matchBuilding.get("simpleaddress")).getString("name"));
                            cacBill.getEstateSaleInfo().setEstateCode(matchBuilding.getString("estatecode"));
                            cacBill.getEstateSaleInfo().setDetailAddress(matchBuilding.getString("detailaddress"));
                            cacBill.getEstateSaleInfo().setCrossCitySign(matchBuilding.getString("crosscitysign"));
                            cacBill.getEstateSaleInfo().setLandTaxNo(matchBuilding.getString("landtaxno"));
                            cacBill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(matchBuilding.getString("approvedprice")));
                            cacBill.getEstateSaleInfo().setActualTurnover(new BigDecimal(matchBuilding.getString("actualturnover")));
                            cacBill.getEstateSaleInfo().setAreaunit(matchBuilding.getString("areaunit"));
                            cacBill.getEstateSaleInfo().setEstateId(matchBuilding.getString("estateid"));
                        }

                    }
                }
            }
        }
        // Returns the same object it was given, changed in place. validAllESpecial ignores the
        // return value and relies on that change.
        return cacBill;
    }
/**
     * 判断信息是否为空
     * @param estateLeaseType  类型（E03-建筑服务，E05房地产行业销售，E06不动产租赁，其他类型返回false）
     * @param cacBill  原始单据
     * @return true-都为空，false-有内容不为空
     */
    private static boolean isEstateInfoEmpty(String estateLeaseType, BillVo cacBill) {
        if("E06".equals(estateLeaseType)){
            // For lease items, the answer turns false as soon as any item has any of six fields
            // set, and it is true only when every item is blank.
            if(!CollectionUtils.isEmpty(cacBill.getEstateLeaseItems())){
                for (BillEstateSaleItemVo estateLeaseItem : cacBill.getEstateLeaseItems()) {
                    if (StringUtils.isNotBlank(estateLeaseItem.getCityAdreess())
                            || StringUtils.isNotBlank(estateLeaseItem.getProvinceAdress())
                            || StringUtils.isNotBlank(estateLeaseItem.getDetailAddress())
                            || StringUtils.isNotBlank(estateLeaseItem.getCrossCitySign())
                            || StringUtils.isNotBlank(estateLeaseItem.getAreaunit())
                            || StringUtils.isNotBlank(estateLeaseItem.getEstateId()) ){
                        return false;
                    }
                }
                return true;
            } else{
                BillEstateLeaseInfoVo estateLeaseInfo = cacBill.getEstateLeaseInfo();
                // A missing lease-info object counts as empty, which allows rule matching to
                // proceed.
                if (null == estateLeaseInfo) {
                    return true;
                }
                // Empty means all five single-object lease fields are blank. Lease dates are not
                // part of the test.
                return StringUtils.isBlank(estateLeaseInfo.getSimpleAddress()) && StringUtils.isBlank(estateLeaseInfo.getAreaunit())&& StringUtils.isBlank(estateLeaseInfo.getCrossCitySign())&& StringUtils.isBlank(estateLeaseInfo.getDetailAddress())&& StringUtils.isBlank(estateLeaseInfo.getEstateId());
            }
        }else if("E03".equals(estateLeaseType)){
            BillBuildInfoVo buildInfo = cacBill.getBuildInfo();
            // A missing building-info object counts as empty.
            if (null == buildInfo) {
                return true;
            }
            return StringUtils.isBlank(buildInfo.getSimpleAddress()) && StringUtils.isBlank(buildInfo.getBuildingName())&& StringUtils.isBlank(buildInfo.getCrossCitySign())&& StringUtils.isBlank(buildInfo.getDetailAddress())&& StringUtils.isBlank(buildInfo.getLandTaxNo());
        }else if("E05".equals(estateLeaseType)){
            List<BillEstateSaleItemVo> estateSaleItems = cacBill.getEstateSaleItems();
            // When there are no sale items, the single sale-info object decides. Its two prices
            // must pass BigDecimalUtil.compareZero to count as empty.
            if(CollectionUtils.isEmpty(cacBill.getEstateSaleItems())){
                BillEstateSaleInfoVo saleInfo = cacBill.getEstateSaleInfo();
                if (null == saleInfo) {
                    return true;
                }
                return StringUtils.isBlank(saleInfo.getEstateCode()) && StringUtils.isBlank(saleInfo.getDetailAddress())&& StringUtils.isBlank(saleInfo.getCrossCitySign())&& StringUtils.isBlank(saleInfo.getLandTaxNo())&& BigDecimalUtil.compareZero(saleInfo.getApprovedPrice())&& BigDecimalUtil.compareZero(saleInfo.getActualTurnover())&& StringUtils.isBlank(saleInfo.getAreaunit())&& StringUtils.isBlank(saleInfo.getEstateId());
            } else{
                // The item form also counts the online contract number and the province, which the
                // single-object test does not look at.
                for (BillEstateSaleItemVo estateSaleItem : estateSaleItems) {
                    if (StringUtils.isNotBlank(estateSaleItem.getProvinceAdress())
                            || StringUtils.isNotBlank(estateSaleItem.getCityAdreess())
                            || StringUtils.isNotBlank(estateSaleItem.getEstateCode())
                            || StringUtils.isNotBlank(estateSaleItem.getDetailAddress())
                            || StringUtils.isNotBlank(estateSaleItem.getLandTaxNo())
                            || !BigDecimalUtil.compareZero(estateSaleItem.getApprovedPrice())
                            || !BigDecimalUtil.compareZero(estateSaleItem.getActualTurnover())
                            || StringUtils.isNotBlank(estateSaleItem.getAreaunit())
                            || StringUtils.isNotBlank(estateSaleItem.getEstateId())
                            || StringUtils.isNotBlank(estateSaleItem.getOnLineContracteNo())){
                        return false;
                    }
                }
                return true;
            }
        }
        // Any other type code returns false, which keeps supplementSpecialIndustryInfo from
        // attempting rule matching.
        return false;
    }



    /**
     * 根据条件过滤来匹配不动产信息
     * @param billVo 原始单据
     * @param EstateType 不动产信息类型
     * @return 匹配到的不动产信息，未匹配到返回null
     */
    private static DynamicObject matchBuilding(BillVo billVo, String EstateType){

        // Matching is off unless the configuration value under matchBuilding is exactly "1". Any
        // other value, including none, returns null.
        if (!"1".equals(ImcConfigUtil.getValue( "matchBuilding", "matchBuilding"))) {
            return null;
        }
        // The base filter comes from the bill's organization and is then narrowed to the requested
        // estate type, so only candidates of the right kind are read.
        QFilter baseFilter = ImcBaseDataHelper.getMatchBuildingFilter(billVo.getOrgId());
        baseFilter = baseFilter.and("estatetype", "=", EstateType);
        // The scan loads only filter_tag and priority, in ascending priority. The first candidate
        // that qualifies wins, and only that one is reloaded with all its properties.
        DynamicObject[] buildings  = BusinessDataServiceHelper.load("bdm_estatelease_info","filter_tag,priority",baseFilter.toArray(),"priority asc");
        for (DynamicObject building : buildings) {
            String filterStr = building.getString("filter_tag");
            QFilter filter = new QFilter("id", "=", building.getLong("id"));
            // A candidate with no filter text matches every bill. Placed at a low priority number,
            // it acts as a catch-all that shadows every later rule.
            if (StringUtils.isBlank(filterStr)) {
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info",true), filter.toArray());
                // array[0] relies on the reload by id finding the row that was just listed from
                // the same entity.
                return array[0];

            }else {
                // The bill is converted into a new sim_original_bill object so the stored filter
                // expression can be evaluated against its fields. This conversion is repeated for
                // every candidate that has a filter.
                DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                boolean verify = ConditionMatchHelper.verify(filterStr, bill);
                if(verify){
                    DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info",true), filter.toArray());
                    return array[0];
                }
            }
        }

        // null when no candidate qualifies, which supplementSpecialIndustryInfo treats as nothing
        // to fill.
        return null;
    }


    /**
     * 判断是否全为空
     */
    public static boolean isAllBlank(String[] strings) {
        // An empty array gives true. The loop returns false at the first non-blank entry. Example:
        // {"", null, " "} gives true and {"", "A"} gives false.
        boolean flag = true;
        for (String string : strings) {
            if (StringUtils.isNotBlank(string)) {
                flag = false;
                return flag;
            }
        }
        return flag;
    }

    /**
     * BillVo转BaseInvoice
     */
    private static BaseInvoice convertBillVo2BaseInvoice(BillVo bill) {
        // Copies the header fields that InvoiceCheckService needs, then type-specific industry
        // data, then a reduced view of each line. For E06 and E05 it also writes lists back into
        // the bill, so calling it changes the BillVo.
        BaseInvoice baseInvoice = new BaseInvoice();
        baseInvoice.setBillno(bill.getBillNo());
        baseInvoice.setInvoicetype(bill.getInvoiceType());
        baseInvoice.setSpecialtype(bill.getSpecialType());
        baseInvoice.setSalertaxno(bill.getSellerTaxpayerId());
        baseInvoice.setTaxedtype(bill.getTaxationStyle());
        baseInvoice.setDeduction(bill.getDeduction());
        baseInvoice.setInvoiceamount(bill.getTotalAmount());
        baseInvoice.setDeductionItems(bill.getDeductionItems());
        baseInvoice.setFreightItems(bill.getFreightItems());
        baseInvoice.setTravelerList(bill.getTravelerList());
        baseInvoice.setVehicheVesselShipList(bill.getVehicheVesselShipList());
        // The AR flag depends only on the system-source value.
        baseInvoice.setArIssue(CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource()));
        if (StringUtils.isNotBlank(bill.getSpecialType())) {
            switch (bill.getSpecialType()) {
                case "E03":
                    // Build info is read without a null test, so an E03 bill must carry a
                    // building-info object by the time this runs.
                    baseInvoice.setSimpleaddress(bill.getBuildInfo().getSimpleAddress());
                    baseInvoice.setDetailaddress(bill.getBuildInfo().getDetailAddress());
                    baseInvoice.setCrosscitysign(bill.getBuildInfo().getCrossCitySign());
                    baseInvoice.setBuildingname(bill.getBuildInfo().getBuildingName());
                    baseInvoice.setLandtaxno(bill.getBuildInfo().getLandTaxNo());
                    baseInvoice.setCrossCityTaxVerifyNo(bill.getBuildInfo().getCrossCityTaxVerifyNo());
                    break;
                case "E06":
                    // With no lease items, one item is built from the lease-info object, including
                    // the lease start and end dates. It is stored back on the bill so later code
                    // sees the list form.
                    if (CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                        BillEstateSaleItemVo leaseItemVo = new BillEstateSaleItemVo();
                        List<BillEstateSaleItemVo> leaseItemVos = new ArrayList<BillEstateSaleItemVo>(1);
                        // 拆分客户填写地址
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil
                            .split(bill.getEstateLeaseInfo().getSimpleAddress());
                        // Province and city come from the split map, and a key the split did not
                        // produce gives null.
                        leaseItemVo.setProvinceAdress(adrressMap.get("province"));// 省
                        leaseItemVo.setCityAdreess(adrressMap.get("city"));// 市
                        leaseItemVo.setDetailAddress(bill.getEstateLeaseInfo().getDetailAddress());
                        leaseItemVo.setCrossCitySign(bill.getEstateLeaseInfo().getCrossCitySign());
                        leaseItemVo.setEstateId(bill.getEstateLeaseInfo().getEstateId());
                        leaseItemVo.setAreaunit(bill.getEstateLeaseInfo().getAreaunit());
                        leaseItemVo.setStartLeaseDate(bill.getEstateLeaseInfo().getStartLeaseDate());
                        leaseItemVo.setEndLeaseDate(bill.getEstateLeaseInfo().getEndLeaseDate());

                        leaseItemVos.add(leaseItemVo);
                        bill.setEstateLeaseItems(leaseItemVos);
                    } else {
                        List<BillEstateSaleItemVo> itemList = bill.getEstateLeaseItems();
                        for (BillEstateSaleItemVo itemVo : itemList) {
                            // An item holding only the combined address gets province and city
                            // from it when either is blank. An item that already has both keeps
                            // them.
                            if (StringUtils.isNotBlank(itemVo.getSimpleAddress())
                                && (StringUtils.isBlank(itemVo.getProvinceAdress())
                                    || StringUtils.isBlank(itemVo.getCityAdreess()))) {
                                // 拆分客户填写地址
                                Map<String, String> adrressMap =
                                    AllEleLqAddressSplitUtil.split(itemVo.getSimpleAddress());
                                itemVo.setProvinceAdress(adrressMap.get("province"));// 省
                                itemVo.setCityAdreess(adrressMap.get("city"));// 市
                            }
                        }
                    }
                    // The lease items are also installed as the bill's sale items, so code reading
                    // sale items sees the lease rows for E06.
                    baseInvoice.setEstateSaleItems(bill.getEstateLeaseItems());
                    bill.setEstateSaleItems(bill.getEstateLeaseItems());
                    break;
                case "E05":
                    // With no sale items, the single sale info becomes one item. In that case the
                    // co-buyer flag is forced to "0" and the co-buyer items are cleared, and the
                    // unit of area is copied to the invoice header only on this path.
                    if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                        baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
                        List<BillEstateSaleItemVo> saleItemVos = new ArrayList<BillEstateSaleItemVo>(1);
                        BillEstateSaleItemVo saleItemVo =
                            billEstateSaleInfoVo2BillEstateSaleItemVo(bill.getEstateSaleInfo());
                        saleItemVos.add(saleItemVo);
                        bill.setCoBuyerFlag("0");
                        bill.setCoBuyerItems(null);
                        bill.setEstateSaleItems(saleItemVos);
                    }
                    baseInvoice.setCoBuyerFlag(bill.getCoBuyerFlag());
                    baseInvoice.setCoBuyerItems(bill.getCoBuyerItems());
                    baseInvoice.setEstateSaleItems(bill.getEstateSaleItems());
                    break;
                default:
                    break;
            }
        }
        
        // getBillDetail() must be non-null because its size is read directly. Each non-blank
        // quantity, price or tax-inclusive price is parsed with new BigDecimal, so a non-numeric
        // text throws NumberFormatException out of this method.
        List<BillDetailVo> billDetails = bill.getBillDetail();
        List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
        for (BillDetailVo billDetail : billDetails) {
            BaseInvoiceItem item = new BaseInvoiceItem();
            // The line property is stored as its decimal string, so 2 becomes "2", matching the
            // rowtype strings compared elsewhere.
            item.setRowtype(String.valueOf(billDetail.getLineProperty()));
            item.setNum(StringUtils.isBlank(billDetail.getQuantity()) ? null : new BigDecimal(billDetail.getQuantity()));
            item.setUnitprice(
                StringUtils.isBlank(billDetail.getPrice()) ? null : new BigDecimal(billDetail.getPrice()));
            item.setTaxunitprice(StringUtils.isBlank(billDetail.getIncludeTaxPrice()) ? null
                : new BigDecimal(billDetail.getIncludeTaxPrice()));
            item.setUnit(StringUtils.isBlank(billDetail.getUnits()) ? null : billDetail.getUnits());
            item.setGoodscode(StringUtils.isBlank(billDetail.getRevenueCode()) ? null : billDetail.getRevenueCode());
            item.setGoodsname(StringUtils.isBlank(billDetail.getGoodsName()) ? null : billDetail.getGoodsName());
            items.add(item);
        }
        baseInvoice.setInvoiceItemList(items);
        return baseInvoice;
    }

    /**
     * BillEstateSaleInfoVo 转BillEstateSaleItemVo，用以公共处理
     */
    public static BillEstateSaleItemVo billEstateSaleInfoVo2BillEstateSaleItemVo(BillEstateSaleInfoVo saleInfoVo) {
        // Copies the single sale info into one item and splits the combined address into province
        // and city. The online contract number is not copied.
        BillEstateSaleItemVo saleItemVo = new BillEstateSaleItemVo();
        saleItemVo.setEstateCode(saleInfoVo.getEstateCode());
        // 拆分客户填写地址
        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(saleInfoVo.getSimpleAddress());

        saleItemVo.setProvinceAdress(adrressMap.get("province"));// 省
        saleItemVo.setCityAdreess(adrressMap.get("city"));// 市
        saleItemVo.setDetailAddress(saleInfoVo.getDetailAddress());
        saleItemVo.setCrossCitySign(saleInfoVo.getCrossCitySign());
        saleItemVo.setLandTaxNo(saleInfoVo.getLandTaxNo());

        saleItemVo.setApprovedPrice(saleInfoVo.getApprovedPrice());
        saleItemVo.setActualTurnover(saleInfoVo.getActualTurnover());
        saleItemVo.setEstateId(saleInfoVo.getEstateId());
        saleItemVo.setAreaunit(saleInfoVo.getAreaunit());

        return saleItemVo;
    }

    /**
     * 全电业务类型的扣除额校验
     */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum validType) {
        // 仅扣除额发票需要处理
        if (!TaxedTypeEnum.alleTaxedTypeDeduction(bill.getTaxationStyle())) {
            // Only bills whose taxation style is one of the digital deduction styles go further;
            // every other bill passes at once.
            return ResponseVo.success("");
        }
        try {
            // 单据校验时按扣除凭证查询原发票，补充原凭证金额和开票日期
            if (validType == ValidTypeEnum.BILL) {
                // Enrichment happens only for BILL validation, and getDeductionItems() must then
                // be non-null because it is iterated directly. For INVOICE the items are checked
                // as they are.
                for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
                    QFilter qFilter = null;
                    // Evidence type "01" is looked up by the digital invoice number with an empty
                    // code. Types "02" and "03" need both code and number. Any other type or
                    // missing number leaves the filter null and the item untouched.
                    if ("01".equals(deductionItem.getEvidenceType())
                        && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
                    } else if (("02".equals(deductionItem.getEvidenceType())
                        || "03".equals(deductionItem.getEvidenceType()))
                        && StringUtils.isNotBlank(deductionItem.getInvoiceCode())
                        && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(),
                            deductionItem.getInvoiceNo());
                    }
                    if (qFilter != null) {
                        // Limits the match to the bill's organization, so an invoice issued under
                        // another organization is never used.
                        qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                String.join(",", "totalamount", "issuetime"),
                            qFilter.toArray());
                        if (invoice != null) {
                            // The original evidence amount is always refreshed from the found
                            // invoice. The evidence amount is filled only when it is null or zero,
                            // so a value already entered survives.
                            deductionItem.setOriEvidenceAmount(invoice.getBigDecimal("totalamount"));
                            // 开票日期
                            deductionItem.setInvoiceDate(DateUtils.format(invoice.getDate("issuetime")));
                            // 开票金额
                            if (MathUtils.isNullOrZero(deductionItem.getEvidenceAmount())) {
                                deductionItem.setEvidenceAmount(invoice.getBigDecimal("totalamount"));
                            }
                        }
                    }
                }
            }
            // 转发票 - 调用校验扣除额
            BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
            // An autoInvoice value of 1 is passed as true, so the deduction check knows this is an
            // automatic issue. A MsgException from it becomes a failure with its message.
            InvoiceCheckService.checkEleDeduction(baseInvoice, bill.getAutoInvoice() == 1);
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }

    /**
     * 校验开票业务字段合法性
     * 
     * @param confirmBill
     *            蓝票实体
     * @param isPluginSave
     *            是否插件保存
     */
    public static ApiResult validBillInvoice(DynamicObject confirmBill, boolean isPluginSave,
        BillCheckProcessDto process) {
        if (null == confirmBill) {
            // A null record and a failed conversion both produce the same no-data failure code.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                ResManager.loadKDString("单据信息未传入", "BillValidaterHelper_8", "imc-sim-service", new Object[0]));
        } else {
            // The BillVo is built from the stored record. The conversions that need the record
            // itself, dates and special-type blocks, run right after and before any check reads
            // them.
            BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
            if (null == bill) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("单据信息未传入", "BillValidaterHelper_8", "imc-sim-service", new Object[0]));
            }
            // 人工开票 ：0；自动开票：1；
            bill.setAutoInvoice(isPluginSave ? 0 : 1);

            // 处理日期类型
            fillDateType(bill, confirmBill);
            // 处理特殊字段
            dealAllESpecialFields(confirmBill, bill);
            // 通用校验
            ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, !isPluginSave, process);
            // Header checks run in INVOICE mode. needCheckRed is true only for automatic issues,
            // so red-information completeness is skipped on plugin saves.
            if (!validResult.getSuccess()) {
                return validResult;
            }
            validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // Seller checks get no seller or setting records, so nothing is filled from settings,
            // and blank seller fields are reported according to the rules there.
            validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // The process flag decides whether the issue-only special checks run, namely required
            // industry info and the final special check.
            validResult = validAllESpecial(bill, process.isCheckAllESpecialFields());
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // Traveler checks apply only to E09 with the process flag set. Any exception from them
            // becomes a buyer-error failure whose text is the bill number followed by the
            // exception message.
            try {
                //出行信息
                DynamicObjectCollection dynamicObjectCollection = confirmBill.getDynamicObjectCollection("travelers");
                //E9场景
                if (process.isCheckAllESpecialFields() && "E09".equals(bill.getSpecialType())) {
                    DynamicObjectCollection itemObjectCollection = confirmBill.getDynamicObjectCollection("sim_original_bill_item");
                    //行程人员校验
                    InvoiceOriginalFormControl.dealCheckTravelerItemMethod(bill.getBillNo(), itemObjectCollection, dynamicObjectCollection);
                    //行程和费用校验
                    InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
                }

            } catch (Exception e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]%2$s"
                                , "BillValidaterHelper_187", "imc-sim-service", new Object[0]), bill.getBillNo(), e.getMessage()));
            }
            // 添加校验扣除额逻辑
            validResult = validAllEDeduction(bill, ValidTypeEnum.INVOICE);
            // The deduction check runs after the special checks, because it converts the bill
            // again and reads the industry data those checks may have filled.
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // 判断是否推送，只推送校验，不开票
            if (isPluginSave && BotpHelper.onlySubmitCheck(confirmBill)) {
                // A plugin save that BotpHelper marks as submit-only stops here with the deduction
                // result. For such a save the lines are neither checked nor rewritten.
                return validResult;
            }
            // 校验明细
            validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            // Line checks run in INVOICE mode, so header totals must already match the lines
            // exactly, no discount rows are inserted, and every line needs a revenue code.
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // 校验煤炭类型编码和品质
            validResult = checkCoalTypeCodeAndQuality(bill, process.isCheckAllESpecialFields());
            // The coal check uses the same process flag to decide whether a coal type code is
            // required on coal lines.
            if (!validResult.getSuccess()) {
                return validResult;
            }
            return validResult;
        }
    }

    /**
     * Copies the special-type blocks from the stored record into the BillVo. The switch on a
     * String throws NullPointerException when the special type is null, so callers must make sure
     * it is set. An empty string falls to the default branch.
     */
    private static void dealAllESpecialFields(DynamicObject confirmBill, BillVo bill) {
        switch (bill.getSpecialType()) {
            case "E06":
                // Lease info is read from the header record itself, which holds those fields
                // directly. The estatesales collection, when it exists and has rows, becomes the
                // lease item list.
                bill.setEstateLeaseInfo((BillEstateLeaseInfoVo)DynamicObjectUtil.dynamicObject2Bean(BillEstateLeaseInfoVo.class, confirmBill));
                // 租赁多行信息
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                    && !CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateLeaseItems(
                        DynamicObjectUtil.dynamicObjectCollection2List(BillEstateSaleItemVo.class,
                                confirmBill.getDynamicObjectCollection("estatesales")));
                }
                break;
            case "E03":
                bill.setBuildInfo((BillBuildInfoVo)DynamicObjectUtil.dynamicObject2Bean(BillBuildInfoVo.class, confirmBill));
                break;
            // For E05 the single sale info is read only when the estatesales field exists and is
            // empty. When that collection has rows, nothing is set for E05 here.
            case "E05":
                // 销售不动产
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                    && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateSaleInfo((BillEstateSaleInfoVo)DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
                }
                break;
            case "E04":
                // Each freight row becomes one BillFreightItemVo in the same order. The freights
                // collection must exist on the record, since its size is read directly.
                DynamicObjectCollection freightItems = confirmBill.getDynamicObjectCollection("freights");
                List<BillFreightItemVo> items = new ArrayList<>(freightItems.size());
                freightItems.forEach(freightItem -> items.add(DynamicObjectUtil.dynamicObject2Bean(BillFreightItemVo.class, freightItem)));
                bill.setFreightItems(items);
                break;
            default:
                break;
        }
    }

    /**
     * 将日期字段格式化为 yyyy-MM-dd
     */
    private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
        // Dates become yyyy-MM-dd strings, so later string-based checks such as checkBillDate can
        // parse them.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The raw stored value goes to isNotBlank, so each date is formatted only when the record
        // has one.
        if (StringUtils.isNotBlank(confirmBill.get("billdate"))) {
            bill.setBillDate(format.format(confirmBill.getDate("billdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("contractdate"))) {
            bill.setContractDate(format.format(confirmBill.getDate("contractdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("exchangedate"))) {
            bill.setExchangeDate(format.format(confirmBill.getDate("exchangedate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("originalissuetime"))) {
            bill.setOriginalIssueTime(format.format(confirmBill.getDate("originalissuetime")));
        }
        // Deduction invoice dates are handled only for the digital difference-issuing style. Every
        // other style returns after the header dates.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
            return;
        }
        DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
        List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
        // Record deductions and BillVo deduction items are paired by position. Both must be in the
        // same order, and the BillVo list needs at least as many entries as the record collection.
        for (int i = 0; i < deductions.size(); i++) {
            DynamicObject deduction = deductions.get(i);
            BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
            Date date = deduction.getDate("invoicedate");
            if (date != null) {
                billDeductionItemVo.setInvoiceDate(format.format(date));
            }
        }
    }

    /**
     * 校验单据基本通用信息
     * @param bill 单据信息
     * @param billNos 重复推送检查单据号集合，可为null
     * @param validType 校验类型
     * @param needCheckRed 需校验红字信息齐全性
     * @param process 校验结果通用数据
     * @return 校验失败时返回失败结果，通过时返回成功结果
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        // 单据校验服务
        CheckBillService billCheckService;
        try {
            // CheckBillService chains its checks and signals the first problem with MsgException.
            // That exception becomes a failure carrying its own code and message.
            billCheckService = new CheckBillService(bill);
            billCheckService
                    // 单据编号校验
                    .checkBillNO()
                    // 单据类型校验
                    .checkInvoiceType(process)
                    // 价税合计校验
                    .checkTotalAmount()
                    // 购买方信息校验
                    .checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        // 设置单据性质
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }
        // Normalizes three flags to 0 or 1. Any value other than 1, for example 2 or -1, becomes
        // 0.
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if (bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        // 检查红字相关字段
        ApiResult normalInfoResult;
        // Red checks run only when needCheckRed is true. The assignment inside the condition keeps
        // the result, so a non-null value is returned at once.
        if (needCheckRed && (normalInfoResult = checkRedNormalInfo(bill)) != null) {
            return normalInfoResult;
        }
        // Besides validating, checkPhoneAndEmail may clear recipient phone and mail for invoice
        // types that do not use them.
        ApiResult apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // checkDeduction may default the taxation style and put a deduction note in front of the
        // remark. It must therefore run before drawerAndRemarkCheck measures the remark length.
        apiResult = checkDeduction(bill, validType, process);
        if (apiResult != null) {
            return apiResult;
        }
        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号未传入", "BillValidaterHelper_9",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
        }
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入", "BillValidaterHelper_10",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
        }
        // 效验是否重复推送
        if (validType == ValidTypeEnum.BILL) {
            // billNos holds numbers already seen in the same push. This method only reads the set,
            // so the caller must add each accepted number itself.
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]重复推送", "BillValidaterHelper_11",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
            // An existing sim_original_bill with the same number and the same seller tax id blocks
            // the push. The same number under a different seller is allowed.
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo())
                    .and("salertaxno", "=", bill.getSellerTaxpayerId());
            if (QueryServiceHelper.exists("sim_original_bill", qfilter.toArray())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidaterHelper_12",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
        } else if (validType == ValidTypeEnum.INVOICE) {
            // The absolute difference between the original and current tax-inclusive totals,
            // rounded to two places, may be at most 10. Example: original 1000.00 against current
            // 989.99 differs by 10.01 and fails, while 990.00 differs by exactly 10 and passes.
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, RoundingMode.HALF_UP).abs();
            if (extra.compareTo(new BigDecimal("10")) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]原始价税合计与价税合计相差不能超过10", "BillValidaterHelper_13",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
            }
        }
        // 校验开票人和备注
        apiResult = drawerAndRemarkCheck(bill, validType);
        // The drawer and remark check may cut the remark in place when the organization allows it,
        // so the stored remark can be shorter afterwards.
        if (apiResult != null) {
            return apiResult;
        }
        // 检查不使用字段
        apiResult = checkExtNoUseField(bill);
        // Lengths of fields that are not printed on the invoice are checked against entity
        // metadata, and the first over-long field ends the check.
        if (apiResult != null) {
            return apiResult;
        }
        // 征税方式为减按征税-数电时，校验减按征税类型和发票类型
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // Under digital reduced taxation the reduction type may be empty only for sellers on
            // the channel that EnterpriseHelper.isLqptChannel recognizes.
            if (StringUtils.isEmpty(bill.getReductionTaxType()) && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                String first = ResManager.loadKDString("单据编号",
                        "BillValidaterHelper_142",
                        "imc-sim-service",
                        new Object[]{});
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，减按征税类型不能为空",
                        "BillValidaterHelper_143",
                        "imc-sim-service",
                        new Object[]{});
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
            }
            // Digital reduced taxation also requires a digital invoice type, whatever the seller's
            // channel.
            if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                String first = ResManager.loadKDString("单据编号",
                        "BillValidaterHelper_142",
                        "imc-sim-service",
                        new Object[]{});
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，发票类型需为数电",
                        "BillValidaterHelper_144",
                        "imc-sim-service",
                        new Object[]{});
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
            }
        }
        // The reverse rule: a non-empty reduction type is accepted only together with taxation
        // style "3".
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())) {
            String first = ResManager.loadKDString("单据编号",
                    "BillValidaterHelper_142",
                    "imc-sim-service",
                    new Object[]{});
            String end = ResManager.loadKDString("减按征税类型不为空时，征税方式需填减按征税 3",
                    "BillValidaterHelper_145",
                    "imc-sim-service",
                    new Object[]{});
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo() + end);
        }
        // Extra-info checks come last, and they may normalize date values or drop all extra info
        // on negative bills.
        apiResult = checkBillExtraInfo(bill);
        if (null != apiResult) {
            return apiResult;
        }
        return ResponseVo.success("");
    }

    private static ApiResult checkExtNoUseField(BillVo bill) {
        // Limits come from the sim_original_bill metadata, so changing a field's maximum length in
        // the entity changes these checks without code changes here.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        // checkLength throws KDBizException for the first field that is too long. The catch turns
        // it into a failure with that message and skips the remaining fields.
        try {
            checkLength(properties, "contractno", bill, bill.getContractNo());
            checkLength(properties, "purchasername", bill, bill.getPurchaserName());
            checkLength(properties, "purchasercontact", bill, bill.getPurchaserContact());
            checkLength(properties, "purchaserphone", bill, bill.getPurchaserPhone());
            checkLength(properties, "billremark", bill, bill.getNote());
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
        return null;
    }

    private static ApiResult checkBillExtraInfo(BillVo bill) {
        // 负数单据不带附加要素
        if (BigDecimalUtil.lessZero(bill.getTotalAmount())) {
            // For a negative total the extra info is dropped rather than checked, so such a bill
            // always passes this step.
            bill.setExtraInfoItems(null);
            return null;
        }
        List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
        if (null == extraInfoItems || !(extraInfoItems.size() > 0)) {
            // 可不传
            return null;
        }
        // Collects names seen so far. HashSet matching is exact, so names that differ only in case
        // or spacing count as different.
        HashSet<String> nameSet = new HashSet<>();
        for (int i = 0; i < extraInfoItems.size(); i++) {
            ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
            String extraName = extraInfoItem.getExtraInfoName();
            String extraType = extraInfoItem.getExtraInfoType();
            String extraValue = extraInfoItem.getExtraInfoValue();
            // Type "2" is a date. The value is parsed as yyyy-MM-dd, kept as a Date and written
            // back in the same pattern. Any exception from parsing, whatever its cause, reports a
            // format error for that row.
            if ("2".equals(extraType)) {
                Date date;
                try {
                    date = DateUtils.stringToDate(extraValue, "yyyy-MM-dd");
                    extraInfoItem.setExtraDate(date);
                    String dateStr = DateUtils.format(date, "yyyy-MM-dd");
                    extraInfoItem.setExtraInfoValue(dateStr);
                } catch (Exception e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                }
            }
            // Only types "0", "1" and "2" are allowed. A null or blank type fails here, before the
            // blank check below ever sees it.
            if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素类型有误", "BillValidaterHelper_162",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), i + 1));
            }
            Date extraDate = extraInfoItem.getExtraDate();
            // 日期类型以解析后的日期判断是否为空
            if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
                // For types other than a date, any blank name, type or value fails. For a date
                // row, a blank name or a missing parsed date fails.
                if (!"2".equals(extraType)) {

                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空",
                                    "BillValidaterHelper_158",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                } else {
                    if (null == extraDate || StringUtils.isBlank(extraName)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空",
                                        "BillValidaterHelper_158",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), i + 1));
                    }
                }
            }
            // getExtraInfoName().length() is called directly, so a null name must already have
            // been rejected above. Both limits count characters, not bytes.
            if (extraName.length() > 200
                    || String.valueOf(extraValue).length() > 200) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素值长度不能超过200字符",
                                        "BillValidaterHelper_159",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(),
                                i + 1));
            }
            if ("1".equals(extraType)) {
                // Type "1" is numeric, so its value must be accepted by BigDecimalUtil.isNumber.
                if (!BigDecimalUtil.isNumber(extraValue)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160",
                                    "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), i + 1));
                }
            }
            // A repeated name is reported on the row of its second occurrence. Example: names A,
            // B, A fail on row 3.
            if (nameSet.contains(extraName)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行已存在相同名称的附加要素，请勿重复添加",
                                "BillValidaterHelper_161",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), i + 1));
            }
            nameSet.add(extraName);
        }
        return null;
    }

    /**
     * 检查红字信息
     *
     * @param bill 单据信息
     * @return 校验失败时返回失败结果，否则返回null
     */
    public static ApiResult checkRedNormalInfo(BillVo bill) {
        // Applies only to normal invoice types with bill property -1. Any other bill returns null
        // with no changes.
        if (InvoiceUtils.isNormalInvoice(bill.getInvoiceType())) {
            if (-1 == bill.getBillProperty()) {
                // The original invoice is looked up only when both its code and its number are
                // present. Exactly one of them is an error, and neither clears the red fields.
                if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                    // 校验待冲蓝票代码和号码格式
                    if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
                        // Code and number formats are checked by RegexUtil before any query, so a
                        // malformed value never reaches the database.
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]的待冲蓝票代码[%2$s]格式不正确", "BillValidaterHelper_14",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), bill.getBlueinvoiceCode()));
                    }
                    if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]的待冲蓝票号码[%2$s]格式不正确", "BillValidaterHelper_15",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo(), bill.getBlueinvoiceNo()));
                    }
                    // 校验票据是否存在
                    QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode()).and(
                            "invoiceno", "=", bill.getBlueinvoiceNo()).and("issuestatus", "=", "0").and("issuetype", "=", "0");
                    // The original must have issuestatus "0" and issuetype "0". Volume-roll bills
                    // must reference a volume-roll original; all others reference an invoice whose
                    // type is outside the special set.
                    if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                        filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
                    } else {
                        filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
                    }
                    // All properties are loaded, but only the first match is used, and only for
                    // its status, invoice type and issue time.
                    DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                            new QFilter[]{filter});

                    if (load.length > 0) {
                        // 校验待冲蓝票是否已红冲或已作废
                        if ("6".equals(load[0].getString("invoicestatus")) || "3".equals(load[0].getString("invoicestatus"))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]待冲发票已红冲或已作废", "BillValidaterHelper_16",
                                            "imc-sim-service",
                                            new Object[]{}), bill.getBillNo()));
                        }
                        // 以待冲蓝票补充红冲信息
                        bill.setBlueInvoiceType(load[0].getString("invoicetype"));
                        // issuetime must be set on the found invoice, since it is formatted
                        // directly.
                        bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(load[0].getDate("issuetime")));
                    } else {
                        // 未找到待冲蓝票且非自动开票时单独校验
                        if (bill.getAutoInvoice() == 0) {
                            // Manual-entry bills go to a lighter check that accepts a missing type
                            // or date. Its result is returned at once, so the red-reason and type
                            // rules below are skipped for them.
                            return checkUnAutoInvoiceNormalRed(bill);
                        }
                        // 校验待冲红票据信息
                        if (StringUtils.isBlank(bill.getBlueInvoiceType()) || StringUtils.isBlank(bill.getOriginalIssueTime())) {
                            // Automatic issues without a found original must supply both the
                            // original type and its issue date themselves.
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类 或 待冲蓝票开票日期请补充完整", "BillValidaterHelper_17",
                                            "imc-sim-service",
                                            new Object[]{}), bill.getBillNo()));
                        }
                    }
                    // A missing or unknown red reason is replaced with the invoice-error code
                    // instead of being rejected.
                    if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
                        bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
                    }
                    // The original type, whether found or supplied, must be a normal or
                    // volume-roll type.
                    if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类只能是普票或卷票", "BillValidaterHelper_18",
                                        "imc-sim-service",
                                        new Object[]{}), bill.getBillNo()));
                    }
                    // 卷票校验
                    if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                            && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        // A volume-roll red bill may offset only a volume-roll original.
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "BillValidaterHelper_19",
                                "imc-sim-service",
                                new Object[]{}), bill.getBillNo()));
                    }
                } else if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())
                        || StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                    // 待冲蓝票代码和号码需同时填或不填
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]的待冲蓝票代码和待冲蓝票号码需同时填或者不填", "BillValidaterHelper_20",
                            "imc-sim-service",
                            new Object[]{}), bill.getBillNo()));
                } else{
                    // 未填待冲蓝票时清空红冲相关字段
                    bill.setOriginalIssueTime(null);
                    // Empty strings are used for type and reason while the issue time is set to
                    // null. Code that tests these fields must treat both forms as unset.
                    bill.setBlueInvoiceType("");
                    bill.setRedReason("");
                }
            }
        }
        return null;
    }

    private static ApiResult checkUnAutoInvoiceNormalRed(BillVo billVo) {
        // Unlike the automatic path, a blank red reason stays blank here; only a non-blank unknown
        // reason is replaced.
        if (StringUtils.isNotBlank(billVo.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(billVo.getRedReason())) {
            billVo.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
        // A blank original type passes both rules, so a manual bill may leave it for later.
        if(StringUtils.isNotBlank(billVo.getBlueInvoiceType()) && !InvoiceUtils.isNormalInvoice(billVo.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getBlueInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类只能是普票或卷票", "BillValidaterHelper_18", "imc-sim-service", new Object[0]), billVo.getBillNo()));
        }
        if (StringUtils.isNotBlank(billVo.getBlueInvoiceType()) && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getBlueInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "BillValidaterHelper_19", "imc-sim-service", new Object[0]), billVo.getBillNo()));

        }
        return null;
    }

    /**
     * 校验收票人手机号和邮箱
     */
    public static ApiResult checkPhoneAndEmail(BillVo billVo, ValidTypeEnum validType) {
        // For electronic invoice types, a malformed phone fails only when the organization's
        // message settings ask for phone checks.
        if (InvoiceUtils.isEtcInvoice(billVo.getInvoiceType())) {
            if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())
                    && !InvoiceValidHelper.isMobile(billVo.getBuyerRecipientPhone()) && MsgAuthSettingCacheHelper.isCheckPhone(billVo.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]格式不正确", "BillValidaterHelper_21", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientPhone()));
            }
        } else {
            // For other types, recipient phone and mail are cleared, unless volume-roll PDF output
            // is switched on and the bill is a volume-roll invoice.
            boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
            if(volumeCreatePdf && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(billVo.getInvoiceType())){
                //卷票开具PDF 校验收票人的手机号码、邮箱
                checkVolumePhoneEmail(billVo);
            }else{
                // 其他发票不需要收票人手机号和邮箱
                billVo.setBuyerRecipientMail("");
                billVo.setBuyerRecipientPhone("");
            }
        }
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())) {
            // At most three numbers separated by ';' are allowed. "a;b;c;d" gives four parts and
            // fails.
            String[] phones = billVo.getBuyerRecipientPhone().split(";");
            if (phones.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]最多支持传入3个手机号", "BillValidaterHelper_22", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientPhone()));
            }
        }
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientMail())) {
            // Up to ten mail addresses separated by ';' are allowed, and each part must pass the
            // email pattern. String.split drops trailing empty parts, but a doubled ';;' in the
            // middle yields an empty part that is checked like the others.
            String[] mail = billVo.getBuyerRecipientMail().split(";");
            if (mail.length > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]最多支持传入10个邮箱", "BillValidaterHelper_23", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBuyerRecipientMail()));
            }
            for (String m : mail) {
                if (!RegexUtil.isEmail(m)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]格式不正确", "BillValidaterHelper_24", "imc-sim-service", new Object[0]), billVo.getBillNo(), m));
                }
            }
        }
        // Whether at least one contact is required depends on the organization's cached setting.
        // The rule applies only in INVOICE mode or for automatic issue.
        if ((validType == ValidTypeEnum.INVOICE || billVo.getAutoInvoice() == 1) && InvoiceUtils.isEtcInvoice(billVo.getInvoiceType()) && billVo.getBillProperty() == 1) {
            //红票和负数单据不用校验
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(billVo.getOrgId());
            //发票开具时校验邮箱、手机号码的配置：邮箱和手机号码都为空时开票失败
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                if (StringUtils.isBlank(billVo.getBuyerRecipientMail()) && StringUtils.isBlank(billVo.getBuyerRecipientPhone())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(ResManager.loadKDString("单据编号:%1$s,%2$s", "BillValidaterHelper_25", "imc-sim-service", new Object[0]), billVo.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
                }
            }
        }
        return null;
    }

    /**
     * Used for volume-roll PDF output. Any invalid entry clears the whole field instead of
     * failing, so one bad phone removes every phone and one bad mail removes every mail.
     */
    private static void checkVolumePhoneEmail(BillVo billVo){
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientPhone())) {
            String[] phones = billVo.getBuyerRecipientPhone().split(";");
            for (String phone : phones) {
                boolean mobile = InvoiceValidHelper.isMobile(phone);
                if(!mobile){
                    billVo.setBuyerRecipientPhone("");
                }
            }
        }
        if (StringUtils.isNotBlank(billVo.getBuyerRecipientMail())) {
            String[] mails = billVo.getBuyerRecipientMail().split(";");
            for (String mail : mails) {
                boolean email = RegexUtil.isEmail(mail);
                if(!email){
                    billVo.setBuyerRecipientMail("");
                }
            }
        }
    }

    /**
     * 校验单据日期和合同签订日期
     */
    public static ApiResult checkBillDate(BillVo billVo) {
        // Only a bill date that cannot be parsed as yyyy-MM-dd fails, and the message quotes the
        // value.
        if (StringUtils.isNotBlank(billVo.getBillDate())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(billVo.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_26", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getBillDate()));
            }
        }
        // The contract date is tested whenever it is non-null. An empty string cannot be parsed
        // and is reported, whereas a blank bill date is skipped.
        if(null != billVo.getContractDate()){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(billVo.getContractDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_27", "imc-sim-service", new Object[0]), billVo.getBillNo(), billVo.getContractDate()));
            }
        }
        return null;
    }

    /**
     * 关于差额征税校验
     */
    public static ApiResult checkDeduction(BillVo billVo, ValidTypeEnum validType, BillCheckProcessDto checkProcessDto) {
        // A blank taxation style defaults to the normal style, so later checks and the returned
        // bill always carry a value.
        if (StringUtils.isBlank(billVo.getTaxationStyle())) {
            billVo.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }

        // Digital and tax-control invoices have separate sets of allowed taxation styles, and the
        // failure message lists the codes each set accepts.
        if(InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())){
            if(!TaxedTypeEnum.alleTaxedType(billVo.getTaxationStyle())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]数电票征税方式有误，只能为0普通征税,01差额征税-全额开票,02差额征税-差额开票,3减按征税", "BillValidaterHelper_28", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        }else {
            //校验税控发票征税方式
            if(!TaxedTypeEnum.taxControlTaxedType(billVo.getTaxationStyle())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]税控发票征税方式有误，只能为0普通征税,1减按计增,2差额征税", "BillValidaterHelper_29", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        }
        if(TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())){
            List<BillDeductionItemVo> dedectionItems = billVo.getDeductionItems();
            // For digital difference-issuing, an empty deduction total is taken as the sum of the
            // item deductions. Example: items 100.00 and 50.50 give 150.50.
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(billVo.getDeduction())) {
                //所有差额明细项之和作为扣除额
                billVo.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            //扣除额不为0时，备注前加上“扣除额：XXX。”
            if (!MathUtils.isNullOrZero(billVo.getDeduction())) {
                // The amount is shown with two decimals and trailing zeros removed. 150.50 appears
                // as 150.5 and 200.00 as 200, on its own line in front of any existing remark.
                String remark = String.format("扣除额：%s。", billVo.getDeduction().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                billVo.setRemark(remark + (billVo.getRemark() == null ? "" : System.lineSeparator() + billVo.getRemark()));
            }
        }
        // A non-digital bill with any non-zero deduction is switched to the tax-control deduction
        // style, whatever style it had.
        if (!MathUtils.isNullOrZero(billVo.getDeduction()) && !InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            //非数电票扣除额不为0时征税方式设为差额征税
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        // The item and amount rules below run only when the process flag asks for digital
        // special-field checks.
        if(!checkProcessDto.isCheckAllESpecialFields()){
            return null;
        }
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = billVo.getDeductionItems();
            // For automatic issue, a negative total clears the deduction items, and a non-negative
            // total needs at least one item.
            if(billVo.getAutoInvoice() == 1){
                if(billVo.getTotalAmount().compareTo(BigDecimal.ZERO)<0){
                    //负数开票差额明细项置空
                    billVo.setDeductionItems(new ArrayList<>(1));
                }else if(CollectionUtils.isEmpty(dedectionItems)){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票差额明细不能为空", "BillValidaterHelper_30", "imc-sim-service", new Object[0]), billVo.getBillNo()));
                }
            }
        } else {
            //差额明细项置空
            billVo.setDeductionItems(null);
            // Other styles drop the deduction items. Full-issuing deduction also resets the
            // deduction to zero, so the sign rules below do not apply to it.
            if(TaxedTypeEnum.all_e_deduction_full.getValue().equals(billVo.getTaxationStyle())){
                //差额征税-全额开票扣除额置0
                billVo.setDeduction(BigDecimal.ZERO);
            }
        }
        // A zero or missing deduction is rejected for both deduction styles. For every other style
        // it is accepted.
        if (MathUtils.isNullOrZero(billVo.getDeduction())) {
            //差额征税方式下扣除额不能为0
            if (TaxedTypeEnum.deduction.getValue().equals(billVo.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税扣除额不能为0", "BillValidaterHelper_31", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
            if (TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票扣除额不能为0", "BillValidaterHelper_32", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
        } else {
            // The deduction's sign must match the bill's. Example: bill property -1 with deduction
            // 20 fails, and property 1 with deduction -20 fails.
            if (billVo.getBillProperty() == -1 && billVo.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                //负数开票扣除额不大于0
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为负数单据，差额不允许大于0", "BillValidaterHelper_33", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            } else if (billVo.getBillProperty() == 1 && billVo.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                //正数开票扣除额不小于0
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为正数单据，差额不允许小于0", "BillValidaterHelper_34", "imc-sim-service", new Object[0]), billVo.getBillNo()));
            }
            // In INVOICE mode absolute values are compared. Example: total -100 with deduction
            // -120 fails, while -100 with -80 passes.
            if(validType == ValidTypeEnum.INVOICE && billVo.getTotalAmount().abs().compareTo(billVo.getDeduction().abs()) < 0){
                // 差额大于发票金额
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillValidaterHelper_35", "imc-sim-service", new Object[0]), billVo.getBillNo()));

            }
        }
        return null;
    }

    /**
     * 	校验开票人及其它字段
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum type) {
        // The drawer, when present, must be GBK-encodable and at most 16 GBK bytes, so eight
        // two-byte characters fit but nine do not.
        if (StringUtils.isNotBlank(bill.getDrawer()) && (!GBKUtils.checkValidGbk(bill.getDrawer()) || GBKUtils.getGBKLength(bill.getDrawer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                    "BillValidaterHelper_36","imc-sim-service"),bill.getBillNo(),bill.getDrawer(),16));
        }
        String invType = bill.getInvoiceType();
        // The payee, reviewer and remark checks run in every case except one: an INVOICE or
        // automatic check of a non-digital, non-paper-electronic bill with a blank drawer. That
        // remaining case fails with drawer required.
        if (!(type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) || InvoiceUtils.isAllEInvoice(invType) || AllEleAuthHelper.isElePaper(bill.getIsElePaper())
                || !StringUtils.isBlank(bill.getDrawer())) {
            // Digital invoices measure payee and reviewer as 16 characters. Other types measure
            // them as 16 GBK bytes.
            if(InvoiceUtils.isAllEInvoice(invType)) {
                if(StringUtils.isNotBlank(bill.getPayee())){
                    if (!GBKUtils.checkValidGbk(bill.getPayee()) || String.valueOf(bill.getPayee()).length() > 16) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符",
                                "BillValidaterHelper_38","imc-sim-service"),bill.getBillNo(),bill.getPayee(),16));
                    }
                }
                if(StringUtils.isNotBlank(bill.getReviewer())){
                    if (!GBKUtils.checkValidGbk(bill.getReviewer()) || String.valueOf(bill.getReviewer()).length() > 16) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符",
                                "BillValidaterHelper_39","imc-sim-service"),bill.getBillNo(),bill.getReviewer(),16));
                    }
                }

            } else {
               if(StringUtils.isNotBlank(bill.getPayee())) {
                   if (!GBKUtils.checkValidGbk(bill.getPayee()) || GBKUtils.getGBKLength(bill.getPayee()) > 16) {
                       return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                               "BillValidaterHelper_40","imc-sim-service"),bill.getBillNo(),bill.getPayee(),16));
                   }
               }
               if(StringUtils.isNotBlank(bill.getReviewer())) {
                   if (!GBKUtils.checkValidGbk(bill.getReviewer()) || GBKUtils.getGBKLength(bill.getReviewer()) > 16) {
                       return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                               "BillValidaterHelper_41","imc-sim-service"),bill.getBillNo(),bill.getReviewer(),16));
                   }
               }
            }
            if(StringUtils.isNotBlank(bill.getRemark())) {
                if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]发票备注包含非GBK编码字符",
                            "BillValidaterHelper_42","imc-sim-service"), bill.getBillNo()));
                }
                // The remark limit is 450 characters for digital or paper-electronic bills and 230
                // GBK bytes for others. When the organization allows cutting, an over-long remark
                // is shortened in place instead of failing.
                if (InvoiceUtils.isAllEInvoice(invType) || "1".equals(bill.getIsElePaper())) {
                    if (String.valueOf(bill.getRemark()).length() > 450) {
                        if(!InvoiceUtils.isCutRemark(bill.getOrgId())){
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注[%3$s]超过发票可开具最大长度[%2$s]字符",
                                    "BillValidaterHelper_43","imc-sim-service"),bill.getBillNo(), 450,bill.getRemark()));
                        }
                        String remark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                        bill.setRemark(remark);
                    }
                } else {
                    if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                        if(!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注[%3$s]超过发票可开具最大长度[%2$s]字节",
                                    "BillValidaterHelper_44","imc-sim-service"),bill.getBillNo(), 230,bill.getRemark()));
                        }
                        String remark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                        bill.setRemark(remark);
                    }
                }
            }
        }else{
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开票人必填",
                    "BillValidaterHelper_37","imc-sim-service"), bill.getBillNo()));
        }
        return null;
    }

    /**
     * 	校验购方信息
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum type) {
        // Name, bank-and-account and address-and-phone are each checked for GBK encoding first,
        // then for a length limit that depends on the invoice family.
        String invType = bill.getInvoiceType();
        //校验购方信息
        if (StringUtils.isBlank(bill.getBuyerName())
                && !"5".equals(bill.getBillSource()) && bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]购方名称未传入",
                    "BillValidaterHelper_50","imc-sim-service"), bill.getBillNo()));
        } else if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]包含非GBK编码字符",
                    "BillValidaterHelper_51","imc-sim-service"),bill.getBillNo(), bill.getBuyerName()));
        } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerName()) > 100)) {
            // The 100-byte limit on the buyer name applies only to tax-control invoice types;
            // digital names are limited elsewhere.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字节",
                    "BillValidaterHelper_52","imc-sim-service"),bill.getBillNo(), bill.getBuyerName(), 100));
        }
        //购方属性
        int buyerProperty = bill.getBuyerProperty();
        // Bank and account must be GBK-encodable. The limit is 150 characters for digital invoices
        // and 100 GBK bytes for tax-control types, and other types have no limit here.
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_55","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount()));
            } else if (InvoiceUtils.isAllEInvoice(invType)) {
                if (String.valueOf(bill.getBuyerBankAndAccount()).length() > 150) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                            "BillValidaterHelper_56","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount(), 150));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节",
                        "BillValidaterHelper_57","imc-sim-service"),bill.getBillNo(), bill.getBuyerBankAndAccount(), 100));
            }
        } else if ((type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && buyerProperty == 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()))) {
            // A missing bank and account fails only for INVOICE or automatic checks of paper or
            // electronic special invoices whose buyer property is 0.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方银行账号不能为空",
                    "BillValidaterHelper_58","imc-sim-service"), bill.getBillNo()));
        }

        // Address and phone follow the same pattern, with 120 characters for digital and 100 GBK
        // bytes for tax-control types.
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_59","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel()));
            } else if (InvoiceUtils.isAllEInvoice(invType)) {
                if (String.valueOf(bill.getBuyerAddressAndTel()).length() > 120) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                            "BillValidaterHelper_60","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel(), 120));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invType) && (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节",
                        "BillValidaterHelper_61","imc-sim-service"),bill.getBillNo(), bill.getBuyerAddressAndTel(), 100));
            }
        } else if ((type == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && buyerProperty == 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方地址电话不能为空",
                    "BillValidaterHelper_62","imc-sim-service"), bill.getBillNo()));
        }

        return ResponseVo.success("");
    }

    /**
     * Checks the seller's tax id, name, bank and address. In BILL mode it first fills blanks from
     * the seller record and the invoice setting when these are passed.
     */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject seller,
                                            DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号不能为空",
                    "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }
        // In BILL mode a non-blank name from the seller record replaces whatever name the bill
        // carried.
        if (validType == ValidTypeEnum.BILL && null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
            bill.setSellerName(seller.getString("name"));
        }
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerName())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_64", "imc-sim-service"), bill.getBillNo(), bill.getSellerName()));
            }

            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerName()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_65", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerName(), 100));
            }
        } else {
            // A missing seller name is accepted only for a BILL check of a non-automatic bill.
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]销方名称不能为空",
                        "BillValidaterHelper_66", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // In BILL mode, blank address and bank are filled from the invoice setting. A blank
        // setting value gives an empty string, which still counts as missing below.
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerAddressAndTel()) && null != sellerInvoiceSetting) {
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_67", "imc-sim-service"), bill.getBillNo(), bill.getSellerBankAndAccount()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_68", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerBankAndAccount(), 100));
            }
        } else {
            // A missing bank fails only for automatic issue, and even then not for a digital bill
            // of a seller on the channel that isLqptChannel accepts.
            if (bill.getAutoInvoice() == 1) {
                if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]销方名称银行账号不能为空",
                            "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }

        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]包含非GBK编码字符",
                        "BillValidaterHelper_70", "imc-sim-service"), bill.getBillNo(), bill.getSellerAddressAndTel()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType) && GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节",
                            "BillValidaterHelper_71", "imc-sim-service"),
                        bill.getBillNo(), bill.getSellerAddressAndTel(), 100));
            }
        } else {
            // Unlike the bank, a missing address also fails in INVOICE mode for manual bills, with
            // the same digital-channel exception.
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]销方地址电话不能为空",
                            "BillValidaterHelper_72", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }
        return ResponseVo.success("");
    }

    /**
     * 单据明细校验，并汇总明细金额与单据合计金额比对
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Lines are required here as well as in validBillCommon, because this entry can be called
        // on its own.
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入",
                    "BillValidaterHelper_10", "imc-sim-service"), bill.getBillNo()));
        }
        ApiResult apiResult;
        // Running totals of net, tax and tax-included amounts. Each line is rounded to two places
        // before it is added.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;

        // 1-based position over the user's lines, gifts included. It is not advanced for inserted
        // discount rows, so messages keep the user's line numbers.
        int inx = 1;
        DynamicObject issueInvSetting;

        // BILL uses the organization's issue setting and INVOICE the default one. The setting
        // decides whether over-long names, specifications and units are cut or reported.
        if (validType == ValidTypeEnum.BILL) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
        } else {
            issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
        }
        // Three switches are stored on the bill for the per-line checks: the row-order check, the
        // price-times-quantity check, and the tax-difference check.
        bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
        bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
        // Stored inverted: tax differences are checked only when the seller's
        // sim_bill_save_check_tax configuration is "1".
        bill.setNotCheckTaxDiff(!isCheckTaxDiff006(bill));

        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            if (validType == ValidTypeEnum.BILL) {
                // In BILL mode each line records its 0-based position before it is validated.
                detail.setDetailRowNo(i);
            }
            // validBillDetail may rewrite the line, including amounts, price, quantity, revenue
            // code and name, before it is added to the totals.
            apiResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
            if (!apiResult.getSuccess()) {
                return apiResult;
            }
            // Lines whose gift flag is null or false add to the totals. Gift lines add nothing and
            // only need a quantity.
            if (null == detail.getGift() || detail.getGift() != true) {
                // In BILL mode a non-zero discount amount becomes its own discount row, inserted
                // right after the line. The row is built from the line's name, rate, revenue code
                // and privilege data, and the discount is then cleared from the original line.
                if (validType == ValidTypeEnum.BILL && null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
                    // 折扣拆成单独的折扣行插入到当前行之后
                    BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(),
                        detail.getTaxRate(), detail.getDiscountTaxAmount(), detail.getRevenueCode(),
                        detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                    discountLine.setTaxCodeId(detail.getTaxCodeId());
                    discountLine.setBillSourceId(detail.getBillSourceId());
                    discountLine.setDetailRowNo(i + 1);
                    discountLine.setCoalTypeCode(detail.getCoalTypeCode());
                    bill.getBillDetail().add(i + 1, discountLine);
                    // The loop index skips the inserted row so it is not validated again, and its
                    // amounts go straight into the totals.
                    i = i + 1;
                    totalAmount = totalAmount.add(discountLine.getAmount());
                    totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                    includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());

                    detail.setDiscountAmount(BigDecimal.ZERO);
                    detail.setDiscountTaxAmount(BigDecimal.ZERO);
                    detail.setDiscountRate("");
                }

                // validBillDetail has already rounded amount, tax and tax-included amount on
                // success, so these values are non-null here.
                totalAmount = totalAmount.add(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                // The goods name is trimmed only after validation, so length checks above saw the
                // untrimmed text.
                detail.setGoodsName(detail.getGoodsName().trim());
                inx++;
            } else {
                // A gift line with a blank quantity fails, and the message gives the 1-based list
                // position.
                if (StringUtils.isBlank(detail.getQuantity())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString(" 第%d行赠品行数量不能为0",
                            "BillValidaterHelper_73", "imc-sim-service"), i + 1));
                }
                inx++;
            }
        }
        // The sums are rounded once more so that comparisons with the header use equal scales.
        totalTaxAmount = totalTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        includeTaxAmount = includeTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        totalAmount = totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (validType == ValidTypeEnum.BILL) {
            if (bill.getIncludeTaxFlag() == 1) {
                // For a tax-inclusive BILL push with no header tax-included total, the header
                // total is taken as tax-included and the net becomes it minus the summed tax.
                // Example: header 113.00 with summed tax 13.00 gives tax-included 113.00 and net
                // 100.00.
                if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    bill.setIncludeTaxAmount(bill.getTotalAmount());
                    bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                }
                if (!MathUtils.isZero(bill.getIncludeTaxAmount()) && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]明细合计含税金额与传入单据合计含税金额不一致",
                            "BillValidaterHelper_74", "imc-sim-service"), bill.getBillNo()));
                }
            }
            // Header values of zero count as not given and are never compared. Non-zero values
            // must equal the rounded sums exactly.
            if (bill.getIncludeTaxFlag() == 0 && !MathUtils.isZero(bill.getTotalAmount()) && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入单据合计金额不一致",
                        "BillValidaterHelper_75", "imc-sim-service"), bill.getBillNo()));
            }
            if (!MathUtils.isZero(bill.getTotalTaxAmount()) && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计税额与传入单据合计税额不一致",
                        "BillValidaterHelper_76", "imc-sim-service"), bill.getBillNo()));
            }
            // After passing, the header totals are replaced by the sums, and the original
            // tax-included total is set to the same sum. validBillCommon later compares against
            // that value with its tolerance of 10.
            bill.setTotalAmount(totalAmount);
            bill.setTotalTaxAmount(totalTaxAmount);
            bill.setIncludeTaxAmount(includeTaxAmount);
            bill.setOriginalIncludeTaxAmount(includeTaxAmount);
        } else {
            // INVOICE mode compares all three header totals with the sums exactly and rewrites
            // nothing.
            if (bill.getTotalAmount().compareTo(totalAmount) != 0 || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0 ||
                bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入合计金额不一致",
                        "BillValidaterHelper_77", "imc-sim-service"), bill.getBillNo()));
            }
        }
        return ResponseVo.success("");
    }

    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet) {
        // Loads invoice settings for all given tax numbers in one query and groups them by taxno.
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
            String.join(",", "taxno", "invoiceaddr", "openuserbank", "filter_tag", "ischeck", "shop_no"),
            qFilter.toArray());
        Map<Object, List<DynamicObject>> settingMap = Stream.of(settings)
            .collect(Collectors.groupingBy(e -> e.get("taxno")));
        // Each group is sorted by ischeck as a string in ascending order, so ischeck must be
        // non-null on every setting for the comparator to work.
        settingMap.forEach((k, v) -> v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        return settingMap;
    }

    public static void setSaleInfoByTaxNo(List<Map<String, Object>> bills, SaleAddrAndPayeeDTO saleAddrAndPayee) {
        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // 只转换第一条单据，用来匹配销方地址和银行
        Map<String, Object> billMap = bills.get(0);
        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, billHead);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
        // matchSalerAddrAndBank writes salerbank and saleraddr onto billHead. These are copied
        // below only into bills whose own values are blank.
        billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));
        for (Map<String, Object> bill : bills) {
            // Tax number and seller name are overwritten on every bill, whatever they held before.
            bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
            bill.put("salername", saleAddrAndPayee.getSaleName());
            if (StringUtils.isBlank(bill.get("salerbank"))) {
                bill.put("salerbank", billHead.getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.get("saleraddr"))) {
                bill.put("saleraddr", billHead.getString("saleraddr"));
            }
        }
    }

    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Any exception, including a failed match for one bill, is logged at info level and ends
        // processing of the rest of the list without being rethrown.
        try {
            Set<String> taxNoSet = new HashSet<>(bills.size());
            for (BillVo bill : bills) {
                taxNoSet.add(bill.getSellerTaxpayerId());
            }
            Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s", SerializationUtils.toJsonString(settingByTaxNo), SerializationUtils.toJsonString(taxNoSet)));
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Each bill is converted and matched on its own, against the settings of its own
            // seller tax number.
            for (BillVo billVo : bills) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(billVo.getSellerTaxpayerId(), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
                // Only blank bank and address values are filled, so values already on the bill win
                // over the matched setting.
                if (StringUtils.isBlank(billVo.getSellerBankAndAccount())) {
                    billVo.setSellerBankAndAccount(bill.getString("salerbank"));
                }
                if (StringUtils.isBlank(billVo.getSellerAddressAndTel())) {
                    billVo.setSellerAddressAndTel(bill.getString("saleraddr"));
                }
            }
        } catch (Exception e) {
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }
    }

    /**
     * Matches address and bank for one stored bill, writing the result directly onto that record.
     */
    public static void setSaleInfo(DynamicObject bill) {
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }

    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        // Only values present on the goods record are copied, and the detail keeps its own value
        // for every absent one.
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegeflag"));
        }
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }

    /**
     * 单据明细校验
     *
     * @param bill 账单
     * @param detail 明细
     * @param i 第i笔
     * @param index 第i个明细
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType,
        DynamicObject issueInvSetting) {
        // Most sub-checks signal problems by throwing MsgException. The outer catch turns any of
        // them into a failure with that exception's code and message.
        try {
            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不能为空", "BillValidaterHelper_78",
                            "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            // Line property 0 is rejected early with a generic error code. The later property test
            // covers every value other than 1 and 2.
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行性质不支持", "BillValidaterHelper_79",
                            "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            // The source id is limited to 50 characters from ASCII letters, digits, underscore and
            // hyphen. When both rules fail, length is reported rather than format.
            if (StringUtils.isNotBlank(detail.getBillSourceId()) && (detail.getBillSourceId().length() > 50
                || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                if (detail.getBillSourceId().length() > 50) {
                    // 单据号[{}]: 第[{}]行明细Id: [{}]超过最大长度[{}]
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号超过最大长度[%3$s]",
                                "BillValidaterHelper_80", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index, 50));
                } else {
                    // 单据号[{}]: 第[{}]行明细Id: [{}]传入不合法，只能包含数字、字符及下划线
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号传入不合法，只能包含数字、字符及下划线",
                                "BillValidaterHelper_81", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index));
                }
            }
            // The line remark must be GBK-encodable and at most 200 GBK bytes.
            if (StringUtils.isNotBlank(detail.getLineRemark()) && (!GBKUtils.checkValidGbk(detail.getLineRemark())
                || GBKUtils.getGBKLength(detail.getLineRemark()).intValue() > 200)) {
                // 单据号{}: 第{}行明细行备注{} 包含非GBK编码或超过最大字节长度{}
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码或超过最大字节长度[%4$s]",
                            "BillValidaterHelper_82", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            // These checks throw MsgException and run before any amount is touched. Note that the
            // vehicle check receives the 0-based position i while the others receive the 1-based
            // index.
            checkGoodsName(bill, detail, index);
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);
            checkVehicleItem(bill, detail, i);
            checkTaxRate(bill, detail, index);
            checkPrivilegeFlag(bill, detail, index);

            // 金额、税额、折扣金额保留两位小数
            if (validType == ValidTypeEnum.BILL) {
                // In BILL mode, non-zero amount, tax and discount are rounded half-up to two
                // places before any discount is derived from them.
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }

            // 带折扣属性的明细
            if (detail.getLineProperty() == 1) {
                // Discount-row rules throw KDBizException rather than MsgException, so they get
                // their own catch with a generic error code.
                try {
                    checkDiscountRow(bill, detail, i, index, validType);
                } catch (KDBizException e) {
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                // 是否折扣行，如果是，对指定数据清空，同时对折扣金额和折扣率填充到对应行
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);
            }

            // 单价、数量属性
            checkAmountPriceQuanlity(bill, detail, index);

            // 折扣金额首先优先赋值,其次折扣率赋值
            if (validType == ValidTypeEnum.BILL) {
                // A discount is present when the amount is non-zero, or when the rate is non-blank
                // and neither "0" nor "0E-10". The amount wins, and the rate is used only when the
                // amount is null or zero.
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate())
                        && !"0".equals(detail.getDiscountRate()))) {
                    if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                        && (!"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate()))) {
                        // The rate with any '%' removed must be a positive number.
                        if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                // 单据编号{}: 第{}行明细折扣率{}不合法
                                String.format(
                                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣率[%3$s]不合法",
                                        "BillValidaterHelper_83", "imc-sim-service",
                                        new Object[0]),
                                    bill.getBillNo(), index, detail.getDiscountRate()));
                        }
                        // 算出折扣金额
                        BigDecimal discountOriginal;
                        // A rate with no '%' that is not an integer is taken as a fraction: amount
                        // 200.00 with "0.1" gives 20.00. A '%' or whole-number rate is a
                        // percentage: "10%" or "10" with 200.00 gives 200 × 10 / 100 = 20.00.
                        if (!detail.getDiscountRate().contains("%") && !RegexUtil.isInteger(detail.getDiscountRate())) {
                            // 输入是个经过转换的值，不做除100处理
                            discountOriginal =
                                detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountOriginal = detail.getAmount()
                                .multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", "")))
                                .divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                        }
                        // Once converted, only the discount amount remains, so the rate is not
                        // applied a second time.
                        detail.setDiscountRate("");
                        detail.setDiscountAmount(discountOriginal);
                    }
                    // The amount must be at least the discount's size. Example: amount 50 with
                    // discount -60 fails, and an amount of 0 with any discount gets the
                    // zero-amount message. Both throw MsgException to the outer catch.
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            // 单据编号{}: 第{}行明细金额为0时，不能填写折扣
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，不能填写折扣", "BillValidaterHelper_84",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index));
                        }
                        // 单据编号{}: 第{}行明细折扣金额大于商品金额
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣金额大于商品金额", "BillValidaterHelper_85",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index));
                    }
                }
            }

            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // 不够19位，补全
                if (detail.getRevenueCode().length() <= 19) {
                    // Codes of 19 characters or fewer are right-padded with '0' to 19. Example:
                    // "1010101" gains twelve zeros.
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }

                // The padded code must exist in the tax classification. Its short name becomes the
                // revenue name and its id the tax-code id, and both are used for the displayed
                // name below.
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    // 分类编码[{}]不正确
                    return ResponseVo
                        .fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码[%3$s]不正确", "BillValidaterHelper_86",
                                    "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, detail.getRevenueCode()));
                }
                detail.setRevenueName(revenueCode.getString("simplename"));
                detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
            } else if (validType == ValidTypeEnum.INVOICE) {
                // 单据编号{}: 第{}行明细分类编码未传入或不正确
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码未传入或不正确",
                        "BillValidaterHelper_87", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }

            // Goods-name rules for the combined name apply in INVOICE mode or to tax-inclusive
            // bills.
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // 商品名称校验
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    // 单据编号{}: 第{}行明细商品名称{}包含非GBK编码字符
                    return ResponseVo
                        .fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                                    "BillValidaterHelper_88", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                // The displayed name has the form *short name*goods name, as printed on the
                // invoice.
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();

                // The two digital types limit the goods name alone to 100 characters.
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                        // 单据编号{}: 第{}行明细商品名称{}超过最大字符数{}
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_139", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, gName, 100));
                    }
                } else {
                    // Other types limit the combined name to 92 GBK bytes. With the cut setting,
                    // the line's goods name is replaced by the cut combined string, prefix
                    // included. With the hint setting it fails, and any other setting lets it
                    // pass.
                    if (GBKUtils.getGBKLength(gName).intValue() > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT
                        .getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                    } else if (GBKUtils.getGBKLength(gName).intValue() > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT
                        .getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        // 单据编号{}: 第{}行明细商品名称{}超过最大字节数{}
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(
                                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_89", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, gName, 92));
                    }
                }
            }

            // 差额征税发票 只能有一行
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource())) {
                // For tax-control deduction bills from any system source except one named source,
                // only one goods line is allowed. Position 2 may only be a discount row, and any
                // position above 2 fails.
                if (index > 2 || (index == 2 && detail.getLineProperty() != 1)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        // 单据编号[%s]差额发票明细只能有一行
                        String.format(ResManager.loadKDString("单据编号[%s]差额发票明细只能有一行", "BillValidaterHelper_90",
                            "imc-sim-service", new Object[0]), bill.getBillNo()));
                }
            }

            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                // 单据编号{}: 第{}行明细行性质不合法[1-折扣行，2-正常商品行]
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行性质不合法[1-折扣行，2-正常商品行]",
                            "BillValidaterHelper_91", "imc-sim-service", new Object[0]),
                        bill.getBillNo(), index));
            }
            // With the row-order check on, an INVOICE discount row may not come first, and the row
            // before it must be a normal row. index is 1-based, so index-2 is the previous row's
            // 0-based position.
            if (bill.isNormalRowCheck()) {
                if (validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                    if (index <= 1) {
                        // 单据编号[%s]首行明细不能为折扣行
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]首行明细不能为折扣行",
                                "BillValidaterHelper_92", "imc-sim-service", new Object[0]),
                                bill.getBillNo()));
                    }
                    if (bill.getBillDetail().get(index - 2).getLineProperty() != 2) {
                        // 单据编号[%s]为折扣行对应的被折扣行行性质不正确
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]为折扣行对应的被折扣行行性质不正确",
                                "BillValidaterHelper_93", "imc-sim-service", new Object[0]),
                                bill.getBillNo()));
                    }
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                // The incoming price is saved as the original unit price before the helpers below
                // compute the rest of the line from tax-inclusive or net values.
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    // 传入含税
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    // 传入不含税
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                // A null tax counts as zero. Tax-included minus tax, rounded to two places, must
                // then equal the net exactly. Example: 113.00 - 13.00 = 100.00 passes against
                // 100.00 and fails against 100.01.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                // 校验明细金额加税额与价税合计是否一致,不含税金额+税额=含税金额
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount())
                    .setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        // 单据编号{}: 第{}行明细金额+税额与价税合计不一致
                        String.format(
                            ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额+税额与价税合计不一致",
                                "BillValidaterHelper_94", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), index));
                }
            }

            // 负数单据不允许有折扣
            if (bill.getBillProperty() == -1) {
                // A negative bill may have no discount amount and no row of property 0 or 1.
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1) {
                    // 单据编号[%s]为负数单据，不允许有折扣行
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]为负数单据，不允许有折扣行",
                            "BillValidaterHelper_95", "imc-sim-service", new Object[0]),
                            bill.getBillNo()));
                }
            }
            // 两位小数
            detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            // Final two-place rounding. This is why the totals in validBillDetailEntrance can call
            // setScale on these values without null checks.
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));

            // 征收方式
            checkZSFS(bill, detail, index);

            // 剩余价税合计或者不含税金额
            if (bill.getIncludeTaxFlag() == 1) {
                // 存入含税剩余金额
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                // 存入不含税剩余金额
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }
        } catch (MsgException msgException) {
            // MsgException from any step above, including checkZSFS and checkAmountPriceQuanlity,
            // ends up here. Exceptions of other types are not caught.
            LOGGER.error(msgException.getErrorMsg(), msgException);
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        return ResponseVo.success("");
    }

    /**
     * Fills the missing one of amount, quantity and price from the other two, and checks their
     * product when all three are given. firstLine is only used in messages.
     */
    private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detailVO, int firstLine) {
        // Marks digital or paper-electronic bills; the flag is passed to the price calculation.
        boolean isExp = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        String quantity = detailVO.getQuantity();
        String price = detailVO.getPrice();
        // No amount but both quantity and price: amount = price × quantity rounded to two places.
        // Example: 3 × 9.99 = 29.97.
        if (MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isNotBlank(price)) {
            detailVO.setAmount(new BigDecimal(price).multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP));
        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isNotBlank(price)) {
            // With all three present, the quantity's sign is forced to match the amount, then
            // price × quantity is compared with the amount. A gap above DIFF_01 fails when the
            // amount check is on. Example: 3 × 9.99 = 29.97 against 30.00 is a gap of 0.03.
            detailVO.setQuantity(getQuantityByAmount(detailVO.getAmount(), quantity));
            BigDecimal mutiplyRst = new BigDecimal(detailVO.getQuantity()).multiply(new BigDecimal(price)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal diffRst = mutiplyRst.subtract(detailVO.getAmount()).abs();
            if (bill.isCheckAmountDiff() && diffRst.compareTo(InvoiceConstant.DIFF_01) > 0) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品单价*数量[%3$s]与金额[%4$s]误差大于0.01", "BillValidaterHelper_96", "imc-sim-service"),
                        bill.getBillNo(), firstLine, mutiplyRst, detailVO.getAmount()));
            }
        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isNotBlank(quantity) && StringUtils.isBlank(price)) {
            // Amount and quantity given: the price is derived by PriceHelper. A KDBizException
            // from it is rethrown as MsgException with the bill number and line.
            try {
                detailVO.setQuantity(getQuantityByAmount(detailVO.getAmount(), quantity));
                BigDecimal price2 = PriceHelper.calcPriceOrNum(detailVO.getAmount(), new BigDecimal(detailVO.getQuantity()), isExp);
                detailVO.setPrice(price2.toPlainString());
            } catch (KDBizException ex) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "BillValidaterHelper_97", "imc-sim-service"), bill.getBillNo(), firstLine, ex.getMessage()));
            }

        } else if (!MathUtils.isNullOrZero(detailVO.getAmount()) && StringUtils.isBlank(quantity) && StringUtils.isNotBlank(price)) {
            // Amount and price given: the quantity is derived by UnitPriceHelper. In any other
            // combination nothing is changed.
            try {
                BigDecimal quantity2 = UnitPriceHelper.calcNum(detailVO.getAmount(), new BigDecimal(price));
                detailVO.setQuantity(quantity2.toPlainString());
            } catch (KDBizException ex) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]", "BillValidaterHelper_97", "imc-sim-service"), bill.getBillNo(), firstLine, ex.getMessage()));
            }
        }
    }

    /**
     * A positive amount removes one leading '-' from the quantity. A zero or negative amount adds
     * '-' when it is missing. Example: amount -30 with "3" gives "-3", and amount 30 with "-3"
     * gives "3".
     */
    private static String getQuantityByAmount(BigDecimal amount, String quantity) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            if (quantity.startsWith("-")) {
                quantity = quantity.replaceFirst("-", "");
            }
        } else {
            if (!quantity.startsWith("-")) {
                quantity = "-".concat(quantity);
            }
        }
        return quantity;
    }

    private static void checkDiscountRow(BillVo billvo, BillDetailVo detailVO, int k, int firstLine, ValidTypeEnum validType) {
        // Row-order rules depend on the normal-row check. With it off, parentDetail stays null and
        // only the discount row's own amount is checked.
        boolean isNormalCheck = billvo.isNormalRowCheck();
        // k is the 0-based position, so 0 means the first line.
        if (isNormalCheck && k == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]第一行不允许为折扣行", "BillValidaterHelper_98", "imc-sim-service"), billvo.getBillNo()));
        }
        BillDetailVo parentDetail = null;
        if (isNormalCheck) {
            parentDetail = billvo.getBillDetail().get(k - 1);
        }
        if (isNormalCheck && (parentDetail != null && parentDetail.getLineProperty() == 1)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行不能为折扣行", "BillValidaterHelper_99", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // In BILL mode the row before a discount row must not carry its own discount amount,
        // because that would be split into a second discount row.
        if (isNormalCheck && (parentDetail != null && validType == ValidTypeEnum.BILL && !MathUtils.isNullOrZero(parentDetail.getDiscountAmount()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行折扣金额不能有值", "BillValidaterHelper_100", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // A discount row's amount must be strictly negative.
        if (MathUtils.isNullOrZero(detailVO.getAmount())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能为0", "BillValidaterHelper_101", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        if (detailVO.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于0", "BillValidaterHelper_102", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        if (isNormalCheck && (parentDetail != null && MathUtils.isNullOrZero(parentDetail.getAmount()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行金额不能为0", "BillValidaterHelper_103", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
        // Tax-inclusive bills limit the discount's size by the previous row's tax-included amount,
        // and other bills by its net amount. Example: previous net 100.00 with discount -120.00
        // fails.
        if (billvo.getIncludeTaxFlag() == 1 && parentDetail != null) {
            if (isNormalCheck && detailVO.getAmount().abs().compareTo(parentDetail.getIncludeTaxAmount().abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行", "BillValidaterHelper_104", "imc-sim-service"), billvo.getBillNo(), firstLine));
            }
        } else if (parentDetail != null && isNormalCheck && detailVO.getAmount().abs().compareTo(parentDetail.getAmount().abs()) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行", "BillValidaterHelper_104", "imc-sim-service"), billvo.getBillNo(), firstLine));
        }
    }

    private static void checkPrivilegeFlag(BillVo billvo, BillDetailVo detailVO, int firstLine) {
        // Flag 0 allows privilege content only when it is 普通零税率, and flag 1 requires some content.
        if (detailVO.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detailVO.getPrivilegeContent()) && !"普通零税率".equals(detailVO.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不享受优惠不允许有享受优惠内容", "BillValidaterHelper_105", "imc-sim-service"),
                    billvo.getBillNo(), firstLine));
        }
        if (detailVO.getPrivilegeFlag() == 1 && StringUtils.isBlank(detailVO.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细享受优惠时享受优惠内容不能为空", "BillValidaterHelper_106", "imc-sim-service"),
                    billvo.getBillNo(), firstLine));
        }
        // Purchase invoices need the rate string exactly "0", so "0.00" fails, together with flag
        // 1 and content 免税.
        if (TaxUtils.isPurchaseInvoice(billvo.getSpecialType())) {
            if (!StringUtils.equals(detailVO.getTaxRate(), "0")) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行农产品收购发票的税率须为0", "BillValidaterHelper_107", "imc-sim-service"),
                        billvo.getBillNo(), firstLine));
            }
            if (!StringUtils.equals(detailVO.getPrivilegeContent(), "免税") || detailVO.getPrivilegeFlag() != 1) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行收购票商品必须为享受优惠政策和免税", "BillValidaterHelper_108", "imc-sim-service"),
                        billvo.getBillNo(), firstLine));
            }
        }
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(billvo.getTaxationStyle())) {
            // Under digital reduced taxation, content 按5%简易征收减按1.5%计征 must come with the rate
            // string "0.015". Any content other than the T_10 name fails.
            if ("按5%简易征收减按1.5%计征".equals(detailVO.getPrivilegeContent()) && !"0.015".equals(detailVO.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015", "BillValidaterHelper_146", "imc-sim-service"));
            }
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(detailVO.getPrivilegeContent())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税，优惠政策必须是按5%简易征收减按1.5%计征", "BillValidaterHelper_147", "imc-sim-service"));
            }
        }
    }

    private static void checkTaxRate(BillVo bill, BillDetailVo detailVO, int firstLine) {
        if (StringUtils.isBlank(detailVO.getTaxRate())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细税率未传入", "BillValidaterHelper_109", "imc-sim-service"),
                    bill.getBillNo(), firstLine));
        }
        // The rate is passed on only once it is known to be non-blank. Later steps in
        // validBillDetail parse it as a BigDecimal.
        BillPushSetValueHelper.setDetailTaxRate(bill, detailVO, firstLine);
    }

    private static void checkZSFS(BillVo bill, BillDetailVo detailVO, int firstLine) {
        // A non-numeric rate makes the constructor throw NumberFormatException, which is not a
        // MsgException and passes out of validBillDetail's catch.
        BigDecimal tempTaxRate = new BigDecimal(detailVO.getTaxRate());
        BigDecimal tempTax;
        String privilegeContent = detailVO.getPrivilegeContent();
        // A digital line at rate "0.015" must have flag 1 and content equal to ZzstsglEnum.TEN's
        // description.
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detailVO.getTaxRate()) && (detailVO.getPrivilegeFlag() != 1 || !ZzstsglEnum.TEN.getDescription().equals(detailVO.getPrivilegeContent()))) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("第%s行明细,税率为减按1.5,优惠政策必须为享受,优惠政策内容必须为按5%%简易征收减按1.5%%计征", "OriginalBillPluginControl_35", "imc-sim-service"), firstLine));
        }
        // The expected tax depends on the taxation style. The difference is then compared with a
        // fixed tolerance, unless checking is off.
        boolean cezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) || TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        BigDecimal diffTax;
        if (cezs) {
            // For deduction styles, the expected tax is computed from the deduction that
            // getDeduction returns for this line, starting from the tax-inclusive or net figure.
            // The difference is expected minus actual tax.
            BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, detailVO);
            LOGGER.info("BillPush 差额征税明细 原税额： " + detailVO.getTaxAmount());
            LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
            if (bill.getIncludeTaxFlag() == 1) {
                tempTax = BillPushSetValueHelper.getCETaxHS(detailVO, deduction, tempTaxRate);
            } else {
                tempTax = BillPushSetValueHelper.getCETaxBHS(detailVO, deduction, tempTaxRate);
            }
            diffTax = tempTax.subtract(detailVO.getTaxAmount());
        } else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(privilegeContent)) {
            int hsbz = bill.getIncludeTaxFlag();
            if (0 == hsbz) {
                tempTax = ReducedHelper.calcTaxWithoutTax(privilegeContent, detailVO.getAmount());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            } else {
                tempTax = ReducedHelper.calcTaxWithTax(privilegeContent, detailVO.getIncludeTaxAmount());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            }
        } else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detailVO.getTaxRate()) && ZzstsglEnum.TEN.getDescription().equals(privilegeContent)) {
            if (0 == bill.getIncludeTaxFlag()) {
                tempTax = ReduceOnePoint5Helper.getTaxAmountBHS(detailVO.getAmount(), new BigDecimal(detailVO.getTaxRate()), detailVO.getRevenueCode());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            } else {
                tempTax = ReduceOnePoint5Helper.getTaxAmountHS(detailVO.getIncludeTaxAmount(), new BigDecimal(detailVO.getTaxRate()), detailVO.getRevenueCode());
                diffTax = tempTax.add(detailVO.getAmount()).subtract(detailVO.getIncludeTaxAmount());
            }
        } else {
            // In the ordinary case the tax is computed from the net amount at the rate with the
            // arguments shown, and the difference is net + tax - tax-included.
            tempTax = TaxCalcUtil.calTax(detailVO.getAmount(), BigDecimal.ZERO, detailVO.getTaxRate(), false, 6);
            diffTax = detailVO.getAmount().add(tempTax).subtract(detailVO.getIncludeTaxAmount());
        }
        // The difference is computed in every case. With the skip flag set, the method returns
        // before comparing it.
        if (bill.isNotCheckTaxDiff()) {
            return;
        }
        // The absolute difference may not exceed DIFFF_06, and the message shows amount and tax
        // rounded to two places.
        if (diffTax.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额与税额计算有误，存在误差，请查正，商品名称[%3$s]，金额[%4$s]，税额[%5$s]!", "BillValidaterHelper_110", "imc-sim-service"),
                bill.getBillNo(), firstLine, detailVO.getGoodsName(), detailVO.getAmount().setScale(2, RoundingMode.HALF_UP),
                detailVO.getTaxAmount().setScale(2, RoundingMode.HALF_UP)));
        }
    }

    /**
     * 校验企业通用字段[规格、计量单位], 超字节数配置 fieldToLong
     */
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int lineNo, DynamicObject issueInvSetting) {
        // Specification is limited to 40 and unit to 22, counted in characters for digital
        // invoices and in GBK bytes for others. The fieldtolong setting decides between cutting
        // and failing; any other setting value lets long text through.
        String invoiceType = bill.getInvoiceType();

        // 规格型号
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_111",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, detail.getSpecification()));
            }
            // The digital cut keeps the first 40 characters, while the non-digital cut goes
            // through cutGBKString on bytes.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大40位
                if (String.valueOf(detail.getSpecification()).length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setSpecification(detail.getSpecification().substring(0, 40));
                } else if (String.valueOf(detail.getSpecification()).length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getSpecification(), 40));
                }
            } else {
                // 非全电以字节计算, 最大40位
                if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
                } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getSpecification(), 40));
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_113",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, detail.getUnits()));
            }
            // Units follow the same pattern as specifications, with a limit of 22.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大22位
                if (detail.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setUnits(detail.getUnits().substring(0, 22));
                } else if (detail.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_114", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getUnits(), 22));
                }
            } else {
                // 非全电以字节计算, 最大22位
                if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_115", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, detail.getUnits(), 22));
                }
            }
        }
    }

    /**
     * 校验机动车明细行, 调用已有的校验入口, 校验异常转为 MsgException
     * @param bill 单据信息
     * @param detail 待校验明细项
     * @param lineNo 待校验明细项行号
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int lineNo) {
        // Line values are passed as plain strings, and the line property is converted with
        // String.valueOf.
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        String lineProperty = String.valueOf(detail.getLineProperty());
        String quantity = detail.getQuantity();
        String price = detail.getPrice();
        String units = detail.getUnits();
        try {
            // Any exception from the shared vehicle check is rethrown as MsgException with its
            // message, so validBillDetail reports it as a failure.
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, lineProperty, lineNo, quantity, price, units);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * 校验企业通用字段[规格、计量单位、行备注], 超字节数配置 fieldToLong
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int lineNo, DynamicObject issueInvSetting, BillDetailVo billDetailVo) {
        // Same rules as checkSpecificationAndUnit, plus the line remark, which is limited to 100
        // GBK bytes for every invoice type.
        String invoiceType = bill.getInvoiceType();

        // 规格型号
        if (StringUtils.isNotBlank(billDetailVo.getSpecification())) {
            if (!GBKUtils.checkValidGbk(billDetailVo.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_111",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getSpecification()));
            }
            // Digital specifications over 40 characters are cut or reported depending on
            // fieldtolong. This variant uses its own message key for the character limit.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大40位
                if (billDetailVo.getSpecification().length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setSpecification(billDetailVo.getSpecification().substring(0, 40));
                } else if (billDetailVo.getSpecification().length() > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_116", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getSpecification(), 40));
                }
            } else {
                // 非全电以字节计算, 最大40位
                if (GBKUtils.getGBKLength(billDetailVo.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setSpecification(GBKUtils.cutGBKString(billDetailVo.getSpecification(), 40));
                } else if (GBKUtils.getGBKLength(billDetailVo.getSpecification()) > 40
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_112", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getSpecification(), 40));
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(billDetailVo.getUnits())) {
            if (!GBKUtils.checkValidGbk(billDetailVo.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_113",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getUnits()));
            }
            // Units over 22 characters, or 22 GBK bytes for non-digital types, are cut or reported
            // in the same way.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电以字符计算, 最大22位
                if (billDetailVo.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setUnits(billDetailVo.getUnits().substring(0, 22));
                } else if (billDetailVo.getUnits().length() > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_114", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getUnits(), 22));
                }
            } else {
                // 非全电以字节计算, 最大22位
                if (GBKUtils.getGBKLength(billDetailVo.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为超长字段截取
                    billDetailVo.setUnits(GBKUtils.cutGBKString(billDetailVo.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(billDetailVo.getUnits()) > 22
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // 企业通用配置中 超字节数 配置 为 超限提示
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                                    "BillValidaterHelper_115", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getUnits(), 22));
                }
            }
        }
        // 行备注
        if (StringUtils.isNotBlank(billDetailVo.getLineRemark())) {
            // GBK编码
            if (!GBKUtils.checkValidGbk(billDetailVo.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_117",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getLineRemark()));
            }
            // The remark limit does not depend on the invoice family: both digital and non-digital
            // remarks are measured in GBK bytes.
            if (GBKUtils.getGBKLength(billDetailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                billDetailVo.setLineRemark(GBKUtils.cutGBKString(billDetailVo.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(billDetailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // 企业通用配置中 超字节数 配置 为 超限提示
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]超过最大字节数[%4$s]",
                                "BillValidaterHelper_118", "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getLineRemark(), 100));
            }
        }
    }

    /**
     * 校验商品名称: 不能为空、GBK编码及长度
     */
    private static void checkGoodsName(BillVo bill, BillDetailVo billDetailVo, int lineNo) {
        // 商品名称
        if (StringUtils.isBlank(billDetailVo.getGoodsName())) {
            // A blank goods name always fails.
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                            "BillValidaterHelper_119",
                            "imc-sim-service", new Object[]{}),
                            bill.getBillNo(), lineNo));
        }
        if (StringUtils.isNotBlank(billDetailVo.getGoodsName())) {
            // GBK编码
            if (!GBKUtils.checkValidGbk(billDetailVo.getGoodsName())) {
                // The goods name alone must be GBK-encodable. The combined name is tested again
                // later in validBillDetail.
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                                "BillValidaterHelper_88",
                                "imc-sim-service", new Object[]{}),
                                bill.getBillNo(), lineNo, billDetailVo.getGoodsName()));
            }
            // 拼接为 *简称*商品名称
            String tempGoodsName = "*" + billDetailVo.getRevenueName() + "*" + billDetailVo.getGoodsName();
            // 全电 100 个字符
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // The two digital types limit the goods name alone to 100 characters.
                if (billDetailVo.getGoodsName() != null && billDetailVo.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                    "BillValidaterHelper_139", "imc-sim-service",
                                    new Object[]{}), bill.getBillNo(), lineNo, billDetailVo.getGoodsName(), 100));
                }
                // 非全电 92 个字节
            } else if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
                // Other types limit *short name*goods name to 92 GBK bytes and fail whatever the
                // fieldtolong setting says.
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细简称+商品名称[%3$s]超过最大字节数[%4$s]",
                                "BillValidaterHelper_120", "imc-sim-service",
                                new Object[]{}), bill.getBillNo(), lineNo, tempGoodsName, 92));
            }
        }
    }

    /**
     * 补齐发票分类代码 19位
     */
    private static String paddingRevenueCode(String revenueCode) {
        // A blank code gives "", which validBillDetail never passes here because it checks for a
        // non-blank code first.
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        if (revenueCode.length() >= 19) {
            return revenueCode;
        } else {
            // Each call adds one '0' until the length reaches 19. Example: "10101" needs fourteen
            // calls and ends as "10101" followed by fourteen zeros.
            return paddingRevenueCode(revenueCode + "0");
        }
    }

    /**
     * 是否检测金额合计一致性
     */
    private static boolean isCheckAmountDiff001(BillVo bill) {
        // AR开票来源的单据不检测
        if (CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource())) {
            // Bills from the AR issuing source skip the price-times-quantity check.
            return false;
        }
        // sim_bill_save_check_amount 未配置时检测
        String billSaveAmountCheck = ImcConfigUtil.getValue("sim_bill_save_check_amount", bill.getSellerTaxpayerId());
        // The check is on only when the seller's configuration value is blank. Any non-blank
        // value, even "0", turns it off.
        return StringUtils.isBlank(billSaveAmountCheck);
    }

    /**
     * 是否检测税额合计一致性
     */
    private static boolean isCheckTaxDiff006(BillVo bill) {
        String billSaveTaxCheck = ImcConfigUtil.getValue("sim_bill_save_check_tax", bill.getSellerTaxpayerId());
        // Only the exact value "1" turns the tax-difference check on, which is the opposite
        // default to the amount check.
        return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
    }

    /**
     * 依据 减税类型校验 减税类型字段不为空时候，发票的特殊票种字段为空或为 差额征收（E06）
     *
     * @param invoiceDTO
     */
    public static void checkReductionTaxType(BillVo invoiceDTO) {
        //如果减除类型字段不为空，则校验减除类型字段
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            //定义减除类型字段的值
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            // The reduction type must be one of the eight codes listed in the set above.
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            // When a special type is set, only E06 may carry a reduction type. An empty special
            // type is always accepted.
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType())) {
                //特殊票种不为空时，只有 E06 才能选择减除类型
                if (!"E06".equals(invoiceDTO.getSpecialType())) {
                    throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
                }
            }
        }
    }

    /**
     * Checks three special types by throwing KDBizException: vehicle type "18", purchase type "02"
     * and E07 vehicle-and-vessel. Any other type passes without checks.
     */
    public static void validSpecialType(BillVo bill) {

        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        // Vehicle bills need a special invoice type, and every row that is not a discount row
        // needs a positive whole quantity, a positive price and the unit 辆.
        if("18".equals(specialType)) {
            List<BillDetailVo> details = bill.getBillDetail();
            String invoiceType = bill.getInvoiceType();

            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票", "BillValidaterHelper_121", "imc-sim-service", new Object[0]), billNo));
            }
            // 数量，单价，单位必填
            // 特殊类型为"机动车销售发票"的，在发票明细中校验三个字段--数量，单价，单位。
            // 单位只能填"辆"。数量和单价只能填正数，且数量的小数位为0
            for (BillDetailVo detail : details) {
                int lineProperty = detail.getLineProperty();
                // Discount rows are skipped. Rows of property 0 are checked like normal rows.
                if(1==lineProperty) continue;
                String num = detail.getQuantity();
                // 小数位为0
                if (!RegexUtil.isIntegerLargeZero(num)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数", "BillValidaterHelper_122", "imc-sim-service", new Object[0]), billNo));
                }
                String price = detail.getPrice();
                if (!RegexUtil.isFloatLargeZero(price)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数", "BillValidaterHelper_123", "imc-sim-service", new Object[0]), billNo));
                }
                String unit = detail.getUnits();
                if(!"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        }else if("02".equals(specialType)){//农产品收购红蓝字,数电票时校验证件类型必填
            // Digital here means paper-electronic or a digital invoice type. Only digital bills
            // get the card, id, nation and certificate checks.
            boolean isAllEle = "1".equals(bill.getIsElePaper()) || InvoiceUtils.isAllEInvoice(bill.getInvoiceType());
            boolean isBlueInvoice = true;
            // Blue or red is decided by the first source that gives an answer: the bill property
            // when non-blank (only 1 means blue), else the sign of a non-zero total, else the
            // first line's amount. With no lines and a zero total the bill stays blue.
            if(StringUtils.isNotBlank(bill.getBillProperty())){
                isBlueInvoice =  "1".equals(String.valueOf(bill.getBillProperty()))?true:false;
            }else if(!BigDecimalUtil.compareZero(bill.getTotalAmount())){
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getTotalAmount())?true:false;
            }else if(null!=bill.getBillDetail()&&bill.getBillDetail().size()>0){
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getBillDetail().get(0).getAmount())?true:false;
            }

            // Purchase bills need a normal invoice type or the digital normal type.
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 农产品收购发票的发票类型必须为普票", "BillValidaterHelper_125", "imc-sim-service", new Object[0]), billNo));
            }
            // A blue digital bill needs a card type and a nation. Any digital bill, red ones
            // included, needs the buyer tax id.
            if (isBlueInvoice && isAllEle && StringUtils.isEmpty(bill.getCardType())) {
                 throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 数电票农产品收购发票证件类型必填", "BillValidaterHelper_126", "imc-sim-service", new Object[0]), billNo));
            }
            // 对方证件号码（购方纳税人识别号）必填
            if (isAllEle && StringUtils.isEmpty(bill.getBuyerTaxpayerId())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 数电票农产品收购发票证件号码（购方纳税人识别号）必填", "BillValidaterHelper_190", "imc-sim-service", new Object[0]), billNo));
            }
            if (isBlueInvoice && isAllEle && bill.getNation() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号:%s数电票农产品收购发票，国籍（地区）必填", "BillValidaterHelper_191", "imc-sim-service", new Object[0]), billNo));
            }
            if (isBlueInvoice && isAllEle) {
                // The card number is validated against its type. The nation derived from them must
                // then share its primary key with the bill's nation; when no nation can be
                // derived, the comparison is skipped.
                InvoiceValidHelper.validateCardNoInfo(bill.getCardType(), bill.getBuyerTaxpayerId());
                // 根据证件类型，证件号码获取国籍（地区），与单据上的国籍（地区）不一致时报错
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(), bill.getBuyerTaxpayerId());
                if(null!= nation && !Objects.equals(nation.getPkValue(), bill.getNation().getPkValue())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号:%1$s国籍（地区）信息与证件信息不匹配，匹配到的国籍（地区）代码:%2$s", "BillValidaterHelper_192", "imc-sim-service", new Object[0]), billNo, nation.getString("number")));
                }
            }
        }else if("E07".equals(specialType)){//代收车船税
            // E07 only checks units here, and vessel data is checked by the record-based methods
            // below.
            dealCheckVesselVehicheMethod(bill);
        }
    }

    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        // Every row that is not a discount row, property 0 included, must use the unit 辆.
        for (BillDetailVo detail : details) {
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            if(lineProperty!=1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        // A tax-control invoice type cannot carry E07 once the bill has any vehicle-and-vessel
        // rows. Without such rows the special type alone is not rejected here.
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        if (flag && "E07".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持代收车船税服务", "BillValidaterHelper_132", "imc-sim-service", new Object[0]);
            //特殊票种为：代收车船税且有车船税信息时，不能开具税控发票
            throw new KDBizException(errorMsg);

        }
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E07".equals(specialType)) {
            //数电特殊票种为代收车船税
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）", "BillValidaterHelper_131", "imc-sim-service", new Object[0]);
                //特殊票种为：代收车船税,开具数电专票报错：此时只允许开具数电普票
                throw new KDBizException(errorMsg);
            }
            //增加校验：代收车船税，增加单位必须为"辆"的判断
            DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        }
    }

    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        String specialType = originBillDynamicObject.getString("specialtype");
        // perioddate is stored as start and end months in yyyy-MM, joined by one space. Rows
        // missing either date keep their previous value.
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection){
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                if (periodStartDate != null && peroidEndDate != null) {
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM")+" "+DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate",periodDate);
                }
            }
        }
    }
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode,String data) {
         // Bill-push data is a JSON array of bills and invoice-open data a single object. Other
         // interface codes do nothing, and a null or empty array returns at once.
         if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
             JSONArray jsonArray = JSONArray.parseArray(data);
             if (jsonArray == null || jsonArray.isEmpty()){
                 return;
             }
             for (int i = 0; i < jsonArray.size(); i++) {
                 JSONObject jsonObject = jsonArray.getJSONObject(i);
                 dealCheckVessalShipPeriodMethod(jsonObject,OpenApiInterfaceCodeEnum.BILL_PUSH.getCode());
             }
         }else if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode().equals(interfaceCode)) {
             JSONObject jsonObject = JSONObject.parseObject(data);
             dealCheckVessalShipPeriodMethod(jsonObject,OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode());
         }
    }

    private static void dealCheckVessalShipPeriodMethod(JSONObject jsonObject,String interfaceCode) {
        boolean isBillPush = OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equalsIgnoreCase(interfaceCode);
        if (jsonObject.containsKey("vehicheVesselShipList")) {
            String vehicheVesselShipList = jsonObject.getString("vehicheVesselShipList");
            // Only a present, non-blank vehicheVesselShipList is parsed; its absence is not an
            // error here.
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    String periodStartDate = subObject.getString("periodStartDate");
                    String periodEndDate = subObject.getString("periodEndDate");
                    // For bill push, dates are checked only when at least one of the two is given,
                    // and then both must be valid yyyy-MM. For invoice open, both are always
                    // checked.
                    if (isBillPush) {
                        if (StringUtils.isNotBlank(periodStartDate) || StringUtils.isNotBlank(periodEndDate) ) {
                            boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                            boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                            if (!flag1 || !flag2) {
                                throw new KDBizException(ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期起止日期的格式必须为:yyyy-MM", "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                            }
                        }
                    } else {
                        boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                        boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                        if (!flag1 || !flag2) {
                            throw new KDBizException(ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期起止日期的格式必须为:yyyy-MM", "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                        }
                    }
                }

            }
        }
    }


    /**
     * Checks one value against the maximum length of the named entity property and throws
     * KDBizException with the field's display name when it is too long.
     */
    public static void checkLength(DataEntityPropertyCollection properties,
                             String key, BillVo bill, String val) {
        //校验长度
        IDataEntityProperty property = properties.get(key);
        // Only TextProp fields have a limit. A key missing from the metadata, or of another type,
        // passes. The value is measured in GBK bytes, so a limit of 10 allows five two-byte
        // characters.
        if (property instanceof TextProp) {
            TextProp textProp = (TextProp) property;
            int maxLenth = textProp.getMaxLenth();
            if (GBKUtils.getGBKLength(val) > maxLenth) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%1$s的%2$s超长", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]),
                                bill.getBillNo(), property.getDisplayName().getLocaleValue()));
            }
        }
    }

    public static void checkExtraInfo(DynamicObject originBillDynamicObject){
        // Runs only on sim_original_bill records and returns silently for any other entity.
        if (!"sim_original_bill".equals(originBillDynamicObject.getDataEntityType().getName())) {
            return;
        }
        DynamicObjectCollection extraItems = originBillDynamicObject.getDynamicObjectCollection("extra");
        HashSet<String> nameSet = new HashSet<>();
        for (int i=0;i<extraItems.size();i++) {
            DynamicObject extraItem = extraItems.get(i);
            String extraName = extraItem.getString("extrainfoname");
            String extraType = extraItem.getString("extrainfotype");
            String extraValue = extraItem.getString("extrainfovalue");
            Date extraTime = extraItem.getDate("extrainfotime");
            // The same blank rules as checkBillExtraInfo, except that a date row here needs only a
            // stored extrainfotime, even with a blank name.
            if (StringUtils.isBlank(extraName)||StringUtils.isBlank(extraType)||StringUtils.isBlank(extraValue)) {
                if (!"2".equals(extraType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"),(i+1)));
                } else if (null == extraTime) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"),(i+1)));
                }
            }
            // Names and values are each limited to 200 characters, not bytes.
            if (extraName.length()>200 || String.valueOf(extraValue).length() > 200){
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素值长度不能超过200字符", "BillValidaterHelper_159", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            if("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)){
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            // A repeated name fails on the row of its second occurrence, numbered from 1.
            if (nameSet.contains(extraName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行已存在相同名称的附加要素，请勿重复添加", "BillValidaterHelper_161", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            nameSet.add(extraName);
        }
    }

    /**
     * 校验煤炭产品明细-煤炭类型代码和煤炭产品-煤炭质量相关信息
     */
    public static ApiResult checkCoalTypeCodeAndQuality(BillVo bill, boolean autoMergeOrAutoIssue) {
        // Sellers on the channel that isLqptChannel recognizes, and negative bills, skip all coal
        // checks.
        if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
            return ResponseVo.success("");
        }
        if (-1 == bill.getBillProperty()) {
            return ResponseVo.success("");
        }
        //是否煤炭
        boolean isCoal = false;

        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            //判断该明细行是否属于煤炭商品
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
                isCoal = true;
                // The code is required only when the flag is set. A code that is given must always
                // be one of the allowed values.
                if (autoMergeOrAutoIssue) {
                    //自动合并或自动开票时，煤炭类型代码必填
                    if (StringUtils.isEmpty(detail.getCoalTypeCode())) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭类型代码必填",
                                        "BillValidaterHelper_163", "imc-sim-service", new Object[]{}), bill.getBillNo(),
                                        (i + 1)));
                    }
                }

                if (StringUtils.isNotBlank(detail.getCoalTypeCode()) &&
                !CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭类型代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一",
                                    "BillValidaterHelper_164", "imc-sim-service", new Object[]{}), bill.getBillNo(),
                                    (i + 1)));
                }

            }
        }
        // A bill with no coal line loses any coal quality data rather than having it checked.
        if (!isCoal) {
            //如果非煤炭，则删除煤炭质量信息
            bill.setCoalQuality(null);
        }
        // Each of the three quality values may be at most 10 characters.
        if (null != bill.getCoalQuality()) {
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getCoalHeat())
                    && bill.getCoalQuality().getCoalHeat().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息每千克煤炭发热量(千卡)长度不能超过10个字符",
                                "BillValidaterHelper_175", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getTotalSulfurInDry())
                    && bill.getCoalQuality().getTotalSulfurInDry().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息干基全硫长度不能超过10个字符",
                                "BillValidaterHelper_176", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
            if (StringUtils.isNotEmpty(bill.getCoalQuality().getDryAshFreeVolatileMatter())
                    && bill.getCoalQuality().getDryAshFreeVolatileMatter().length() > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s煤炭质量信息干燥无灰基挥发分长度不能超过10个字符",
                                "BillValidaterHelper_177", "imc-sim-service", new Object[]{}), bill.getBillNo()));
            }
        }
        return ResponseVo.success("");
    }

    /**
     * 效验数电发票购销方长度
     */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject originBillDynamicObject) {
        // Returns the first error message found, or null when every field fits. Tax-control types
        // are not checked here.
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        // 纸票不控制
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }
        String billNo = originBillDynamicObject.getString("billno");
        String buyerName = originBillDynamicObject.getString("buyername");
        // 数电票购方名称长度作校验，超出，阻止开票
        if (StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_165", "imc-sim-service", new Object[]{}),billNo,buyerName,100);
            return errorMsg;
        }
        String buyerTaxNo = originBillDynamicObject.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方税号[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_166", "imc-sim-service", new Object[]{}),billNo,buyerTaxNo,20);
            return errorMsg;
        }
        String buyerBankAndAccount = originBillDynamicObject.getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBankAndAccount)) {
            // Bank text is split into bank name and account number, limited to 100 and 50
            // characters respectively.
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
            String buyerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerBankName) && buyerBankName.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方开户行名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_167", "imc-sim-service", new Object[]{}),billNo,buyerBankName,100);
                return errorMsg;
            }
            String buyerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerBankNo) && buyerBankNo.length() > 50) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_56", "imc-sim-service", new Object[]{}),billNo,buyerBankNo,50);
                return errorMsg;
            }
        }
        String buyerAddressAndTel = originBillDynamicObject.getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddressAndTel)) {
            // Address text is split into address and phone, limited to 100 and 20 characters.
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(buyerAddressAndTel);
            String buyerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方地址[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_168", "imc-sim-service", new Object[]{}),billNo,buyerAddress,100);
                return errorMsg;
            }
            String buyerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerTel) && buyerTel.length() > 20) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_60", "imc-sim-service", new Object[]{}),billNo,buyerTel,20);
                return errorMsg;
            }
        }
        // The seller fields follow exactly the same limits in the same order. Buyer problems are
        // therefore always reported before seller ones.
        String sellerName = originBillDynamicObject.getString("salername");
        if (StringUtils.isNotBlank(sellerName) && sellerName.length() > 100) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_169", "imc-sim-service", new Object[]{}),billNo,sellerName,100);
            return errorMsg;
        }
        String sellerTaxNo = originBillDynamicObject.getString("salertaxno");
        if (StringUtils.isNotBlank(sellerTaxNo) && sellerTaxNo.length() > 20) {
            String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方税号[%2$s]超过发票可开具最大长度[%3$s]字符",
                    "BillValidaterHelper_170", "imc-sim-service", new Object[]{}),billNo,sellerTaxNo,20);
            return errorMsg;
        }
        String sellerBankAndAccount = originBillDynamicObject.getString("salerbank");
        if (StringUtils.isNotBlank(sellerBankAndAccount)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(sellerBankAndAccount);
            String sellerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerBankName) && sellerBankName.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方开户行名称[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_171", "imc-sim-service", new Object[]{}),billNo,sellerBankName,100);
                return errorMsg;
            }
            String sellerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerBankNo) && sellerBankNo.length() > 50) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_172", "imc-sim-service", new Object[]{}),billNo,sellerBankNo,50);
                return errorMsg;
            }
        }
        String sellerAddressAndTel = originBillDynamicObject.getString("saleraddr");
        if (StringUtils.isNotBlank(sellerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(sellerAddressAndTel);
            String sellerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerAddress) && sellerAddress.length() > 100) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方地址[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_173", "imc-sim-service", new Object[]{}),billNo,sellerAddress,100);
                return errorMsg;
            }
            String sellerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerTel) && sellerTel.length() > 20) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符",
                        "BillValidaterHelper_174", "imc-sim-service", new Object[]{}),billNo,sellerTel,20);
                return errorMsg;
            }
        }
        return null;
    }
}
