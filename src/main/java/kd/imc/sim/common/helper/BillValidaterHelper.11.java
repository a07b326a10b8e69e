package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;

public class BillValidaterHelper {

    /**
     * Special types other than "18", "02" and "E07" pass without checks. The first failed rule
     * throws, carrying the bill number.
     */
    public static void validSpecialType(BillVo bill) {

        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        // A motor-vehicle sale ("18") must be a special invoice type. Each non-exempt line is then
        // held to the rules below.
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
                // Lines with property 1 are exempt from the quantity, price and unit rules.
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
            // Blue or red is decided in a fixed order: a non-blank bill property wins, and only
            // "1" means blue. Otherwise a non-zero total amount decides by its sign. Otherwise the
            // first detail line's amount decides. With none of these, the bill stays blue, so a
            // red bill must carry one of them.
            boolean isAllEle = "1".equals(bill.getIsElePaper()) || InvoiceUtils.isAllEInvoice(bill.getInvoiceType());
            boolean isBlueInvoice = true;
            if(StringUtils.isNotBlank(bill.getBillProperty())){
                isBlueInvoice =  "1".equals(String.valueOf(bill.getBillProperty()))?true:false;
            }else if(!BigDecimalUtil.compareZero(bill.getTotalAmount())){
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getTotalAmount())?true:false;
            }else if(null!=bill.getBillDetail()&&bill.getBillDetail().size()>0){
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getBillDetail().get(0).getAmount())?true:false;
            }

            // The agricultural purchase type ("02") accepts normal invoice types and the
            // all-electronic normal type only.
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 农产品收购发票的发票类型必须为普票", "BillValidaterHelper_125", "imc-sim-service", new Object[0]), billNo));
            }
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
                InvoiceValidHelper.validateCardNoInfo(bill.getCardType(), bill.getBuyerTaxpayerId());
                // 根据证件类型，证件号码获取国籍（地区），与单据上的国籍（地区）不一致时报错
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(), bill.getBuyerTaxpayerId());
                // bill.getNation() cannot be null here, because the check above throws for the
                // same blue and all-electronic condition. Keep the two conditions identical.
                if(null!= nation && !Objects.equals(nation.getPkValue(), bill.getNation().getPkValue())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号:%1$s国籍（地区）信息与证件信息不匹配，匹配到的国籍（地区）代码:%2$s", "BillValidaterHelper_192", "imc-sim-service", new Object[0]), billNo, nation.getString("number")));
                }
            }
        }else if("E07".equals(specialType)){//代收车船税
            dealCheckVesselVehicheMethod(bill);
        }
    }

    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        for (BillDetailVo detail : details) {
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            // As in the motor-vehicle branch, lines with property 1 may carry any unit.
            if(lineProperty!=1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    /**
     * Rules for E07 on the stored bill entity, before issuing.
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        // This rejects a tax-control invoice only when it is E07 and has at least one
        // vehicle/vessel row. An empty list passes.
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
                // On the entity, only rows whose rowtype is "2" must use the vehicle unit. Other
                // row types keep any unit.
                if("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        }
    }

    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        String specialType = originBillDynamicObject.getString("specialtype");
        // Only E07 bills carry a tax period to format.
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection){
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                if (periodStartDate != null && peroidEndDate != null) {
                    // Builds "yyyy-MM yyyy-MM" from the start and end months, separated by one
                    // space. A row missing either date keeps its existing perioddate.
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM")+" "+DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate",periodDate);
                }
            }
        }
    }
    /**
     * Bill push carries a JSON array of bills, and all-electronic open carries a single bill
     * object. Other interface codes are not checked.
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode,String data) {
         if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
             JSONArray jsonArray = JSONArray.parseArray(data);
             // An empty or missing push payload has nothing to check.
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
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    String periodStartDate = subObject.getString("periodStartDate");
                    String periodEndDate = subObject.getString("periodEndDate");
                    // For bill push, rows with both dates blank are accepted. Once either date is
                    // given, both must pass the yyyy-MM format check.
                    if (isBillPush) {
                        if (StringUtils.isNotBlank(periodStartDate) || StringUtils.isNotBlank(periodEndDate) ) {
                            boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                            boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                            if (!flag1 || !flag2) {
                                throw new KDBizException(ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期起止日期的格式必须为:yyyy-MM", "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                            }
                        }
                    } else {
                        // For the all-electronic open interface, every listed row is checked,
                        // whether or not its dates are blank.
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
     * Length is measured with GBK encoding against the property's configured maximum. A key that
     * is not a text property, or is absent, is skipped.
     */
    public static void checkLength(DataEntityPropertyCollection properties,
                             String key, BillVo bill, String val) {
        //校验长度
        IDataEntityProperty property = properties.get(key);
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
        // Only sim_original_bill entities are checked. Any other entity type passes without
        // validation.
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
            if (StringUtils.isBlank(extraName)||StringUtils.isBlank(extraType)||StringUtils.isBlank(extraValue)) {
                // A type "2" row may leave name, type or value blank as long as it has a time. Any
                // other type, including a blank type, must fill all three.
                if (!"2".equals(extraType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"),(i+1)));
                } else if (null == extraTime) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"),(i+1)));
                }
            }
            // Both limits count Java characters, unlike checkLength, which measures GBK length. A
            // null value is measured through String.valueOf, so it adds no extra failure here.
            if (extraName.length()>200 || String.valueOf(extraValue).length() > 200){
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素值长度不能超过200字符", "BillValidaterHelper_159", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            if("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)){
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            // Names are compared exactly and case-sensitively. The reported row is 1-based, so the
            // third row shows as 3.
            if (nameSet.contains(extraName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行已存在相同名称的附加要素，请勿重复添加", "BillValidaterHelper_161", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"),(i+1)));
            }
            nameSet.add(extraName);
        }
    }

}
