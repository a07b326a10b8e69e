package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;

/**
 * 蓝票开票校验
 */
public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * BillVo转BaseInvoice
     */
    private static BaseInvoice convertBillVo2BaseInvoice(BillVo bill) {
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
        baseInvoice.setArIssue(CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource()));
        // The guard avoids switching on a null special type, which would throw.
        if (StringUtils.isNotBlank(bill.getSpecialType())) {
            switch (bill.getSpecialType()) {
                case "E03":
                    baseInvoice.setSimpleaddress(bill.getBuildInfo().getSimpleAddress());
                    baseInvoice.setDetailaddress(bill.getBuildInfo().getDetailAddress());
                    baseInvoice.setCrosscitysign(bill.getBuildInfo().getCrossCitySign());
                    baseInvoice.setBuildingname(bill.getBuildInfo().getBuildingName());
                    baseInvoice.setLandtaxno(bill.getBuildInfo().getLandTaxNo());
                    baseInvoice.setCrossCityTaxVerifyNo(bill.getBuildInfo().getCrossCityTaxVerifyNo());
                    break;
                case "E06":
                    // With no lease rows, one row is built from the header lease info, which
                    // dealAllESpecialFields loads for E06.
                    if (CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                        BillEstateSaleItemVo leaseItemVo = new BillEstateSaleItemVo();
                        List<BillEstateSaleItemVo> leaseItemVos = new ArrayList<BillEstateSaleItemVo>(1);
                        // 拆分客户填写地址
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil
                            .split(bill.getEstateLeaseInfo().getSimpleAddress());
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
                            // The address is split only when a simple address exists and the
                            // province or city is missing, so values that are already filled are
                            // kept.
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
                    baseInvoice.setEstateSaleItems(bill.getEstateLeaseItems());
                    // The lease rows are also stored as estate sale items on both the invoice and
                    // the bill, so checks that read sale items treat lease rows the same way. This
                    // also changes the caller's bill.
                    bill.setEstateSaleItems(bill.getEstateLeaseItems());
                    break;
                case "E05":
                    if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                        // The area unit is set on the invoice only in this single-row path.
                        baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
                        List<BillEstateSaleItemVo> saleItemVos = new ArrayList<BillEstateSaleItemVo>(1);
                        BillEstateSaleItemVo saleItemVo =
                            billEstateSaleInfoVo2BillEstateSaleItemVo(bill.getEstateSaleInfo());
                        saleItemVos.add(saleItemVo);
                        // A single sale row built from the header info resets the co-buyer flag to
                        // "0" and drops any co-buyer items on the caller's bill before they are
                        // copied to the invoice.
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
        
        List<BillDetailVo> billDetails = bill.getBillDetail();
        // The bill's detail list must be non-null. An empty list yields an invoice with no items.
        List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
        for (BillDetailVo billDetail : billDetails) {
            BaseInvoiceItem item = new BaseInvoiceItem();
            item.setRowtype(String.valueOf(billDetail.getLineProperty()));
            // Blank quantity and price strings become null instead of being parsed. Non-numeric
            // text throws NumberFormatException.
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
            // Bills whose taxation style is not a deduction style pass with an empty success
            // result.
            return ResponseVo.success("");
        }
        try {
            // 单据校验时按扣除凭证查询原发票，补充原凭证金额和开票日期
            if (validType == ValidTypeEnum.BILL) {
                for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
                    QFilter qFilter = null;
                    if ("01".equals(deductionItem.getEvidenceType())
                        && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
                        // Evidence type "01" is looked up by the e-tax invoice number alone with
                        // an empty code. Types "02" and "03" need both code and number. Any other
                        // combination leaves the item unchanged.
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
                    } else if (("02".equals(deductionItem.getEvidenceType())
                        || "03".equals(deductionItem.getEvidenceType()))
                        && StringUtils.isNotBlank(deductionItem.getInvoiceCode())
                        && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(),
                            deductionItem.getInvoiceNo());
                    }
                    if (qFilter != null) {
                        // The lookup is limited to invoices of the bill's own organisation.
                        qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                String.join(",", "totalamount", "issuetime"),
                            qFilter.toArray());
                        if (invoice != null) {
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
            // An autoInvoice value of 1 marks automatic issuing, as set in validBillInvoice.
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
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                ResManager.loadKDString("单据信息未传入", "BillValidaterHelper_8", "imc-sim-service", new Object[0]));
        } else {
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
            if (!validResult.getSuccess()) {
                return validResult;
            }
            validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            validResult = validAllESpecial(bill, process.isCheckAllESpecialFields());
            if (!validResult.getSuccess()) {
                return validResult;
            }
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
                // Any exception from the E09 traveler and transport checks is turned into a
                // failure that carries the bill number and the exception message.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]%2$s"
                                , "BillValidaterHelper_187", "imc-sim-service", new Object[0]), bill.getBillNo(), e.getMessage()));
            }
            // 添加校验扣除额逻辑
            validResult = validAllEDeduction(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // 判断是否推送，只推送校验，不开票
            if (isPluginSave && BotpHelper.onlySubmitCheck(confirmBill)) {
                return validResult;
            }
            // 校验明细
            validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // 校验煤炭类型编码和品质
            validResult = checkCoalTypeCodeAndQuality(bill, process.isCheckAllESpecialFields());
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // When every check passes, the result of the coal check is the one returned.
            return validResult;
        }
    }

    private static void dealAllESpecialFields(DynamicObject confirmBill, BillVo bill) {
        // A switch on a String throws NullPointerException for a null value, so this needs a
        // non-null special type, unlike the blank-guarded switch in the conversion.
        switch (bill.getSpecialType()) {
            case "E06":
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
            case "E05":
                // 销售不动产
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                    && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateSaleInfo((BillEstateSaleInfoVo)DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
                }
                break;
            case "E04":
                DynamicObjectCollection freightItems = confirmBill.getDynamicObjectCollection("freights");
                // For E04 the "freights" collection is converted row by row into freight items
                // that replace any already on the bill.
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
        // SimpleDateFormat keeps mutable state, so a new instance per call avoids sharing one
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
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
        // Per-row deduction invoice dates are formatted only for the all-e deduction taxation
        // style. Header dates are handled for every style.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
            return;
        }
        DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
        List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
        for (int i = 0; i < deductions.size(); i++) {
            DynamicObject deduction = deductions.get(i);
            // Pairs each deduction row with the bean item at the same index, so the bean's
            // deduction list must keep the rows' order and hold at least as many entries as the
            // "deductions" collection.
            BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
            Date date = deduction.getDate("invoicedate");
            if (date != null) {
                billDeductionItemVo.setInvoiceDate(format.format(date));
            }
        }
    }
}
