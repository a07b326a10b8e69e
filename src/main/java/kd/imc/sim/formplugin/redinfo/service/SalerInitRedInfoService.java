/*
 * Builds the seller-side red information sheet from the original blue invoice whose id comes in as
 * the form's invoiceid custom parameter. initRedInfo copies the listed head fields and the blue
 * invoice's code, number and issue time into a new sim_red_info object, marks the applicant as
 * seller, and mirrors each value onto the page model. buildRedInfoItems replaces the target's
 * items with one row per blue invoice item, copying the descriptive fields and negating quantity
 * and money fields. Both methods reload the blue invoice through getBlueInvoice, so each fails
 * with the same business exception when the parameter is absent or the invoice is not found.
 */
package kd.imc.sim.formplugin.redinfo.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 销方申请红字信息表的初始化：表头取页面参数（invoiceid）指定的原蓝票，明细为原蓝票明细取反
 */
public class SalerInitRedInfoService extends AbstractInitRedInfoService {

    /**
     * 从原蓝票带到红字信息表表头的字段
     */
    private static final String[] HEAD_FIELDS = {"buyername", "buyertaxno", "salername", "salertaxno", "invoicetype",
            "specialtype", "hsbz"};

    /**
     * 从原蓝票明细带到红字信息表明细的字段
     */
    private static final String[] ITEM_FIELDS = {"goodscode", "goodsname", "specification", "unit", "unitprice",
            "taxunitprice", "taxrate", "rowtype"};

    /**
     * 从原蓝票明细取反带到红字信息表明细的字段
     */
    private static final String[] NEGATE_ITEM_FIELDS = {"num", "amount", "tax", "taxamount"};

    public SalerInitRedInfoService() {
        // Marks this instance as the seller variant through the base-class flag isSaler.
        this.isSaler = true;
    }

    @Override
    protected DynamicObject initRedInfo(AbstractFormPlugin formPlugin, SaleInfo saleInfo) {
        DynamicObject invoice = getBlueInvoice(formPlugin);
        IDataModel model = formPlugin.getView().getModel();
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        for (String field : HEAD_FIELDS) {
            redInfo.set(field, invoice.get(field));
            model.setValue(field, invoice.get(field));
        }
        // The blue invoice's own code, number and issue time become the red sheet's
        // original-invoice references; the field names differ, which is why they are not in
        // HEAD_FIELDS.
        redInfo.set("originalinvoicecode", invoice.get("invoicecode"));
        redInfo.set("originalinvoiceno", invoice.get("invoiceno"));
        redInfo.set("originalissuetime", invoice.get("issuetime"));
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // These are pushed to the model only after being set on redInfo, so the page shows the
        // same values the returned object holds.
        for (String field : new String[] {"originalinvoicecode", "originalinvoiceno", "originalissuetime", "applicant"}) {
            model.setValue(field, redInfo.get(field));
        }
        return redInfo;
    }

    @Override
    protected DynamicObjectCollection buildRedInfoItems(DynamicObject obj, AbstractFormPlugin formPlugin) {
        DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
        // Existing rows are cleared first, so calling this again rebuilds the items instead of
        // appending duplicates.
        items.clear();
        for (DynamicObject invoiceItem : getBlueInvoice(formPlugin).getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            for (String field : ITEM_FIELDS) {
                item.set(field, invoiceItem.get(field));
            }
            for (String field : NEGATE_ITEM_FIELDS) {
                // Quantity and money fields are negated: a blue row with num 2 and amount 100.00
                // becomes num -2 and amount -100.00. Prices and tax rate keep their sign.
                item.set(field, invoiceItem.getBigDecimal(field).negate());
            }
        }
        return items;
    }

    private DynamicObject getBlueInvoice(AbstractFormPlugin formPlugin) {
        Object invoiceId = formPlugin.getView().getFormShowParameter().getCustomParam("invoiceid");
        // A missing parameter short-circuits to null, so it reaches the same not-found exception
        // as an id with no stored invoice.
        DynamicObject invoice = invoiceId == null ? null : BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        if (invoice == null) {
            throw new KDBizException(ResManager.loadKDString("原蓝票不存在", "SalerInitRedInfoService_0", "imc-sim-service"));
        }
        return invoice;
    }
}
