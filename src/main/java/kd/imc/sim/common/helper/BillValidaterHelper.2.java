package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

/**
 * Fills the special-industry details of a bill (E03 build info, E05 estate sale, E06 estate lease)
 * from bdm_estatelease_info records. A record is found either by the number entered on the bill or
 * by rule matching for pushed bills.
 */
public class BillValidaterHelper {

   /**
     * 补充发票明细中的行业信息数据
     * @param cacBill 原始单据
     * @return 原始单据
     */
    public static BillVo supplementSpecialIndustryInfo(BillVo cacBill) {
        // Declared once for all three branches. Each branch reads it only after its own lookup or
        // match has run.
        DynamicObject estateInfo = null;
        if("E03".equals(cacBill.getSpecialType())){
            // An entered special-industry number always takes precedence. Rule matching is tried
            // only for bills from a push whose build fields are all blank.
            if(StringUtils.isNotBlank(cacBill.getBuildInfo().getSpecialIndustryNumber())){
                estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),new QFilter("number","=",cacBill.getBuildInfo().getSpecialIndustryNumber()).toArray());
            } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E03", cacBill)){
                estateInfo = matchBuilding(cacBill,"buildInfo");
            }
            // The record must carry the same estate type as the section being filled. A number
            // that points to a record of another type leaves the bill unchanged.
            if(null != estateInfo && estateInfo.get("estatetype").equals("buildInfo")){
                // The fields are copied only when all five are blank. Partly entered values are
                // never overwritten or mixed with record values.
                if(isAllBlank(new String[]{cacBill.getBuildInfo().getBuildingName(),cacBill.getBuildInfo().getCrossCitySign(),cacBill.getBuildInfo().getDetailAddress(),cacBill.getBuildInfo().getLandTaxNo(),cacBill.getBuildInfo().getSimpleAddress()})){
                    // simpleaddress is a referenced object, and only its name is copied.
                    cacBill.getBuildInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                    cacBill.getBuildInfo().setBuildingName(estateInfo.getString("buildingname"));
                    cacBill.getBuildInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                    cacBill.getBuildInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                    cacBill.getBuildInfo().setLandTaxNo(estateInfo.getString("landtaxno"));
                }
            }
        }
        if("E06".equals(cacBill.getSpecialType())){
            if(!CollectionUtils.isEmpty(cacBill.getEstateLeaseItems())){
                // The rule match depends on the whole bill, not on the item. It is run at most
                // once and then shared by every item that has no number.
                DynamicObject matchBuilding =  null;
                for (int i = 0; i < cacBill.getEstateLeaseItems().size(); i++) {
                    if (StringUtils.isNotBlank(cacBill.getEstateLeaseItems().get(i).getSpecialIndustryNumber())) {
                        estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateLeaseItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E06", cacBill)){
                        if(null == matchBuilding){
                            matchBuilding = matchBuilding(cacBill,"estateLeaseInfo");
                        }
                        estateInfo  = matchBuilding;
                    }

                    // Items keep the address as separate province and city. The single lease-info
                    // form keeps the whole address name instead.
                    BillEstateSaleItemVo estateLeaseItem = cacBill.getEstateLeaseItems().get(i);
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateLeaseInfo")){
                        if(isAllBlank(new String[]{estateLeaseItem.getCityAdreess(),estateLeaseItem.getAreaunit(),estateLeaseItem.getCrossCitySign(),estateLeaseItem.getDetailAddress(),estateLeaseItem.getEstateId()})){
                            String simpleAddress = ((DynamicObject) estateInfo.get("simpleaddress")).getString("name");
                            // The address name is split into province and city parts, which the
                            // item stores in separate fields.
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
                // Without lease items, the single lease-info block is used. The number lookup and
                // rule matching are the same as for items.
                if (StringUtils.isNotBlank(cacBill.getEstateLeaseInfo().getSpecialIndustryNumber())) {
                    estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateLeaseInfo")) {
                        if(isAllBlank(new String[]{cacBill.getEstateLeaseInfo().getSimpleAddress(),cacBill.getEstateLeaseInfo().getAreaunit(),cacBill.getEstateLeaseInfo().getCrossCitySign(),cacBill.getEstateLeaseInfo().getDetailAddress(),cacBill.getEstateLeaseInfo().getEstateId()})){
                            cacBill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                            cacBill.getEstateLeaseInfo().setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateLeaseInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateLeaseInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateLeaseInfo().setEstateId(estateInfo.getString("estateid"));
                        }
                    }
                }else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E06", cacBill)){
                    // No cached match is needed here, because this path fills one block only once.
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
        if("E05".equals(cacBill.getSpecialType())){
            if(!CollectionUtils.isEmpty(cacBill.getEstateSaleItems())){
                // Same shared-match rule as the lease items: one match per bill, reused for every
                // item without a number.
                DynamicObject matchBuilding =  null;
                for (int i = 0; i < cacBill.getEstateSaleItems().size(); i++) {
                    if (StringUtils.isNotBlank(cacBill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
                        estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateSaleItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E05", cacBill)){
                        if(null == matchBuilding){
                            matchBuilding = matchBuilding(cacBill,"estateSaleInfo");
                        }
                        estateInfo  = matchBuilding;
                    }
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateSaleInfo")){
                        // The blank check covers seven fields. The two amounts and the online
                        // contract number are not part of it, but they are overwritten when the
                        // check passes.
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
                            // new BigDecimal throws if the stored value is null or not a number.
                            // That aborts the supplement for the whole bill.
                            cacBill.getEstateSaleItems().get(i).setApprovedPrice(new BigDecimal(estateInfo.getString("approvedprice")));
                            cacBill.getEstateSaleItems().get(i).setActualTurnover(new BigDecimal(estateInfo.getString("actualturnover")));
                            cacBill.getEstateSaleItems().get(i).setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateSaleItems().get(i).setEstateId(estateInfo.getString("estateid"));
                            cacBill.getEstateSaleItems().get(i).setOnLineContracteNo(estateInfo.getString("onlinecontracteno"));
                        }
                    }
                }
            }else{
                if (StringUtils.isNotBlank(cacBill.getEstateSaleInfo().getSpecialIndustryNumber())) {
                    estateInfo = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"), new QFilter("number", "=", cacBill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
                    if(null != estateInfo && estateInfo.get("estatetype").equals("estateSaleInfo")) {
                        if(isAllBlank(new String[]{cacBill.getEstateSaleInfo().getSimpleAddress(),cacBill.getEstateSaleInfo().getEstateCode(),cacBill.getEstateSaleInfo().getDetailAddress(),cacBill.getEstateSaleInfo().getCrossCitySign(),cacBill.getEstateSaleInfo().getLandTaxNo(),cacBill.getEstateSaleInfo().getAreaunit(),cacBill.getEstateSaleInfo().getEstateId()})){
                            cacBill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) estateInfo.get("simpleaddress")).getString("name"));
                            cacBill.getEstateSaleInfo().setEstateCode(estateInfo.getString("estatecode"));
                            cacBill.getEstateSaleInfo().setDetailAddress(estateInfo.getString("detailaddress"));
                            cacBill.getEstateSaleInfo().setCrossCitySign(estateInfo.getString("crosscitysign"));
                            cacBill.getEstateSaleInfo().setLandTaxNo(estateInfo.getString("landtaxno"));
                            // Same conversion as for items: a null or non-numeric stored amount
                            // throws here.
                            cacBill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(estateInfo.getString("approvedprice")));
                            cacBill.getEstateSaleInfo().setActualTurnover(new BigDecimal(estateInfo.getString("actualturnover")));
                            cacBill.getEstateSaleInfo().setAreaunit(estateInfo.getString("areaunit"));
                            cacBill.getEstateSaleInfo().setEstateId(estateInfo.getString("estateid"));
                        }
                    }
                }else if(cacBill.isFromBillPush() && isEstateInfoEmpty("E05", cacBill)){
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
        // The same instance is returned, changed in place, so callers can chain the call or ignore
        // the result.
        return cacBill;
    }
/**
     * 判断信息是否为空
     * @param estateLeaseType  类型（E03-建筑服务，E05房地产行业销售，E06不动产租赁，其他类型返回false）
     * @param cacBill  原始单据
     * @return true-都为空，false-有内容不为空
     */
    private static boolean isEstateInfoEmpty(String estateLeaseType, BillVo cacBill) {
        // Item lists take precedence over the single info block. A null block counts as empty.
        if("E06".equals(estateLeaseType)){
            if(!CollectionUtils.isEmpty(cacBill.getEstateLeaseItems())){
                for (BillEstateSaleItemVo estateLeaseItem : cacBill.getEstateLeaseItems()) {
                    if (StringUtils.isNotBlank(estateLeaseItem.getCityAdreess())
                            || StringUtils.isNotBlank(estateLeaseItem.getProvinceAdress())
                            || StringUtils.isNotBlank(estateLeaseItem.getDetailAddress())
                            || StringUtils.isNotBlank(estateLeaseItem.getCrossCitySign())
                            || StringUtils.isNotBlank(estateLeaseItem.getAreaunit())
                            || StringUtils.isNotBlank(estateLeaseItem.getEstateId()) ){
                        // One filled item is enough to treat the whole bill as not empty.
                        return false;
                    }
                }
                return true;
            } else{
                BillEstateLeaseInfoVo estateLeaseInfo = cacBill.getEstateLeaseInfo();
                if (null == estateLeaseInfo) {
                    return true;
                }
                return StringUtils.isBlank(estateLeaseInfo.getSimpleAddress()) && StringUtils.isBlank(estateLeaseInfo.getAreaunit())&& StringUtils.isBlank(estateLeaseInfo.getCrossCitySign())&& StringUtils.isBlank(estateLeaseInfo.getDetailAddress())&& StringUtils.isBlank(estateLeaseInfo.getEstateId());
            }
        }else if("E03".equals(estateLeaseType)){
            BillBuildInfoVo buildInfo = cacBill.getBuildInfo();
            if (null == buildInfo) {
                return true;
            }
            return StringUtils.isBlank(buildInfo.getSimpleAddress()) && StringUtils.isBlank(buildInfo.getBuildingName())&& StringUtils.isBlank(buildInfo.getCrossCitySign())&& StringUtils.isBlank(buildInfo.getDetailAddress())&& StringUtils.isBlank(buildInfo.getLandTaxNo());
        }else if("E05".equals(estateLeaseType)){
            List<BillEstateSaleItemVo> estateSaleItems = cacBill.getEstateSaleItems();
            if(CollectionUtils.isEmpty(cacBill.getEstateSaleItems())){
                BillEstateSaleInfoVo saleInfo = cacBill.getEstateSaleInfo();
                if (null == saleInfo) {
                    return true;
                }
                // The amounts count as empty when BigDecimalUtil.compareZero holds for them, so an
                // entered amount alone blocks matching.
                return StringUtils.isBlank(saleInfo.getEstateCode()) && StringUtils.isBlank(saleInfo.getDetailAddress())&& StringUtils.isBlank(saleInfo.getCrossCitySign())&& StringUtils.isBlank(saleInfo.getLandTaxNo())&& BigDecimalUtil.compareZero(saleInfo.getApprovedPrice())&& BigDecimalUtil.compareZero(saleInfo.getActualTurnover())&& StringUtils.isBlank(saleInfo.getAreaunit())&& StringUtils.isBlank(saleInfo.getEstateId());
            } else{
                for (BillEstateSaleItemVo estateSaleItem : estateSaleItems) {
                    // For items, the online contract number and the city also count as content,
                    // unlike the single sale-info check.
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
        // Unknown types report not empty. Since callers match only on empty, this never triggers
        // rule matching.
        return false;
    }



    /**
     * 根据条件过滤来匹配不动产信息
     * @param billVo 原始单据
     * @param EstateType 不动产信息类型
     * @return 匹配到的不动产信息，未匹配到返回null
     */
    private static DynamicObject matchBuilding(BillVo billVo, String EstateType){

        // Rule matching is off unless the config value for matchBuilding is exactly "1". Any other
        // value, including none, yields null.
        if (!"1".equals(ImcConfigUtil.getValue( "matchBuilding", "matchBuilding"))) {
            return null;
        }
        // Candidates are limited to what the org filter allows, and to records of the requested
        // estate type.
        QFilter baseFilter = ImcBaseDataHelper.getMatchBuildingFilter(billVo.getOrgId());
        baseFilter = baseFilter.and("estatetype", "=", EstateType);
        // Only the filter tag and priority are loaded for the candidates. The full record is
        // loaded only for the winner. Ascending priority means the lowest value is tried first,
        // and the first hit ends the search.
        DynamicObject[] buildings  = BusinessDataServiceHelper.load("bdm_estatelease_info","filter_tag,priority",baseFilter.toArray(),"priority asc");
        for (DynamicObject building : buildings) {
            String filterStr = building.getString("filter_tag");
            QFilter filter = new QFilter("id", "=", building.getLong("id"));
            // A blank filter tag matches every bill. It wins at its priority and hides all
            // candidates after it.
            if (StringUtils.isBlank(filterStr)) {
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info",true), filter.toArray());
                // The id comes from the candidate query just run, so one row is expected.
                return array[0];

            }else {
                // The bill is converted to a sim_original_bill object so the condition string can
                // be evaluated against its fields. This conversion is repeated for each tagged
                // candidate.
                DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                boolean verify = ConditionMatchHelper.verify(filterStr, bill);
                if(verify){
                    DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info",true), filter.toArray());
                    return array[0];
                }
            }
        }

        // Reached when there are no candidates or no tag matched the bill.
        return null;
    }


    /**
     * 判断是否全为空
     */
    public static boolean isAllBlank(String[] strings) {
        boolean flag = true;
        for (String string : strings) {
            if (StringUtils.isNotBlank(string)) {
                flag = false;
                return flag;
            }
        }
        return flag;
    }
}
