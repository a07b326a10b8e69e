/*
 * Prepares the invoice entry form when an existing sim_vatinvoice is copied into a new one.
 * initCopyIssueView loads the source invoice and copies lease dates, tax style, purchase settings,
 * device numbers and details into the form through the base and related controls. It also hides
 * the save and red buttons. manualViewInit, called partway through, gives the copy a fresh
 * identity: the current issue time, no code or number, new order and bill numbers and a cleared
 * issue source.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

public class CreateInvoiceCopyControl extends CreateInvoiceBaseControl {


    /**
     * 初始化复制发票数据
     */
    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {

        // The loaded source invoice supplies every value copied below.
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");

        //控制标签卷烟展示
        showTobaccoLabel(plugin,invoiceDO,Boolean.FALSE);
        //租赁期限
        plugin.getView().getModel().setValue("startleasedate",invoiceDO.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate",invoiceDO.get("endleasedate"));

        autoBaseInit(invoiceDO, plugin);
        //根据原票销方税号和发票类型设置电子发票标识
        if (AllEleAuthHelper.elePaperSetValue(invoiceDO.get("salertaxno"), invoiceDO.get("invoicetype"))) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        } else {
            plugin.getView().getModel().setValue("iselepaper", "0");
        }
        initInvoiceTaxationStyle(plugin, invoiceDO.getString("invoicetype"));
        CreateInvoiceCustomViewControl.initCustomInvalidViewData(plugin, invoiceDO);
        //手工录入视图界面
        viewControl(plugin.getView());

        manualViewInit(model, invoiceDO,plugin);

        plugin.getView().getModel().setValue("orgid", invoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty", invoiceDO.getString("buyerproperty"));
        // A blank special type defaults to 00. Type 02 enables the seller tax number and invoice
        // type and locks the issue type; any other type shows the custom buyer name and keeps the
        // special type editable.
        plugin.getView().getModel().setValue("specialtype", StringUtils.isEmpty(invoiceDO.getString("specialtype")) ? "00" : invoiceDO.getString("specialtype"));
        if ("02".equals(invoiceDO.get("specialtype"))) {
            // 收购票
            CreateInvoiceWaitControl.handleViewPurchase(plugin, plugin.getView(), invoiceDO, false);
            plugin.getView().setEnable(Boolean.TRUE, "salertaxno", "invoicetype");
            plugin.getView().setEnable(Boolean.FALSE, "issuetype");
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "flexbuyername");
            plugin.getView().setVisible(Boolean.TRUE, "custombuyername");
            plugin.getView().setEnable(Boolean.TRUE, "specialtype");
        }
        //根据原票绑定相应的开票机编号和终端号
        setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoiceDO);
        // The system source is cleared instead of being copied from the source invoice.
        model.setValue("systemsource", "");
        //初始化工作台
        CreateInvoiceControl.initDrawer(plugin);
        //初始化明细信息
        CreateInvoiceEInvoiceControl.warpAllEData(plugin, invoiceDO);
        //设置明细货物标识视图
        CreateInvoiceEInvoiceControl.setInventoryMarkView(plugin, null);
        plugin.getView().setEnable(Boolean.TRUE,"operatorname");
        // Read back from the model, so the 00 default applies; E09 and E07 relabel the traveler
        // fields and the vessel or vehicle fields.
        String specialtype = (String) plugin.getView().getModel().getValue("specialtype");
        if ("E09".equals(specialtype)){
            CreateInvoiceControl.changeTravelerTypeLabel(plugin);
        }else if ("E07".equals(specialtype)){
            CreateInvoiceControl.changeVesselVehicheTypeLabel(plugin);
        }
        //原票账号不为空时直接带出
        if(org.apache.commons.lang3.StringUtils.isNotBlank(invoiceDO.getString("account"))){
            plugin.getView().getModel().setValue("account",invoiceDO.getString("account"));
        }

        // The reduction tax type is shown only when the source's taxed type equals the
        // all-electronic reduced-tax value.
        plugin.getView().setVisible(invoiceDO.get("taxedtype").equals(TaxedTypeEnum.all_e_reduced_tax.getValue()), "reductiontaxtype");
        //租赁不动产
        CreateInvoiceBaseControl.setCreateInvoiceEstateTime(invoiceDO,plugin);
    }

    /**
     * 发票复制页界面初始化
     */
    public static void viewControl(IFormView view) {
        view.setVisible(Boolean.FALSE, "btnsave", "btnred");
    }

    /**
     * Sets a blank code and number and new order and bill numbers, so the copy never reuses the
     * source's identifiers.
     */
    public static void manualViewInit(IDataModel model, DynamicObject invoice,AbstractFormPlugin plugin) {
        //手工录入视图界面
        model.setValue("issuetime", new Date());
        model.setValue("invoicecode", null);
        model.setValue("invoiceno", null);

        String taxedType = invoice.getString("taxedtype");
        model.setValue("taxedtype", taxedType);
        // Taxed type 2 copies the deduction into the remark, rounded half up to two places, so
        // 123.456 becomes 123.46 in the text.
        if ("2".equals(taxedType)) {
            //复制差额征税逻辑
            DecimalFormat format = new DecimalFormat("#0.00");
            BigDecimal deduction = invoice.getBigDecimal("deduction");
            BigDecimal decimalValue = deduction.setScale(2, BigDecimal.ROUND_HALF_UP);
            String result = format.format(decimalValue);
            model.setValue("redremark", String.format("差额征税：%s。", result));
        }
        model.setValue("orderno", UUID.next());
        model.setValue("issuesource", null);
        // The bill number takes the form 200_, then the batch number, then _0001.
        model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");

        //初始化不动产计算按钮
        CreateInvoiceEInvoiceControl.showLandInfo(plugin);
        // All-electronic types get the all-electronic layout and type view; other types go through
        // the standard invoice-type switch.
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            // 全电票面界面初始化
            CreateInvoiceEInvoiceControl.initAllEInvoice(plugin, true, null,null);
            // 更新全电票种视图
            updateInvoiceTypeView(Boolean.FALSE, invoice.getString("invoicetype"), plugin.getView());
        } else {
            // 根据所选票种，初始化相关页面
            changeInvoiceType(invoice.getString("invoicetype"), plugin);
        }
    }

}
