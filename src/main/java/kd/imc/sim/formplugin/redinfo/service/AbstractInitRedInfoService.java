/*
 * Prepares a red-letter information form when it opens. init reads the form's org, looks up its
 * seller info and stops if there is none; otherwise it runs a fixed chain of steps. The steps
 * cache the enterprise flags, get the red info object from the subclass's initRedInfo, set up
 * equipment, header, invoice type, special type and tax flag, then build item JSON through
 * buildRedInfoItems and bind everything to HTML controls. isSaler, isFind and isDeduction are only
 * read here and choose each step's branch; taxFlag is written by setTaxFlagView before
 * initCustomControl reads it.
 */
package kd.imc.sim.formplugin.redinfo.service;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 红字信息初始化服务
 *
 */
public abstract class AbstractInitRedInfoService {

    protected static final Log log = LogFactory.getLog(AbstractInitRedInfoService.class);

    protected boolean isSaler = false; // 是否销方
    protected boolean isFind = false;  // 是否在线查验（含勾选）
    protected boolean isDeduction = false; // 是否是抵扣发票
    protected String taxFlag = "0"; // 含税标志（不含税）
    /**
     * Set by init and read by setTobacco, so setTobacco gives a meaningful result only after init
     * has stored the org.
     */
    private long orgId;

    /**
     * The order matters: the object from initRedInfo feeds every later step, setTaxFlagView must
     * run before initCustomControl reads taxFlag, and createInvoiceItems' JSON string is handed on
     * to initCustomControl.
     */
    public void init(AbstractFormPlugin formPlugin) {
        orgId = DynamicObjectUtil.getDynamicObjectLongValue(formPlugin.getView().getModel().getValue("org"));
        SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(orgId, formPlugin.getView());
        // Without seller info for the org, no other field, control or cache entry is set up.
        if (null == saleInfo) {
            return;
        }

        // 是否是卷烟、成品油企业:0-不是,1-是
        setSpeicalType(formPlugin, saleInfo);

        // 初始化红字信息
        DynamicObject obj = this.initRedInfo(formPlugin, saleInfo);

        // 设备编号、终端编号初始化
        EquipmentUtil.initEquipmentAndTerminal(formPlugin, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);

        // 构建发票抬头见面
        setInvoiceHeadView(formPlugin);
        // 设置特殊票种
        setTobacco(obj, formPlugin);
        // 设置含税标志
        setTaxFlagView(obj, formPlugin);

        // 描述行
        RedInfoHelper.initDescribe(formPlugin, isDeduction);

        // 构建明细视图
        String itemStr = this.createInvoiceItems(obj, formPlugin);

        // 构建开票内容
        initCustomControl(obj, itemStr, formPlugin, saleInfo);
    }

    /**
     * Each flag is cached as "1" or "0" and is checked against the seller tax number, whereas
     * setTobacco checks the same kinds of enterprise by org id.
     */
    protected void setSpeicalType(AbstractFormPlugin formPlugin, SaleInfo saleInfo) {
        if (!TaxUtils.isTobaccoEnterprise(saleInfo.getSaleTaxNo())) {
            formPlugin.getPageCache().put("tobacco_enterprise", "0");
        } else {
            formPlugin.getPageCache().put("tobacco_enterprise", "1");
        }
        if (TaxUtils.isOilEnterpriseByTaxNo(saleInfo.getSaleTaxNo())) {
            formPlugin.getPageCache().put("oil_enterprise", "1");
        } else {
            formPlugin.getPageCache().put("oil_enterprise", "0");
        }
    }

    /**
     * 初始化frontid为customcontrolap的自定义列表控件
     *
     * @param obj
     * @param itemStr
     * @param formPlugin
     * @param saleInfo
     */
    private void initCustomControl(DynamicObject obj, String itemStr, AbstractFormPlugin formPlugin, SaleInfo saleInfo) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("inputStyle", "text-indent: 8px;height: 28px;width: 100%; font-size: 14px;");
        // A seller doing an online check skips the buyer name control, while the buyer side always
        // binds the seller name; those name entries stay in the map for the later bind.
        if (isSaler) {
            if (!isFind) {
                showDataMap.put("buyername", obj.get("buyername"));
                // 购方名称
                ViewUtil.bindDataToHtml(formPlugin, showDataMap, "querytitlediy");
            }
        } else {
            showDataMap.put("salername", obj.get("salername"));
            // 销方名称
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "saletitlediy");
        }
        // The red info object must hold a non-null items collection, since its size is read with
        // no check.
        DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
        String invoicetype = (String) formPlugin.getView().getModel().getValue("invoicetype");
        showDataMap.put("items", JSONArray.parseArray(itemStr));
        // "1" only for a paper invoice type with more than 8 items or any item whose goodsname is
        // the tip detail text; for example paper with 9 items gives "1", a non-paper type with 20
        // items gives "0".
        showDataMap.put("qdhp", InvoiceUtils.isPaperInvoice(invoicetype) && (items.size() > 8 || items.stream().anyMatch(item -> BillConstant.TIP_ITEM_DETAIL.equals(item.getString("goodsname")))) ? "1" : "0");
        showDataMap.put("kplx", String.valueOf(IssueTypeEnum.RED_INFO.getValue()));
        showDataMap.put("editType", "0");
        // 含税标志
        showDataMap.put("hsbz", taxFlag);
        // 判断是否支持改单
        String taxEdit = ImcConfigUtil.getValue("sim_red_info_tax_edit", saleInfo.getSaleTaxNo());
        // Any non-blank config value for the seller tax number enables tax adjustment ("1"); a
        // missing or blank value gives "-1".
        if (StringUtils.isNotBlank(taxEdit)) {
            showDataMap.put("taxAdjustMode", "1");
        } else {
            showDataMap.put("taxAdjustMode", "-1");
        }
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }


    /**
     * 设置 发票抬头区域是否展示
     *
     * @param formPlugin
     */
    private void setInvoiceHeadView(AbstractFormPlugin formPlugin) {
        // 开票类型：红字
        formPlugin.getView().getModel().setValue("issuetype", IssueTypeEnum.red.getValue());
        // Seller side hides the custom seller name and address blocks and locks the seller name
        // and tax number; an online check also locks the buyer fields, otherwise only the buyer
        // name flex is hidden.
        if (isSaler) {
            // 销方
            formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"customsalername", "buyeraddrflex", "saleraddrtextflex"});
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"salername", "salertaxno"});
            if (isFind) {
                formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"custombuyername"});
                formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"buyername", "buyertaxno"});
            } else {
                formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
            }
        } else {
            // Buyer side locks its own name and tax number and hides the seller-side and custom
            // buyer controls.
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"buyertaxno", "buyername"});
            formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"custombuyername", "flexsalername", "buyeraddrtextflex", "saleraddrflex"});
        }

        // 设置当前发票类型
        this.setInvoiceType(formPlugin);
    }

    /**
     * 特殊票种（卷烟、成品油）的设置
     *
     * @param obj
     * @param formPlugin
     */
    protected void setTobacco(DynamicObject obj, AbstractFormPlugin formPlugin) {
        // Keys are display labels and values are codes; "00" is always offered, "11" and "08" only
        // when the org qualifies.
        Map<String, String> specialTypeSelectMap = new HashMap<>();
        specialTypeSelectMap.put(ResManager.loadKDString("非特殊票种", "AbstractInitRedInfoService_0", "imc-sim-service"), "00");
        boolean tobaccoEnterprise = TaxUtils.isTobaccoEnterprise(Long.valueOf(this.orgId));
        boolean oilEnterprise = TaxUtils.isOilEnterprise(this.orgId);
        if (tobaccoEnterprise) {
            specialTypeSelectMap.put(ResManager.loadKDString("卷烟", "AbstractInitRedInfoService_1", "imc-sim-service"), "11");
        }
        if (oilEnterprise) {
            specialTypeSelectMap.put(ResManager.loadKDString("成品油", "AbstractInitRedInfoService_2", "imc-sim-service"), "08");
        }
        ViewUtil.setDropDownViewData(formPlugin, "checkboxtobacco", specialTypeSelectMap);
        // A blank special type on the red info object selects "00".
        formPlugin.getView().getModel().setValue("checkboxtobacco", StringUtils.isBlank(obj.getString("specialtype")) ? "00" : obj.getString("specialtype"));
        // An online check fixes the special type to what the object holds.
        if (isFind) {
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"checkboxtobacco"});
        }
        // For a seller whose org is neither tobacco nor oil, the dropdown is hidden. It is
        // reset to the raw special type, which may be blank and replaces the "00" set above.
        if (isSaler && !tobaccoEnterprise && !oilEnterprise) {
            formPlugin.getView().getModel().setValue("checkboxtobacco", obj.getString("specialtype"));
            formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"checkboxtobacco"});
        }
    }


    private void setInvoiceType(AbstractFormPlugin formPlugin) {
        String invoiceCode = (String) formPlugin.getView().getModel().getValue("originalinvoicecode");
        String invoiceType = null;
        if (StringUtils.isNotBlank(invoiceCode)) {
            // The characters after the tenth give the type suffix; a code shorter than 10
            // characters makes substring throw.
            String type = invoiceCode.substring(10);
            Map<String, String> invoiceTypeSelectMap = new HashMap<>();
            // Only a 12-character code ending in "13" is treated as electronic special;
            // invoiceType then stays null and becomes electronic special below. A 10-character
            // code gives an empty suffix and so paper special.
            if (invoiceCode.length() == 12 && "13".equals(type)) {
                invoiceTypeSelectMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getDescription(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
            } else {
                invoiceTypeSelectMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getDescription(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
                invoiceType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            }
            ViewUtil.setDropDownViewData(formPlugin, "invoicetype", invoiceTypeSelectMap);
        } else {
            // With no original invoice code, the type already in the model is kept.
            invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        }
        // Blank from either branch falls back to electronic special.
        if (StringUtils.isBlank(invoiceType)) {
            invoiceType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
        }
        formPlugin.getView().getModel().setValue("invoicetype", invoiceType);
    }

    /**
     * 设置含税标志的数据
     *
     * @param obj
     * @param formPlugin
     */
    protected void setTaxFlagView(DynamicObject obj, AbstractFormPlugin formPlugin) {
        taxFlag = obj.getString("hsbz");
        // During an online check the dropdown offers only the option matching the stored flag; a
        // value other than "0" or "1" leaves it empty.
        if (isFind) {
            Map<String, String> hsbzSelectMap = new HashMap<>();
            if ("0".equals(taxFlag)) {
                hsbzSelectMap.put("不含税", "0");
            } else if ("1".equals(taxFlag)) {
                hsbzSelectMap.put("含税", "1");
            }
            ViewUtil.setDropDownViewData(formPlugin, "hsbz", hsbzSelectMap);
        }
        // Blank defaults to "0" after the dropdown is built, so the cache, model and later
        // initCustomControl always get a non-blank flag.
        if (StringUtils.isBlank(taxFlag)) {
            taxFlag = "0";
        }
        formPlugin.getPageCache().put("hsbz", taxFlag);
        formPlugin.getView().getModel().setValue("hsbz", taxFlag);
    }

    /**
     * 创建明细内容
     *
     * @param obj        ：红字信息动态对象
     * @param formPlugin
     * @return
     */
    protected String createInvoiceItems(DynamicObject obj, AbstractFormPlugin formPlugin) {
        DynamicObjectCollection items;
        // A KDBizException is shown to the user and any other exception is only logged; in both
        // cases items becomes null.
        try {
            items = this.buildRedInfoItems(obj, formPlugin);
        } catch (KDBizException e) {
            items = null;
            formPlugin.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            items = null;
            log.error("红字信息表构建明细出错:" + e.getMessage(), e);
        }
        // A failed build yields an empty string, which is cached as loadItems and passed on to
        // initCustomControl.
        String itemsStr = items == null ? "" : RedInvoiceUtil.convertRedDynamicObjectItemsToJsonArray(obj, items).toJSONString();
        formPlugin.getPageCache().put("loadItems", itemsStr);
        return itemsStr;
    }

    /**
     * The returned object is used without a null check; later steps read its buyername, salername,
     * specialtype, hsbz and items.
     */
    protected abstract DynamicObject initRedInfo(AbstractFormPlugin formPlugin, SaleInfo saleInfo);

    /**
     * Its collection is turned into the item JSON together with the red info object.
     */
    protected abstract DynamicObjectCollection buildRedInfoItems(DynamicObject obj, AbstractFormPlugin formPlugin);
}
