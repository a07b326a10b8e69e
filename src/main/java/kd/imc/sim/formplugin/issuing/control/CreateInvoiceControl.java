/*
 * Handles events raised by the issuing page's custom HTML control: goods and buyer-title lookups,
 * discount and deduction dialogs, taxed-type changes and tax differences. Lookups query base data
 * limited to the page's org, turn each row into a map of the queried fields, and send a payload
 * back through ViewUtil.bindDataToHtml whose eventkey tells the control which reply it got. State
 * shared with the rest of the page is kept in the page cache under loadItems and taxdiff.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面自定义控件事件的处理：商品、抬头查询，折扣、扣除额，征税方式与税差
 */
public class CreateInvoiceControl {

    /**
     * Key of the control that receives goods, taxed-type and tax-difference payloads; buyer titles
     * instead go to the control key the caller passes.
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * The same field string drives the goods query and the keys of each row map sent to the
     * control.
     */
    private static final String GOODS_FIELDS = "number,name,goodscode,specification,unit,taxrate";

    /**
     * 开票人为空时取当前用户
     */
    public static void initDrawer(AbstractFormPlugin plugin) {
        // Fills only when blank, so a drawer already on the invoice is kept.
        if (StringUtils.isBlank(plugin.getView().getModel().getValue("drawer"))) {
            plugin.getView().getModel().setValue("drawer", RequestContext.get().getUserName());
        }
    }

    public static void changeTravelerTypeLabel(AbstractFormPlugin plugin) {
        // Refreshes only the travelers control; the model is not changed.
        plugin.getView().updateView("travelers");
    }

    public static void changeVesselVehicheTypeLabel(AbstractFormPlugin plugin) {
        // Refreshes only the vehicle and vessel entry control; the model is not changed.
        plugin.getView().updateView("vehichevesselships");
    }

    /**
     * 打开添加折扣页面，参数为明细行信息
     */
    public static void getDiscount(String ars, AbstractFormPlugin plugin) {
        // The argument is parsed as a JSON object before the dialog opens, so a malformed string
        // fails here.
        ViewUtil.openDialog(plugin, JSONObject.parseObject(ars), "sim_invoice_discount", "discount");
    }

    /**
     * 按商品名称或编码查询组织的商品，结果回填到明细行
     */
    public static void queryGoods(String ars, AbstractFormPlugin plugin) {
        JSONObject args = JSONObject.parseObject(ars);
        String key = args.getString("goodsname");
        // Exact match on either name or number with the same text, e.g. key A001 finds goods named
        // A001 or numbered A001.
        QFilter filter = new QFilter("name", "=", key).or("number", "=", key);
        // The row index is sent back so the control knows which line to fill.
        bindGoods(plugin, "queryGoods", args.getString("index"), filter);
    }

    /**
     * 按名称模糊查询组织的商品
     */
    public static void queryLikeGoodsByName(AbstractFormPlugin plugin, String name) {
        // The name is wrapped in %, so goods whose name contains it match; no index is sent since
        // no row is targeted.
        bindGoods(plugin, "queryName", null, new QFilter("name", "like", "%" + name + "%"));
    }

    private static void bindGoods(AbstractFormPlugin plugin, String event, String index, QFilter filter) {
        // Both filters apply together, so only goods of the page's org are returned.
        QFilter orgFilter = new QFilter("org.id", "=", CreateInvoiceBaseControl.getOrgIdByView(plugin));
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", event);
        data.put("index", index);
        // All matches are sent, and an empty list still goes out, so the control always gets a
        // reply.
        data.put("goods", rows(QueryServiceHelper.query("bdm_goodsinfo", GOODS_FIELDS, new QFilter[] {filter, orgFilter}), GOODS_FIELDS));
        ViewUtil.bindDataToHtml(plugin, data, CUSTOM_CONTROL);
    }

    /**
     * 按名称模糊查询抬头，结果送到抬头控件
     */
    public static void queryBuyerTitle(String ars, String key, AbstractFormPlugin plugin, String pageId) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "queryTitle");
        // Contains-match on the typed text, limited by the title filter for the page's org.
        data.put("titles", rows(QueryServiceHelper.query("bdm_invice_title_strate", "name,taxno", new QFilter[] {
                new QFilter("name", "like", "%" + ars + "%"),
                ImcBaseDataHelper.getInvTitleFilter(CreateInvoiceBaseControl.getOrgIdByView(plugin))}), "name,taxno"));
        // Unlike goods, titles go to the caller's control key and page id.
        ViewUtil.bindDataToHtml(plugin, data, key, pageId);
    }

    /**
     * 选定抬头名称后带出税号
     */
    public static void updateBuyerTaxNo(String ars, AbstractFormPlugin plugin, String taxNoField, String nameField) {
        DynamicObject title = QueryServiceHelper.queryOne("bdm_invice_title_strate", "name,taxno", new QFilter[] {
                new QFilter("name", "=", ars), ImcBaseDataHelper.getInvTitleFilter(CreateInvoiceBaseControl.getOrgIdByView(plugin))});
        // The name is set even when no title matches; the tax number is then left as it was.
        plugin.getView().getModel().setValue(nameField, ars);
        if (title != null) {
            plugin.getView().getModel().setValue(taxNoField, title.getString("taxno"));
        }
    }

    /**
     * 打开差额征税扣除额页面
     */
    public static void addDeduction(String ars, AbstractFormPlugin plugin) {
        Map<String, Object> params = new HashMap<>(2);
        // The deduction data is passed on unparsed under deductions.
        params.put("deductions", ars);
        ViewUtil.openDialog(plugin, params, "sim_deduction_add", "addDeduction");
    }

    /**
     * 更改征税方式：已录入的明细清空
     */
    public static void changeZsff(String taxedType, AbstractFormPlugin plugin, IFormView view) {
        view.getModel().setValue("taxedtype", taxedType);
        // Items entered under the old taxed type are cleared, and cached loadItems is removed so
        // the control does not reload them.
        view.getModel().deleteEntryData("items");
        plugin.getPageCache().remove("loadItems");
        Map<String, Object> data = new HashMap<>(2);
        data.put("eventkey", "changeZsfs");
        data.put("zsfs", taxedType);
        // The control learns the new taxed type under zsfs.
        ViewUtil.bindDataToHtml(plugin, data, CUSTOM_CONTROL);
    }

    /**
     * 记录税差并送回明细控件
     */
    public static void fixTaxDiff(AbstractFormPlugin plugin, String taxDiff) {
        // The value is cached for later page code and echoed to the control in the same call.
        plugin.getPageCache().put("taxdiff", taxDiff);
        Map<String, Object> data = new HashMap<>(2);
        data.put("eventkey", "fixTaxDiff");
        data.put("taxdiff", taxDiff);
        ViewUtil.bindDataToHtml(plugin, data, CUSTOM_CONTROL);
    }

    /**
     * Splits the field list on commas and copies each field per row, e.g. name,taxno gives rows
     * with keys name and taxno.
     */
    private static List<Map<String, Object>> rows(Iterable<DynamicObject> objects, String fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            Map<String, Object> row = new HashMap<>(8);
            for (String field : fields.split(",")) {
                row.put(field, object.get(field));
            }
            rows.add(row);
        }
        return rows;
    }
}
