/*
 * Handles the custom events of the original-bill tab on the invoicing workbench. customEvent
 * routes each event by name to one of three handlers: open a bill in view mode, merge the selected
 * bills, or switch the tax device. The merge path parses a JSON argument, loads the bills and
 * rejects any held by another user. It then checks the device choice and bill completeness, calls
 * BillMergeHelper, splits bills and computes tax differences, and stores the results in page cache
 * and CacheHelper. Results go back to the front end through updateCustomControl, and failures
 * through updateCustomControlError, both under the same event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 原始单据页签自定义事件处理类
 */
public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {
    private static final Log LOGGER = LogFactory.getLog(BillTabCustomEvent.class);

    /**
     * Any event name not listed falls to default and is ignored; each handler receives the raw
     * argument string and parses it itself.
     */
    @Override
    public void customEvent(AbstractFormPlugin form, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/showOriginalBill":
                openOriginalBill(form, param);
                break;
            case "bill/mergebill":
                mergeBill(form, param);
                break;
            case "bill/changeJqbh":
                changeJqbh(form, param);
                break;
            default:
                break;
        }
    }

    /**
     * 切换设备时，返回当前设备的税盘上限
     *
     * @param form
     * @param jqbh
     */
    private void changeJqbh(AbstractFormPlugin form, String jqbh) {
        try {
            // The org id is read from page cache key currentOrg and must be a numeric string;
            // otherwise Long.parseLong throws, and the catch below reports an error state for
            // bill/changeJqbh.
            String orgIdStr = getPageCacheVal(form, "currentOrg");
            DynamicObject devObj = EquipmentUtil.getDevByCode(Long.parseLong(orgIdStr), jqbh);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(Long.parseLong(orgIdStr)));
            // Stays empty unless the device type is "8", so the front end always gets a list,
            // never null, under terminalNos.
            List<String> terminalNos = new ArrayList<>(1);
            // 设备类型为8时，取该设备下的终端编号
            if ("8".equals(devObj.getString("equipmenttype"))) {
                DynamicObject[] equipmentArr = EquipmentUtil.getEquipmentListByDevNo(jqbh, saleInfo.getSaleTaxNo());
                // Terminal numbers come from every equipment record that matches this device code
                // and the organisation's seller tax number.
                terminalNos = Stream.of(equipmentArr).map(e -> e.getString("terminalno")).collect(Collectors.toList());
            }

            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(devObj);
            Map<String, Object> map = new HashMap<>(4);
            map.put("jqbh", jqbh);
            // 获取明细税差限制
            map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(jqbh));
            // 获取设备限额
            map.put("limitAmounts", limitAmountsDTO);
            map.put("terminalNos", terminalNos);
            // The map carries four keys (jqbh, taxequipment, limitAmounts, terminalNos), which
            // matches the HashMap's initial size.
            updateCustomControl(form, map, "bill/changeJqbh");
        } catch (Exception e) {
            LOGGER.error("切换设备失败", e);
            // The error state is sent before handleExcepiton runs, so the control is updated even
            // when exception handling shows a dialog.
            updateCustomControlError(form, null, "bill/changeJqbh");
            handleExcepiton(form, e);
        }
    }

    /**
     * Expects param as JSON with pks (string ids), deviceNo, and the booleans mergeBill and
     * mergeBillDetail; an empty pks list only shows the exit-workbench confirm.
     */
    private void mergeBill(AbstractFormPlugin form, String param) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
            // 如果当前无可操作单据，提示对话框，点击确认后关闭页面
            if (CollectionUtils.isEmpty(pks)) {
                updateCustomControlError(form, null, "bill/mergebill");
                openNoSelectConfirm(form);
                return;
            }
            String currentUserId = RequestContext.get().getUserId();
            // 查出所有的原始单据
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.stream().map(Long::valueOf).toArray(), getMergeBillQueryField(), "originbillseq desc");

            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            // checkBillUsed collects into usedMap every bill occupied elsewhere; userPkNameMap is
            // shared across all iterations of the loop.
            for (DynamicObject bill : bills) {
                // 判断该单据是否被占用
                checkBillUsed(usedMap, userPkNameMap, bill);
            }
            // One occupied bill aborts the whole merge; the KDBizException goes to the outer
            // catch, which shows it and sets the error state.
            if (usedMap.size() > 0) {
                String tips = generateTips(usedMap);
                throw new KDBizException(tips);
            }
            String deviceNo = json.getString("deviceNo");

            // 如果不是全电模式或电票授权才需要选择税盘设备
            if (!InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype")) && !AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper")) && StringUtils.isBlank(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请先选择设备！", "BillTabCustomEvent_0", "imc-sim-service",new Object[] {}));
            }

            // 如果合并单据，判断所有的单据是否完整
            Boolean mergeBillFlag = json.getBoolean("mergeBill");
            if (mergeBillFlag) {
                BotpHelper.checkBillsComplete(bills);
            }

            // 是否合并单据，已开的单据不合并
            boolean isMergeBill = json.getBoolean("mergeBill");
            // 红冲确认发票已开的单据不能合并
            if (RedConfirmHelper.isRedConfirmBill(bills[0])) {
                for (DynamicObject bill : bills) {
                    //底账id不为空说明，已开过
                    if (StringUtils.isNotBlank(bill.getString("infocode"))) {
                        isMergeBill = false;
                    }
                }
            }

            MergeRequestDTO request = new MergeRequestDTO.Builder()
                    // 是否合并单据
                    .mergeBill(isMergeBill)
                    // 是否合并明细
                    .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                    // 设备编号
                    .setJqbh(deviceNo)
                    // 单据
                    .bills(bills).build();


            MergeResponseDTO mergeResponse;
            // Only MsgException is handled here, so a merge-rule violation gets its own message;
            // any other exception goes to the outer catch.
            try {
                mergeResponse = new BillMergeHelper().mergeBill(request);
            } catch (MsgException e) {
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "BillTabCustomEvent_1", "imc-sim-service", new Object[]{});
                // Error code mergeMoreThanTaxControl selects the message about exceeding the tail
                // difference after merging; any other MsgException gets the general per-line
                // message, with the exception's error message as detail.
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "BillTabCustomEvent_2", "imc-sim-service", new Object[]{});
                }
                form.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                // 合并失败，更新控件错误状态
                updateCustomControlError(form, null, "bill/mergebill");
                return;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
            }
            // 设置返回值参数
            Map<String, Object> returnMap = new HashMap<>(4);
            // Order matters: merged bills go in first, then splitCacheBill's entries are added
            // with putAll, which replaces any shared key, and handleTaxDeviation then works on the
            // combined map.
            returnMap.put("mergeBill", dealMergeBill(mergeResponse.getBills()));
            // 对需要拆分的单据进行拆分
            returnMap.putAll(splitCacheBill(form, mergeResponse, deviceNo, null));
            // 计算税差
            handleTaxDeviation(returnMap);
            // 保存cache
            putPageCache(form, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
            putPageCache(form, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));

            // 记录所有勾选单据被当前用户占用
            for (String pk : pks) {
                // The occupancy key is the pk with "workbench" appended: pk 123 becomes
                // "123workbench", mapped to the current user id. Bills are marked only after a
                // successful merge.
                CacheHelper.put(pk + "workbench", currentUserId);
            }

            // 提示合并单据的数量
            showMergeTips(form, isMergeBill, bills);

            // 如果存在需要移除的单据，弹出仅开正票确认
            List<MergeRemoveBillDTO> removeBills = mergeResponse.getRemoveBills();
            // When the merge removed some bills, returnMap is handed to onlyPositiveConfirm, and
            // the method returns without calling updateCustomControl itself.
            if (CollectionUtils.isNotEmpty(removeBills)) {
                onlyPositiveConfirm(form, bills, removeBills, pks, returnMap);
                return;
            }

            updateCustomControl(form, returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(form, e);
            updateCustomControlError(form, null, "bill/mergebill");
        }

    }

    private void openNoSelectConfirm(AbstractFormPlugin form) {
        // The callback id bill/mergebill routes the user's button choice back to the form plugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bill/mergebill", form);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "BillTabCustomEvent_3", "imc-sim-service",new Object[] {}));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出工作台", "BillTabCustomEvent_4", "imc-sim-service",new Object[] {}));
        form.getView().showConfirm(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据", "BillTabCustomEvent_5", "imc-sim-service",new Object[] {}), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * pk is the bill id string; a blank pk, or one with no sim_original_bill record, only shows a
     * tip.
     */
    private void openOriginalBill(AbstractFormPlugin form, String pk) {
        if (StringUtils.isBlank(pk)) {
            form.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service",new Object[] {}));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            form.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service",new Object[] {}));
            return;
        }
        //新建单据展现参数
        BillShowParameter listParam = new BillShowParameter();
        //设置万能主键pkid
        listParam.setPkId(pk);
        //以查看状态打开
        listParam.setStatus(OperationStatus.VIEW);
        //在主页面新页签打开详情
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_original_bill");
        //标记来源为工作台
        listParam.setCustomParam("source", "workbench");
        form.getView().showForm(listParam);
    }
}
