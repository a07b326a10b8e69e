package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillItem;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.RedConfirmOriginalSeqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only the logger and an immutable status set are static fields, so the class keeps no shared
 * mutable state. download, assignRedConfirm and the private methods used by download are instance
 * methods, so a caller creates an instance to run a download; everything else is static.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * 打开列表页
     *
     * @param that        主插件对象
     * @param qFilter     参数过滤
     * @param formId      列表id
     * @param callBackKey 回调key
     * @param customParam 自定义参数
     * @param caption     标题
     */
    public static void openListPage(AbstractFormPlugin that, QFilter qFilter, String formId, String callBackKey,
                                    Map<String, Object> customParam, String caption) {
        // The list opens in lookup mode, so rows picked in it are returned to the calling form
        // rather than opened for editing.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false);
        parameter.setLookUp(true);
        if (qFilter != null) {
            // The extra filter is appended to the list parameter's own filter list, so any filters
            // the list already carries stay in force alongside it.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        // With a blank key no CloseCallBack is registered, and the calling plugin receives nothing
        // when the list closes.
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(that, callBackKey));
        }
        parameter.setCaption(caption);
        // A null map leaves the parameter's custom params as created, rather than replacing them
        // with null.
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        that.getView().showForm(parameter);
    }

    /**
     * @param that    主插件对象
     * @param invoice 被选择发票
     * @Description 红字确认单信息取值发票
     */
    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin that, DynamicObject invoice, String billKey) {
        // Header fields shared by every invoice kind are written first. After that the entity type
        // decides the rest: a vehicle invoice yields one synthetic line from its header, while any
        // other invoice copies its item rows with discount netting and, for a seller applicant,
        // the remaining red-able amounts.
        IDataModel model = that.getView().getModel();
        // 控制策略
        model.setValue("ctrlstrategy", "7");
        model.setValue("issuestatus", "2");
        // 发票类型
        model.setValue("invoicetype", invoice.get("invoicetype"));
        // 原蓝票信息
        model.setValue("originalinvoicecode", invoice.get("invoicecode"));
        model.setValue("originalinvoiceno", invoice.get("invoiceno"));
        model.setValue("originalinvoiceamount", invoice.get("invoiceamount"));
        model.setValue("originaltotaltax", invoice.get("totaltax"));
        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.get("invoicetype"));
        model.setValue("originalEtaxInvoiceNo", invoice.get("alletaxinvoiceno"));
        // A new order number is drawn on every fill. getInvoiceFromRedConfirm looks up the pending
        // red invoice by this order number first, so a bill refilled from another invoice never
        // finds a red invoice made for an earlier fill.
        model.setValue("orderno", UUID.next());
        model.setValue("billno", invoice.get("billno"));

        //机动车情况
        if ("sim_vatinvoice_vehicles".equals(invoice.getDynamicObjectType().getName())) {
            // Only used-car invoices carry their buyer property over; every other vehicle invoice
            // is forced to buyer property "0".
            if (InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
                model.setValue("buyerproperty", invoice.get("buyerproperty"));
            } else {
                model.setValue("buyerproperty", "0");
            }
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            // In this branch address and phone, and bank name and account, are joined with one
            // space. The non-vehicle branch below joins the same pairs with no separator.
            String saleraddr = invoice.get("saleraddress") + " " + invoice.get("salerphone");
            model.setValue("saleraddr", saleraddr);
            String salerbank = invoice.get("salerbankname") + " " + invoice.get("saleraccount");
            model.setValue("salerbank", salerbank);

            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));
            model.setValue("buyeremail", invoice.get("buyeremail"));
            model.setValue("buyerphone", invoice.get("recipientphone"));
            model.setValue("invoicetype", invoice.getString("invoicetype"));
            model.setValue("hsbz", "0");
            // The bill status is looked up for source code "1" through
            // BillHelper.getBillStatusByTableName; the non-vehicle branch uses the same lookup.
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
            String goodsCode = invoice.getString("goodscode");
            // The line name is built from the tax classification's short name: simplename "X" and
            // vehicle type "Y" give "*X*Y". A goods code with no classification aborts the whole
            // fill with a KDBizException, and the model keeps whatever was already set.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (null == taxClassCode) {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到:%s的税收分类编码", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]), goodsCode));

            }
            String simpleName = taxClassCode.getString("simplename");
            String goodsName = "*" + simpleName + "*" + invoice.getString("vehicletype");
            // createNewEntryRow returns the index of the new items row. Calls below that pass this
            // index write the line; calls without an index write header fields.
            int index = that.getView().getModel().createNewEntryRow("items");
            model.setValue("originseq", "1", index);
            model.setValue("goodsname", goodsName, index);
            model.setValue("specification", invoice.getString("vehicleidcode"), index);
            // The single line negates the header totals. For example, amount 1000.00, tax 130.00
            // and total 1130.00 become -1000.00, -130.00 and -1130.00, with quantity -1 and
            // positive unit prices equal to the header amounts, so -1 × 1000.00 matches the line
            // amount.
            model.setValue("amount", invoice.getBigDecimal("invoiceamount").negate(), index);
            model.setValue("tax", invoice.getBigDecimal("totaltax").negate(), index);
            model.setValue("taxamount", invoice.getBigDecimal("totalamount").negate(), index);
            model.setValue("taxrate", new BigDecimal(invoice.getString("taxrate")));
            model.setValue("goodscode", invoice.getString("goodscode"), index);
            model.setValue("rowtype", "0", index);
            model.setValue("num", new BigDecimal("1").negate(), index);
            model.setValue("unitprice", invoice.getBigDecimal("invoiceamount"), index);
            model.setValue("taxunitprice", invoice.getBigDecimal("totalamount"), index);
            // Header totals mirror the single line, so header and line sums agree without a
            // summing loop.
            model.setValue("invoiceamount", invoice.getBigDecimal("invoiceamount").negate());
            model.setValue("totaltax", invoice.getBigDecimal("totaltax").negate());
            model.setValue("totalamount", invoice.getBigDecimal("totalamount").negate());
            // Applicant "2" is the code that getApplyTaxNo and submit resolve to salertaxno. The
            // used-car branch below may switch both values to "1".
            model.setValue("applicant", "2");
            model.setValue("enteridentity", "0");
            //机动车交易发票处理
            if (InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
                //交易企业性质为企业
                if ("07".equals(invoice.getString("usedcarenterprisenature"))) {
                    //销方信息取开票方信息
                    model.setValue("salername", invoice.get("issuename"));
                    model.setValue("salertaxno", invoice.get("issuetaxno"));
                    String saleraddrs = invoice.get("issueaddress") + " " + invoice.get("issuephone");
                    model.setValue("saleraddr", saleraddrs);
                    String salerbanks = invoice.get("issuebankname") + " " + invoice.get("issuebankaccount");
                    model.setValue("salerbank", salerbanks);
                }
                // 自开代开
                if ("1".equals(invoice.getString("issueway"))) {
                    model.setValue("applicant", "1");
                    model.setValue("enteridentity", "1");
                }
            }

        } else {
            // This path serves general invoices, whose item rows are copied below one by one.
            model.setValue("buyerproperty", invoice.get("buyerproperty"));
            String bueyerAddr = invoice.getString("buyeraddr");
            String bueryTel = invoice.getString("buyertelno");
            String buyerBank = invoice.getString("buyerbank");
            String buyerAccount = invoice.getString("buyerbankacc");
            String sellerAddr = invoice.getString("saleraddr");
            String sellerTel = invoice.getString("salertelno");
            String sellerBank = invoice.getString("salerbank");
            String sellerAccount = invoice.getString("salerbankacc");
            // Each pair is joined with no separator, for example "Road 1" and "555" give "Road
            // 1555". Only a null second part is replaced by an empty string.
            model.setValue("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
            model.setValue("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));
            model.setValue("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
            model.setValue("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            // The tax-inclusive flag is copied from the invoice here, whereas the vehicle branch
            // always forces "0".
            model.setValue("hsbz", invoice.get("hsbz"));
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
            // 发票其他信息
            model.setValue("iselepaper", invoice.getString("iselepaper"));
            model.setValue("buyerphone", invoice.getString("buyerphone"));
            model.setValue("buyeremail", invoice.getString("buyeremail"));
            // The invoice's special type is converted to the red bill's code set. Later steps
            // compare this converted code with "E04", "E07", "E09" and "02", not the raw invoice
            // value.
            String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum
                    .getCodeBySpecialType(invoice.getString("specialtype"));
            model.setValue("specialtype", specialType);
            // Real-estate lease and cross-city fields are copied only when the caller's bill key
            // is sim_vatinvoice; other source entities leave them empty.
            if ("sim_vatinvoice".equals(billKey)){
                model.setValue("landtaxno", invoice.get("landtaxno"));
                model.setValue("simpleaddress", invoice.get("simpleaddress"));
                model.setValue("detailaddress", invoice.get("detailaddress"));
                model.setValue("startleasedate", invoice.get("startleasedate"));
                model.setValue("endleasedate", invoice.get("endleasedate"));
                model.setValue("buildingname", invoice.get("buildingname"));
                model.setValue("crosscitysign", invoice.get("crosscitysign"));
                model.setValue("estateid", invoice.get("estateid"));
                model.setValue("areaunit", invoice.get("areaunit"));
                model.setValue("approvedprice", invoice.get("approvedprice"));
                model.setValue("actualturnover", invoice.get("actualturnover"));
                model.setValue("estatecode", invoice.get("estatecode"));
                model.setValue("crosscitytaxverifyno", invoice.get("crosscitytaxverifyno"));
            }
            // These values are the defaults; on the Lqpt channel the drawer may be replaced just
            // below.
            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));

            // 乐企处理开票人
            if (EnterpriseHelper.isLqptChannel(model.getValue("salertaxno").toString())) {
                try {
                    // With no organization id on the invoice the strategy is not consulted at all.
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
                    if (null != orgId) {
                        DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                        if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                            model.setValue("drawer", drawerInfo.getDrawer());
                        }
                    }
                } catch (Exception e) {
                    logger.error("LeQi Set Drawer Error", e);
                }
            }

            // System source is copied unless config CALLBACK_API_RED_BILL equals "2". The same
            // switch makes redconfirmSetSetSystemSource return early during downloads.
            if (!"2".equals(ImcConfigUtil.getValue(CacheKeyEnum.CALLBACK_API_RED_BILL))) {
                model.setValue("systemsource", invoice.getString("systemsource"));
            }

            // 设置销售折扣标签
            boolean saleDiscounts = checkSalesDiscounts(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
            // Applicant is read from the model as it stands before this branch writes it. Any
            // value other than the seller code, null included, selects the buyer path, and that
            // path uses full line amounts instead of remaining ones.
            Object applicant = model.getValue("applicant");
            boolean buyer = !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);
            model.setValue("enteridentity", buyer ? "1" : "0");

            BigDecimal totalAmount = new BigDecimal(0);
            BigDecimal totalTax = new BigDecimal(0);
            BigDecimal totalTaxAmount = new BigDecimal(0);
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            int size = items.size();
            // 原蓝票明细序号是否从0开始
            boolean invoiceStartZero = "sim_vatinvoice".equals(billKey) && checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));

            for (int i = 0; i < size; i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                String rowType = item.getString("rowtype");
                // Type "1" rows are netted into the type "2" row just before them, so they never
                // become lines of their own.
                if ("1".equals(rowType)) {
                    // 被折扣 行 跳过
                    continue;
                }
                BigDecimal unitPrice = item.getBigDecimal("unitprice");
                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                BigDecimal oriNum = item.getBigDecimal("num");
                // The seller path starts from the remaining red-able amount and tax, negated, so
                // earlier red bills are deducted. The buyer path replaces them with the line's
                // full amount and tax.
                BigDecimal tax = item.getBigDecimal("itemremainredtax").negate();
                BigDecimal amount = item.getBigDecimal("itemremainredamount").negate();
                if (buyer) {
                    tax = item.getBigDecimal("tax").negate();
                    amount = item.getBigDecimal("amount").negate();
                }

                // A type "2" row followed by a type "1" row is netted by absolute values. For
                // example, amount 1000 with a discount row of -100 gives amountT = 1000 - 100 =
                // 900, and the buyer path then uses -900. The seller path keeps its remaining
                // amount and only takes the recomputed prices.
                if ("2".equals(rowType) && i + 1 < size) {
                    DynamicObject disItem = (DynamicObject) items.get(i + 1);
                    if ("1".equals(disItem.getString("rowtype"))) {
                        // 被折扣的行
                        BigDecimal amountT = item.getBigDecimal("amount").abs().subtract(disItem.getBigDecimal("amount").abs());
                        BigDecimal taxAmountT = item.getBigDecimal("taxamount").abs().subtract(disItem.getBigDecimal("taxamount").abs());
                        if (buyer) {
                            amount = amountT.negate();
                            tax = item.getBigDecimal("tax").abs().subtract(disItem.getBigDecimal("tax").abs()).negate();
                        }

                        // Both prices come from the netted amounts and the original quantity
                        // through PriceHelper.calcPriceOrNum, so they reflect the price after the
                        // discount.
                        unitPrice = PriceHelper.calcPriceOrNum(amountT,
                                oriNum, Boolean.TRUE);
                        taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmountT,
                                oriNum, Boolean.TRUE);
                    }

                }

                // A line whose negated amount plus tax is zero is not added. For example, a seller
                // line whose remaining amount and remaining tax are both 0 is left out, and it
                // also adds nothing to the totals.
                BigDecimal taxAmount = amount.add(tax);
                if (MathUtils.isZero(taxAmount)) {
                    continue;
                }
                // 当申请人是销方时，取原发票明细的剩余可红冲数量
                BigDecimal num = buyer ? item.getBigDecimal("num") : item.getBigDecimal("itemremainrednum");
                if (MathUtils.isNullOrZero(num)) {
                    num = item.getBigDecimal("num");
                }

                // Only a non-zero quantity is negated and can trigger the sales-discount price. A
                // quantity still zero or null after the fallback is written as is, and the prices
                // keep their earlier values.
                if (MathUtils.isNotZero(num)) {
                    num = num.negate();
                    // 销售折扣逻辑
                    if (saleDiscounts) {
                        // An empty result from calculateRedPrice keeps the prices computed above.
                        // Otherwise the tax-inclusive price is price × rate + price, for example
                        // 100 at rate 0.13 gives 113.
                        String redUnitPrice = InvoiceUtils.calculateRedPrice(item, invoice);
                        if (StringUtils.isNotEmpty(redUnitPrice)) {
                            unitPrice = new BigDecimal(redUnitPrice);
                            taxUnitPrice = unitPrice.multiply(item.getBigDecimal("taxrate")).add(unitPrice);
                        }
                    }
                }

                int index = that.getView().getModel().createNewEntryRow("items");

                // When the blue invoice numbers its lines from 0, originseq is shifted by one (seq
                // 0 becomes 1) so red lines always refer to blue lines counted from 1.
                model.setValue("originseq", invoiceStartZero ? item.getInt("seq") + 1 : item.getInt("seq"), index);
                model.setValue("goodsname", item.get("goodsname"), index);
                model.setValue("specification", item.get("specification"), index);
                model.setValue("unit", item.get("unit"), index);
                model.setValue("num", num, index);
                model.setValue("unitprice", unitPrice, index);
                model.setValue("taxunitprice", taxUnitPrice, index);
                model.setValue("amount", amount, index);
                model.setValue("tax", tax, index);
                model.setValue("taxamount", taxAmount, index);
                model.setValue("taxrate", item.get("taxrate"), index);
                model.setValue("goodscode", item.get("goodscode"), index);
                model.setValue("rowtype", "0", index);
                model.setValue("billsourceid", item.get("billsourceid"), index);
                // The blue line's id is kept so later steps can tie this red line back to the
                // exact blue line.
                model.setValue("originalinvoiceitemid", item.get("id"), index);

                model.setValue("taxpremark", item.get("taxpremark"), index);
                model.setValue("zzstsgl", item.get("zzstsgl"), index);
                // These running totals reach the header only on the seller path; the buyer path
                // replaces them right after the loop.
                totalAmount = totalAmount.add(amount);
                totalTax = totalTax.add(tax);
                totalTaxAmount = totalTaxAmount.add(taxAmount);
            }
            // 如果申请人是购方，直接取原蓝票总金额
            if (buyer) {
                totalAmount = invoice.getBigDecimal("invoiceamount").negate();
                totalTax = invoice.getBigDecimal("totaltax").negate();
                totalTaxAmount = invoice.getBigDecimal("totalamount").negate();
            }
            model.setValue("invoiceamount", totalAmount);
            model.setValue("totaltax", totalTax);
            model.setValue("totalamount", totalTaxAmount);

            // Freight, traveler and vehicle-vessel entries are copied only for their matching
            // converted special types E04, E09 and E07.
            if (StringUtils.equals(specialType, "E04")) {
                DynamicObjectCollection freights = invoice.getDynamicObjectCollection("freights");
                setFreightsForView(that, model, freights);
            }
            if (StringUtils.equals(specialType, "E09")) {
                DynamicObjectCollection travelerCollection = invoice.getDynamicObjectCollection("travelers");
                setTravelersForView(that, model, travelerCollection);
            }
            if (StringUtils.equals(specialType, "E07")) {
                DynamicObjectCollection vesselVehicheCollection = invoice.getDynamicObjectCollection("vehichevesselships");
                setVesselVehicheShipForView(that, model, vesselVehicheCollection);
            }

            // Normal and special originals map to the all-electronic normal and special types. Any
            // other type keeps the invoice type copied at the start of the method.
            String invoiceType = (String) invoice.get("invoicetype");
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
            // 设置申请人和经办人信息
            if ("02".equals(specialType)) {
                model.setValue("applicant", "1");// 1-购方（不抵扣）
                model.setValue("enteridentity", "1");
            }
        }

    }

    /**
     * Adds one travelers row per source row, writing between beginInit and endInit, then calls
     * updateView so the entry is redrawn. A null or empty collection leaves the form untouched.
     */
    private static void setTravelersForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection travelerCollection) {
        if (null != travelerCollection && !travelerCollection.isEmpty()) {
            that.getView().getModel().beginInit();
            travelerCollection.forEach(travelerObject -> {
                int index = that.getView().getModel().createNewEntryRow("travelers");
                model.setValue("traveler", travelerObject.get("traveler"), index);
                model.setValue("travelercardtype", travelerObject.get("travelercardtype"), index);
                model.setValue("travelercardno", travelerObject.get("travelercardno"), index);
                model.setValue("traveldate", travelerObject.get("traveldate"), index);
                model.setValue("travelerstartplace", travelerObject.get("travelerstartplace"), index);
                model.setValue("travelerendplace", travelerObject.get("travelerendplace"), index);
                model.setValue("travelertransporttype", travelerObject.get("travelertransporttype"), index);
                model.setValue("travelerseatclass", travelerObject.get("travelerseatclass"), index);

            });
            that.getView().getModel().endInit();
            that.getView().updateView("travelers");
        }
    }

    /**
     * Works like the traveler copy, for the vehichevesselships entry, with the same init
     * bracketing and redraw.
     */
    private static void setVesselVehicheShipForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection vesselVehicheCollection) {
        if (null != vesselVehicheCollection && !vesselVehicheCollection.isEmpty()) {
            that.getView().getModel().beginInit();
            vesselVehicheCollection.forEach(vesselShipObject -> {
                int index = that.getView().getModel().createNewEntryRow("vehichevesselships");
                model.setValue("policyno", vesselShipObject.get("policyno"), index);
                model.setValue("vehiclecode", vesselShipObject.get("vehiclecode"), index);
                model.setValue("periodstartdate", vesselShipObject.get("periodstartdate"), index);
                model.setValue("periodenddate", vesselShipObject.get("periodenddate"), index);
                model.setValue("perioddate", vesselShipObject.get("perioddate"), index);
                model.setValue("shipsno", vesselShipObject.get("shipsno"), index);
                model.setValue("vehiclelateamount", vesselShipObject.get("vehiclelateamount"), index);
                model.setValue("vehiclevesselamount", vesselShipObject.get("vehiclevesselamount"), index);
                model.setValue("vehicletotalamount", vesselShipObject.get("vehicletotalamount"), index);

            });
            that.getView().getModel().endInit();
            that.getView().updateView("vehichevesselships");
        }
    }

    /**
     * Adds one freights row per source row. Unlike the traveler and vessel copies, it does not
     * wrap the writes in beginInit/endInit and does not call updateView.
     */
    private static void setFreightsForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection freights) {
        if (null != freights && !freights.isEmpty()) {
            freights.forEach(freightObj -> {
                int index = that.getView().getModel().createNewEntryRow("freights");
                model.setValue("transporttype", freightObj.get("transporttype"), index);
                model.setValue("licenseplate", freightObj.get("licenseplate"), index);
                model.setValue("startplace", freightObj.get("startplace"), index);
                model.setValue("endplace", freightObj.get("endplace"), index);
                model.setValue("transportgoods", freightObj.get("transportgoods"), index);

            });
        }
    }

    /**
     * @param redConfirmBill 红字确认单
     * @Description 根据红字确认单生成待开红字发票
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirmBill) {
        // The lock key is seller tax number plus bill number, for example "T1" and "N9" give
        // "T1N9". Two bills with the same number but different sellers do not block each other.
        String redConfirmNumber = redConfirmBill.getString("number");
        String sellerTaxNo = redConfirmBill.getString("salertaxno");
        String lockKey = sellerTaxNo + redConfirmNumber;

        // try-with-resources releases the lock on every exit, early returns and exceptions
        // included. If tryLock(20) fails, another issue of the same bill holds it and the caller
        // gets a retry message.
        try (DLock dLock = DLock.create(lockKey)) {
            if (!dLock.tryLock(20)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s在开票中，请稍后重试", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }

            //控制应该开两次票的时候会过来两次
            if (StringUtils.isNotBlank(CacheHelper.get("issueRedConfirmCache" + lockKey))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s在开票中，请稍后重试", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            CacheHelper.put("issueRedConfirmCache" + lockKey, lockKey, 20);
            DynamicObject wait;
            //机动车发票
            if (InvoiceUtils.isVehicleInvoice(redConfirmBill.getString("invoicetype"))
                    || InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype"))) {
                wait = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                        new QFilter("infocode", "=", redConfirmBill.getString("number")).toArray());

                if (wait != null) {
                    return wait;
                }
                // The blue vehicle invoice is found by original number, plus code when the bill
                // has one, and copied whole. Numbering is then cleared, the copy is marked red and
                // underway, and its three totals are negated.
                wait = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
                QFilter qFilter = new QFilter("invoiceno", "=", redConfirmBill.getString("originalinvoiceno"));
                if (StringUtils.isNotEmpty(redConfirmBill.getString("originalinvoicecode"))) {
                    qFilter.and("invoicecode", "=", redConfirmBill.getString("originalinvoicecode"));
                }
                DynamicObject blueVehicleInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
                DynamicObjectUtil.copyDynamicObject(blueVehicleInvoice, wait);
                // The order number gets a "vehicle_" prefix and a random UUID, so it never equals
                // the bill's own order number.
                wait.set("orderno", "vehicle_" + UUID.randomUUID());
                wait.set("originalinvoicecode", blueVehicleInvoice.getString("invoicecode"));
                wait.set("originalinvoiceno", blueVehicleInvoice.getString("invoiceno"));
                wait.set("originalissuetime", blueVehicleInvoice.get("issuetime"));
                wait.set("infocode", redConfirmBill.getString("number"));
                wait.set("invoicecode", "");
                wait.set("invoiceno", "");
                wait.set("createtime", new Date());
                wait.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
                wait.set("issuestatus", IssueStatusEnum.underway.getCode());
                wait.set("invoicestatus", "");
                wait.set("invaliddate", "");
                wait.set("invalider", "");
                // The organization comes from the bill's create org, not from the blue invoice
                // that was copied.
                wait.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
                wait.set("billsource", "2");
                wait.set("totalamount", blueVehicleInvoice.getBigDecimal("totalamount").negate());
                wait.set("invoiceamount", blueVehicleInvoice.getBigDecimal("invoiceamount").negate());
                wait.set("totaltax", blueVehicleInvoice.getBigDecimal("totaltax").negate());
                // The vehicle path saves and returns here. It skips the status checks and rebuild
                // that general invoices go through below.
                ImcSaveServiceHelper.save(wait);
                return wait;
            } else {
                // General invoices look for an existing red invoice by order number first, then by
                // organization, upload time and gov uuid or bill number.
                wait = getInvoiceFromRedConfirm(redConfirmBill);
            }

            if (wait != null) {
                // The lookup selects no named fields, so the full invoice is reloaded by primary
                // key before its status and number are read.
                wait = BusinessDataServiceHelper.loadSingle(wait.getPkValue(), "sim_vatinvoice");
                logger.info(String.format("redConfirmBillNo:%s,govuuid:%s,orderNo:%s", redConfirmBill.getString("number"),
                        redConfirmBill.getString("govuuid"), wait.getString("orderno")));
                String issueStatus = wait.getString("issuestatus");
                // Only status none or failed may continue. Any other status, for example underway,
                // aborts with the status name in the message.
                if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票状态为%s，不允许提交开票", "RedConfirmBillHelper_0", "imc-sim-service", new Object[0]), IssueStatusEnum.getName(issueStatus)));
                }
                // A red invoice that already has a number is returned as it is. One without a
                // number is deleted and rebuilt from the current bill data.
                if (StringUtils.isNotBlank(wait.getString("invoiceno"))) {
                    return wait;
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), new Object[]{wait.getPkValue()});
            }

            wait = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // The new red invoice starts as a copy of the bill's fields and entries, then the
            // steps below adjust it field by field.
            DynamicObjectUtil.copyDynamicObject(redConfirmBill, wait, false, true, true);

            //获取关联蓝票的卡类型并放到红票上
            QFilter qFilter = new QFilter("invoiceno", "=", wait.getString("originalinvoiceno"));
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "cardtype", qFilter.toArray());
            if (blueInvoice != null) {
                wait.set("cardtype", blueInvoice.get("cardtype"));
            }
            // Issue time and merge label are cleared and status set to none, so the new invoice
            // enters the issue flow like any unissued one.
            wait.set("issuetime", null);
            wait.set("mergelable", "");
            wait.set("issuestatus", IssueStatusEnum.none.getCode());
            DynamicObjectCollection items = wait.getDynamicObjectCollection("items");
            // Line seq is renumbered from 0 in list order, whatever seq the bill rows carried.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                item.set("seq", i);

                ZeroTaxMarkUtil.handlerZeroTaxMark(item);

                // For names such as "*X*Y", the regex match from
                // SimpleGoodsNameUtil.REGEX_GOODS_NAME, the whole matched text, becomes
                // simplegoodsname. Names without a leading "*" keep that field as copied.
                if (item.getString("goodsname").startsWith("*")) {
                    Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(item.getString("goodsname"));
                    if (matcher.find()) {
                        item.set("simplegoodsname", matcher.group());
                    }
                }
            }
            // Contrast status "10" is set only for bills of source "10"; every other source gets
            // an empty value.
            wait.set("contraststatus", "10".equals(redConfirmBill.getString("source")) ? "10" : "");
            wait.set("infocode", redConfirmBill.getString("number"));
            wait.set("createtime", new Date());
            String source = redConfirmBill.getString("source");
            // Buyer type is "4" for sources "5" and "10" and "0" for all others.
            wait.set("buyertype", !"5".equals(source) && !"10".equals(source) ? "0" : "4");
            wait.set("issuesource", "");
            wait.set("issuetype", IssueTypeEnum.red.getValue());
            wait.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
            // This may replace the organization just set with that of the matching bill or
            // original bill, depending on the source.
            updateRedInvoiceOrg(redConfirmBill, wait);
            wait.set("taxedtype", TaxedTypeEnum.normal.getValue());
            wait.set("inventorymark", "0");
            wait.set("issuewritebackstatus", "0");
            wait.set("abolishwritebackstatus", "2");
            String interfaceCode = redConfirmBill.getString("interfacecode");
            // API对接
            if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode().equals(interfaceCode)) {
                wait.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            }
            // The current user id must be numeric here, because Long.parseLong throws on anything
            // else.
            wait.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            wait.set("invoiceno", "");
            // The invoice is returned without saving, unlike the vehicle path, so the caller must
            // persist it.
            IssueInvoiceService.reverseBuyerSellerByPurchase(wait);
            return wait;
        }
    }

    /**
     * Source "10" follows sim_match_inv_relation to the match bill's org. Source "5" follows
     * sim_bill_inv_relation to the original bill, trying the archive entity when the live one is
     * gone. A missing link at any step keeps the org taken from create org.
     */
    private static void updateRedInvoiceOrg(DynamicObject redConfirmBill, DynamicObject wait) {
        if ("10".equals(redConfirmBill.getString("source"))) {
            DynamicObject relation = QueryServiceHelper.queryOne("sim_match_inv_relation", "sbillid", new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            if (relation == null) {
                return;
            }
            DynamicObject matchBill = QueryServiceHelper.queryOne("sim_match_bill", "org.id", new QFilter("id", "=", relation.get("sbillid")).toArray());
            if (matchBill == null) {
                return;
            }
            wait.set("orgid", matchBill.get("org.id"));
            return;
        }
        if ("5".equals(redConfirmBill.getString("source"))) {
            //查询红字确认单的源单，取原始单据的组织
            DynamicObject relation = QueryServiceHelper.queryOne("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            if (relation == null) {
                return;
            }
            Object billId = relation.get("sbillid");
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "orgid.id", new QFilter("id", "=", billId).toArray());
            if (bill == null) {
                String tEntityKey = BillArchiveHelper.getArchiveEnetity("sim_original_bill");
                if (StringUtils.isNotBlank(tEntityKey)) {
                    bill = QueryServiceHelper.queryOne(tEntityKey, "orgid.id", new QFilter("id", "=", billId).toArray());
                }
            }
            if (bill == null) {
                return;
            }
            wait.set("orgid", bill.get("orgid.id"));
            logger.info("updateRedInvoiceOrg 红票设置为开票申请单组织");
        }
    }

    /**
     * @param redConfirmBill 红字确认单
     * @Description 获取发票申请方税号，申请方为销方，则税号为销方税号，否则为购方税号
     */
    public static String getApplyTaxNo(DynamicObject redConfirmBill) {
        // Only applicant "2" yields the seller tax number; any other value, null included, yields
        // the buyer's. Unlike submit, this method does not look at special type "02".
        String taxNo;
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
        } else {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    /**
     * @param redConfirm 红字确认单
     * @Description 查询红冲的红字发票
     */

    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        // An exact order-number match wins. Otherwise the search is limited to organizations under
        // the seller tax number, created no earlier than one hour before the upload date (upload
        // 10:30 gives 09:30 or later). It matches on gov uuid when the bill has one, else on
        // infocode equal to the bill number.
        String orderNo = redConfirm.getString("orderno");
        DynamicObject wait = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                new QFilter("orderno", "=", orderNo).toArray());
        if (wait != null) {
            return wait;
        }
        OrgHelper orgHelper = new OrgHelper();
        QFilter orgFilter = new QFilter("orgid", "in", orgHelper.getOrgIdsByTaxNo(redConfirm.getString("salertaxno")));
        Date uploadDate = redConfirm.getDate("uploaddate");
        if (uploadDate != null) {
            orgFilter.and("createtime", ">=", DateUtils.addHour(redConfirm.getDate("uploaddate"), -1));
        }
        String govUuid = redConfirm.getString("govuuid");
        if (StringUtils.isNotBlank(govUuid)) {
            orgFilter.and("govuuid", "=", govUuid);
        } else {
            orgFilter.and("infocode", "=", redConfirm.getString("number"));
        }

        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", orgFilter.toArray());
    }

    /**
     * @param redConfirm  红字确认单
     * @param description 失败描述
     * @Description 失败原因设置
     */
    public static void setFailReason(DynamicObject redConfirm, String description) {
        // A null or empty description is stored as empty. Longer text keeps its first 80
        // characters, for example a 95-character message keeps characters 0 to 79.
        String failReason = StringUtils.defaultIfEmpty(description, "");
        // 失败原因最多保留80个字符
        redConfirm.set("failreason", failReason.length() > 80 ? failReason.substring(0, 80) : failReason);
    }

    /**
     * When a download moves a bill into one of these confirm statuses from a different one, the
     * bill id is queued for the afterconfimstatusupdate operation.
     */
    private static final ImmutableSet<String> validConfirmStatus =
            new ImmutableSet.Builder<String>()
                    .add("05", "06", "07", "08", "09", "10")
                    .build();

    /**
     * 从蓝票生成红字确认单
     *
     * @param billNo      业务单据编号
     * @param orderNo     流水号
     * @param redReason   红冲原因
     * @param invoice     蓝票
     * @param account     账号
     * @return 红字确认单
     */
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject invoice, String account) {
        // All three checks throw MsgException with the NON_INV_CODE_NUM error code. A missing
        // invoice, an abnormal status or an amount of zero or less stops the build before anything
        // is created.
        if (invoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("原发票不存在", "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        }

        if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("发票状态非正常，无法申请红字确认单", "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        }
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("发票金额小于等于0，无法申请红字确认单", "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }
        // The whole blue invoice is copied first; remark, issue time and items are then cleared,
        // and the lines are rebuilt in the loop below.
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(invoice, redConfirm);
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        // 清除明细
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();

        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");

        // One query finds whether the blue invoice numbers its lines from 0; originseq below then
        // adds one when it does.
        boolean invoiceStartZero = checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));

        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
            String rowType = invoiceItem.getString("rowtype");

            // 折扣后金额为0的不复制
            if ("2".equals(rowType)) {
                DynamicObject discountItem = (DynamicObject) invoiceItems.get(i + 1);
                if (discountItem.getBigDecimal("amount")
                        .add(invoiceItem.getBigDecimal("amount"))
                        .compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            // 被折扣也不复制
            if ("1".equals(rowType)) {
                continue;
            }
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item);
            // Seq uses the position in the blue list plus one, so dropped lines leave gaps, for
            // example 1 and 3 when the second line is skipped.
            item.set("seq", i + 1);
            item.set("originalinvoiceitemid", invoiceItem.get("id"));
            item.set("originseq", invoiceStartZero ? invoiceItem.getInt("seq") + 1 : invoiceItem.getInt("seq"));
            // Quantity and all amounts are negated, so a blue line of 2 × 500 becomes -2 with
            // amount -1000.
            item.set("num", item.getBigDecimal("num").negate());
            // 更改为负数
            item.set("amount", item.getBigDecimal("amount").negate());
            item.set("tax", item.getBigDecimal("tax").negate());
            item.set("taxamount", item.getBigDecimal("taxamount").negate());

            // 红冲原因为04时只传金额
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
            // 如果被折扣，则红冲折扣后的金额数据
            if ("2".equals(rowType)) {
                item.set("rowtype", "0");
                // 取被折扣的一行
                DynamicObject nextItem = (DynamicObject) invoiceItems.get(i + 1);

                item.set("amount", item.getBigDecimal("amount").subtract(nextItem.getBigDecimal("amount")));
                item.set("tax", item.getBigDecimal("tax").subtract(nextItem.getBigDecimal("tax")));
                item.set("taxamount", item.getBigDecimal("taxamount").subtract(nextItem.getBigDecimal("taxamount")));
                if (MathUtils.isNullOrZero(item.getBigDecimal("num"))) {
                    continue;
                }
                item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num"), true));
                item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), item.getBigDecimal("num"), true));
            }
        }

        // Header totals are the copied blue totals negated, whatever lines were dropped or netted.
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());

        // All three organization fields take the blue invoice's org id.
        redConfirm.set("org", invoice.get("orgid"));
        redConfirm.set("useorg", invoice.get("orgid"));
        redConfirm.set("createorg", invoice.get("orgid"));
        // 控制策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        // 原蓝票信息
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", invoice.get("issuetime"));
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", invoice.get("totaltax"));
        // The bill's invoice type is the all-electronic type mapped from the blue type, while the
        // blue type itself is kept in originalinvoicetype.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }
        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }

        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum
                .getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        // 无需变更平台来源
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // 设置申请人
        if ("02".equals(specialType)) {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
        redConfirm.set("redreason", redReason);
        // Source "4" is set before the status lookup because the status is chosen by source.
        redConfirm.set("source", "4");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // 地址+电话
        if (null != invoice.getString("buyertelno")) {
            redConfirm.set("buyeraddr", invoice.getString("buyeraddr") + invoice.getString("buyertelno"));
        }
        setBuyerAndSalerInfo(redConfirm, invoice);
        return redConfirm;
    }

    /**
     * @param bill           单据信息
     * @param orderNo        流水号
     * @param blueInvoiceObj 原蓝票
     * @param isPartRed      是否为部分红冲
     * @param issueInvoice   为false时提交红字确认单
     * @Description 接口生成红字确认单
     */
    public static DynamicObject createRedConfirmByBlue(BillVo bill, String orderNo, DynamicObject blueInvoiceObj
            , Boolean isPartRed, Boolean issueInvoice) {
        // Nothing is validated or saved without a blue invoice.
        if (null == blueInvoiceObj) {
            String msg = ResManager.loadKDString("未查询到原蓝票信息", "RedConfirmBillHelper_16", "imc-sim-service", new Object[0]);
            throw new MsgException(ErrorType.FAIL.getCode(), msg);
        }
        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        // The map stays empty for full red; only the partial path fills it.
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(billDetailVos.size());
        // This hint is appended to mismatch messages unless cleared below.
        String errMsg = ResManager.loadKDString("请先生成红字确认单，再将红字确认单编号关联填写到开票申请单再下推开票。"
                , "RedConfirmBillHelper_9", "imc-sim-service", new Object[0]);

        // Full red requires |bill total| to equal the blue amount, so a bill of -1000 matches a
        // blue invoice of 1000. When the blue amount is smaller (800 against 1000) the hint is
        // dropped; when it is larger (1200) the hint is kept.
        if (!isPartRed) {
            // 全额红票:单据金额、税额与原蓝票合计的金额、税额都应相等
            if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) != 0) {
                errMsg = blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) < 0
                        ? ""
                        : errMsg;

                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票金额不一致，" +
                                        "单据金额[%1$s]，原蓝票金额[%2$s]。%3$s",
                                "RedConfirmBillHelper_10", "imc-sim-service", new Object[0]),
                                bill.getTotalAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP),
                                errMsg));
            }
            // The tax check follows the same rule, comparing |bill tax| with the blue invoice's
            // total tax.
            if (blueInvoiceObj.getBigDecimal("totaltax").compareTo(bill.getTotalTaxAmount().abs()) != 0) {
                errMsg = blueInvoiceObj.getBigDecimal("totaltax").compareTo(bill.getTotalTaxAmount().abs()) < 0
                        ? ""
                        : errMsg;

                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票税额不一致，" +
                                        "单据税额[%1$s]，原蓝票税额[%2$s]。%3$s",
                                "RedConfirmBillHelper_11", "imc-sim-service", new Object[0]),
                                bill.getTotalTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP),
                                errMsg));

            }
        } else {
            // 部分红票 : 每个明细行信息的红冲金额及税额不能大于原蓝票明细行金额
            invoiceDetailSeqMap = getInvoiceDetailSeqMap(blueInvoiceObj);
            // Each detail must name a blue line from 1 upward that exists in the 1-based map. Its
            // |amount| and |tax amount| may not exceed that line's amount and taxamount, so 600
            // against a blue line of 500 is rejected.
            for (BillDetailVo billDetailVo : billDetailVos) {
                Integer originalSeq = billDetailVo.getOriginalSeq();
                if (null == originalSeq || originalSeq < 1) {
                    throw new MsgException(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("原蓝票明细行序号从1开始",
                                    "RedConfirmBillHelper_13", "imc-sim-service", new Object[0]));
                }
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (null == invoiceItem) {
                    throw new MsgException(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("原蓝票不存在序号为[%s]的明细行",
                                    "RedConfirmBillHelper_14", "imc-sim-service", new Object[]{originalSeq}));
                }
                if (billDetailVo.getAmount().abs().compareTo(invoiceItem.getBigDecimal("amount")) > 0
                        || billDetailVo.getTaxAmount().abs().compareTo(invoiceItem.getBigDecimal("taxamount")) > 0) {
                    throw new MsgException(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("明细行[%s]的红冲金额大于原蓝票明细行金额",
                                    "RedConfirmBillHelper_15", "imc-sim-service", new Object[]{originalSeq}));
                }
            }
        }

        // 红冲原因校验
        if (StringUtils.isBlank(bill.getRedReason())) {
            bill.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }

        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(
                (item) -> item.getBillCode().equals(bill.getRedReason()))) {
            throw new MsgException(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("红冲原因填写错误", "RedConfirmBillHelper_12", "imc-sim-service", new Object[0]));
        }

        logger.info(String.format("红冲原因为：%s", bill.getRedReason()));

        DynamicObject redConfirmObj;

        // Partial red builds lines from the request details and the seq map. Full red copies the
        // blue lines after converting the bill code to a red-reason code.
        if (isPartRed) {
            // 部分红票按单据明细生成
            redConfirmObj = formatBillVoConfirm(bill, orderNo, blueInvoiceObj, invoiceDetailSeqMap);
        } else {
            redConfirmObj = formatRedConfirm(bill.getBillNo(), orderNo,
                    RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason()), blueInvoiceObj,
                    bill.getAccount());
        }

        // 获取原始单据，写入红票邮箱
        DynamicObject relationInfo = BusinessDataServiceHelper.loadSingle("sim_bill_inv_relation",
                "sbillid", new QFilter("tbillid", "=", blueInvoiceObj.getPkValue()).toArray());
        // The buyer's red email comes from the original bill linked to the blue invoice, when such
        // a link exists.
        if (relationInfo != null) {
            DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                    "buyerredemail", new QFilter("id", "=", relationInfo.get("sbillid")).toArray());
            if (originalBill != null) {
                redConfirmObj.set("buyerredemail", originalBill.getString("buyerredemail"));
            }
        }

        // This checks the blue invoice's raw special type, separate from the converted code the
        // builders test, and can force the buyer (not deducted) applicant.
        if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02.getValue().equals(blueInvoiceObj.getString("specialtype"))){
            redConfirmObj.set("applicant",RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }

        // Saving through the "save" operation runs its validations. A failure throws, so nothing
        // is submitted.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "sim_red_confirm_bill", new DynamicObject[]{redConfirmObj}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        
        // submit returns null on success. A non-null result deletes the just-saved bill and throws
        // with submit's error code, so a failed submission leaves no saved bill behind.
        if (!issueInvoice) {
            ApiResult submitResult = submit(redConfirmObj);
            if (submitResult != null) {
                // 提交失败，删除该红字确认单
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"),
                        new Object[]{redConfirmObj.getPkValue()});
                logger.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(submitResult)));
                throw new MsgException(submitResult.getErrorCode(),
                        String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s", "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]),
                                submitResult.getMessage()));
            }
        }
        return redConfirmObj;
    }

    /**
     * Keys are 1-based whatever the stored numbering. Stored seqs 0, 1 and 2 become keys 1, 2 and
     * 3, while 1, 2 and 3 stay as they are.
     */
    public static Map<Integer, DynamicObject> getInvoiceDetailSeqMap(DynamicObject blueInvoiceObj) {
        DynamicObjectCollection invoiceItems = blueInvoiceObj.getDynamicObjectCollection("items");
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(invoiceItems.size());
        QFilter qFilter = new QFilter("id", "=", blueInvoiceObj.getLong("id"));
        qFilter.and("items.seq", "=", 0);
        // One exists-query on items.seq = 0 decides the shift for all lines at once.
        boolean invoiceStartZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
        for (DynamicObject invoiceItem : invoiceItems) {
            // 明细序号从0开始时加1
            if (invoiceStartZero) {
                invoiceDetailSeqMap.put(invoiceItem.getInt("seq") + 1, invoiceItem);
            } else {
                invoiceDetailSeqMap.put(invoiceItem.getInt("seq"), invoiceItem);
            }
        }
        return invoiceDetailSeqMap;
    }

    /**
     * An empty list runs nothing. Failures of the operation are logged and not rethrown, so the
     * download that called this still completes.
     */
    private void invokeConfirmBillStatusUpdate(List<Long> confirmStatusUpdateConfirmList) {
        try {
            if (confirmStatusUpdateConfirmList.size() > 0){
                OperationServiceHelper.executeOperate("afterconfimstatusupdate", "sim_vatinvoice", confirmStatusUpdateConfirmList.toArray(), null);
            }
        } catch (Exception e) {
            logger.error("afterconfimstatusupdateFail:" + e.getMessage(), e);
        }
    }

    /**
     * The seller values are copied into the buyer fields before the seller fields are overwritten
     * with the bill's buyer; reversing the order would lose the seller.
     */
    private static void reverseBuyer(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {
        request.setGmfmc(request.getXsfmc());
        request.setGmfnsrsbh(request.getXsfnsrsbh());

        request.setXsfmc(redConfirmBill.getString("buyername"));
        request.setXsfnsrsbh(redConfirmBill.getString("buyertaxno"));
    }

    /**
     * 构建红字确认单主信息
     * @param request
     * @param datum
     * @param org
     * @return
     */
    private DynamicObject buildRedConfirmMainData(AllEleRedConfirmDownLoadRequestDTO request, AllEleRedConfirmDownLoadResponseDTO datum, DynamicObject org) {
        // The identity is set on the downloaded data before it is copied into the bill, so the
        // copy carries the saler code for identity "0" and buyer (not deducted) otherwise.
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        if ("0".equals(request.getIdentity())) {// 0 代表自己为销方
            datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
        } else {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        DynamicObjectUtil.bean2DynamicObject(datum, redConfirm);
        // Dates are parsed only when present, so blank strings leave the fields empty.
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        // 控制策略
        redConfirm.set("ctrlstrategy", "7");
        // A bill with no red invoice number gets issue status "2", one with a number "0" plus
        // issue time. An auto-business download then clears the number when we are the seller, or
        // when we are the buyer and both enterprises exist locally.
        String invoiceNo = redConfirm.getString("invoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            redConfirm.set("issuestatus", "2");
        } else {
            redConfirm.set("issuestatus", "0");
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
            // 自动业务下载时：自己是销方则清空红字发票信息
            // 自己是购方且购销双方企业都存在时也清空红字发票信息
            if (request.isFromAutoBusiness()) {
                if ("0".equals(request.getIdentity())) {
                    redConfirm.set("issuestatus", "2");
                    redConfirm.set("invoiceno", null);
                    redConfirm.set("issuetime", null);
                    datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
                } else {
                    boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
                    if (isBothExist) {
                        redConfirm.set("issuestatus", "2");
                        redConfirm.set("invoiceno", null);
                        redConfirm.set("issuetime", null);
                    }
                }
            }
        }
        // The seller tax number is set explicitly from the downloaded data, whatever the bean copy
        // put there.
        redConfirm.set("salertaxno", datum.getSalerTaxNo());
        // Downloaded bills count as uploaded, source "2" and enabled.
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("source", "2");
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // 乐企处理开票人
        if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
            try {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
                if (0L != orgId) {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                    if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        redConfirm.set("drawer", drawerInfo.getDrawer());
                    }
                }
            } catch (Exception e) {
                logger.error("LeQi Set Drawer Error", e);
            }
        }
        redConfirm.set("org", org);
        redConfirm.set("createorg", org);
        redConfirm.set("useorg", org);
        // The original type is converted from its base code. Special or all-electronic special
        // originals make the bill all-electronic special; anything else makes it all-electronic
        // normal.
        String originalInvoiceType = InvoiceType.getInvoiceTypeCodeByBaseCode(redConfirm.getString("originalinvoicetype"));
        redConfirm.set("originalinvoicetype", originalInvoiceType);

        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType) || InvoiceUtils.isAllESpecialInvoice(originalInvoiceType)) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        // Each downloaded bill gets its own new order number for later red invoice lookups.
        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");
        // 下载的是不含税金额
        redConfirm.set("totalamount", redConfirm.getBigDecimal("invoiceamount").add(redConfirm.getBigDecimal("totaltax")));
        String billStatus = BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "2");
        redConfirm.set("status", billStatus);
        if ("Y".equals(datum.getGoodsNameIsSame())) {
            redConfirm.set("goodsnamesame", "Y");
        } else {
            redConfirm.set("goodsnamesame", "N");
        }
        // 查询原蓝票，回填系统来源及购销方信息
        String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
        String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
        // A blue invoice is looked up only when the original number is present. Its system source
        // may be copied over, and on the Lqpt channel its party fields replace the downloaded
        // ones.
        if (!StringUtils.isBlank(originalInvoiceNo)) {
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "buyertaxno", "buyername", "salertaxno", "salername", "buyeraddr",
                            "buyertelno", "buyerbank", "buyerbankacc", "saleraddr", "salertelno", "salerbank", "salerbankacc"),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            redconfirmSetSetSystemSource(redConfirm, blueInvoice);
            // 自开、代开表头对齐购销方信息
            if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
                setBuyerAndSalerInfo(redConfirm, blueInvoice);
            }
        }
        // Downloaded lines refer to blue lines by originseq; this map turns those seqs into blue
        // line ids.
        Map<Integer, Long> originalSeqItemIdMap = getOriginalSeqItemIdMap(redConfirm);
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));
        // Each line is made a plain row with tax-inclusive amount = amount + tax and tax-inclusive
        // price from calTaxUnitPrice. originseq 0, or a seq not found in the map, leaves the blue
        // line link empty.
        for (DynamicObject item : items) {
            item.set("rowtype", "0");
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            item.set("taxunitprice", PriceHelper.calTaxUnitPrice(item.getBigDecimal("unitprice"), item.getBigDecimal("taxrate"), isAllEle));
            int originalSeq = item.getInt("originseq");
            if (originalSeq != 0) {
                Long originalInvoiceItemId = originalSeqItemIdMap.get(originalSeq);
                if (originalInvoiceItemId != null && originalInvoiceItemId != 0L) {
                    item.set("originalinvoiceitemid", originalInvoiceItemId);
                }
            }
        }
        // The issue fields are settled once more under the new-bill rules, so they may be cleared
        // even after the step above set them.
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, true);
        return redConfirm;
    }

    /**
     * 明细行序号，明细行ID对应
     *
     * @param redConfirm
     * @return
     */
    private Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObject redConfirm) {
        // A blank original number, no matching blue rows or any exception all give an empty map,
        // so a bill is still built without line links.
        try {
            String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
            String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
            if (StringUtils.isBlank(originalInvoiceNo)) {
                return new HashMap<>(1);
            }
            DynamicObjectCollection invoiceItems = QueryServiceHelper.query("sim_vatinvoice",
                    String.join(",", "items.seq as seq", "items.id as id"),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (CollectionUtils.isEmpty(invoiceItems)) {
                // 未查询到原发票明细信息
                return new HashMap<>(1);
            }
            return RedConfirmOriginalSeqHelper.getOriginalSeqItemIdMap(invoiceItems);
        } catch (Exception e) {
            logger.error("获取发票原蓝票明细序号失败" + e.getMessage(), e);
            return new HashMap<>(1);
        }

    }

    private static void buildSpecialType(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {
        // The first request line receives the bill's area unit when one is set.
        RedConfirmBillItem firstItem = request.getHzqrdmxList().get(0);
        String specialType = redConfirmBill.getString("specialtype");
        // Special type E05 and E06 get their line units from the blue invoice's estate sales rows.
        // Other types, "02" included, leave the request unchanged.
        switch (specialType) {
            case "E05":
            case "E06":
                // 计量单位
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", InvoiceQueryUtil.getInvoiceByCodeAndNo(request.getLzfpdm(), request.getLzfphm()).toArray());
                if (StringUtils.isNotEmpty(redConfirmBill.getString("areaunit"))) {
                    firstItem.setDw(redConfirmBill.getString("areaunit"));
                }
                if (blueInvoice != null) {
                    DynamicObjectCollection estatesales = blueInvoice.getDynamicObjectCollection("estatesales");
                    if (!estatesales.isEmpty()) {
                        int estateXh = 0;
                        // Estate sales rows are matched to request lines by position: the i-th
                        // sale unit, when non-empty, replaces the i-th line's unit.
                        for (int i = 0; i < request.getHzqrdmxList().size(); i++) {
                            if (StringUtils.isNotEmpty(estatesales.get(estateXh).getString("saleunit"))) {
                                request.getHzqrdmxList().get(i).setDw(estatesales.get(estateXh).getString("saleunit"));
                            }
                            estateXh++;
                        }
                    }
                }
                break;
            case "02":
            default:
                break;
        }
    }

    /**
     * @param request 接口形参
     * @Description 乐企查询红字确认单
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // A failed send is raised as a MsgException with the channel's description instead of
        // being returned.
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            RedConfirmDownloadHeadResponse data = (RedConfirmDownloadHeadResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("查询数电票红字确认单列表信息失败，%s", "RedConfirmBillHelper_1",
                            "imc-sim-service", new Object[0]), response.getDescription()));
        }
    }

    /**
     * @param request 接口形参
     * @Description 乐企查询红字确认单明细
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        // Behaves like the list query, for the detail response.
        LqptResponse response = new LqptService().send(request);

        if (response.success()) {
            RedConfirmDetailResponse data = (RedConfirmDetailResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("查询数电票红字确认单明细信息失败，%s", "RedConfirmBillHelper_2",
                            "imc-sim-service", new Object[0]), response.getDescription()));
        }

    }

    /**
     * @param request 乐企查询的参数
     * @param saleInfo 销方信息
     * @Description 下载红字确认单内部参数转乐企参数
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // The own tax number is always the requesting taxpayer. Identity "1" places us as buyer
        // and the other side as seller; any other identity places us as seller.
        RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
        lqRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        if (StringUtils.equals(request.getIdentity(), "1")) {
            lqRequest.setYhjslx("1");
            lqRequest.setGmfmc(saleInfo.getSaleName());
            lqRequest.setGmfnsrsbh(saleInfo.getSaleTaxNo());
            lqRequest.setXsfmc(request.getOtherSideName());
            lqRequest.setXsfnsrsbh(request.getOtherSideTaxNo());
        } else {
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(saleInfo.getSaleName());
            lqRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());
            lqRequest.setGmfmc(request.getOtherSideName());
            lqRequest.setGmfnsrsbh(request.getOtherSideTaxNo());
        }
        // 查询状态
        lqRequest.setHzqrxxztDm(request.getRedConfirmBillStatus());
        // Start and end dates are passed only when given, parsed by DateUtils.handleDate.
        if (StringUtils.isNotEmpty(request.getStartDate())) {
            lqRequest.setLrrqq(DateUtils.handleDate(request.getStartDate()));
        }
        if (StringUtils.isNotEmpty(request.getEndDate())) {
            lqRequest.setLrrqz(DateUtils.handleDate(request.getEndDate()));
        }
        lqRequest.setLzfpdm(request.getOriginalInvoiceCode());
        lqRequest.setLzfphm(request.getOriginalInvoiceNo());
        lqRequest.setHzfpxxqrdbh(request.getRedConfirmBillNo());
        lqRequest.setPageNumber(request.getPage());
        lqRequest.setPageSize(request.getPageSize());
        return lqRequest;
    }

    /**
     * @param data 乐企查询返回的红字确认单信息
     * @Description 下载乐企的红字确认单转内部参数
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse data) {
        // Header fields are copied one to one. The channel's special type code is converted once
        // and used as both current and original special type.
        AllEleRedConfirmDownLoadResponseDTO result = new AllEleRedConfirmDownLoadResponseDTO();
        result.setGovRedConfirmBillUuid(data.getUuid());
        result.setRedConfirmBillNo(data.getHzfpxxqrdbh());
        result.setEnterIdentity(data.getLrfsf());
        result.setSalerTaxNo(data.getXsfnsrsbh());
        result.setSalerName(data.getXsfmc());
        result.setBuyerName(data.getGmfmc());
        result.setBuyerTaxNo(data.getGmfnsrsbh());
        result.setBlueInvoiceCode(data.getLzfpdm());
        result.setBlueInvoiceNo(data.getLzfphm());
        result.setBlueInvoiceDate(data.getLzkprq());
        result.setBlueInvoiceAmount(data.getLzhjje());
        result.setBlueTaxAmount(data.getLzhjse());
        result.setRedInvoiceAmount(data.getHzcxje());
        result.setRedTaxAmount(data.getHzcxse());
        result.setRedReason(data.getChyyDm());
        result.setRedConfirmBillStatus(data.getHzqrxxztDm());
        result.setRedConfirmEnterDate(data.getLrrq());
        result.setRedInvoiceNo(data.getHzfphm());
        result.setRedInvoiceDate(data.getHzkprq());
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(data.getLzfpTdyslxDm());
        result.setSpecialType(specialType);
        result.setOriginalSpecialType(specialType);
        result.setComfirmDate(data.getQrrq());
        result.setPaperFlag(data.getYkjhzfpbz());
        // 确定发票类型
        InvoiceType invoiceType = getInvoiceTypeByLq(data.getLzfphm(), data.getLzfppzDm(), data.getSfzzfpbz());
        result.setBlueInvoiceType(invoiceType.getBaseCode());

        // The flag turns "Y" as soon as any one line's project name equals its goods name, and it
        // is never reset afterwards.
        boolean goodsNamsIsSame = false;
        List<AllEleRedConfirmItemDownLoadResponseDTO> detailList = new ArrayList<>(data.getHzqrxxmxList().size());
        //依据转换规则映射
        for (RedConfirmDetailItemResponse detail : data.getHzqrxxmxList()) {
            AllEleRedConfirmItemDownLoadResponseDTO resultDetail = new AllEleRedConfirmItemDownLoadResponseDTO();
            resultDetail.setBlueInvoiceItemIndex(detail.getLzmxxh());
            resultDetail.setIndex(detail.getXh());
            resultDetail.setGoodsCode(detail.getSphfwssflhbbm());
            resultDetail.setGoodsName(detail.getHwhyslwfwmc());
            resultDetail.setSpecModel(detail.getGgxh());
            resultDetail.setUnitPrice(detail.getFpspdj());
            resultDetail.setNum(detail.getFpspsl());
            resultDetail.setDetailAmount(detail.getJe());
            resultDetail.setTaxAmount(detail.getSe());
            resultDetail.setTaxRate(detail.getSl1());
            resultDetail.setUnit(detail.getDw());
            if (detail.getXmmc().equals(detail.getHwhyslwfwmc())) {
                goodsNamsIsSame = true;
            }
            detailList.add(resultDetail);
        }
        result.setItems(detailList);
        result.setGoodsNameIsSame(goodsNamsIsSame ? "Y" : "N");
        return result;
    }

    /**
     * 根据乐企返回信息判断原蓝票发票类型
     *
     * @param lzfphm 蓝票发票号码
     * @param lzfppzDm 蓝票发票票种代码
     * @param sfzzfpbz 是否纸质发票标志
     * @return InvoiceType
     */
    public static InvoiceType getInvoiceTypeByLq(String lzfphm, String lzfppzDm, String sfzzfpbz) {
        //20位以下发票号码判别为税控发票
        if (StringUtils.isNotBlank(lzfphm) && lzfphm.length() < 20) {
            // A number shorter than 20 characters is treated as a tax-control invoice. Paper flag
            // "Y" picks the paper types, and any other flag the electronic ones; kind "01" means
            // special and "02" normal.
            if ("Y".equals(sfzzfpbz)) {
                // 01-增值税专用发票
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    // 02-增值税普通发票
                    return InvoiceType.PAPER_NOMAL_INVOICE;
                }
            } else {
                //01-增值税电子专用发票
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    //02-增值税电子普通发票
                    return InvoiceType.ELECTRICAL_NORMAL_INVOICE;
                }
            }
        } else {
            // Numbers of 20 or more characters, or blank ones, are matched against the
            // all-electronic channel codes.
            if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_NORMAL.getLqptCode())) {
                return InvoiceType.ALL_E_NORMAL;
            } else if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
                return InvoiceType.ALL_E_SPECIAL;
            }
        }
        // Every unmatched combination ends here, for example a short number with kind "03" or a
        // long number with an unknown code.
        return InvoiceType.ALL_E_NORMAL;
    }

    /**
     * 根据原发票代码和号码，查询判断是否有红字确认单做过销售折让操作
     *
     * @param originalInvoiceCode 原发票代码
     * @param originalInvoiceNo 原发票号码
     */
    private static boolean checkSalesDiscounts(String originalInvoiceCode, String originalInvoiceNo) {
        // A null original code is matched as empty. The query needs the same number, upload status
        // "1", the sales-discount reason and confirm status 01 to 04.
        QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(originalInvoiceCode, ""))
                .and("originalinvoiceno", "=", originalInvoiceNo).and("uploadstatus", "=", "1")
                .and("redreason", "=", RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode())
                .and("confirmstatus", "in", new String[]{"01", "02", "03", "04"});
        DynamicObject[] arrays = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id", qFilter.toArray());
        boolean flag = false;
        // A single matching bill is enough to return true.
        if (arrays != null && arrays.length > 0) {
            flag = true;
        }
        return flag;
    }

    @Deprecated
    public static void batchIssueRedConfirm(DynamicObject[] redConfirms, String account) {
        // One option object is reused. sellerOrgPk is overwritten for each bill before its issue
        // call, while the account stays the same for all.
        OperateOption option = OperateOption.create();
        option.setVariableValue("account", account);
        for (DynamicObject redConfirm : redConfirms) {
            option.setVariableValue("sellerOrgPk", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("createorg"))));
            OperationResult operationResult = OperationServiceHelper.executeOperate("issue",
                    "sim_red_confirm_bill",
                    new Object[]{redConfirm.getPkValue()},
                    option);
            // A failure stores the trimmed error as fail reason and a success clears it. Either
            // way the batch status is reset and each bill is updated on its own, so one failure
            // does not stop the rest.
            if (!operationResult.isSuccess()) {
                String errorMsg = OperationConstant.getErrorMsg(operationResult);
                setFailReason(redConfirm, errorMsg);
            } else {
                // 成功后把失败原因置空
                redConfirm.set("failreason", "");
            }
            redConfirm.set("batchstatus", null);
            SaveServiceHelper.update(redConfirm);
        }

    }

    /**
     * Only special type E07 copies rows. Each blue vessel row is appended to whatever rows the
     * bill already holds.
     */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselVehichCollection = blueInvoiceDO.getDynamicObjectCollection("vehichevesselships");
            if (vesselVehichCollection == null || vesselVehichCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("vehichevesselships");
            if (null != dynamicObjectCollection) {
                for (DynamicObject vesselVehicheObject : vesselVehichCollection) {
                    DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                    dynamicObject.set("policyno", vesselVehicheObject.getString("policyno"));
                    dynamicObject.set("shipsno", vesselVehicheObject.getString("shipsno"));
                    dynamicObject.set("vehiclecode", vesselVehicheObject.getString("vehiclecode"));
                    dynamicObject.set("perioddate", vesselVehicheObject.getString("perioddate"));
                    dynamicObject.set("periodstartdate", vesselVehicheObject.getDate("periodstartdate"));
                    dynamicObject.set("periodenddate", vesselVehicheObject.getDate("periodenddate"));
                    dynamicObject.set("vehiclevesselamount", vesselVehicheObject.getBigDecimal("vehiclevesselamount"));
                    dynamicObject.set("vehiclelateamount", vesselVehicheObject.getBigDecimal("vehiclelateamount"));
                    dynamicObject.set("vehicletotalamount", vesselVehicheObject.getBigDecimal("vehicletotalamount"));
                }
            }
        }
    }

    /**
     * Risk control runs first. A non-null result is returned as it is and nothing is uploaded or
     * saved.
     */
    public static ApiResult submit(DynamicObject redConfirmBill) {
        // 控制拦截
        ApiResult riskControlResult = BillRiskControlService
                .riskControlSingleApi(redConfirmBill, "sim_red_confirm_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY);
        if (riskControlResult != null) {
            return riskControlResult;
        }
        String taxNo;
        // The applying side's tax number is chosen as follows: applicant "2" uses the seller's,
        // except special type "02", which uses the buyer's; any other applicant uses the buyer's.
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
            if ("02".equals(redConfirmBill.getString("specialtype"))) {
                taxNo = redConfirmBill.getString("buyertaxno");
            }
        } else {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        // The request is built from the bill's own fields, then completed by buildRedConfirmApply.
        // That call can change the bill's buyer name when the buyer is a person.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillApplyRequest request = DynamicObjectUtil
                    .dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);
            buildRedConfirmApply(request, redConfirmBill);
            LqptResponse response = new LqptService().send(request);
            // On failure, upload status "2" and the trimmed reason are written to the stored bill
            // through updateRedConfirmFailReason. The method returns a fail result carrying the
            // channel's error code and skips the full save at the end.
            if (!response.success()) {
                redConfirmBill.set("uploadstatus", "2");
                setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(
                        String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                                "RedConfirmBillHelper_7", "imc-sim-service", new Object[0]), redConfirmBill.getString("orderno"),
                                response.getDescription()),
                        response.getErrcode());
            } else {
                // On success the channel's uuid, bill number and confirm status are stored with
                // the current time as upload date.
                redConfirmBill.set("uploadstatus", "1");
                RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
                redConfirmBill.set("uploaddate", new Date());
                redConfirmBill.set("govuuid", data.getUuid());
                redConfirmBill.set("number", data.getHzfpxxqrdbh());
                redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
                redConfirmBill.set("failreason", "");

            }

        } else {
            // A failed login check marks upload status "2", updates the bill and returns the
            // check's result without sending anything.
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, redConfirmBill.getString("account"));
            if (result != null) {
                redConfirmBill.set("uploadstatus", "2");
                ImcSaveServiceHelper.update(redConfirmBill);
                return result;
            }

            // The issue request builder is reused for the bill, with the red-confirm apply path
            // set on it.
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl
                    .buildIssueInvoide(redConfirmBill);
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                    AllEleServiceHelper.doPost(
                            taxNo,
                            allEleIssueRequestDTO,
                            AllEleRedConfirmBillUploadResponseDTO.class);
            // Failures here return the generic ERROR code, unlike the Lqpt path, which passes on
            // the channel's own code.
            if (!response.getSuccess()) {
                redConfirmBill.set("uploadstatus", "2");
                setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(
                        String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                                        "RedConfirmBillHelper_7", "imc-sim-service", new Object[0]),
                                redConfirmBill.getString("orderno"), response.getDescription()),
                        ApiErrCodeEnum.ERROR.getCode());
            } else {
                AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                redConfirmBill.set("uploadstatus", "1");
                // The upload date is parsed from the response as "yyyy-MM-dd HH:mm:ss".
                redConfirmBill.set("uploaddate",
                        DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(),"yyyy-MM-dd HH:mm:ss"));
                redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                redConfirmBill.set("failreason", "");
            }
        }
        // A bill without a primary key, or with id 0, is inserted; any other bill is updated.
        // Returning null tells callers the upload succeeded.
        if (redConfirmBill.getPkValue() == null || redConfirmBill.getLong("id") == 0) {
            ImcSaveServiceHelper.save(redConfirmBill);
        } else {
            ImcSaveServiceHelper.update(redConfirmBill);
        }
        return null;
    }

    /**
     * Unsaved bills are skipped. Otherwise a fresh object holding just id, upload status "2" and
     * fail reason is passed to SaveServiceHelper.update, instead of the caller's in-memory bill.
     */
    private static void updateRedConfirmFailReason(DynamicObject redConfirmBill) {
        if (redConfirmBill.getPkValue() == null) {
            return;
        }

        DynamicObject updateRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        updateRedConfirm.set("id", redConfirmBill.getPkValue());
        updateRedConfirm.set("uploadstatus", "2");
        updateRedConfirm.set("failreason", redConfirmBill.getString("failreason"));
        SaveServiceHelper.update(updateRedConfirm);
    }

    /**
     * The confirming tax number depends on the current confirm status. Results are written only
     * onto the in-memory bill, so the caller must save it.
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        String taxNo = getConfirmTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // 乐企确认
            RedConfirmBillConfirmRequest request = DynamicObjectUtil
                    .dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);
            request.setUuid(redConfirmBill.getString("govuuid"));
            // Confirm type "Y" sends a confirmation. Success sets confirm status "04" and the
            // current time as confirm date.
            request.setQrlx("Y");
            LqptResponse response = new LqptService().send(request);
            if (response.success()) {
                redConfirmBill.set("confirmstatus", "04");
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                // An empty channel description is replaced by a default message, so fail reason is
                // never left blank on failure.
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("确认失败", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        } else {
            // The other channel reports the new confirm status itself, and that value is stored
            // instead of a fixed code.
            AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = requestConfirm(taxNo, "Y", redConfirmBill, account);
            if (response.getSuccess()) {
                AllEleRedConfirmRefuseResponseDTO confirmResponse = response.getData();
                redConfirmBill.set("confirmstatus", confirmResponse.getRedConfirmBillStatus());
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("确认失败", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        }
    }

    /**
     * The seller's tax number is used unless the bill awaits the buyer's confirmation, in which
     * case the buyer's is used.
     */
    public static String getConfirmTaxNo(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        if (kd.bos.dataentity.utils.StringUtils.equals(redConfirmBill.getString("confirmstatus"), RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    public static AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> requestConfirm(String taxNo, String confirmationType,
                                                                                      DynamicObject redConfirmBill, String account) {
        // 确认或拒绝请求
        AllEleRedConfirmRefuseRequestDTO requestDTO = new AllEleRedConfirmRefuseRequestDTO();
        // The same type value is sent in both confirmationType and confirmType.
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath());
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        requestDTO.setConfirmationType(confirmationType);

        requestDTO.setAccount(account);
        requestDTO.setRedConfirmBillNo(redConfirmBill.getString("number"));
        requestDTO.setConfirmType(confirmationType);
        logger.info("RPA请求税局确认或拒绝请求参数为：{}",JSON.toJSONString(requestDTO));
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response =
                AllEleServiceHelper.doPost(
                        taxNo,
                        requestDTO,
                        AllEleRedConfirmRefuseResponseDTO.class);
        logger.info("RPA请求税局确认或拒绝返回为：{}",JSON.toJSONString(response));
        // Only a successful "Y" updates the bill. When the seller was confirming, the account is
        // stored and the drawer is looked up by that account; a confirm date is stored only when
        // the response has one.
        if (response.getSuccess() && "Y".equals(confirmationType)) {
            if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus"))) {
                redConfirmBill.set("account", requestDTO.getAccount());
                if (StringUtils.isNotBlank(requestDTO.getAccount())) {
                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(requestDTO.getSalerTaxNo(), requestDTO.getAccount()));
                }
            }
            // 确认成功后回填确认时间
            if (StringUtils.isNotBlank(response.getData().getConfirmDate())) {
                redConfirmBill.set("confirmdate",
                        DateUtils.stringToDate(response.getData().getConfirmDate(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        return response;
    }

    /**
     * 根据组织下载红字确认单
     *
     * @param request 红票确认单下载所需参数，包含组织 税号 状态 等
     * @param data    下载的红字确认单数据
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> data) {
        // A bare org object holding only the request's org id serves as the reference written onto
        // new bills.
        BasedataProp orgProp = (BasedataProp) EntityMetadataCache.getDataEntityType("sim_red_confirm_bill").getProperties().get("org");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject(orgProp.getBaseEntityId());
        org.set("id", request.getOrgId());
        List<DynamicObject> redConfirmList = new ArrayList<>(data.size());
        List<DynamicObject> insertConfirmList = new ArrayList<>(10);
        List<DynamicObject> updateConfirmList = new ArrayList<>(10);
        List<Long> confirmStatusUpdateConfirmList = new ArrayList<>(10);
        logger.info("下载的红字确认单数据为：{}", JSON.toJSONString(data));
        // A null only-update flag counts as false.
        boolean isOnlyUpdate = null != request.getOnlyUpdate() && request.getOnlyUpdate();
        // 校验更新
        Set<String> confirmBillNos = data.stream().map(AllEleRedConfirmDownLoadResponseDTO::getRedConfirmBillNo).collect(Collectors.toSet());
        DynamicObject[] redConfirmBillArr = BusinessDataServiceHelper.load("sim_red_confirm_bill", "number", new QFilter("number",
                "in", confirmBillNos).toArray());
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirmBillArr).collect(Collectors.
                toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        Iterator<AllEleRedConfirmDownLoadResponseDTO> iterator = data.iterator();
        while (iterator.hasNext()) {
            AllEleRedConfirmDownLoadResponseDTO datum = iterator.next();
            DynamicObject redConfirm = redConfirmBillNoMap.get(datum.getRedConfirmBillNo());

            // In only-update mode, bills missing locally are skipped and never created.
            if (redConfirm == null && isOnlyUpdate) {
                // 仅更新时跳过本地不存在的单据
                continue;
            }
            // A missing bill may still exist locally as one never uploaded successfully. It is
            // looked up by original code, number, red amount and tax, then checked line by line.
            if (redConfirm == null) {
                // 本地不存在时，按原蓝票和金额匹配未上传成功的红字确认单
                QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(datum.getBlueInvoiceCode(), ""))
                        .and("originalinvoiceno", "=", datum.getBlueInvoiceNo())
                        .and("invoiceamount", "=", datum.getRedInvoiceAmount())
                        .and("totaltax", "=", datum.getRedTaxAmount())
                        .and("uploadstatus", "!=", "1");
                DynamicObject redConfirmOriInvoice = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                        String.join(",", "items.goodsname", "items.originseq", "items.specification", "items.unit", "items.amount", "items.tax"),
                        qFilter.toArray());
                if (redConfirmOriInvoice != null) {
                    redConfirm = matchRedConfirm(redConfirmOriInvoice, datum);
                }
            }
            // When the identity is empty or a seller tax number is given, the identity is
            // recomputed for each bill: "0" when the bill's seller is the requester, else "1". The
            // request is changed in place, so the last bill's value is the one used for assignment
            // below.
            if (StringUtils.isEmpty(request.getIdentity()) || StringUtils.isNotEmpty(request.getSalerTaxNo())) {
                // 根据销方税号判断身份
                if (datum.getSalerTaxNo().equals(request.getSalerTaxNo())) {
                    request.setIdentity("0");
                } else {
                    request.setIdentity("1");
                }
            }
            if (redConfirm != null) {
                // A match is reloaded in full by primary key before updating, since the lookups
                // above selected only a few fields.
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                // 红字确认单存在,更新红字确认单
                String oldConfirmStatus = redConfirm.getString("confirmstatus");
                updateExistRedConfirm(request, redConfirm, datum);
                updateConfirmList.add(redConfirm);

                // The bill is queued for the status operation only when its new status is in the
                // valid set and differs from the stored status.
                if (validConfirmStatus.contains(datum.getRedConfirmBillStatus())
                        && !datum.getRedConfirmBillStatus().equals(oldConfirmStatus)) {
                    confirmStatusUpdateConfirmList.add(redConfirm.getLong("id"));
                }
            } else {
                // With updateHead on, new bills are not created. The item is removed from the
                // caller's list, so the caller sees only bills that already exist.
                if (request.getUpdateHead()){
                    iterator.remove();
                    continue;
                }
                redConfirm = buildRedConfirmMainData(request, datum, org);
                insertConfirmList.add(redConfirm);
            }
            // Both updated and new bills are collected for organization assignment.
            redConfirmList.add(redConfirm);
        }
        // Updates are saved first, then matched bills are written back through
        // MinusBillMatchHelper.
        if (!updateConfirmList.isEmpty()) {
            ImcSaveServiceHelper.update(updateConfirmList);
            // 回写匹配单
            new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(updateConfirmList);
        }

        // Only in only-update mode are status changes passed on, and that mode returns before any
        // insert or assignment.
        if (isOnlyUpdate) {
            // 更新确认状态
            invokeConfirmBillStatusUpdate(confirmStatusUpdateConfirmList);
            return;
        }

        // New bills go through the save operation, and a failure throws after the updates above
        // were already saved. After a save, the blue invoices' remaining red amounts are
        // recomputed, and then all collected bills are assigned to counterpart organizations using
        // the request's final identity.
        if (!insertConfirmList.isEmpty()) {
            OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_red_confirm_bill",
                    insertConfirmList.toArray(new DynamicObject[0]), null);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
            // 同步修复关联蓝票剩余可红冲金额
            repairInvoicesRemainAmount(insertConfirmList);

        }
        // 支持代开开票，需要分配组织
        assignRedConfirm(request.getOrgId(),
                "0".equals(request.getIdentity()) ? RedInfoConstant.ApplicantEnum.SALER.getCode() : RedInfoConstant.ApplicantEnum
                        .BUYERNODEDUCTED.getCode(),
                redConfirmList);

    }

    /**
     * 同步修复关联蓝票剩余可红冲金额
     *
     * @param insertConfirmList
     */
    private void repairInvoicesRemainAmount(List<DynamicObject> insertConfirmList) {
        // Each new bill with an original number adds its blue invoice id once it is found. All ids
        // go in one call to the repair service. Any exception is swallowed, so the download never
        // fails at this step.
        try {
            List<Long> ids = new ArrayList<>(insertConfirmList.size());
            for (DynamicObject redConfirm : insertConfirmList) {
                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    continue;
                }
                DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(redConfirm.getString("originalinvoicecode"),
                                redConfirm.getString("originalinvoiceno")).toArray());
                if (invoice != null) {
                    ids.add(invoice.getLong("id"));
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                DispatchServiceHelper.invokeBizService("imc", "sim",
                        "RedConfirmAndInvoiceRepairServiceImpl", "repairInvoiceRemainAmount", new Object[]{ids});
            }
        } catch (Exception ignored) {
        }

    }

    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // Entry party "0" is used for a seller applicant and "1" for any other.
        request.setLrfsf(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirmBill.getString("applicant")) ? "0" : "1");
        // A null or zero original amount or tax falls back to the negated red value. A red amount
        // of -1000 gives 1000, and both are then rounded to 2 places with HALF_UP.
        BigDecimal originalTotalTax = redConfirmBill.getBigDecimal("originaltotaltax");
        if (originalTotalTax == null || originalTotalTax.compareTo(BigDecimal.ZERO) == 0) {
            originalTotalTax = request.getHzcxse().negate();
        }
        BigDecimal originalInvoiceAmount = redConfirmBill.getBigDecimal("originalinvoiceamount");
        if (originalInvoiceAmount == null || originalInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
            originalInvoiceAmount = request.getHzcxje().negate();
        }
        request.setLzhjje(originalInvoiceAmount == null ? BigDecimal.ZERO : originalInvoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        request.setLzhjse(originalTotalTax == null ? BigDecimal.ZERO : originalTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP));
        // 是否纸质发票标志
        String originInvoiceType = redConfirmBill.getString("originalinvoicetype");
        // Types accepted by isEtcInvoice are sent with paper flag "N"; every other type gets "Y".
        request.setSfzzfpbz(InvoiceUtils.isEtcInvoice(originInvoiceType) ? "N" : "Y");
        // Special originals send kind "01" and normal ones "02". Other types leave the kind unset.
        if (InvoiceUtils.isSpecialInvoice(originInvoiceType) ||
                InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("01");
        } else if (InvoiceUtils.isNormalInvoice(originInvoiceType) ||
                InvoiceType.ALL_E_NORMAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("02");
        }

        request.setLzfpTdyslxDm(InvoiceSpecialType.InvoiceSpecialTypeEnum
                        .getLqCodeBySpecialType(redConfirmBill.getString("specialtype")));
        List<RedConfirmBillItem> hzqrdmxList = request.getHzqrdmxList();
        // Line numbers are resent from 1 in list order.
        for (int i = 0; i < hzqrdmxList.size(); i++) {
            RedConfirmBillItem item = hzqrdmxList.get(i);
            // 明细序号
            item.setXh(i + 1);
            // 单价或数量为0时均不传
            if (StringUtils.isNotBlank(item.getFpspdj()) &&
                    BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspdj())) == 0
            ) {
                item.setFpspdj("");
                item.setFpspsl("");
            }
            if (StringUtils.isNotBlank(item.getFpspsl()) &&
                    BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspsl())) == 0
            ) {
                item.setFpspdj("");
                item.setFpspsl("");
            }

            String goodsName = item.getHwhyslwfwmc();
            // 简称
            if (goodsName.startsWith("*")) {
                Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(item.getHwhyslwfwmc());
                if (matcher.find()) {
                    String simpleGoodsName = matcher.group();
                    item.setSpfwjc(simpleGoodsName.substring(1, simpleGoodsName.length() - 1));
                }
            }
            // When no short name was found, it comes from the tax classification of the line's
            // goods code.
            if (StringUtils.isBlank(item.getSpfwjc())) {
                DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(item.getSphfwssflhbbm());
                item.setSpfwjc(taxCode.getString("simplename"));
            }
            // 根据条件移除商品简称
            String simpleGoodsName = item.getSpfwjc().startsWith("*") ? item.getSpfwjc() : '*' + item.getSpfwjc() + '*';
            if (goodsName.startsWith(simpleGoodsName)) {
                item.setXmmc(goodsName.replace(simpleGoodsName, ""));
            } else {
                item.setHwhyslwfwmc(String.format("*%s*%s", item.getSpfwjc(), goodsName));
            }
        }
        // 特定类型增加部分发票信息
        if (InvoiceSpecialType.allEleSpecialType(redConfirmBill.getString("specialtype"))) {
            buildSpecialType(redConfirmBill, request);
        }

        // 购方是个人时，在购买方名称后添加"（个人）"
        setBuyerPerson(request, redConfirmBill);
    }

    /**
     * 将本地未上传成功的红字确认单与下载的确认单进行匹配
     *
     * @param redConfirmOriInvoice 本地红字确认单
     * @param datum                下载的红字确认单
     * @return 匹配成功的本地红字确认单，否则为null
     */
    private DynamicObject matchRedConfirm(DynamicObject redConfirmOriInvoice, AllEleRedConfirmDownLoadResponseDTO datum) {
        // Item counts must match, and each downloaded line must map by blue index to a local line
        // with equal trimmed spec and unit. Amount and tax must match after rounding the local
        // values to 2 places with HALF_UP (-99.995 becomes -100.00). Any mismatch or exception
        // returns null.
        try {
            if (datum.getItems() == null) {
                return null;
            }
            DynamicObjectCollection items = redConfirmOriInvoice.getDynamicObjectCollection("items");
            if (items.size() != datum.getItems().size()) {
                return null;
            }

            // Local lines are keyed by originseq; when the key repeats, the first line is kept.
            Map<Integer, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getInt("originseq"), v -> v, (v1, v2) -> v1));
            List<AllEleRedConfirmItemDownLoadResponseDTO> downItems = datum.getItems();
            for (AllEleRedConfirmItemDownLoadResponseDTO downItem : downItems) {
                // 发票明细行次
                Integer blueInvoiceItemIndex = downItem.getBlueInvoiceItemIndex();
                if (blueInvoiceItemIndex == null) {
                    return null;
                }
                DynamicObject item = itemMap.get(blueInvoiceItemIndex);
                if (item == null) {
                    return null;
                }
                // 规格型号
                if (!StringUtils.trimToEmpty(item.getString("specification")).equals(StringUtils.trimToEmpty(downItem.getSpecModel()))) {
                    return null;
                }
                // 单位
                if (!StringUtils.trimToEmpty(item.getString("unit")).equals(StringUtils.trimToEmpty(downItem.getUnit()))) {
                    return null;
                }
                // 金额
                if (item.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(downItem.getDetailAmount()) != 0) {
                    return null;
                }
                // 税额
                if (item.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(downItem.getTaxAmount()) != 0) {
                    return null;
                }
                // 更新规格型号和单位
                item.set("specification", StringUtils.trimToEmpty(downItem.getSpecModel()));
                item.set("unit", StringUtils.trimToEmpty(downItem.getUnit()));
            }
            return redConfirmOriInvoice;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 购方为个人且原蓝票为数电票时，购买方名称补充"（个人）"
     *
     * @param request
     * @param redConfirmBill
     */
    private static void setBuyerPerson(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // Special type "02" is skipped entirely.
        if ("02".equals(redConfirmBill.getString("specialtype"))) {
            return;
        }
        // 购方不是个人
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        // Only buyer property "1" gets the suffix; blank or other values return.
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
            return;
        }

        String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");

        // The original invoice must be all-electronic; otherwise the name is left unchanged.
        if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
            logger.info("原蓝票非数电票，不用补充个人");
            return;
        }

        // 识别是否带个人
        if (StringUtils.isNotBlank(request.getGmfmc()) && !request.getGmfmc().endsWith("（个人）")) {
            String gmfmc = request.getGmfmc().replaceAll("（个人）", "");
            gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
            request.setGmfmc(gmfmc);
            redConfirmBill.set("buyername", gmfmc);
        }
    }


    /**
     * 分配红字确认单
     * 按照对方税号和组织进行分组,然后根据这些信息进行分配
     *
     * @param orgId          组织
     * @param applicant      申请人
     * @param redConfirmList 红字确认单列表
     */
    public void assignRedConfirm(Long orgId, String applicant, List<DynamicObject> redConfirmList) {
        // Seller and buyer tax numbers are collected from both sides, and all organizations whose
        // enterprise number matches any of them are loaded once.
        if (CollectionUtils.isEmpty(redConfirmList)) {
            return;
        }
        // 收集购销方税号
        Set<String> taxNoSet = new HashSet<>(redConfirmList.size());
        for (DynamicObject redConfirm : redConfirmList) {
            taxNoSet.add(redConfirm.getString("salertaxno"));
            taxNoSet.add(redConfirm.getString("buyertaxno"));
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo.number",
                new QFilter("epinfo.number", "in", taxNoSet).toArray());
        Map<String, List<DynamicObject>> orgGroup = Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getString("epinfo.number")));
        // 按对方税号分组
        Map<String, List<DynamicObject>> redConfirmGroup = redConfirmList.stream().collect(Collectors.groupingBy(k ->
                k.getString(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? "buyertaxno" : "salertaxno")
        ));
        // 根据对方是谁去进行分配
        Set<Map.Entry<String, List<DynamicObject>>> entries = redConfirmGroup.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            // 查找对方税号对应的组织
            List<DynamicObject> othersideOrgList = orgGroup.get(entry.getKey());
            // A counterpart with no local organization is skipped, so its bills stay with their
            // own organization.
            if (CollectionUtils.isEmpty(othersideOrgList)) {
                continue;
            }
            // 根据红字确认单的组织(org)分组
            List<DynamicObject> redConfirms = entry.getValue();
            Map<Long, List<DynamicObject>> redConfirmOrg = redConfirms.stream()
                    .collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("org"))));
            Set<Map.Entry<Long, List<DynamicObject>>> redConfirmOrgEntries = redConfirmOrg.entrySet();
            for (Map.Entry<Long, List<DynamicObject>> redConfirmOrgEntry : redConfirmOrgEntries) {
                // 收集对方的组织id集合，去掉原本的组织id
                Set<Long> orgIds = othersideOrgList.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue()))
                        .collect(Collectors.toSet());
                orgIds.add(orgId);
                Long confirmOrgId = redConfirmOrgEntry.getKey();
                if (orgId.equals(confirmOrgId)) {
                    orgIds.remove(confirmOrgId);
                }
                if (orgIds.size() == 0) {
                    continue;
                }
                for (DynamicObject redConfirm : redConfirmOrgEntry.getValue()) {
                    // Control strategy "2" is set on these bills before assignment; they are saved
                    // after it.
                    redConfirm.set("ctrlstrategy", "2");
                }
                // 新增主数据分配
                BaseDataServiceHelper.baseDataAddnewHandler(redConfirmOrgEntry.getValue().toArray(new DynamicObject[0]));
                BaseDataServiceHelper.batchAssignWithDetail("sim_red_confirm_bill",
                        redConfirmOrgEntry.getKey(),
                        redConfirmOrgEntry.getValue().stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue()))
                                .collect(Collectors.toList()),
                        new ArrayList<>(orgIds));
                ImcSaveServiceHelper.save(redConfirmOrgEntry.getValue());
            }

        }

    }

    /**
     * 根据原蓝票校验原蓝票明细是否从0开始
     *
     * @param originalInvoiceCode 原蓝票代码
     * @param originalInvoiceNo   原蓝票号码
     * @return 是否从0开始
     */
    public static boolean checkOriginalInvoiceStartZero(String originalInvoiceCode, String originalInvoiceNo) {
        // A null code is matched as empty. The answer is true when any line of that invoice has
        // seq 0.
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode == null ? "" : originalInvoiceCode, originalInvoiceNo);
        qFilter.and("items.seq", "=", 0);
        return QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
    }


    public static void addOriginalSeq(AllEleIssueRequestDTO allEleIssueRequestDTO) {
    }

    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        // Only special type E09 copies travelers. It does nothing when the blue invoice has none
        // or the bill already has some, so repeat calls add no duplicates.
        if ("E09".equals(specialType)) {
            DynamicObjectCollection travlerCollection = blueInvoiceDO.getDynamicObjectCollection("travelers");
            if (travlerCollection == null || travlerCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("travelers");
            if (!dynamicObjectCollection.isEmpty()) {
                // 红字确认单已经有旅客数据
                return;
            }
            for (DynamicObject travelObject : travlerCollection) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("traveler", travelObject.getString("traveler"));
                dynamicObject.set("travelercardno", travelObject.getString("travelercardno"));
                dynamicObject.set("travelercardtype", travelObject.getString("travelercardtype"));
                dynamicObject.set("travelertransporttype", travelObject.getString("travelertransporttype"));
                dynamicObject.set("travelerstartplace", travelObject.getString("travelerstartplace"));
                dynamicObject.set("travelerendplace", travelObject.getString("travelerendplace"));
                dynamicObject.set("traveldate", travelObject.getDate("traveldate"));
                dynamicObject.set("travelerseatclass", travelObject.getString("travelerseatclass"));
            }
        }
    }

    /**
     * 更新已经存在的红字确认单
     *
     * @param request 下载红字确认单的参数
     * @param redConfirm 已经存在的红字确认单对象
     * @param datum 最新的红字确认单数据
     */
    private void updateExistRedConfirm(AllEleRedConfirmDownLoadRequestDTO request,
                                       DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO datum) {
        // A blank entry identity keeps the stored value.
        if (StringUtils.isNotBlank(datum.getEnterIdentity())) {
            redConfirm.set("enteridentity", datum.getEnterIdentity());
        }
        // The issue fields are settled first under the rules for existing bills. Confirm status,
        // upload status "1", gov uuid and number are then overwritten from the download.
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, false);
        redConfirm.set("confirmstatus", datum.getRedConfirmBillStatus());
        redConfirm.set("uploadstatus", "1");
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        redConfirm.set("govuuid", datum.getGovRedConfirmBillUuid());
        redConfirm.set("number", datum.getRedConfirmBillNo());
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        // 重新覆盖部分数据
        if (StringUtils.isNotBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", datum.getSpecialType());
        }
        if (StringUtils.isNotBlank(datum.getRedInvoiceDate())) {
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
        }
        // Once a bill's goods-name flag is "Y" it stays "Y"; otherwise it follows the download.
        if (!"Y".equals(redConfirm.getString("goodsnamesame"))) {
            if ("Y".equals(datum.getGoodsNameIsSame())) {
                redConfirm.set("goodsnamesame", "Y");
            } else {
                redConfirm.set("goodsnamesame", "N");
            }
        }
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));
        // 按配置更新确认单明细行
        if (("1".equals(datum.getEnterIdentity()) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.UPDATE_REDCONFIRM_BILL_ITEM)))
                || "1".equals(ImcConfigUtil.getValue("dealHonorData", "dealHonorData"))) {
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            List<AllEleRedConfirmItemDownLoadResponseDTO> datumItems = datum.getItems();
            // No line update happens when either side has no lines, when the first downloaded blue
            // index is null or 0, or when the counts differ.
            if (null == datumItems || datumItems.size() == 0 || null == items) {
                return;
            }
            if (null == datumItems.get(0).getBlueInvoiceItemIndex() || 0 == datumItems.get(0).getBlueInvoiceItemIndex()) {
                // 明细行序号为空，则不更新
                return;
            }
            if (items.size() != datumItems.size()) {
                return;
            }
            boolean isEquals = true;
            // Lines are compared by position on goods name, spec (blank counts as null), amount
            // (null counts as 0) and blue seq compared as text. Any difference on any line
            // replaces all lines.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject dbRow = (DynamicObject) items.get(i);
                String dbGoodsName = dbRow.getString("goodsname");
                String dbSpecification = StringUtils.isBlank(dbRow.getString("specification")) ? null : dbRow.getString("specification");
                BigDecimal dbAmount = dbRow.getBigDecimal("amount");
                Long dbBlueSeq = dbRow.getLong("originseq");

                AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                String goodsName = dto.getGoodsName();
                BigDecimal amount = null == dto.getDetailAmount() ? BigDecimal.ZERO : dto.getDetailAmount();
                String specification = StringUtils.isBlank(dto.getSpecModel()) ? null : dto.getSpecModel();
                if (!Objects.equals(dbGoodsName, goodsName)) {
                    isEquals = false;
                }
                if (!Objects.equals(dbSpecification, specification)) {
                    isEquals = false;
                }
                if (dbAmount.compareTo(amount) != 0) {
                    isEquals = false;
                }
                if (!Objects.equals(String.valueOf(dbBlueSeq), String.valueOf(dto.getBlueInvoiceItemIndex()))) {
                    isEquals = false;
                }
            }
            if (!isEquals) {
                // 如果明细行信息不相等，则更新红字确认单明细行
                for (int i = 0; i < items.size(); i++) {
                    // Each line is overwritten from its downloaded counterpart. Source and blue
                    // line links are cleared, and the tax-inclusive amount and price are
                    // recomputed.
                    DynamicObject dbRow= (DynamicObject) items.get(i);
                    AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                    DynamicObjectUtil.bean2DynamicObject(dto, dbRow);
                    dbRow.set("billsourceid", null);
                    dbRow.set("originalinvoiceitemid", null);
                    dbRow.set("rowtype", "0");
                    dbRow.set("taxamount", dbRow.getBigDecimal("amount").add(dbRow.getBigDecimal("tax")));
                    dbRow.set("taxunitprice", PriceHelper.calTaxUnitPrice(dbRow.getBigDecimal("unitprice"), dbRow.getBigDecimal("taxrate"), isAllEle));
                }
            }
        }
    }

    /**
     * 根据身份更新红字发票号码和开票状态
     * @param request
     * @param redConfirm
     * @param datum
     * @param isNewAdd 是否新增的红字确认单
     */
    private void updateRedInvoiceNoAndIssueStatus(AllEleRedConfirmDownLoadRequestDTO request,
                                                  DynamicObject redConfirm,
                                                  AllEleRedConfirmDownLoadResponseDTO datum,
                                                  boolean isNewAdd) {
        // A new bill is cleared when we are the seller ("0"), or when we are the buyer ("1") and
        // both enterprises exist locally.
        boolean needClear = false;
        if (isNewAdd) {
            if ("0".equals(request.getIdentity())) {
                needClear = true;
            } else if ("1".equals(request.getIdentity()) && InvoiceUtils.isBothEpExist(redConfirm)){
                needClear = true;
            }
        }
        // For the buyer side without clearing, when both enterprises exist locally nothing is
        // changed. Otherwise a downloaded red number sets status "0" with number and date, and no
        // number sets "2". For the seller side of an existing bill, nothing is changed.
        if (!"0".equals(request.getIdentity()) && !needClear ) {
            // 购销双方企业都存在时不更新
            boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
            if (!isBothExist) {
                if (StringUtils.isNotEmpty(datum.getRedInvoiceNo())) {
                    redConfirm.set("issuestatus", "0");
                    redConfirm.set("invoiceno", datum.getRedInvoiceNo());
                    redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
                } else {
                    redConfirm.set("issuestatus", "2");
                }
            }
        }
        // Clearing sets status "2", an empty number and no issue time.
        if (needClear) {
            redConfirm.set("issuestatus", "2");
            redConfirm.set("invoiceno", "");
            redConfirm.set("issuetime", null);
        }
    }

    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(AllEleRedConfirmDownLoadRequestDTO request,
                                                                                                          SaleInfo saleInfo) {
        // Errors never throw here. Success starts with the SUCCESS code, and any exception becomes
        // the ERROR code with its message.
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> responseListDTO = new AllEleResponseListDTO<>();
        responseListDTO.setErrcode(ErrorType.SUCCESS.getCode());
        // 发送红字确认单头请求
        RedConfirmDownloadHeadRequest lqRequest = RedConfirmBillHelper.formatLqRequest(request, saleInfo);
        try {
            RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
            List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
            // No rows gives empty data with no paging fields.
            if (lqList == null || lqList.isEmpty()) {
                responseListDTO.setData(new ArrayList<>(1));
                return responseListDTO;
            } else {
                List<AllEleRedConfirmDownLoadResponseDTO> downloadList = new ArrayList<>(lqList.size());
                // Only header fields are mapped; these items carry no line details.
                lqList.forEach(head -> {
                    AllEleRedConfirmDownLoadResponseDTO downloadInvoice = new AllEleRedConfirmDownLoadResponseDTO();
                    downloadInvoice.setSalerTaxNo(head.getXsfnsrsbh());
                    downloadInvoice.setSalerName(head.getXsfmc());
                    downloadInvoice.setGovRedConfirmBillUuid(head.getUuid());
                    downloadInvoice.setRedConfirmBillNo(head.getHzfpxxqrdbh());
                    downloadInvoice.setRedConfirmBillStatus(head.getHzqrxxztDm());
                    downloadInvoice.setEnterIdentity(head.getLrfsf());
                    downloadInvoice.setRedInvoiceNo(head.getHzfphm());
                    downloadInvoice.setRedConfirmEnterDate(head.getLrrq());
                    downloadInvoice.setBlueInvoiceDate(head.getLzkprq());
                    downloadInvoice.setRedInvoiceDate(head.getHzkprq());
                    downloadList.add(downloadInvoice);
                });
                responseListDTO.setPageNo(lqResponse.getPageNumber());
                responseListDTO.setPageSize(lqResponse.getPageSize());
                responseListDTO.setTotalElement(lqResponse.getTotal());
                responseListDTO.setData(downloadList);
                return responseListDTO;
            }
        } catch (Exception e) {
            responseListDTO.setErrcode(ApiErrCodeEnum.ERROR.getCode());
            responseListDTO.setDescription(e.getMessage());
            return responseListDTO;
        }
    }

    /**
     * @param bill 单据信息
     * @param orderNo 流水号
     * @param invoice 蓝票信息
     * @param invoiceDetailSeqMap 蓝字发票明细行号集合
     * @Description 根据单据明细生成部分红冲的红字确认单
     */
    public static DynamicObject formatBillVoConfirm(BillVo bill, String orderNo, DynamicObject invoice, Map<Integer, DynamicObject> invoiceDetailSeqMap) {
        String billNo = bill.getBillNo();
        String redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason());
        String account = bill.getAccount();
        DynamicObject redConfirm = (DynamicObject) DynamicObjectUtil.bean2DynamicObject(bill,
                BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"));
        redConfirm.set("issuetime", null);
        // 设置购销方信息
        setBuyerAndSalerInfo(redConfirm, invoice);
        // 清除明细
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }

        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        for (int i = 0; i < billDetailVos.size(); i++) {
            BillDetailVo billDetailVo = billDetailVos.get(i);
            DynamicObject item = items.addNew();
            item = DynamicObjectUtil.bean2DynamicObject(billDetailVo, item);
            // 设置减免税
            String privilegeFlag = billDetailVo.getPrivilegeFlag() +"";
            String privilegeContent = billDetailVo.getPrivilegeContent();
            if (StringUtils.isNotEmpty(privilegeFlag) && "1".equals(privilegeFlag)){
                item.set("taxpremark","1");
                item.set("zzstsgl",privilegeContent);
            }
            item.set("seq",i+1);
            item.set("goodsname",invoiceDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("goodsname"));
            item.set("rowtype", "0");
            item.set("originalinvoiceitemid",invoiceDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("id"));
            item.set("originseq", billDetailVo.getOriginalSeq());
            // 红冲原因为04时只传金额
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
        }

        redConfirm.set("org", invoice.get("orgid"));
        redConfirm.set("useorg", invoice.get("orgid"));
        redConfirm.set("createorg", invoice.get("orgid"));
        // 控制策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        // 原蓝票信息
        redConfirm.set("originalinvoiceno",  invoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", invoice.get("issuetime"));
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", invoice.get("totaltax"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }
        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }

        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum
                .getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        // 无需变更平台来源
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // 设置申请人
        if ("02".equals(specialType)) {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
        redConfirm.set("redreason", redReason);
        redConfirm.set("source", "4");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        return redConfirm;
    }

    /**
     * Config value "2" skips this. The blue system source is copied only when entry identity is
     * "1" and applicant is "2"; errors are logged.
     */
    private static void redconfirmSetSetSystemSource(DynamicObject redConfirm, DynamicObject blueInvoice) {
        try {
            if ("2".equals(ImcConfigUtil.getValue(CacheKeyEnum.CALLBACK_API_RED_BILL))) {
                return;
            }
            if ("1".equals(redConfirm.getString("enteridentity")) && "2".equals(redConfirm.getString("applicant"))
                    && null != blueInvoice) {
                redConfirm.set("systemsource", blueInvoice.getString("systemsource"));
            }
        } catch (Exception e) {
            logger.error("redconfirmSetSetSystemSource error" + e);
        }
    }

    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(AllEleRedConfirmDownLoadRequestDTO request,
                                                                                                                       SaleInfo saleInfo) {
        // Works like the plain head download, but passes the channel's own error code back on
        // failure and retries certain codes.
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> responseListDTO = new AllEleResponseListDTO<>();
        responseListDTO.setErrcode(ErrorType.SUCCESS.getCode());
        RedConfirmDownloadHeadRequest lqRequest = formatLqRequest(request, saleInfo);
        try {
            LqptResponse response = new LqptResponse();
            LqptService lqptService = new LqptService();
            // 遇到可重试的错误码时每5秒重试，最多15次
            for (int i = 0; i < 15; i++) {
                try {
                    response = lqptService.send(lqRequest);
                    String lqptRetryErrcode = ImcConfigUtil.getValue("bdm_lqpt", "retry_errcode");
                    if (response.success() || !"69SE0009".equals(response.getErrcode())
                            && !lqptRetryErrcode.contains(response.getErrcode())) {
                        break;
                    }
                    Thread.sleep(5000L);
                } catch (InterruptedException ignored) {
                }
            }
            // The last response decides the result. A success with no rows gives empty data
            // without paging fields.
            if (response.success()) {
                RedConfirmDownloadHeadResponse lqResponse = (RedConfirmDownloadHeadResponse) response.getData();
                logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(lqResponse));
                List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
                if (lqList != null && !lqList.isEmpty()) {
                    List<AllEleRedConfirmDownLoadResponseDTO> downloadList = new ArrayList<>(lqList.size());
                    lqList.forEach(head -> {
                        AllEleRedConfirmDownLoadResponseDTO downloadInvoice = new AllEleRedConfirmDownLoadResponseDTO();
                        downloadInvoice.setSalerTaxNo(head.getXsfnsrsbh());
                        downloadInvoice.setSalerName(head.getXsfmc());
                        downloadInvoice.setGovRedConfirmBillUuid(head.getUuid());
                        downloadInvoice.setRedConfirmBillNo(head.getHzfpxxqrdbh());
                        downloadInvoice.setRedConfirmBillStatus(head.getHzqrxxztDm());
                        downloadInvoice.setEnterIdentity(head.getLrfsf());
                        downloadInvoice.setRedInvoiceNo(head.getHzfphm());
                        downloadInvoice.setRedConfirmEnterDate(head.getLrrq());
                        downloadInvoice.setBlueInvoiceDate(head.getLzkprq());
                        downloadInvoice.setRedInvoiceDate(head.getHzkprq());
                        downloadList.add(downloadInvoice);
                    });
                    responseListDTO.setPageNo(lqResponse.getPageNumber());
                    responseListDTO.setPageSize(lqResponse.getPageSize());
                    responseListDTO.setTotalElement(lqResponse.getTotal());
                    responseListDTO.setData(downloadList);
                    return responseListDTO;
                }
                responseListDTO.setData(new ArrayList<>(1));
                return responseListDTO;
            }
            // A failure after all attempts returns the channel's own code and description instead
            // of the generic ERROR.
            responseListDTO.setErrcode(response.getErrcode());
            responseListDTO.setDescription(response.getDescription());
            return responseListDTO;
        } catch (Exception e) {
            responseListDTO.setErrcode(ApiErrCodeEnum.ERROR.getCode());
            responseListDTO.setDescription(e.getMessage());
            return responseListDTO;
        }
    }

    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest request) {
        // The retry loop matches the head download, but there is no outer catch, so exceptions
        // other than interrupts reach the caller.
        LqptResponse response = new LqptResponse();
        LqptService lqptService = new LqptService();
        // 遇到可重试的错误码时每5秒重试，最多15次
        for (int i = 0; i < 15; i++) {
            try {
                response = lqptService.send(request);
                String lqptRetryErrcode = ImcConfigUtil.getValue("bdm_lqpt", "retry_errcode");
                logger.info("retry_errcode:" + lqptRetryErrcode + "response.success():" + response.success()
                        + ";response.getErrcode():" + response.getErrcode());
                if (response.success() || !"69SE0009".equals(response.getErrcode())
                        && !lqptRetryErrcode.contains(response.getErrcode())) {
                    break;
                }
                Thread.sleep(5000L);
            } catch (InterruptedException ignored) {
            }
        }
        AllEleResponseListDTO<RedConfirmDetailResponse> responseListDTO = new AllEleResponseListDTO<>();
        responseListDTO.setErrcode(ErrorType.SUCCESS.getCode());
        // A successful detail is wrapped in a one-element list to fit the list response type.
        if (response.success()) {
            RedConfirmDetailResponse data = (RedConfirmDetailResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            List<RedConfirmDetailResponse> detailResponses = new ArrayList<>(1);
            detailResponses.add(data);
            responseListDTO.setData(detailResponses);
            return responseListDTO;
        }
        responseListDTO.setErrcode(response.getErrcode());
        responseListDTO.setDescription(response.getDescription());
        return responseListDTO;
    }

    public static boolean isAllowDelFailRedComfrimBill(Object id) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(id, "sim_red_confirm_bill");
        String taxNo;
        // The tax number is chosen with the same rule as submit.
        if ("2".equals(redConfirm.getString("applicant"))) {
            taxNo = redConfirm.getString("salertaxno");
            if ("02".equals(redConfirm.getString("specialtype"))) {
                taxNo = redConfirm.getString("buyertaxno");
            }
        } else {
            taxNo = redConfirm.getString("buyertaxno");
        }
        // Lqpt-channel bills may always be deleted. For the other channel, a query-only apply
        // request is sent, with a default account fetched when the bill has none.
        if (!EnterpriseHelper.isLqptChannel(taxNo)) {
            // 仅查询税局是否已存在该红字确认单
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirm);
            allEleIssueRequestDTO.setJustQuery(true);
            if (StringUtils.isEmpty(allEleIssueRequestDTO.getAccount())) {
                allEleIssueRequestDTO.setAccount(AllEleAuthHelper.getEleAccount(taxNo, true));
            }
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                    AllEleServiceHelper.doPost(
                            taxNo,
                            allEleIssueRequestDTO,
                            AllEleRedConfirmBillUploadResponseDTO.class);
            // A successful response with data means the bill already exists on the platform, so
            // deletion is refused.
            if (response.getSuccess() && null != response.getData()) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static DynamicObject formatRedConfirmFromVehicle(String orderNo, String redReason, DynamicObject vehicleInvoice, String account) {
        // The checks match formatRedConfirm: a missing invoice, an abnormal status or an amount of
        // zero or less throws MsgException.
        if (vehicleInvoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("原发票不存在", "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        }
        if (!InvoiceStatus.isNormalInvIncludePartRed(vehicleInvoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("发票状态非正常，无法申请红字确认单", "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        }
        if (vehicleInvoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("发票金额小于等于0，无法申请红字确认单", "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(vehicleInvoice, redConfirm);
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        redConfirm.set("org", vehicleInvoice.get("orgid"));
        redConfirm.set("useorg", vehicleInvoice.get("orgid"));
        redConfirm.set("createorg", vehicleInvoice.get("orgid"));
        // 控制策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        // 原蓝票信息
        redConfirm.set("originalinvoiceno", vehicleInvoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", vehicleInvoice.get("invoicecode"));
        String originalInvoiceType = vehicleInvoice.getString("invoicetype");
        // Only the all-electronic paper used-car and vehicle normal types get iselepaper "1";
        // every other vehicle type gets "0".
        if (!InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(originalInvoiceType)
                && !InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(originalInvoiceType)) {
            redConfirm.set("iselepaper", "0");
        } else {
            redConfirm.set("iselepaper", "1");
        }
        redConfirm.set("originaletaxinvoiceno", vehicleInvoice.get("alletaxinvoiceno"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", vehicleInvoice.get("issuetime"));
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        redConfirm.set("originalinvoiceamount", vehicleInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", vehicleInvoice.get("totaltax"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }
        // Special type is fixed to "00" for vehicle bills.
        redConfirm.set("specialtype", "00");
        redConfirm.set("systemsource", vehicleInvoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // The incoming bill code is converted to a red-reason code. A blank result falls back to
        // the INVOICE_ERR code.
        redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        redConfirm.set("redreason", redReason);
        if (StringUtils.isBlank(redReason)) {
            redConfirm.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode());
        }
        redConfirm.set("source", "4");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // The defaults are buyer property "0", applicant "2" and entry identity "0". Used-car
        // invoices may change them just below.
        redConfirm.set("buyerproperty", "0");
        redConfirm.set("applicant", "2");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("buyername", vehicleInvoice.getString("buyername"));
        redConfirm.set("buyertaxno", vehicleInvoice.getString("buyertaxno"));
        redConfirm.set("salername", vehicleInvoice.getString("salername"));
        redConfirm.set("salertaxno", vehicleInvoice.getString("salertaxno"));
        redConfirm.set("saleraddr", vehicleInvoice.getString("saleraddress") + " " + vehicleInvoice.getString("salerphone"));
        redConfirm.set("salerbank", vehicleInvoice.getString("salerbankname") + " " + vehicleInvoice.getString("saleraccount"));
        //二手车发票处理
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            redConfirm.set("buyerproperty", vehicleInvoice.getString("buyerproperty"));
            // 自开代开
            if ("1".equals(vehicleInvoice.getString("issueway"))) {
                redConfirm.set("applicant", "1");
                redConfirm.set("enteridentity", "1");
            }
            //交易企业性质为企业时，销方信息取开票方信息
            if ("07".equals(vehicleInvoice.getString("usedcarenterprisenature"))) {
                redConfirm.set("salername", vehicleInvoice.getString("issuename"));
                redConfirm.set("salertaxno", vehicleInvoice.getString("issuetaxno"));
                redConfirm.set("saleraddr", vehicleInvoice.getString("issueaddress") + " " + vehicleInvoice.getString("issuephone"));
                redConfirm.set("salerbank", vehicleInvoice.getString("issuebankname") + " " + vehicleInvoice.getString("issuebankaccount"));
            }
        }
        redConfirm.set("drawer", vehicleInvoice.getString("drawer"));
        redConfirm.set("payee", vehicleInvoice.getString("payee"));
        redConfirm.set("reviewer", vehicleInvoice.getString("reviewer"));
        redConfirm.set("buyeremail", vehicleInvoice.get("buyeremail"));
        redConfirm.set("buyerphone", vehicleInvoice.get("recipientphone"));
        // The bill ends up with the vehicle invoice's own type, replacing the converted type set
        // earlier. The status set next, for source code "1", likewise replaces the one looked up
        // for source "4".
        redConfirm.set("invoicetype", vehicleInvoice.getString("invoicetype"));
        redConfirm.set("hsbz", "0");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
        // 清除明细
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        String goodsCode = vehicleInvoice.getString("goodscode");
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (null == taxClassCode) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到:%s的税收分类编码", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]), goodsCode));
        }
        String simpleName = taxClassCode.getString("simplename");
        String goodsName = "*" + simpleName + "*" + vehicleInvoice.getString("vehicletype");
        // One line is built from header data: name "*short name*vehicle type", quantity -1 and
        // negated amounts, with the positive header amounts as unit prices.
        DynamicObject item = items.addNew();
        item.set("originseq", "1");
        item.set("goodsname", goodsName);
        item.set("specification", vehicleInvoice.getString("vehicleidcode"));
        item.set("amount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        item.set("tax", vehicleInvoice.getBigDecimal("totaltax").negate());
        item.set("taxamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        item.set("taxrate", new BigDecimal(vehicleInvoice.getString("taxrate")));
        item.set("goodscode", vehicleInvoice.getString("goodscode"));
        item.set("rowtype", "0");
        item.set("num", new BigDecimal("1").negate());
        item.set("unitprice", vehicleInvoice.getBigDecimal("invoiceamount"));
        item.set("taxunitprice", vehicleInvoice.getBigDecimal("totalamount"));
        // Header totals mirror the single line, negated from the vehicle invoice.
        redConfirm.set("invoiceamount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", vehicleInvoice.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        return redConfirm;
    }

    public static void setBuyerAndSalerInfo(DynamicObject redConfirm, DynamicObject invoice) {
        // A null invoice leaves the bill's party fields unchanged.
        if (null == invoice) {
            return;
        }
        redConfirm.set("buyertaxno", invoice.getString("buyertaxno"));
        redConfirm.set("buyername", invoice.getString("buyername"));
        redConfirm.set("salertaxno", invoice.getString("salertaxno"));
        redConfirm.set("salername", invoice.getString("salername"));
        String bueyerAddr = invoice.getString("buyeraddr");
        String bueryTel = invoice.getString("buyertelno");
        String buyerBank = invoice.getString("buyerbank");
        String buyerAccount = invoice.getString("buyerbankacc");
        String sellerAddr = invoice.getString("saleraddr");
        String sellerTel = invoice.getString("salertelno");
        String sellerBank = invoice.getString("salerbank");
        String sellerAccount = invoice.getString("salerbankacc");
        // Pairs are joined with no separator, and a null telephone or account adds nothing. For
        // example, "Road 1" and "555" give "Road 1555".
        redConfirm.set("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
        redConfirm.set("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));
        redConfirm.set("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
        redConfirm.set("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
    }

}
