/*
 * Routes custom events raised by the bill-split workbench's process tab to handlers chosen by
 * event name. Each handler parses the JSON event arguments, checks them against loaded
 * "sim_original_bill" records or each other, and then does one of three things: shows a
 * notification, opens a dialog or confirm keyed by the event name, or reports back to the custom
 * control. The page cache is shared state: checkEdit reads "limitAmounts", which must already be
 * cached, while nextStepCheck writes "treatmentHadEdit" and "process/nextStep" before asking for
 * confirmation.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

/**
 * @description: 工作台单据处理页签自定义事件
 */
public class BillSplitProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Only the failure path of checkEdit logs through this.
     */
    private static final Log LOGGER = LogFactory.getLog(BillSplitProcessTabCustomEvent.class);
    /**
     * 处理下一步
     */
    private static final String PROCESSNEXTSTEP = "process/processnextstep";

    /**
     * 校验可否编辑
     */
    private static final String CHECK_EDIT = "process/checkEdit";


    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String args = eventKey.getEventArgs();
        switch(event){
            case PROCESSNEXTSTEP:
                // 单据下一步
                BillSplitWorkBenchUtil.processNextStep(that, args);
                break;
            case "process/openbuyerlist":
                // A new BillProcessTabCustomEvent is created on every call, so no state carries
                // over between calls.
                new BillProcessTabCustomEvent().openBuyerList(that, args);
                break;
            case CHECK_EDIT:
                checkEdit(that, args);
                break;
            case "process/queryGoods":
                //查询商品
                CreateInvoiceControl.queryGoods(args, that);
                break;
            // The same name is reused as the page-cache key and as the confirm callback key inside
            // nextStepCheck.
            case "process/nextStep":
                nextStepCheck(that, args);
                break;
            case "process/specifiedDiscount":
                specifiedDiscount(that, args);
                break;
            default:
                break;
        }
    }

    /**
     * 明细行不是折扣行存在负数的情况下，支持用户手工指定负数行是折扣行。
     */
    private void specifiedDiscount(AbstractFormPlugin that, String args) {
        // Totals cover every row, including rowtype "1" rows, but only non-"1" rows can make
        // existTargetItem true.
        JSONObject json = JSONObject.parseObject(args);
        JSONArray items = json.getJSONArray("items");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal allTax = BigDecimal.ZERO;
        BigDecimal allTaxAmount = BigDecimal.ZERO;
        boolean existTargetItem = false;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = item.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
            allTax = allTax.add(item.getBigDecimal("tax"));
            allTaxAmount = allTaxAmount.add(item.getBigDecimal("taxamount"));
            if(!("1".equals(item.getString("rowtype")))){
                // Once true, the flag stays true. For example, amounts 100 and -20 on rows with
                // rowtype "0" set it, and the total of 80 then passes the check below.
                existTargetItem = existTargetItem || amount.compareTo(BigDecimal.ZERO) < 0;
            }
        }
        if(!existTargetItem) {
            that.getView().showTipNotification(ResManager.loadKDString("没有可指定的负数明细行", "BillSplitProcessTabCustomEvent_18", "imc-sim-service", new Object[0]));
            updateCustomControlError(that, null, "process/specifiedDiscount");
            return;
        }
        // The unrounded sum is compared, so a total of exactly zero is still allowed through.
        if(totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            that.getView().showTipNotification(ResManager.loadKDString("无法指定，总计价税合计小于0", "BillSplitProcessTabCustomEvent_19", "imc-sim-service", new Object[0]));
            updateCustomControlError(that, null, "process/specifiedDiscount");
            return;
        }
        // The dialog receives every original argument plus three totals rounded half-up to two
        // places, so 80.005 becomes "80.01". Keys from json with the same names are overwritten.
        Map<String, Object> param = new HashMap<>(4);
        param.putAll(json);
        param.put("allAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        param.put("allTax", allTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        param.put("allTaxAmount", allTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        // The dialog uses the event name as its callback key, so its result comes back under
        // "process/specifiedDiscount".
        ViewUtil.openDialog(that, param, "sim_process_discount", "process/specifiedDiscount");
    }


    private void nextStepCheck(AbstractFormPlugin that, String args) {
        // "data" maps keys to arrays of invoice objects. These are flattened into one list, and
        // each object carries its own "items" detail array.
        JSONObject json = JSONObject.parseObject(args);
        JSONObject data = json.getJSONObject("data");
        JSONArray items = new JSONArray();
        for (String key : data.keySet()) {
            items.addAll(data.getJSONArray(key));
        }
        // A blank required field stops the step before any bills are loaded or anything is cached.
        try {
            checkEditInvoice(items);
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            return;
        }

        JSONArray billIds = json.getJSONArray("billIds");
        // Only totalamount and totaltax are loaded, and they are summed across all selected bills.
        DynamicObject[] originalBillArr = BusinessDataServiceHelper.load("sim_original_bill", String.join(",",
                        "totalamount", "totaltax"),
                new QFilter("id", "in", billIds.toJavaList(Long.class)).toArray());
        BigDecimal originalTotalAmount = BigDecimal.ZERO;
        BigDecimal originalTotalTax = BigDecimal.ZERO;
        for (DynamicObject bill : originalBillArr) {
            originalTotalAmount = originalTotalAmount.add(bill.getBigDecimal("totalamount"));
            originalTotalTax = originalTotalTax.add(bill.getBigDecimal("totaltax"));
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (Object object : items) {
            JSONObject item = (JSONObject) object;
            totalAmount = totalAmount.add(item.getBigDecimal("totalamount"));
            totalTax = totalTax.add(item.getBigDecimal("totaltax"));
        }
        // compareTo ignores scale, so 100.0 equals 100.00. Only the amount must match exactly; a
        // tax difference is allowed and only reported in the message.
        if(originalTotalAmount.compareTo(totalAmount) != 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。", "BillSplitProcessTabCustomEvent_0", "imc-sim-service", new Object[0]));
            return;
        }

        Boolean treatmentHadEdit = json.getBoolean("treatmentHadEdit");
        // The flag is cached only when it is true. A false or absent value leaves any earlier
        // cached flag untouched.
        if (treatmentHadEdit == Boolean.TRUE) {
            // 暂存尾差税额编辑标识
            this.putPageCache(that, "treatmentHadEdit", "treatmentHadEdit");
        }

        // 缓存下一步参数
        this.putPageCache(that, "process/nextStep", args);

        // Stays empty when the tax is unchanged. For example, original 13.00 against edited 12.99
        // yields "总税额由13.00元变更为12.99元。" followed by a line break.
        String msg_1 = "";
        if (originalTotalTax.compareTo(totalTax) != 0) {
            msg_1 = String.format(ResManager.loadKDString("总税额由%1$s元变更为%2$s元。", "BillSplitProcessTabCustomEvent_1", "imc-sim-service", new Object[0]),
                    originalTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString(),
                    totalTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString()) + System.lineSeparator();
        }
        String msg = String.format(ResManager.loadKDString("%s提交后，本次修改的数据将覆盖工作台的发票数据，是否提交？", "BillSplitProcessTabCustomEvent_11", "imc-sim-service", new Object[0]), msg_1);

        // The arguments were cached before this confirm opens, under the same key the confirm
        // uses.
        ViewUtil.openNormalConfirm(that, msg, "process/nextStep");
    }

    private void checkEditInvoice(JSONArray items) {
        // Rows are checked in order for amount, tax, goodsname and goodscode. The first blank
        // field throws, and its message becomes the error notification in nextStepCheck.
        for (Object obj : items) {
            JSONObject data = (JSONObject) obj;
            JSONArray detailArr = data.getJSONArray("items");
            for (Object arr : detailArr) {
                JSONObject item = (JSONObject) arr;
                checkValIsNull(item, "amount", ResManager.loadKDString("金额", "BillSplitProcessTabCustomEvent_14", "imc-sim-service", new Object[0]));
                checkValIsNull(item, "tax", ResManager.loadKDString("税额", "BillSplitProcessTabCustomEvent_15", "imc-sim-service", new Object[0]));
                checkValIsNull(item, "goodsname", ResManager.loadKDString("商品名称", "BillSplitProcessTabCustomEvent_16", "imc-sim-service", new Object[0]));
                checkValIsNull(item, "goodscode", ResManager.loadKDString("税收分类编码", "BillSplitProcessTabCustomEvent_17", "imc-sim-service", new Object[0]));
            }
        }
    }

    private void checkValIsNull(JSONObject item, String key, String name) {
        // fastjson returns null for a missing key, and isBlank treats null, empty and
        // whitespace-only text as blank, while "0" counts as present.
        String value = item.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "BillSplitProcessTabCustomEvent_12", "imc-sim-service", new Object[0]), name));
        }
    }


    /**
     * 校验可否编辑
     */
    private void checkEdit(AbstractFormPlugin that, String args) {
        try {
            // args is a JSON array of bill ids. A bad id fails in parseLong, and that failure is
            // caught and reported like any other.
            JSONArray billIds = JSONArray.parseArray(args);
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(billIds.stream().map(obj -> Long.parseLong(obj.toString())).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
            //合计可开票金额
            BigDecimal invoiceSumAmount = BigDecimal.ZERO;
            for (DynamicObject originalBillObj : originalBills) {
                // Every selected bill must have confirmstate "0"; the first bill with another
                // value aborts the whole check.
                if (!"0".equals(originalBillObj.getString("confirmstate"))) {
                    throw new KDBizException(ResManager.loadKDString("仅全额开票的数据支持手动编辑，请先选取明细及对应申请金额。",
                            "BillSplitProcessTabCustomEvent_4", "imc-sim-service", new Object[0]));
                }
                invoiceSumAmount = invoiceSumAmount.add(originalBillObj.getBigDecimal("invoiceamount"));
            }
            // A sum of zero is also rejected. An empty id list gives zero here, so
            // originalBills[0] below is never read on an empty array.
            if (invoiceSumAmount.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额为负数，当前不支持开具负数发票，请重新选取单据。",
                        "BillSplitProcessTabCustomEvent_5", "imc-sim-service", new Object[0]));
            }

            // "limitAmounts" must already be in the page cache. It is turned into a map of limits
            // keyed by invoice type.
            String limitStr = getPageCacheVal(that, "limitAmounts");
            LimitAmountsDTO limitAmountsDTO = JSONObject.parseObject(limitStr, LimitAmountsDTO.class);
            Map<String, BigDecimal> limitMap = AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO);
            //取第一条单据的发票类型
            String invoiceType = originalBills[0].getString("invoicetype");
            BigDecimal invoiceTypeAmount = limitMap.get(invoiceType);
            if (MathUtils.isNullOrZero(invoiceTypeAmount)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s限额不能为0",
                        "BillSplitProcessTabCustomEvent_13", "imc-sim-service", new Object[0]), InvoiceType.getInvoiceDescription(invoiceType)));
            }
            // Reaching the limit exactly is allowed. With a limit of 100000, a sum of 100000
            // passes and a sum of 100000.01 fails.
            if (invoiceTypeAmount.compareTo(invoiceSumAmount) < 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额已超过限额，当前不支持超额拆分开票，请重新选取单据。",
                        "BillSplitProcessTabCustomEvent_7", "imc-sim-service", new Object[0]));
            }
            // On success the control receives an empty map under CHECK_EDIT.
            updateCustomControl(that, new HashMap<>(1), CHECK_EDIT);
        } catch (Exception e) {
            // Any failure, including a JSON parse error, is logged, passed to handleExcepiton, and
            // reported to the control under CHECK_EDIT.
            LOGGER.error("校验是否可以编辑失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, CHECK_EDIT);
        }

    }

    /**
     * The body is empty, so calling this method has no effect.
     */
    @Deprecated
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin that, String ars) {
    }
}
