/*
 * Guards deletion and rollback of pending invoices stored in sim_vatinvoice. checkOrg loads the
 * selected rows and rejects batches that span several jqbh values or mix all-E and tax-control
 * invoices. getIssuedInvoiceList then asks an outside channel whether failed rows were in fact
 * issued: the all-E service, Lqpt inspection, the invoicing component or the Ly server, picked by
 * invoice type and equipment type. deleteWaitInvoice chains these steps. It throws on rows in
 * blocked states and deletes failed rows that have no issued counterpart. For issued invoices it
 * writes their serial numbers into the page cache under a key, which submitIssueMQ reads and
 * clears before pushing the rows to MQ, and then opens a confirmation.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.dto.allele.AlleQueryIssuedResponseDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 待开发票业务控制器
 *
 */
public class WaitInvoiceControl {
    private static final Log LOG = LogFactory.getLog(WaitInvoiceControl.class);

    /**
     * 回退/删除前检查权限，同一组织，同一设备，才能进行后续操作
     *
     */
    public DynamicObject[] checkOrg(AbstractFormPlugin abstractFormPlugin, ListSelectedRowCollection listSelectedRowCollection, ImcPermItemEnum action) {
        // Returns the loaded rows, or null after showing a tip in three cases: nothing is
        // selected, tax-control rows come from more than one jqbh, or all-E and tax-control rows
        // are mixed. Callers must treat null as a signal to stop.
        if (listSelectedRowCollection.size() == 0) {
            abstractFormPlugin.getView().showTipNotification(ResManager.loadKDString("请选择数据", "WaitInvoiceControl_0",
                    "imc-sim-service", new Object[0]));
            return null;
        }
        // Loads only the columns listed in checkAllEIssueField, so any field that the later checks
        // in this class read must appear in that list.
        QFilter qFilter = new QFilter("id", "in", listSelectedRowCollection.getPrimaryKeyValues());
        DynamicObject[] operationData = BusinessDataServiceHelper.load("sim_vatinvoice"
                , checkAllEIssueField, qFilter.toArray());
        //权限、同一组织检查
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(abstractFormPlugin, action, operationData);
        //检查同一设备，数电票与税控票不允许同时回退或者删除
        int allEIDataCount = 0;
        // Both counters work as flags that are only ever set to 1; the only thing tested is
        // whether each one is non-zero.
        int jspDataCount = 0;
        Set<String> jqbhSet = new HashSet<>(operationData.length);
        for (DynamicObject dataJson : operationData) {
            Object invoiceType = dataJson.get("invoicetype");
            // All-E rows skip the device check, so their jqbh never enters jqbhSet.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                allEIDataCount = 1;
                continue;
            }
            //税控发票
            jspDataCount = 1;
            jqbhSet.add(dataJson.getString("jqbh"));
        }

        // Example: rows with jqbh A, A and B give a set of size 2 and are rejected. Rows A and A
        // plus one all-E row pass here but fail the next check.
        if (jqbhSet.size() > 1) {
            abstractFormPlugin.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u540c\u8bbe\u5907\u5f00\u7968\u7684\u6570\u636e\u4e0d\u5141\u8bb8\u56de\u9000/\u5220\u9664\uff01", "WaitInvoiceControl_1",
                    "imc-sim-service", new Object[0]));
            return null;
        }

        if (allEIDataCount != 0 && jspDataCount != 0) {
            abstractFormPlugin.getView().showTipNotification(ResManager.loadKDString("\u6570\u7535\u7968\u4e0e\u7a0e\u63a7\u7968\u4e0d\u5141\u8bb8\u540c\u65f6\u56de\u9000/\u5220\u9664\uff01", "WaitInvoiceControl_17",
                    "imc-sim-service", new Object[0]));
            return null;
        }

        return operationData;
    }

    /**
     * 回退、删除，已开数据处理
     *
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] dataList) {
        //开票成功的要单独处理
        List<JSONObject> issuedInvoiceList = new ArrayList<>();
        // Stays empty for all-E invoices. checkInvoiceIsIssue tests the invoice type before the
        // equipment type, so the empty value is never consulted on that path.
        String equipmentType = "";
        //检查容差设备是否在线
        boolean componentDevice = InvoiceUtils.isAllEInvoice(dataList[0].getString("invoicetype"));
        if (!componentDevice) {
            String jqbh = dataList[0].getString("jqbh");
            if (StringUtils.isNotBlank(jqbh)) {
                // 查询设备启用
                DynamicObject deviceInfo = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype", new QFilter("equipmentno", "=", jqbh)
                        .and("disen", "=", "1").toArray());
                // When no enabled equipment record matches, equipmentType stays empty and
                // checkInvoiceIsIssue returns nothing, so the rows are treated as not issued.
                if (deviceInfo != null) {
                    equipmentType = deviceInfo.getString("equipmenttype");
                    boolean isComponent = EquipmentHelper.isComponentDevice(equipmentType);
                    // An offline component device blocks the whole operation with an exception
                    // instead of quietly skipping the remote check.
                    if (isComponent && !EquipmentHelper.isDevOnline(jqbh)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u7a0e\u76d8\u3010%s\u3011\u7684\u4fe1\u606f\uff0c\u65e0\u6cd5\u6821\u9a8c\uff0c\u8bf7\u5148\u8fde\u63a5\u7a0e\u76d8\uff0c\u5e76\u542f\u52a8\u5f00\u7968\u7ec4\u4ef6\u3002", "WaitInvoiceControl_2",
                                "imc-sim-service", new Object[0]), dataList[0].getString("jqbh")));
                    }
                }
            }
        }

        //开票失败的只调接口检查
        DynamicObject[] checkBillList = Stream.of(dataList).filter(data -> IssueStatusEnum.failed.getCode().equals(data.getString("issuestatus"))).toArray(DynamicObject[]::new);
        // Only rows whose issuestatus equals the failed code are sent to the remote check; rows in
        // any other state never appear in the result.
        JSONArray invoiceJsonArray = checkInvoiceIsIssue(equipmentType, checkBillList);
        for (Object invoiceJsonObj : invoiceJsonArray) {
            JSONObject invoiceJson = (JSONObject) invoiceJsonObj;
            //有发票号码的视为已开
            if (StringUtils.isNotBlank(invoiceJson.getString("fphm"))) {
                issuedInvoiceList.add(invoiceJson);
            }
        }

        // Each entry keeps the keys produced by its channel check, and only entries with a
        // non-blank fphm are kept. deleteWaitInvoice later reads fplsh, fphm, fpdm, type and
        // description from these entries.
        return issuedInvoiceList;
    }

    /**
     * Dispatches on the first row only, testing invoice type first and equipment type second; the
     * first matching branch wins. Equipment types that match no branch yield an empty array, which
     * callers read as nothing issued.
     */
    private JSONArray checkInvoiceIsIssue(String equipmentType, DynamicObject[] billList) {
        // 数据为空返回空list
        if (billList.length == 0) {
            return new JSONArray();
        } else if (InvoiceUtils.isAllEInvoice(billList[0].getString("invoicetype"))) {
            // 数电校验开票状态
            return checkAllEInvoiceIssue(billList);
        } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
            //容差设备调用开票组件查询开票结果
            return checkComponentInvoiceIssue(billList);
        } else if (EquipmentType.isLyServer(equipmentType)) {
            //绿盈服务器按流水号查询
            return checkLyInvoiceIssue(billList);
        }
        // 其它设备不检查开票状态
        return new JSONArray();
    }

    /**
     * Column list for the load in checkOrg. It names the columns read by the checks in this class,
     * for example issuesource, account, invoiceno, issuetype and originalinvoiceno.
     */
    public static final String checkAllEIssueField = String.join(",", "id", "orderno","thirdserialno","issuestatus"
            , "invoicecode", "invoiceno", "result", "salertaxno", "jqbh", "invoicetype"
            , "iselepaper", "govorderno", "systemsource", "buyertype"
            ,"issuesource", "orgid", "totalamount", "invoiceamount", "totaltax", "billno"
            , "account", "issuebillstatus", "mergelable", "issuetype", "createtime", "originalinvoicecode"
            , "originalinvoiceno", "buyertaxno","issuetime","infocode");

    /**
     * 数电校验开票状态
     *
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] billList) {
        // Collects one entry per invoice found issued. Any row that is still being issued aborts
        // the whole loop with an exception, so entries gathered for earlier rows are lost.
        JSONArray jsonArray = new JSONArray();
        boolean issueLqpt;
        //校验开票状态
        for (DynamicObject dynamicObject : billList) {
            //开票渠道是否为乐企
            if (StringUtils.isBlank(dynamicObject.getString("issuesource"))) {
                //历史数据可能为空，需要兼容它
                issueLqpt = EnterpriseHelper.isLqptChannel(dynamicObject.getString("salertaxno"));
            } else {
                // A stored issuesource is used directly, and only the value 13 takes the Lqpt
                // path. A blank issuesource falls back to the channel setting of the seller tax
                // number.
                issueLqpt = "13".equals(dynamicObject.getString("issuesource"));
            }
            if (issueLqpt) {
                // Lqpt rows are checked by inspection only and never reach the all-E query below.
                checkLqInvoiceRollback(dynamicObject, jsonArray);
                continue;
            }
            String orderNo = dynamicObject.getString("orderno");
            AllEleQueryInvoiceRequestDTO requestData = new AllEleQueryInvoiceRequestDTO();
            // The order number is sent as the serial number for the lookup by order number.
            requestData.setSerialNo(orderNo);
            requestData.setAccount(dynamicObject.getString("account"));
            requestData.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath());
            AllEleResponseDTO<AllEleUpdateInvoiceStatusRequestDTO> responseDTO = AllEleServiceHelper.doPost(dynamicObject.getString("salertaxno"), requestData, AllEleUpdateInvoiceStatusRequestDTO.class);
            // A failed query aborts the whole check with the remote description and the order
            // number.
            if (!responseDTO.getSuccess()) {
                //查询开票结果失败
                throw new KDBizException(String.format(ResManager.loadKDString("\u56de\u9000\u5931\u8d25\uff0c\u5931\u8d25\u4fe1\u606f[%1$s]\uff0c\u53d1\u7968\u6d41\u6c34\u53f7\u4e3a:[%2$s]", "WaitInvoiceControl_4",
                        "imc-sim-service", new Object[0]), responseDTO.getDescription(), orderNo));
            }
            //判断发票状态
            AllEleUpdateInvoiceStatusRequestDTO resultData = responseDTO.getData();
            // The same request object is reused, so its path is switched to the issue-query
            // endpoint before any checkInvoiceCanRevoke call. Without this switch, the revoke
            // check would repeat the order-number lookup.
            requestData.setRequest_path(AllEleInterfaceTypeEnum.ISSUE_INVOICE_QUERY.getRequestPath());
            // The outcome depends on the result. With no result, the row is allowed only if the
            // revoke check agrees. Status 6 is skipped with no entry. An invoice number is
            // recorded as issued. Any other result is allowed only if the revoke check agrees.
            if (resultData == null) {
                // 查不到结果时，检查是否允许回退
                if (!checkInvoiceCanRevoke(requestData, dynamicObject.getString("salertaxno"))) {
                    //当前发票正在开票中
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("\u5f53\u524d\u53d1\u7968\u6b63\u5728\u5f00\u7968\u4e2d\uff0c\u53d1\u7968\u6d41\u6c34\u53f7\u4e3a:[%s]", "WaitInvoiceControl_3",
                                    "imc-sim-service", new Object[0]), orderNo));
                }
            } else if (resultData.getStatus() == 6) {
                //状态为6时不处理
                continue;
            } else if (StringUtils.isNotBlank(resultData.getInvoiceNo())) {
                //收集已开发票信息，发票流水号，发票号码，返回前端提示
                JSONObject jsonObject = new JSONObject();
                // The keys fplsh and fphm match those read by getIssuedInvoiceList and
                // deleteWaitInvoice.
                jsonObject.put("fplsh", orderNo);
                jsonObject.put("fphm", resultData.getInvoiceNo());
                jsonArray.add(jsonObject);
            } else if (!checkInvoiceCanRevoke(requestData, dynamicObject.getString("salertaxno"))) {
                //其它状态，不允许回退时提示正在开票中
                throw new KDBizException(
                        String.format(ResManager.loadKDString("\u5f53\u524d\u53d1\u7968\u6b63\u5728\u5f00\u7968\u4e2d\uff0c\u53d1\u7968\u6d41\u6c34\u53f7\u4e3a:[%s]", "WaitInvoiceControl_3",
                                "imc-sim-service", new Object[0]), orderNo));
            }
        }
        return jsonArray;
    }

    /**
     * 数电，查询发票是否允许回退
     *
     */
    private boolean checkInvoiceCanRevoke(AllEleQueryInvoiceRequestDTO requestData, String salerTaxNo) {
        // A failed call, or a successful response without data, returns false, so an unreachable
        // service blocks rollback rather than allowing it.
        AllEleResponseDTO<AlleQueryIssuedResponseDTO> issuedResponseDTO = AllEleServiceHelper.doPost(salerTaxNo, requestData, AlleQueryIssuedResponseDTO.class);
        if (issuedResponseDTO.getSuccess()) {
            AlleQueryIssuedResponseDTO resultData = issuedResponseDTO.getData();
            if (resultData != null) {
                // false表示不能删除，不能回退
                return resultData.isResetFlag();
            }
        }
        return false;
    }

    /**
     * 乐企发票删除/回退
     *
     */
    private void checkLqInvoiceRollback(DynamicObject dynamicObject, JSONArray jsonArray) {
        // A blank invoiceno returns without adding anything, so such rows count as not issued.
        String invoiceNo = dynamicObject.getString("invoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            // 发票号为空，说明没开过发票，直接删除/回退
            return;
        }
        LOG.info(String.format("\u53d1\u7968\u53f7\u7801[%s]\uff0c\u6d41\u6c34\u53f7[%s]\u5f00\u59cb\u8c03\u7528\u4e50\u4f01\u67e5\u9a8c\u80fd\u529b\u6821\u9a8c\u6570\u7535\u7968\u662f\u5426\u5f00\u5177\u6210\u529f", invoiceNo, dynamicObject.getString("orderno")));
        // Every outcome below adds an entry except return code 02 with no invoice data. Those
        // entries carry the stored invoiceno as fphm, so getIssuedInvoiceList keeps all of them,
        // and deleteWaitInvoice then stops when it sees their leqi type.
        LqptResponse<CheckResponse> response = new RimLqptQueryHelper().allEInvoiceInspection(dynamicObject);
        CheckResponse data = response.getData();
        // Missing data means the inspection itself failed, and the interface description is
        // reported in the entry.
        if (data == null) {
            // 查验失败，返回接口的描述信息
            jsonArray.add(createRollbackJson(dynamicObject, response.getDescription()));
            return;
        }
        // 检查成功
        CheckInvoiceResponse invoiceData = data.getInvoice();
        if (invoiceData == null) {
            // 查验返回成功，判断返回码是不是02，没数据的话允许回退
            if ("02".equals(data.getReturncode())) {
                LOG.info(String.format("\u53d1\u7968\u53f7\u7801[%s]\uff0c\u6d41\u6c34\u53f7[%s]\u8c03\u7528\u4e50\u4f01\u67e5\u9a8c\u80fd\u529b\u67e5\u65e0\u6570\u636e\uff0c\u5141\u8bb8\u56de\u9000", invoiceNo, dynamicObject.getString("orderno")));
                // 没数据时
                InvoiceNoService invoiceNoService = new InvoiceNoService();
                invoiceNoService.sendBack(dynamicObject.getString("salertaxno"), invoiceNo);
                return;
            }
            // data不为空，code不为02时，错误信息在returnmsg里
            jsonArray.add(createRollbackJson(dynamicObject, data.getReturnmsg()));
            return;
        }
        // 查验成功，并且有数据，比对发票信息
        LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
        // compareInvoice is given the row id and the returned invoice data; its message becomes
        // the entry's description.
        String msg = lqAsyncIssueHandler.compareInvoice(dynamicObject.get("id"), invoiceData);
        jsonArray.add(createRollbackJson(dynamicObject, msg));

    }

    /**
     * 构建乐企提示信息
     *
     */
    private JSONObject createRollbackJson(DynamicObject dynamicObject, String description) {
        // The leqi type marks Lqpt entries, and deleteWaitInvoice refuses the deletion whenever it
        // finds one.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fplsh", dynamicObject.getString("orderno"));
        jsonObject.put("fphm", dynamicObject.getString("invoiceno"));
        jsonObject.put("type", "leqi");
        jsonObject.put("description", description);
        return jsonObject;
    }

    /**
     * 容差设备，调用开票组件，查询发票开具结果
     *
     */
    private JSONArray checkComponentInvoiceIssue(DynamicObject[] list) {
        // Returns the concatenated data arrays from one component request per device.
        JSONArray returnData = new JSONArray();
        // 根据设备分组
        Map<String, List<DynamicObject>> jqbhGroup = Stream.of(list).collect(Collectors.groupingBy(s -> s.getString("jqbh")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = jqbhGroup.entrySet();
        // 组织 505请求数据结构
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            json.put("czlx", "505");
            json.put("hxbzdh", "");
            // 创建发票流水号的json数据
            JSONArray jsonArray = new JSONArray();
            List<DynamicObject> value = entry.getValue();
            for (DynamicObject dynamicObject : value) {
                JSONObject serialNo = new JSONObject();
                serialNo.put("fplsh", dynamicObject.getString("orderno"));
                jsonArray.add(serialNo);
            }
            json.put("data", jsonArray);

            // 调用开票组件
            JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(entry.getKey()), json.toJSONString());

            // Only errcode 0000, 0 or 0001 lets processing continue. Any other code throws with
            // the component's description and stops the remaining groups.
            String errcode = responseJson.getString("errcode");
            // 查询成功
            if (!"0000".equals(errcode) && !"0".equals(errcode) && !"0001".equals(errcode)) {
                //其它错误码直接抛出异常
                throw new KDBizException(responseJson.getString("description"));
            }
            JSONArray array = responseJson.getJSONArray("data");
            //发票号码，发票状态, 开票异常信息
            returnData.addAll(array);

        }
        return returnData;
    }

    /**
     * 绿盈发票删除/回退
     *
     */
    private JSONArray checkLyInvoiceIssue(DynamicObject[] list) {
        // Rows whose Ly server lookup result is empty according to CollectionUtils.isEmpty are
        // skipped, so only found invoices are returned.
        JSONArray returnData = new JSONArray();
        for (DynamicObject dynamicObject : list) {
            JSONObject invoiceJson = LyServerInvoiceHelper.getInvoiceByOrderNo(dynamicObject);
            // 开票成功返回发票号码
            if (!CollectionUtils.isEmpty(invoiceJson)) {
                returnData.add(invoiceJson);
            }
        }
        return returnData;
    }

    /**
     * 提交已开票数据到MQ
     *
     */
    public void submitIssueMQ(AbstractFormPlugin abstractFormPlugin, String key) {
        // Expects a comma-joined list of order numbers, as written by deleteWaitInvoice.
        String issuedOrderNos = (String) abstractFormPlugin.getPageCache().get(key);
        if (StringUtils.isNotBlank(issuedOrderNos)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("\u5f53\u524d\u63d0\u4ea4\u5df2\u5f00\u7968\u6570\u636e\uff0c\u53d1\u7968\u6d41\u6c34\u53f7\uff1a[%s]", issuedOrderNos));
            }
            // The key is removed before loading, so a repeated call with the same key does
            // nothing.
            abstractFormPlugin.getPageCache().remove(key);
            // Splitting on commas turns "A,B" into two order numbers for the in filter.
            QFilter query = new QFilter("orderno", "in", issuedOrderNos.split(","));
            // 查询出需要提交发票信息
            DynamicObject[] waitInvoiceList = BusinessDataServiceHelper.load("sim_vatinvoice", IssueInvoiceMqHelper.submitMqField, query.toArray());
            IssueInvoiceMqHelper.submitInvoice2MQ(waitInvoiceList);
        }
    }

    /**
     * 删除待开发票数据
     *
     */
    public void deleteWaitInvoice(AbstractListPlugin abstractListPlugin) {
        // Reads the current selection from the billlistap list control.
        BillList billList = abstractListPlugin.getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();

        //权限、同一组织检查
        DynamicObject[] waitInvoiceList = checkOrg(abstractListPlugin, listSelectedRowCollection, ImcPermItemEnum.ITEM_DELETE);
        // A null result means checkOrg has already shown a tip to the user.
        if (waitInvoiceList == null) {
            return;
        }
        //同组织、同设备下，开票成功、开票中的票不允许删除，开票失败的需调接口检查是否已开出
        List<DynamicObject> failDeleteList = new ArrayList<>(waitInvoiceList.length);
        List<Object> needDeleteList = new ArrayList<>(waitInvoiceList.length);

        // Each row goes to the first matching branch, and any blocking branch throws, so one
        // blocked row stops the whole batch before anything is deleted. Example: with one failed
        // row and one ok row, the ok row throws and the failed row is never checked remotely.
        for (DynamicObject waitInvoice : waitInvoiceList) {
            String issueStatus = waitInvoice.getString("issuestatus");
            String buyerType = waitInvoice.getString("buyertype");
            // Statuses ok, underway, submit and timeout are rejected first. After that, buyertype
            // 4 or 11, buyertype 12, issuebillstatus B or C, and a red-marked source each reject
            // the row with their own message.
            if (IssueStatusEnum.ok.getCode().equals(issueStatus) || IssueStatusEnum.underway.getCode().equals(issueStatus) || IssueStatusEnum.submit.getCode().equals(issueStatus) || IssueStatusEnum.timeout.getCode().equals(issueStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%1$s%2$s,\u4e0d\u5141\u8bb8\u5220\u9664", "WaitInvoiceControl_5",
                        "imc-sim-service", new Object[0]), waitInvoice.getString("billno"), IssueStatusEnum.getName(waitInvoice.getString("issuestatus"))));
            } else if ("4".equals(buyerType) || "11".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%s \u5df2\u5173\u8054\u5f00\u7968\u7533\u8bf7\u5355,\u4e0d\u5141\u8bb8\u5220\u9664", "WaitInvoiceControl_6",
                        "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            } else if ("12".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%s \u4e3a\u5c0f\u7968\u7801\u5f00\u7968,\u4e0d\u5141\u8bb8\u5220\u9664", "WaitInvoiceControl_7",
                        "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            } else if ("B".equals(waitInvoice.getString("issuebillstatus")) || "C".equals(waitInvoice.getString("issuebillstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%s \u5f00\u7968\u5ba1\u6279\u72b6\u6001\u662f\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6838\u7684,\u4e0d\u5141\u8bb8\u5220\u9664", "WaitInvoiceControl_8",
                        "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            } else if (BotpHelper.isSrcCancelRedMarked(waitInvoice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%s \u5173\u8054\u7684\u8d22\u52a1\u5e94\u6536\u5355\u5df2\u7ecf\u88ab\u51b2\u9500,\u4e0d\u5141\u8bb8\u5220\u9664", "WaitInvoiceControl_9",
                        "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                // 失败的调接口
                failDeleteList.add(waitInvoice);
            } else {
                // Rows in any remaining status are collected by primary key for direct deletion.
                needDeleteList.add(waitInvoice.getPkValue());
            }
        }
        // Set once a confirmation for issued invoices is opened. It then suppresses the direct
        // deletion at the end, so the remaining rows stay in place during this call.
        boolean deleteSingle = false;
        //开票失败的，检查是否已开出
        if (!failDeleteList.isEmpty()) {
            List<JSONObject> issuedInvoiceList = getIssuedInvoiceList(failDeleteList.toArray(new DynamicObject[0]));
            //未查到已开发票，直接删除
            if (CollectionUtils.isEmpty(issuedInvoiceList)) {
                // When no issued invoice is found, every failed row is deleted by primary key.
                Object[] failDeletePks = failDeleteList.stream().map(DataEntityBase::getPkValue).toArray();
                LOG.info(String.format("\u5355\u5f20\u5f00\u7968\u5f85\u5f00\uff0c\u6267\u884c\u5220\u9664\uff1a%s", Arrays.toString(failDeletePks)));
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"),
                        failDeletePks);

                abstractListPlugin.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f",
                        "WaitInvoiceControl_10", "imc-sim-service", new Object[0]));
            } else {
                //乐企预赋码的发票不允许删除
                for (JSONObject jsonObject : issuedInvoiceList) {
                    // A single leqi entry stops the whole deletion with a tip, before anything is
                    // submitted to MQ.
                    if ("leqi".equals(jsonObject.getString("type"))) {
                        abstractListPlugin.getView().showTipNotification(
                                String.format(ResManager.loadKDString("\u53d1\u7968\u53f7\u7801%s\u5df2\u4e50\u4f01\u9884\u8d4b\u7801\uff0c\u65e0\u6cd5\u5220\u9664\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5f00\u7968", "WaitInvoiceControl_19",
                                        "imc-sim-service", new Object[0]), jsonObject.getString("fphm")));
                        return;
                    }
                }
                //收集已开发票提示信息
                List<String> showContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> showRedContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> issuedOrderNo = new ArrayList<>(issuedInvoiceList.size());
                // Keyed by fplsh so that red rows can be matched back through their orderno below.
                HashMap<String, JSONObject> redMap = new HashMap<>();
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    issuedOrderNo.add(invoiceJson.getString("fplsh"));
                    // 如果存在异常信息
                    String description = invoiceJson.getString("description");
                    // Entries with a description get the message that includes it; the others get
                    // the plain issued message.
                    if (StringUtils.isNotBlank(description)) {
                        showContent.add(String.format(ResManager.loadKDString("\u53d1\u7968\u6d41\u6c34\u53f7%1$s\uff0c\u53d1\u7968\u4ee3\u7801%2$s\uff0c\u53d1\u7968\u53f7\u7801%3$s\uff0c\u5220\u9664\u5f02\u5e38\u4fe1\u606f[%4$s]\uff1b", "WaitInvoiceControl_18",
                                "imc-sim-service", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm"), description));
                    } else {
                        showContent.add(String.format(ResManager.loadKDString("\u53d1\u7968\u6d41\u6c34\u53f7%1$s\u5b58\u5728\u5df2\u5f00\u53d1\u7968\uff0c\u53d1\u7968\u4ee3\u7801%2$s\uff0c\u53d1\u7968\u53f7\u7801%3$s\uff1b", "WaitInvoiceControl_11",
                                "imc-sim-service", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                    }
                    redMap.put(invoiceJson.getString("fplsh"), invoiceJson);
                }
                // 存到页面缓存，提交已开发票的流水号到MQ
                abstractListPlugin.getPageCache().put("issuedInvoiceListDelete", String.join(",", issuedOrderNo));
                submitIssueMQ(abstractListPlugin, "issuedInvoiceListDelete");

                // 区分蓝票与红票，红票收集红冲提示信息
                boolean hasBlue = false;
                // hasBlue becomes true if any failed row is a blue invoice. Red rows add a message
                // only when their orderno is among the issued entries.
                for (DynamicObject dynamicObject : failDeleteList) {
                    if (IssueType.BLUE_INVOICE.getTypeCode().equals(dynamicObject.getString("issuetype"))) {
                        hasBlue = true;
                    } else {
                        JSONObject invoiceJson = redMap.get(dynamicObject.getString("orderno"));
                        if (invoiceJson == null) {
                            continue;
                        }
                        showRedContent.add(String.format(ResManager.loadKDString("\u84dd\u7968\u53d1\u7968\u53f7\u7801\u3010%1$s\u3011\uff1a\u53d1\u7968\u5df2\u88ab\u7ea2\u51b2\uff0c\u7ea2\u7968\u53f7\u7801\u3010%2$s\u3011\uff1b", "WaitInvoiceControl_12",
                                "imc-sim-service", new Object[0]), dynamicObject.getString("originalinvoiceno"), invoiceJson.getString("fphm")));
                    }
                }
                // 打开提示框，展示已开发票信息
                if (hasBlue) {
                    // If any row is blue, the full issued list is shown; otherwise only the red
                    // messages are shown. Both dialogs use the confirm key
                    // issuedInvoiceListDelete.
                    ViewUtil.openConfirm("issuedInvoiceListDelete", ResManager.loadKDString("\u4ee5\u4e0b\u53d1\u7968\u5df2\u5f00\u51fa\uff0c\u60a8\u53ef\u8fdb\u5165\u9500\u9879\u5168\u7968\u6c60->\u53d1\u7968\u67e5\u8be2\u9875\u9762\u67e5\u770b\u3002", "WaitInvoiceControl_13",
                            "imc-sim-service", new Object[0]), abstractListPlugin, ResManager.loadKDString("\u53d6\u6d88", "WaitInvoiceControl_14",
                            "imc-sim-service", new Object[0]), ResManager.loadKDString("\u786e\u8ba4", "WaitInvoiceControl_15",
                            "imc-sim-service", new Object[0]), showContent.stream().collect(Collectors.joining(System.lineSeparator())));
                } else {
                    ViewUtil.openConfirm("issuedInvoiceListDelete", ResManager.loadKDString("\u4ee5\u4e0b\u53d1\u7968\u5df2\u88ab\u7ea2\u51b2\uff0c\u672c\u6b21\u5c06\u81ea\u52a8\u66f4\u65b0\u539f\u84dd\u7968\u72b6\u6001\uff0c\u4fdd\u5b58\u7ea2\u7968\u6570\u636e\u3002\u60a8\u53ef\u8fdb\u5165\u9500\u9879\u5168\u7968\u6c60->\u53d1\u7968\u67e5\u8be2\u9875\u9762\u67e5\u770b\u3002", "WaitInvoiceControl_16",
                            "imc-sim-service", new Object[0]), abstractListPlugin, ResManager.loadKDString("\u53d6\u6d88", "WaitInvoiceControl_14",
                            "imc-sim-service", new Object[0]), ResManager.loadKDString("\u786e\u8ba4", "WaitInvoiceControl_15",
                            "imc-sim-service", new Object[0]), showRedContent.stream().collect(Collectors.joining(System.lineSeparator())));
                }

                deleteSingle = true;
            }
        }
        // 其它状态的待开发票，直接删除
        if (!needDeleteList.isEmpty() && !deleteSingle) {
            // Runs only when no confirmation was opened. Failed rows found not issued were already
            // deleted above, so two success notices can appear.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"),
                    needDeleteList.toArray());

            abstractListPlugin.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f",
                    "WaitInvoiceControl_10", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 创建数电请求参数
     *
     */
    public void createAllEleRequest(Map<String, Object> jsonObject, DynamicObject dynamicObject) {
        // Fills the caller's map in place with the row's order number, id, tax number, type and
        // amount fields.
        jsonObject.put("orderno", dynamicObject.getString("orderno"));
        jsonObject.put("id", dynamicObject.getPkValue());
        jsonObject.put("salertaxno", dynamicObject.get("salertaxno"));
        jsonObject.put("invoicetype", dynamicObject.get("invoicetype"));
        jsonObject.put("buyertaxno", dynamicObject.get("buyertaxno"));
        jsonObject.put("invoiceamount", dynamicObject.get("invoiceamount"));
        jsonObject.put("totaltax", dynamicObject.get("totaltax"));
        jsonObject.put("totalamount", dynamicObject.get("totalamount"));
        jsonObject.put("result", dynamicObject.get("result"));
        // When issuetime is absent, createtime is used instead, so rows that were never issued
        // still carry a time.
        Date issueTime = dynamicObject.getDate("issuetime");
        if (issueTime == null) {
            issueTime = dynamicObject.getDate("createtime");
        }
        jsonObject.put("issuetime", DateUtils.format(issueTime));
    }
}
