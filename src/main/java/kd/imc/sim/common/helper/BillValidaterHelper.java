package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.sdk.annotation.SdkDeprecated;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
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
                // Bills that are neither all-electronic nor electronic paper may only carry
                // special type 02 among the all-electronic special types.
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】",
                        "BillValidaterHelper_0",
                                "imc-sim-service", new Object[0]),
                                        InvoiceType.getDescription(bill.getInvoiceType()),
                                        InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(bill.getSpecialType())));
            }
            // Ordinary invoice types stop here, with no special-industry checks.
            return ResponseVo.success("");
        }
        // Purchase invoices are decided entirely by their invoice type and return before any
        // special-type checks.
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
            return ResponseVo.success("");
        }

        // 减按征税只支持数电不动产经营租赁服务
        if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
                && !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
                && !"00".equals(bill.getSpecialType())) {
            // With taxation style 3, a non-empty special type other than estate lease or 00 is
            // rejected.
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税",
                                    "BillValidaterHelper_127", "imc-sim-service" ,new Object[0]) ));

        }
        // Supplementing runs before the building-info null check, so that check sees the
        // supplemented bill.
        if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType()) || "E05".equals(bill.getSpecialType())){
            // 补齐特殊行业信息
            supplementSpecialIndustryInfo(bill);
        }
        if (isIssueProcess && "E03".equals(bill.getSpecialType())
                && bill.getBuildInfo() == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("建筑服务信息不能为空",
                                    "BillValidaterHelper_1", "imc-sim-service" ,new Object[0]) ));
        }
        if (isIssueProcess && "E04".equals(bill.getSpecialType()) && bill.getFreightItems().size() == 0) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                            bill.getBillNo(), ResManager.loadKDString("货物运输信息不能为空",
                                    "BillValidaterHelper_4", "imc-sim-service" ,new Object[0]) ));
        }
        if ("E12".equals(bill.getSpecialType())){
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())){
                // Unlike most checks here, E12 failures throw KDBizException instead of returning
                // a failed result, so callers must handle both outcomes.
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "单据：%s的发票类型不支持数电农产品收购发票","BillValidaterHelper_140",
                        "imc-sim-service" ,new Object[0]),bill.getBillNo()));
            }
            List<BillDetailVo> details = bill.getBillDetail();
            for (int i=0;i<details.size();i++){
                String privilegeContent = details.get(i).getPrivilegeContent();
                int privilegeFlag = details.get(i).getPrivilegeFlag();
                String taxRate = details.get(i).getTaxRate();
                // A missing or unparseable tax rate keeps this value of 10, so the zero-rate check
                // below rejects that row instead of failing on the parse.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e){
                    //ignore
                }
                // Every E12 detail must have flag 1, content 免税 and a rate numerically equal to
                // zero. compareTo accepts "0" and "0.00" alike. The row number in the message is
                // 1-based.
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
            // A null collection is passed, so only the bill's own details count. Only rows with
            // line property 2 are counted, and more than one fails.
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
            for (BillDetailVo billDetailVo : billDetailList) {
                String unit = billDetailVo.getUnits();
                int lineProperty = billDetailVo.getLineProperty();
                if (2 == lineProperty && !"辆".equals(unit)){
                    String errorMsg = String.format(ResManager
                            .loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124",
                                    "imc-sim-service" ,new Object[0]),
                            bill.getBillNo());
                    // This MsgException is raised outside the try block below, so it reaches the
                    // caller rather than being turned into a failed result.
                    throw  new MsgException(errorMsg);
                }
            }
        }
        // 行业特殊信息校验
        BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
        String simpleaddress = baseInvoice.getSimpleaddress();
        if (StringUtils.isNotBlank(simpleaddress)) {
            DynamicObject adminDivision;
            // A purely numeric address is treated as an administrative division id. Any other text
            // must match a division name exactly.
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
            // The message names the building-service location for E03 and the real-estate address
            // for every other type.
            if (adminDivision == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                                bill.getBillNo(), String.format(ResManager.loadKDString("%s不正确",
                                        "BillValidaterHelper_5", "imc-sim-service" ,new Object[0]) ,
                                        "E03".equals(bill.getSpecialType())
                                                ? ResManager.loadKDString("建筑服务发生地", "BillValidaterHelper_6", "imc-sim-service" ,new Object[0])
                                                : ResManager.loadKDString("不动产地址", "BillValidaterHelper_7", "imc-sim-service" ,new Object[0])) ));
            }
            // The invoice used for the final check carries the division name. The bill's industry
            // info receives the division id, written only into the info object for its own special
            // type.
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
        // Only a MsgException from the issue-time check becomes a failed result. Outside the issue
        // process this check is skipped.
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
        // Matching rows from both sources are summed, and a null or empty source adds nothing.
        // Example: a collection with one rowtype "2" row plus a list with two line-property-2 rows
        // gives 3.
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

}
