/*
 * Static helpers a form plugin uses while setting up the invoice-issuing page: resolving the org
 * and its seller info, copying an invoice's header values into the page model, and toggling fields
 * by invoice type, special type and tobacco flag. They keep no state of their own; each reads or
 * writes the plugin's view and model directly. changeInvoiceType writes the type before calling
 * updateInvoiceTypeView, so the visibility follows the new value.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.context.RequestContext;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 开票页面（手工开票、复制开票）的公共初始化
 */
public class CreateInvoiceBaseControl {

    /**
     * 组织的销方信息（企业信息 bdm_enterprise_baseinfo 的税号、名称）；组织未配置企业信息时为 null
     */
    public static SaleInfo getSaleInfoByOrg(long orgId, IFormView view) {
        // Only tax number and name are loaded; callers get null, not an empty SaleInfo, when the
        // org has no record.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,name",
                new QFilter("org.id", "=", orgId).toArray());
        if (enterprise == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        saleInfo.setSaleName(enterprise.getString("name"));
        return saleInfo;
    }


    /**
     * 页面上的组织，未选组织时为当前组织
     */
    public static Long getOrgIdByView(AbstractFormPlugin plugin) {
        // An empty org field reads as 0 and falls back to the request's current org.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid"));
        return orgId == 0L ? RequestContext.get().getOrgId() : orgId;
    }


    /**
     * 不动产经营租赁（E06）显示租赁期起止
     */
    public static void setCreateInvoiceEstateTime(DynamicObject invoice, AbstractFormPlugin plugin) {
        // Any other special type, null included, hides both lease date fields.
        plugin.getView().setVisible("E06".equals(invoice.getString("specialtype")), "startleasedate", "endleasedate");
    }


    /**
     * 卷烟标签：show 为真或发票本身带卷烟标识时显示
     */
    public static void showTobaccoLabel(AbstractFormPlugin plugin, DynamicObject invoice, Boolean show) {
        // Boolean.TRUE.equals treats a null show as false, leaving only the invoice's own mark to
        // decide.
        plugin.getView().setVisible(Boolean.TRUE.equals(show) || "1".equals(invoice.getString("tobaccomark")), "tobaccolabel");
    }


    /**
     * 发票表头的值带到页面（id 与分录除外，明细由自定义控件展示）
     */
    public static void autoBaseInit(DynamicObject invoice, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // Each header property is written to the page field with the same key.
        for (Map.Entry<String, Object> value : invoice.getValueMap().entrySet()) {
            // The id is skipped so the page keeps its own primary key, and entry collections are
            // skipped, leaving only single header values.
            if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                model.setValue(value.getKey(), value.getValue());
            }
        }
    }


    /**
     * 征税方式：数电票可选减按征收，其他票种只显示普通与差额征税
     */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        plugin.getView().setVisible(allE, "reductiontaxtype");
        // Only a reduced-tax value is reset, to normal, when the type is not all-electronic; other
        // taxed types stay.
        if (!allE && TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))) {
            plugin.getView().getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        }
    }


    /**
     * 开票设备与终端取原发票的
     */
    public static void setEquipmentAndTerminalNoByInvoiceDynamicObject(AbstractFormPlugin plugin, DynamicObject invoice) {
        plugin.getView().getModel().setValue("jqbh", invoice.getString("jqbh"));
        plugin.getView().getModel().setValue("terminalno", invoice.getString("terminalno"));
    }


    /**
     * 数电票不显示开票设备、终端，显示开票账号；税控票反之
     */
    public static void updateInvoiceTypeView(Boolean enableType, String invoiceType, IFormView view) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        // The equipment fields and the account field are always shown opposite to each other.
        view.setVisible(!allE, "jqbh", "terminalno");
        view.setVisible(allE, "account");
        // enableType decides whether the type can still be switched; changeInvoiceType passes
        // TRUE.
        view.setEnable(enableType, "invoicetype");
    }


    /**
     * 切换票种
     */
    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        plugin.getView().getModel().setValue("invoicetype", invoiceType);
        updateInvoiceTypeView(Boolean.TRUE, invoiceType, plugin.getView());
    }
}
