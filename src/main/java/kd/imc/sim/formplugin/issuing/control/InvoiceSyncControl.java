/*
 * Pulls invoices already issued on a tax device or reported by an outside service into the
 * sim_vatinvoice entity and keeps stored copies current. codeSync finds the org's device and sends
 * a single-invoice query by one of three request paths, chosen by equipment type. It hands the
 * reply to bwSingleResponse, to InvoiceSyncResponseControl.singleResponse or to singleResponse
 * here. bwSingleResponse and singleResponse look for a stored invoice by code and number, then by
 * a serial or order number; a match is refreshed by invoiceExistBw or invoiceExist, otherwise
 * transBwObj or transObj builds a new object, and after saving afterSaveInvoice schedules push,
 * write-back and callback tasks on the thread pool. The remaining static helpers map
 * full-electronic and vehicle DTOs, translate type and status codes, do null-tolerant decimal
 * arithmetic and batch-save in afterCommonBatchSync.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.AllVehicleBillResponseDTO;
import kd.imc.sim.common.dto.allele.UsedCarFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.VehicleInvoiceResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.InvalidInvoiceWriteBackHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.DeviceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the class keeps no mutable state of its own; what calls share is the
 * platform request context, the cache and the stored invoices.
 */
public class InvoiceSyncControl {

    public static final String PAGE_CACHE_SYNC_PROGRESS = "pageCacheSyncProgress";
    public static final String PAGE_CACHE_SYNC_MSG = "pageCacheSyncMsg";
    private static final Log LOGGER = LogFactory.getLog(InvoiceSyncControl.class);

    /**
     * 单张发票同步
     *
     * @param devno 设备编号
     * @param terminalNo 终端编号(百望服务器)
     * @param invoicecode 发票代码
     * @param invoiceno 发票号码
     * @param invoicetype 发票类型
     * @param orgId 组织
     * @return 同步结果描述
     */
    public static String codeSync(String devno, String terminalNo, String invoicecode, String invoiceno, String invoicetype, long orgId) {
        // The device lookup needs the org's seller tax number as well as the device and terminal
        // numbers, so seller info is resolved first; when no equipment matches, control drops to
        // the "device does not exist" message at the end.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        DynamicObject equipment = EquipmentUtil.getCommonEquipment(devno, saleInfo.getSaleTaxNo(), terminalNo);
        if (equipment != null) {
            String equipmentType = equipment.getString("equipmenttype");
            // For equipment type "8" an invoicetype of "-1" is refused up front, because
            // setRequestParam runs it through transType, which has no "-1" case and would throw
            // MsgException instead of returning a readable message.
            if ("8".equals(equipmentType)) {
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("百望服务器设备必须选择具体的发票类型", "InvoiceSyncControl_0", "imc-sim-service", new Object[0]);
                }
                JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);
                MsgResponse msgResponse = BwServerInvoiceHelper.getInvoice(invoiceJson);
                // Only an error code equal to ErrorType.SUCCESS counts as success; respData is
                // parsed as a JSON array, and bwSingleResponse saves each non-null element,
                // receiving the caller's invoicetype because transBwObj takes the type from there
                // rather than from the reply.
                if (msgResponse != null && ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                    return bwSingleResponse(invoicetype, invoiceArr, orgId);
                } else {
                    // On failure the reason is logged and returned as text rather than thrown,
                    // with a separate message when no response object came back at all.
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("发票同步失败, 返回描述:[%s]", msgResponse == null ? "请求失败" : msgResponse.getErrorMsg()));
                    }
                    if (msgResponse == null) {
                        return ResManager.loadKDString("发票同步失败:请求失败", "InvoiceSyncControl_1", "imc-sim-service", new Object[0]);
                    } else {
                        return String.format(ResManager.loadKDString("发票同步失败:%1$s", "InvoiceSyncControl_2", "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
                    }
                }
            } else if (EquipmentType.isLyServer(equipmentType)) {
                // The isLyServer branch applies the same "-1" guard and request body as the "8"
                // branch, but checks a null response and a non-success code separately and leaves
                // saving to InvoiceSyncResponseControl.singleResponse.
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("联云托管设备必须选择具体的发票类型", "InvoiceSyncControl_3", "imc-sim-service", new Object[0]);
                }
                JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);
                MsgResponse msgResponse = LyServerInvoiceHelper.getInvoice(invoiceJson);
                if (msgResponse == null) {
                    return ResManager.loadKDString("发票同步失败:请求失败", "InvoiceSyncControl_1", "imc-sim-service", new Object[0]);
                }
                if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    return String.format(ResManager.loadKDString("发票同步失败:%1$s", "InvoiceSyncControl_2", "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
                }
                JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                return InvoiceSyncResponseControl.singleResponse(invoiceArr, orgId);
            } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
                // Component devices get a hand-built body instead of setRequestParam: the raw
                // invoicetype goes into kpzl without transType, so "-1" is not rejected here, and
                // hxbzdh becomes an empty string when terminalNo is null or empty, so the key is
                // always sent.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("czlx", "5");
                jsonObject.put("hxbzdh", StringUtils.isEmpty(terminalNo) ? "" : terminalNo);
                JSONObject dataObject = new JSONObject();
                dataObject.put("kpzl", invoicetype);
                dataObject.put("fpdm", invoicecode);
                dataObject.put("fphm", invoiceno);
                jsonObject.put("sjd", dataObject);
                // The reply is matched in singleResponse against the invoicecode and invoiceno
                // that were requested, not against the codes echoed back in the reply.
                JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(devno), JSONObject.toJSONString(jsonObject));
                return singleResponse(devno, invoicecode, invoiceno, responseJson, orgId);
            }
            // Any other equipment type ends here with a "not supported" message and no request
            // sent.
            return String.format(ResManager.loadKDString("设备类型%1$s设备编号%2$s暂不支持发票同步", "InvoiceSyncControl_4", "imc-sim-service", new Object[0]), EquipmentType.EQUIPMENT_MAP.get(equipmentType), devno);
        }
        return String.format(ResManager.loadKDString("设备编号:%1$s不存在，同步发票失败", "InvoiceSyncControl_5", "imc-sim-service", new Object[0]), devno);
    }

    /**
     * Builds the query body shared by the "8" and isLyServer branches; transType runs while the
     * body is built, so an unknown type code fails with MsgException before any remote call, and
     * jqbh carries the device number.
     */
    private static JSONObject setRequestParam(String devno, String terminalNo, String invoicecode, String invoiceno, String invoicetype, SaleInfo saleInfo) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("terminalno", terminalNo);
        invoiceJson.put("invoicetype", transType(invoicetype));
        invoiceJson.put("invoicecode", invoicecode);
        invoiceJson.put("invoiceno", invoiceno);
        invoiceJson.put("salertaxno", saleInfo.getSaleTaxNo());
        invoiceJson.put("jqbh", devno);
        return invoiceJson;
    }

    /**
     * 百望响应数据封装
     */
    public static String bwSingleResponse(String invoiceType, JSONArray invoiceArr, long orgId) {
        // A null array still returns the success message without saving anything; each non-null
        // element is looked up, mapped and saved on its own, and an exception on one element, such
        // as an unknown fpzt in invoiceExistBw, stops the loop after earlier elements were already
        // saved.
        if (invoiceArr != null) {
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject resultObj = invoiceArr.getJSONObject(i);
                if (resultObj != null) {
                    // A stored invoice is matched first by fpdm and fphm from the reply; only when
                    // that fails and ddh is non-empty is a second lookup made on thirdserialno,
                    // whereas singleResponse falls back on orderno.
                    QFilter filter = new QFilter("invoicecode", "=", resultObj.getString("fpdm"));
                    filter.and("invoiceno", "=", resultObj.getString("fphm"));
                    DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
                    boolean invoiceExist = false;
                    if (vatObj != null) {
                        invoiceExist = true;
                    } else {
                        if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                            QFilter filter2 = new QFilter("thirdserialno", "=", resultObj.getString("ddh"));
                            vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                            if (vatObj != null) {
                                invoiceExist = true;
                            }
                        }
                    }
                    // Matches are updated in place through invoiceExistBw. Otherwise transBwObj
                    // builds a new object, which then gets a billno of the form "300_" + batch
                    // number + "_0001", the device type and number from the reply's jqbh, the
                    // caller's orgId and ofdstatus "0", replacing any "3" set in transBwObj.
                    if (invoiceExist == true) {
                        invoiceExistBw(resultObj, vatObj);
                    } else {
                        vatObj = transBwObj(invoiceType, resultObj);
                        vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                        vatObj.set("issuesource", DeviceUtil.getDevType(resultObj.getString("jqbh")));
                        vatObj.set("jqbh", resultObj.getString("jqbh"));
                        vatObj.set("orgid", orgId);
                        vatObj.set("ofdstatus", "0");
                        // 填充折扣相关信息
                        IssueInvoiceService.updateDiscountInfo(vatObj);
                    }
                    // Both paths end with issuestatus forced to ok and the base invoice type
                    // derived, and both steps come before the save so they are stored with it.
                    vatObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                    // 设置base基础发票类型
                    IssueInvoiceService.updateBaseInvoiceType(vatObj);

                    // Only newly created invoices are added to the wide table, using the object
                    // returned by the save; afterSaveInvoice then receives the unsaved vatObj and
                    // picks push or write-back by the same flag.
                    DynamicObject saveObj = (DynamicObject) ImcSaveServiceHelper.save(vatObj);
                    if (!invoiceExist) {
                        // base同步宽表信息
                        WideInvoiceSevice.addInvoiceToWide(saveObj);
                    }
                    afterSaveInvoice(invoiceExist, vatObj);
                }
            }
        }
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
    }

    /**
     * 发票同步返回处理
     *
     * @param responseJson 组件响应
     * @param orgId 组织
     */
    public static String singleResponse(String devno, String invoicecode, String invoiceno, JSONObject responseJson, long orgId) {
        // responseJson must be non-null; errcode and description are read before the success test
        // so that every outcome is logged with them.
        String errCode = responseJson.getString("errcode");
        String description = responseJson.getString("description");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("单张发票同步响应状态：" + errCode + "," + description);
        }
        // Only errcode "7011" counts as success; any other code returns the failure text with
        // description. When "7011" comes with no sjd object, nothing is saved and success is still
        // returned.
        if ("7011".equals(errCode)) {
            JSONObject resultObj = responseJson.getJSONObject("sjd");
            if (resultObj != null) {
                // The lookup uses the invoicecode and invoiceno passed in by codeSync; when that
                // finds nothing and ddh is non-empty, the reply's ddh is matched against orderno,
                // the field transObj fills from ddh.
                QFilter filter = new QFilter("invoicecode", "=", invoicecode);
                filter.and("invoiceno", "=", invoiceno);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                    filter.toArray());
                boolean invoiceExist = false;
                if (vatObj == null) {
                    LOGGER.info("发票税盘同步，单张同步，" + resultObj.getString("ddh"));
                    if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                        QFilter filter2 = new QFilter("orderno", "=", resultObj.getString("ddh"));
                        vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                        if (vatObj != null) {
                            invoiceExist = true;
                        }
                    }
                } else {
                    invoiceExist = true;
                }
                if (invoiceExist == true) {
                    // A found invoice is refreshed by invoiceExist. Otherwise transObj builds it,
                    // and the new object gets billno "300_" + batch number + "_0001", the caller's
                    // device number and orgId, and ofdstatus "0", which replaces any "3" that
                    // transObj set.
                    invoiceExist(resultObj, vatObj);
                } else {
                    //未同步过的补录
                    vatObj = transObj(resultObj);
                    vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                    vatObj.set("issuesource", DeviceUtil.getDevType(devno));
                    vatObj.set("jqbh", devno);
                    vatObj.set("orgid", orgId);
                    vatObj.set("ofdstatus", "0");
                    // 发票信息中明细行过滤
                    InvoiceUtils.filterOneInvoiceIllegalItems(vatObj);
                    // 填充折扣相关信息
                    IssueInvoiceService.updateDiscountInfo(vatObj);

                }
                // 纸票从备注更新对应发票代码
                updateOriginInvoiceCodeByRemark(vatObj);
                // 设置开票状态为成功
                vatObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                // 设置base基础发票类型
                IssueInvoiceService.updateBaseInvoiceType(vatObj);

                // By this save updateOriginInvoiceCodeByRemark has filled the original code and
                // number of a red invoice from its remark, issuestatus is ok and the base type is
                // set, for new and existing invoices alike.
                DynamicObject savedObj = (DynamicObject) ImcSaveServiceHelper.save(vatObj);
                if (!invoiceExist) {
                    // base同步宽表信息
                    WideInvoiceSevice.addInvoiceToWide(savedObj);
                }
                // The object passed to afterSaveInvoice is the pre-save vatObj, not savedObj.
                DynamicObject finalVatObj = vatObj;
                afterSaveInvoice(invoiceExist, finalVatObj);
            }
            return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
        } else {
            return String.format(ResManager.loadKDString("发票同步失败%1$s", "InvoiceSyncControl_7", "imc-sim-service", new Object[0]), description);
        }
    }

    public static void afterSaveInvoice(boolean invoiceExist, DynamicObject finalVatObj) {
        // For a new invoice the only follow-up is one task, named
        // "invoice_query_handleHyperLinkClick", which pushes it through
        // ImcPushInvoiceToIsmcService.
        if (!invoiceExist) {
            //发票信息推送组件
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(finalVatObj, true);
            });
        } else {
            // For an existing invoice the caller's RequestContext is captured on this thread and
            // set again inside the task. Three steps then run in order: write-back of issued
            // amounts to the origin bill, invokeRimSaveInvoice, and the sync callback.
            RequestContext requestContext = RequestContext.get();
            ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back_single", () -> {
                RequestContext.copyAndSet(requestContext);
                //走流程,调用原单回写
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(finalVatObj);
                //回写第三方且实时给公有云信息
                IssueInvoiceService.invokeRimSaveInvoice(finalVatObj);
                //调用回调通知接口
                IssueInvoiceService.syncInvoiceCallback(finalVatObj);
            });
        }
    }

    /**
     * Copies the fields a repeated sync may change from a component reply onto a stored invoice;
     * singleResponse saves it afterwards.
     */
    public static void invoiceExist(JSONObject resultObj, DynamicObject vatObj) {
        // 发票类型相关
        // 判断是否作废
        String zfbz = resultObj.getString("zfbz");
        // Any zfbz other than "0", null included, sets status "6". With "0" the status is reset to
        // "0" only when it is blank or "7", so another stored status, say "3", survives a sync.
        if (!"0".equals(zfbz)) {
            vatObj.set("invoicestatus", "6");
        } else {
            if (StringUtils.isBlank(vatObj.getString("invoicestatus")) || "7".equals(vatObj.getString("invoicestatus"))) {
                vatObj.set("invoicestatus", "0");
            }
        }
        // 判断是否进入查验
        if (StringUtils.isBlank(vatObj.getString("billstatus"))) {
            // billstatus and fileurl are filled only when blank, so values stored earlier take
            // precedence over the reply.
            vatObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        }
        // 判断是否有ofd文件
        if (StringUtils.isBlank(vatObj.getString("fileurl"))) {
            vatObj.set("fileurl", resultObj.get("ofd_url"));
        }
        // 蓝字发票还是红字发票
        String hjbhsje = resultObj.getString("hjbhsje");
        // issuetype follows the sign of hjbhsje: "-100.00" gives the red code, "0" or "100.00" the
        // blue one. A blank value leaves issuetype unchanged, and a non-numeric one throws
        // NumberFormatException.
        if (StringUtils.isNotBlank(hjbhsje)) {
            BigDecimal bhsje = new BigDecimal(hjbhsje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        //发票相关
        vatObj.set("invoicecode", resultObj.get("fpdm"));
        vatObj.set("invoiceno", resultObj.get("fphm"));
        // kprq is parsed with the pattern "yyyy-MM-dd HH:mm:ss". Like code and number above, the
        // issue time, buyer address and bank and the remark are overwritten unconditionally, with
        // null when the reply lacks the key.
        vatObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        // 购货方地址电话和开户银行及账号
        vatObj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        vatObj.set("buyerbank", resultObj.get("ghf_yhzh"));
        // 备注
        vatObj.set("remark", resultObj.get("bz"));
        // An invoice stored without orgid takes the org of the current request.
        if (vatObj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        //新增数据
        vatObj.set("skm", resultObj.get("secret"));
        // skm was taken from the reply's secret key and checkcode comes from jym; result is
        // cleared to an empty string on every sync.
        vatObj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("secret")));
        vatObj.set("result", "");
    }

    /**
     * Counterpart of invoiceExist for replies on the "8" device path, which use other keys: fpzt
     * for status, hjje for the sign, ghdwdzdh and ghdwyhzh for the buyer, skm for skm.
     */
    public static void invoiceExistBw(JSONObject resultObj, DynamicObject vatObj) {
        // 发票类型相关
        // 判断是否作废
        String fpzt = resultObj.getString("fpzt");
        // Unlike invoiceExist, the status is always overwritten; castInvoiceStatus throws
        // KDBizException for any fpzt outside "00" to "04", and that also ends bwSingleResponse's
        // loop.
        String invoiceStatus = castInvoiceStatus(fpzt);
        vatObj.set("invoicestatus", invoiceStatus);
        // 蓝字发票还是红字发票
        String hjje = resultObj.getString("hjje");
        // issuetype follows the sign of hjje: "-50" gives red and "50" gives blue; a blank value
        // keeps the stored type.
        if (StringUtils.isNotBlank(hjje)) {
            BigDecimal bhsje = new BigDecimal(hjje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        //发票相关
        vatObj.set("invoicecode", resultObj.get("fpdm"));
        vatObj.set("invoiceno", resultObj.get("fphm"));
        vatObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        // 购货方地址电话和开户银行及账号
        vatObj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        vatObj.set("buyerbank", resultObj.get("ghdwyhzh"));
        // 备注
        vatObj.set("remark", resultObj.get("bz"));
        if (vatObj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        //新增数据
        vatObj.set("skm", resultObj.get("skm"));
        vatObj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("skm")));
        vatObj.set("result", "");
        //为了插入billno数据
        if(StringUtils.isBlank(vatObj.getString("billno"))){
            // An existing invoice without billno gets one in the "300_" + batch number + "_0001"
            // form, the same form bwSingleResponse gives new ones.
            vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
        }
    }

    /**
     * 百望服务器返回的状态码转化开票平台内部状态码
     *
     * @param fpzt 百望服务器返回的状态码
     * @return String
     */
    private static String castInvoiceStatus(String fpzt) {
        // "00" and "01" map to "0", and "02", "03" and "04" map to "6"; anything else, null
        // included, throws KDBizException, so the invoice is not saved.
        if ("00".equals(fpzt) || "01".equals(fpzt)) {
            return "0";
        } else if ("02".equals(fpzt) || "03".equals(fpzt) || "04".equals(fpzt)) {
            return "6";
        } else {
            throw new KDBizException(ResManager.loadKDString("未知发票状态，无法转换", "InvoiceSyncControl_8", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 单发票返回方式封装实体
     *
     * @param resultObj 组件返回的发票数据
     */
    public static DynamicObject transObj(JSONObject resultObj) {
        // Builds a new, unsaved sim_vatinvoice from a component reply. Order matters: issuetype
        // reads invoiceamount back, the ofd rule reads invoicetype, and the two helper calls at
        // the end read the finished item rows.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//单发票只能是企业
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        // kpzl goes through transType, so an unknown type code throws MsgException before any
        // items are read.
        invoiceObj.set("invoicetype", transType(resultObj.getString("kpzl")));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.handleDate(resultObj.getString("kprq")));
        invoiceObj.set("invoiceamount", resultObj.get("hjbhsje"));
        invoiceObj.set("totaltax", resultObj.get("kphjse"));
        // totalamount is net plus tax, with null read as zero: hjbhsje "100.00" and kphjse "13.00"
        // give 113.00. The two remaining-red fields start as these raw strings and are set again
        // by setBlueInvoiceRemainRedAmount at the end.
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjbhsje"), resultObj.getString("kphjse")));
        invoiceObj.set("remainredamount", resultObj.getString("hjbhsje"));
        invoiceObj.set("canredtaxamount", resultObj.getString("kphjse"));
        // 销货方
        invoiceObj.set("salername", resultObj.get("xhf_mc"));
        invoiceObj.set("salertaxno", resultObj.get("xhf_nsrsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhf_dzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhf_yhzh"));
        // 购货方
        invoiceObj.set("buyername", resultObj.get("ghf_mc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghf_nsrsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghf_yhzh"));
        // 文件地址
        invoiceObj.set("fileurl", resultObj.get("ofd_url"));
        // 备注和三个负责人
        invoiceObj.set("remark", resultObj.getString("bz"));
        invoiceObj.set("drawer", resultObj.get("kpy"));
        invoiceObj.set("payee", resultObj.get("sky"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        //新增数据
        invoiceObj.set("skm", resultObj.get("secret"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        // 查验请求当前状态
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        // 判断是否作废
        String zfbz = resultObj.getString("zfbz");
        // zfbz "0" gives status "0"; every other value, null included, gives "6".
        if ("0".equals(zfbz)) {
            invoiceObj.set("invoicestatus", "0");
        } else {
            invoiceObj.set("invoicestatus", "6");
        }
        // 将开票平台流水赋值到订单号，无流水时随机生成
        String ddh = StringUtils.isBlank(resultObj.getString("ddh")) ? UUID.randomUUID() : resultObj.getString("ddh");
        // orderno takes ddh, or a random UUID when ddh is blank, so singleResponse's fallback
        // lookup on orderno can find this invoice on a later sync only when ddh was present.
        invoiceObj.set("orderno", ddh);
        // issuetype is decided by the sign of invoiceamount, read back after hjbhsje was stored in
        // it.
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
        //含税标志，默认不含税
        invoiceObj.set("taxedtype", "0");
        invoiceObj.set("hsbz", "0");
        // Without an items array, an invoice whose zfbz is "1" returns early, before specialtype,
        // inventorymark, ofdstatus, item filtering and the red amount setup; with any other zfbz a
        // missing array throws MsgException.
        JSONArray itemArray = resultObj.getJSONArray("items");
        // 加入作废发票，可以无明细
        if (null == itemArray && "1".equals(zfbz)) {
            return invoiceObj;
        } else if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在", "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }
        // 正常明细计数
        int normalRowCount = 0;
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            // String.valueOf turns a missing xmmc into "null", so such a row is kept and only
            // names containing 合计 are skipped. seq keeps the original index plus one, so rows A, a
            // 合计 row and B get seq values 1 and 3.
            String goodsName = String.valueOf(itemObj.get("xmmc"));
            // 跳过合计行
            if (StringUtils.isEmpty(goodsName) || !goodsName.contains("合计")) {
                DynamicObject itemDynamic = items.addNew();
                itemDynamic.set("specification", itemObj.get("ggxh"));
                itemDynamic.set("rowtype", itemObj.get("xmlx"));
                normalRowCount += 1;
                itemDynamic.set("goodsname", itemObj.get("xmmc"));
                itemDynamic.set("unit", itemObj.get("xmdw"));
                itemDynamic.set("taxrate", itemObj.get("sl"));
                itemDynamic.set("amount", itemObj.get("xmje"));
                itemDynamic.set("tax", itemObj.get("se"));
                // The row's taxamount is xmje plus se: 200.00 and 26.00 give 226.00.
                BigDecimal hsje = addNum(itemObj.getString("xmje"), itemObj.getString("se"));
                itemDynamic.set("taxamount", hsje);
                itemDynamic.set("unitprice", itemObj.get("xmdj"));
                itemDynamic.set("taxflag", "0");
                // 当数量不为0，不为空时，根据金额/数量计算单价
                String xmsl = itemObj.getString("xmsl");
                // num and taxunitprice are set only when xmsl is neither null, empty nor the
                // literal "0"; the price comes from the tax-inclusive row amount and the quantity
                // through PriceHelper.calcPriceOrNum.
                if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                    itemDynamic.set("num", xmsl);
                    itemDynamic.set("taxunitprice", PriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl), Boolean.FALSE));
                }
                // Every row must carry a taxcode object; its lslbs, ssflbm, ssyhzc and ssyhzcnr
                // keys fill the zero-tax mark, goods code and preference fields.
                itemDynamic.set("zerotaxmark", itemObj.getJSONObject("taxcode").get("lslbs"));
                itemDynamic.set("goodscode", itemObj.getJSONObject("taxcode").get("ssflbm"));
                itemDynamic.set("taxpremark", itemObj.getJSONObject("taxcode").get("ssyhzc"));
                itemDynamic.set("zzstsgl", itemObj.getJSONObject("taxcode").get("ssyhzcnr"));
                itemDynamic.set("seq", i + 1);
            }
        }
        // tspz "2" maps to specialtype "02", "11" to "11", and anything else, null included, to
        // "00".
        if ("2".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "02");//稀土
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");//机动车
        } else {
            invoiceObj.set("specialtype", "00");
        }
        // 设置清单标志
        if (normalRowCount > 8) {
            // More than eight kept rows set inventorymark "1": nine rows give "1", eight give "0".
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }
        // ofd转pdf标识
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            // ofdstatus "3" is set only for types isEtcInvoice rejects, and only when the cached
            // paperNeedPdf is not "1"; for new invoices singleResponse then overwrites ofdstatus
            // with "0".
            invoiceObj.set("ofdstatus", "3");
        }
        // 发票信息中明细行过滤
        InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
        // 设置蓝票剩余可红冲金额
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * 百望服务器单发票返回方式封装实体
     *
     * @param resultObj 百望服务器返回的发票数据
     */
    public static DynamicObject transBwObj(String invoiceType, JSONObject resultObj) {
        // Builds a new, unsaved sim_vatinvoice from a reply on the "8" device path; the invoice
        // type comes from the caller's invoiceType rather than from the reply, and orgid comes
        // from the current request.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//单发票只能是企业
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        // This orderno is replaced further down by characters 8 to 24 of an MD5.md5Hex digest, so
        // the stored value is that 16-character slice, not the UUID.
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", RequestContext.get().getOrgId());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        invoiceObj.set("invoicetype", transType(invoiceType));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        invoiceObj.set("invoiceamount", resultObj.get("hjje"));
        invoiceObj.set("totaltax", resultObj.get("hjse"));
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjje"), resultObj.getString("hjse")));
        // remainredamount is hjje minus ykfsje, and canredtaxamount is hjse minus ykfsje times
        // zhsl, with missing values read as zero. For example, hjje 1000, hjse 130, ykfsje 200 and
        // zhsl 0.13 give 800 and 130 - 26.00 = 104.00.
        invoiceObj.set("remainredamount", subNum(resultObj.getString("hjje"), resultObj.getString("ykfsje")));
        invoiceObj.set("canredtaxamount", subNum(resultObj.getString("hjse"), multNum(resultObj.getString("ykfsje"), resultObj.getString("zhsl")).toString()));
        // 销货方
        invoiceObj.set("salername", resultObj.get("xhdwmc"));
        invoiceObj.set("salertaxno", resultObj.get("xhdwsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhdwdzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhdwyhzh"));
        // 购货方
        invoiceObj.set("buyername", resultObj.get("ghdwmc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghdwsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghdwyhzh"));
        // 备注和三个负责人
        invoiceObj.set("remark", resultObj.getString("bz"));
        invoiceObj.set("drawer", resultObj.get("kpr"));
        invoiceObj.set("payee", resultObj.get("skr"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        //新增数据
        invoiceObj.set("skm", resultObj.get("skm"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        // 查验请求当前状态
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        // 判断是否作废
        String fpzt = resultObj.getString("fpzt");
        // fpzt "00" and "03" set issuetype blue and "01" and "04" set it red, while "02", "03" and
        // "04" set zfFlag, which gives status "6"; other codes leave status "0". The issuetype set
        // here is overwritten below by the sign of invoiceamount, so only the status part takes
        // effect.
        Boolean zfFlag = Boolean.FALSE;
        if ("00".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
        } else if ("01".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.red);
        } else if ("02".equals(fpzt)) {
            zfFlag = Boolean.TRUE;
        } else if ("03".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
            zfFlag = Boolean.TRUE;
        } else if ("04".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.red);
            zfFlag = Boolean.TRUE;
        }

        // zfbz is read only to let an invoice without items return early.
        String zfbz = resultObj.getString("zfbz");

        // The void date and voider are copied whatever fpzt says; zfrq is parsed with the pattern
        // "yyyy-MM-dd HH:mm:ss".
        invoiceObj.set("invaliddate", DateUtils.stringToDate(resultObj.getString("zfrq"), "yyyy-MM-dd HH:mm:ss"));
        // 作废人
        invoiceObj.set("invalider", resultObj.getString("zfr"));

        if (zfFlag) {
            invoiceObj.set("invoicestatus", "6");
        } else {
            invoiceObj.set("invoicestatus", "0");
        }
        // 生成随机订单号
        invoiceObj.set("orderno", MD5.md5Hex(UUID.next()).substring(8, 24));
        // The final issuetype depends only on the sign of hjje: "-100" gives red, "100" blue.
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
        //含税标志，默认不含税
        invoiceObj.set("taxedtype", resultObj.getString("zsfs"));
        // taxedtype was copied from zsfs in the reply, while hsbz is fixed at "0".
        invoiceObj.set("hsbz", "0");
        JSONArray itemArray = resultObj.getJSONArray("items");
        // 加入作废发票，可以无明细
        if (null == itemArray && "1".equals(zfbz)) {
            // Same early return as transObj: no items and zfbz "1" return before specialtype,
            // inventorymark and the closing helpers, and no items otherwise throws MsgException.
            return invoiceObj;
        } else if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在", "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }
        // 正常明细计数
        int normalRowCount = 0;
        // Unlike transObj, no 合计 rows are skipped, so every row is added and counted and seq runs
        // 1, 2, 3 without gaps; taxflag comes from the row's own hsbz.
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            DynamicObject itemDynamic = items.addNew();
            itemDynamic.set("specification", itemObj.get("ggxh"));
            itemDynamic.set("rowtype", itemObj.get("fphxz"));
            normalRowCount += 1;
            itemDynamic.set("goodsname", itemObj.get("spmc"));
            itemDynamic.set("unit", itemObj.get("dw"));
            itemDynamic.set("taxrate", itemObj.get("sl"));
            itemDynamic.set("amount", itemObj.get("je"));
            itemDynamic.set("tax", itemObj.get("se"));
            BigDecimal hsje = addNum(itemObj.getString("je"), itemObj.getString("se"));
            itemDynamic.set("taxamount", hsje);
            itemDynamic.set("unitprice", itemObj.get("dj"));
            itemDynamic.set("taxflag", itemObj.get("hsbz"));
            // 当数量不为0，不为空时，根据金额/数量计算单价
            String xmsl = itemObj.getString("spsl");
            // The quantity comes from spsl, with the same rule as transObj: num and the derived
            // unit price are set only when it is not empty and not the literal "0".
            if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                itemDynamic.set("num", xmsl);
                itemDynamic.set("taxunitprice", PriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl), Boolean.FALSE));
            }
            itemDynamic.set("zerotaxmark", itemObj.getString("lslbs"));
            itemDynamic.set("goodscode", itemObj.getString("spbm"));
            itemDynamic.set("taxpremark", itemObj.getString("yhzcbs"));
            itemDynamic.set("zzstsgl", itemObj.getString("zzstsgl"));
            itemDynamic.set("seq", i + 1);
        }

        if ("2".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "02");//稀土
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");//机动车
        } else {
            invoiceObj.set("specialtype", "00");
        }
        // 设置清单标志
        if (normalRowCount > 8) {
            // Same threshold as transObj: more than eight rows set "1".
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }
        // ofd转pdf标识
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            // Same rule as transObj; for new invoices bwSingleResponse then overwrites ofdstatus
            // with "0".
            invoiceObj.set("ofdstatus", "3");
        }
        // 发票信息中明细行过滤
        InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
        // 设置蓝票剩余可红冲金额
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * Maps a full-electronic DTO onto a new, unsaved sim_vatinvoice for the given orgId. Unlike
     * transObj, missing items raise no error, and special business types are left to
     * fillSpecialFields.
     */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO requestBody) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//单发票只能是企业
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", orgId);
        // The code is trimmed to empty, so a null code is stored as "", and the electronic invoice
        // number goes to alletaxinvoiceno.
        invoiceObj.set("invoicecode", StringUtils.trimToEmpty(requestBody.getInvoiceCode()));
        invoiceObj.set("invoiceno", requestBody.getInvoiceNo());
        invoiceObj.set("alletaxinvoiceno", requestBody.getEtaxInvoiceNo());
        // An empty base type is stored as it is; any other is mapped through
        // InvoiceType.getTypeCodeByBase.
        invoiceObj.set("invoicetype", StringUtils.isEmpty(requestBody.getInvoiceType()) ? requestBody.getInvoiceType():InvoiceType.getTypeCodeByBase(requestBody.getInvoiceType()));
        invoiceObj.set("issuetime", DateUtils.handleDate(requestBody.getInvoiceDate()));
        // An empty amount becomes "0" so that the sign check below reads a number.
        invoiceObj.set("invoiceamount", StringUtils.isEmpty(requestBody.getInvoiceAmount()) ? "0":requestBody.getInvoiceAmount());
        invoiceObj.set("totaltax", requestBody.getTotalTaxAmount());
        invoiceObj.set("totalamount", requestBody.getTotalAmount());
        // 销货方
        invoiceObj.set("salername", requestBody.getSalerName());
        invoiceObj.set("salertaxno", requestBody.getSalerTaxNo());
        invoiceObj.set("saleraddr", requestBody.getSalerAddressPhone());
        invoiceObj.set("salerbank", requestBody.getSalerAccount());
        // 购货方
        invoiceObj.set("buyername", requestBody.getBuyerName());
        invoiceObj.set("buyertaxno", requestBody.getBuyerTaxNo());
        invoiceObj.set("buyeraddr", requestBody.getBuyerAddressPhone());
        invoiceObj.set("buyerbank", requestBody.getBuyerAccount());
        // 备注和三个负责人
        if (String.valueOf(requestBody.getRemark()).length() <= 230) {
            // String.valueOf(null) is "null", four characters, so a null remark passes and is
            // stored as null; a remark longer than 230 characters is dropped entirely rather than
            // shortened.
            invoiceObj.set("remark", requestBody.getRemark());
        }
        invoiceObj.set("drawer", requestBody.getDrawer());
        invoiceObj.set("payee", requestBody.getPayee());
        invoiceObj.set("reviewer", requestBody.getReviewer());
        invoiceObj.set("createtime", new Date());
        //新增数据
        invoiceObj.set("skm", requestBody.getPassword());
        invoiceObj.set("checkcode", requestBody.getCheckCode());
        // 查验请求当前状态
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        // 判断是否作废
        String invoiceStatus = requestBody.getInvoiceStatus();
        // transInvoiceStatus switches on the string, so a null status throws NullPointerException.
        invoiceObj.set("invoicestatus", transInvoiceStatus(invoiceStatus));

        // 生成随机订单号
        invoiceObj.set("orderno", MD5.md5Hex(UUID.next()).substring(8, 24));
        // As in transBwObj, the UUID orderno was just replaced by a 16-character MD5 slice;
        // issuetype defaults to blue and turns red only for a negative invoiceamount.
        String issueType = IssueType.BLUE_INVOICE.getTypeCode();
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            issueType = IssueType.RED_INVOICE.getTypeCode();
        }
        invoiceObj.set("issuetype", issueType);
        // 默认不含税
        invoiceObj.set("hsbz", "0");
        // specialtype starts as "00", and fillSpecialFields may replace it.
        invoiceObj.set("specialtype", "00");
        List<AllEleFullInvoiceItemDTO> itemArray = requestBody.getItems();
        // With a null or empty item list, inventorymark "0" and ofdstatus "3" are set without
        // checking the cached flag, and discount typing, item filtering and the red amount setup
        // are all skipped.
        if (itemArray == null || itemArray.isEmpty()) {
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("ofdstatus", "3");
            LOGGER.info("RPA获取发票明细不存在：{}", JSON.toJSONString(requestBody));
            return invoiceObj;
        } else {
            // 正常明细计数
            int itemCount = 0;
            for (int i = 0; i < itemArray.size(); i++) {
                AllEleFullInvoiceItemDTO itemObj = itemArray.get(i);
                String goodsName = itemObj.getGoodsName();
                // 跳过合计行
                if (StringUtils.isEmpty(goodsName) || !goodsName.contains("合计")) {
                    // Rows whose name contains 合计 are skipped, while a null name is kept; seq is
                    // the zero-based index, so skipped rows leave gaps.
                    DynamicObject itemDynamic = items.addNew();
                    itemDynamic.set("goodsname", goodsName);
                    itemDynamic.set("unit", itemObj.getUnit());
                    if (StringUtils.isNotEmpty(itemObj.getTaxRate())) {
                        // The tax rate is normalized before conversion: "0.130" becomes "0.13"
                        // through stripTrailingZeros and toPlainString, then goes to
                        // TaxRateUtil.convertTaxRate. An empty rate leaves taxrate unset, and a
                        // non-numeric one throws NumberFormatException.
                        String taxRateTemp = new BigDecimal(itemObj.getTaxRate()).stripTrailingZeros().toPlainString();
                        itemDynamic.set("taxrate", TaxRateUtil.convertTaxRate(taxRateTemp));
                    }
                    itemDynamic.set("amount", itemObj.getDetailAmount());
                    itemDynamic.set("tax", itemObj.getTaxAmount());
                    itemDynamic.set("num", itemObj.getNum());
                    // taxamount is the detail amount plus tax, with nulls as zero: "88.50" and
                    // "11.50" give 100.00.
                    BigDecimal hsje = addNum(itemObj.getDetailAmount(), itemObj.getTaxAmount());
                    itemDynamic.set("taxamount", hsje);
                    itemDynamic.set("unitprice", itemObj.getUnitPrice());
                    itemDynamic.set("taxflag", "0");
                    itemDynamic.set("goodscode", itemObj.getGoodsCode());
                    itemDynamic.set("zerotaxmark", itemObj.getZerotaxrateFlag());
                    itemDynamic.set("specification", itemObj.getSpecModel());
                    itemDynamic.set("seq", i);
                    itemCount = itemCount + 1;
                }
            }

            // 设置清单标志
            if (itemCount > 8) {
                // itemCount counts only kept rows, so 合计 rows do not push an invoice over the
                // eight-row threshold.
                invoiceObj.set("inventorymark", "1");
            } else {
                invoiceObj.set("inventorymark", "0");
            }
            // ofd转pdf标识
            if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
                invoiceObj.set("ofdstatus", "3");
            }
            // 处理RPA成功方式下的折扣行
            setDiscountType(invoiceObj);
            // 发票信息中明细行过滤
            InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
            // 设置蓝票剩余可红冲金额
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
            // Before this return, setDiscountType ran, which reads issuetype and so must follow
            // it, then illegal-item filtering and setBlueInvoiceRemainRedAmount ran.
            return invoiceObj;
        }
    }

    /**
     * 明细中，折扣、被折扣的类型设置
     * @param invoiceObj 发票
     */
    private static void setDiscountType(DynamicObject invoiceObj) {
        // Recomputes rowtype from amounts alone: every row is reset to "0", and on a blue invoice
        // each negative row becomes "1" and the row before it "2".
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        String issueType = invoiceObj.getString("issuetype");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject itemObj = items.get(i);
            itemObj.set("rowtype", "0");
            //蓝票中的负数行为折扣行
            BigDecimal amount = itemObj.getBigDecimal("amount");
            // Amounts 100, -10, 50 give rowtypes "2", "1", "0". Amounts 100, -10, -5 give "2",
            // "2", "1", because the second negative row rewrites the first. A negative first row
            // has no predecessor to mark, and a red invoice keeps "0" on every row.
            if (StringUtils.equals(issueType, IssueType.BLUE_INVOICE.getTypeCode()) && amount.compareTo(BigDecimal.ZERO) < 0) {
                itemObj.set("rowtype", "1");//折扣
                int index = i - 1;
                if (index >= 0) {
                    DynamicObject nextItemObj = items.get(index);
                    nextItemObj.set("rowtype", "2");//被折扣
                }
            }
        }
    }

    /**
     * 前端驱动传入的状态码处理
     *
     * @param invoiceStatus 传入的状态码
     * @return 开票平台内部状态码
     */
    public static String transInvoiceStatus(String invoiceStatus) {
        // "2" maps to "6", "3" and "8" to "3", "7" to "2", and every other code to "0"; a null
        // code throws NullPointerException from the string switch.
        String status = "0";
        switch (invoiceStatus) {
            case "2":
                status = "6";
                break;
            case "3":
            case "8":
                // 部分红冲
                status = "3";
                break;
            case "7":
                status = "2";
                break;
        }
        return status;
    }

    /**
     * Null operands count as zero, but an empty or non-numeric string throws
     * NumberFormatException; the result's scale is the larger of the two, so "100.5" plus "13.25"
     * gives 113.75.
     */
    public static BigDecimal addNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).add(new BigDecimal(num2));
    }

    /**
     * Same null handling as addNum: subNum("1000", null) gives 1000.
     */
    public static BigDecimal subNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).subtract(new BigDecimal(num2));
    }

    /**
     * Same null handling, so a null operand yields zero; scales add up, so "200.00" times "0.13"
     * gives 26.0000.
     */
    public static BigDecimal multNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).multiply(new BigDecimal(num2));
    }

    /**
     * 发票类型转换
     *
     * @param type 组件发票类型
     * @return 开票平台发票类型
     */
    public static String transType(String type) {
        // Maps device and component type codes to platform type codes for the six listed cases;
        // any other value, "-1" included, throws MsgException, and null throws
        // NullPointerException from the switch.
        String newType;
        switch (type) {
            case "0":
                newType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
                break;
            case "2":
                newType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
                break;
            case "12":
                newType = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode();
                break;
            case "41":
                newType = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode();
                break;
            case "51":
                newType = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
                break;
            case "61":
                newType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
                break;
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步发票返回未知的发票类型：%1$s", "InvoiceSyncControl_10", "imc-sim-service", new Object[0]), type));
        }
        return newType;
    }

    /**
     *  百旺发票类型转百旺全量票据（电票和纸票的）接口的类型
     * @param type 百旺发票类型
     * @return 全量票据接口的类型
     */
    public static String transAllEleType(String type) {
        // Accepts the same inputs as transType plus "08xdp" and "10xdp", but returns InvoiceType
        // base codes instead of type codes; unknown values throw MsgException.
        String newType;
        switch (type) {
            case "08xdp":
                newType = InvoiceType.ALL_E_SPECIAL.getBaseCode();
                break;
            case "10xdp":
                newType = InvoiceType.ALL_E_NORMAL.getBaseCode();
                break;
            case "0":
                newType = InvoiceType.PAPER_SPECIAL_INVOICE.getBaseCode();
                break;
            case "2":
                newType = InvoiceType.PAPER_NOMAL_INVOICE.getBaseCode();
                break;
            case "12":
                newType = InvoiceType.PAPER_VEHICLE_INVOICE.getBaseCode();
                break;
            case "41":
                newType = InvoiceType.PAPER_VOLUME_INVOICE.getBaseCode();
                break;
            case "51":
                newType = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getBaseCode();
                break;
            case "61":
                newType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getBaseCode();
                break;
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步发票返回未知的发票类型：%1$s", "InvoiceSyncControl_10", "imc-sim-service", new Object[0]), type));
        }
        return newType;
    }

    /**
     * 根据 InvoiceType 枚举类的 typeCode 进行反查
     * @param type 发票类型编码
     * @return 航信发票类型编码
     */
    public static String transAllEleTypeFromTypeCode(String type) {
        // Works in the reverse direction: takes a platform type code and returns getTypeCodeHx,
        // passing "08xdp" and "10xdp" through unchanged; unknown codes throw MsgException.
        String newType;
        switch (type) {
            case "08xdp":
                newType = type;
                break;
            case "10xdp":
                newType = type;
                break;
            case "004":
                newType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCodeHx();
                break;
            case "007":
                newType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx();
                break;
            case "006":
                newType = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCodeHx();
                break;
            case "025":
                newType = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCodeHx();
                break;
            case "026":
                newType = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCodeHx();
                break;
            case "028":
                newType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx();
                break;
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步发票返回未知的发票类型：%1$s", "InvoiceSyncControl_10", "imc-sim-service", new Object[0]), type));
        }
        return newType;
    }

    /**
     * Fills the original code and number of a red invoice from its remark, only while the original
     * code is empty and the remark is not; singleResponse calls it before saving.
     */
    public static void updateOriginInvoiceCodeByRemark(DynamicObject invoiceObj) {
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceObj.getString("issuetype")) &&
            StringUtils.isEmpty(invoiceObj.getString("originalinvoicecode")) &&
            !StringUtils.isEmpty(invoiceObj.getString("remark"))) {
            String remark = invoiceObj.getString("remark");
            LOGGER.info(String.format("updateOriginInvoiceCodeByRemark %s", remark));
            // The code lies between the last nine-character marker "对应正数发票代码:" and the first "号码",
            // and the number is the eight characters after "号码:". The remark
            // "对应正数发票代码:1234567890号码:12345678" yields 1234567890 and 12345678.
            try {
                // 备注格式：对应正数发票代码:<发票代码>号码:<8位发票号码>
                String originalInvoiceCode = remark.substring(remark.lastIndexOf("对应正数发票代码:") + 9, remark.indexOf("号码")).trim();
                String originalInvoiceNo = remark.substring(remark.indexOf("号码:") + 3, remark.indexOf("号码") + 11);
                // Both parts must be numeric, and empty strings fail StringUtils.isNumeric;
                // otherwise only an error is logged. Index errors from a remark in another layout
                // are caught and logged, leaving the invoice unchanged.
                if (StringUtils.isNumeric(originalInvoiceCode) && StringUtils.isNumeric(originalInvoiceNo)) {
                    invoiceObj.set("originalinvoicecode", originalInvoiceCode);
                    invoiceObj.set("originalinvoiceno", originalInvoiceNo);
                } else {
                    LOGGER.error("匹配出来不是数字...");
                }
            } catch (Exception e) {
                LOGGER.error("同步红票备注异常", e);
            }
        }
    }

    // 批量同步之后执行
    public static void afterCommonBatchSync(List<DynamicObject> newInvoiceList, List<DynamicObject> updateList) {
        // New invoices are saved in one call, each saved object is written to the wide table, and
        // then existing invoices are updated; the pool tasks are scheduled only after both writes.
        DynamicObject[] savedInvoice = (DynamicObject[]) ImcSaveServiceHelper.save(newInvoiceList);
        // 新增的写入宽表
        for (DynamicObject dynamicObject : savedInvoice) {
            WideInvoiceSevice.addInvoiceToWide(dynamicObject);
        }
        ImcSaveServiceHelper.update(updateList);
        for (DynamicObject dynamicObject : newInvoiceList) {
            // One push task is scheduled per new invoice, and each gets the unsaved list element
            // rather than the entry from the saved array.
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(dynamicObject, true);
            });
        }
        // 已存在的需要更新和走查验
        ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back", () -> {
            // A single task handles all existing invoices in list order, with the same three steps
            // as afterSaveInvoice. Paper invoices with status "6" and abolishwritebackstatus "2"
            // also get the void write-back to the origin bill and a second update.
            for (DynamicObject invoice : updateList) {
                //走流程,调用原单回写
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
                //回写第三方且实时给公有云信息
                IssueInvoiceService.invokeRimSaveInvoice(invoice);
                //调用回调通知接口
                IssueInvoiceService.syncInvoiceCallback(invoice);
                // 纸票，已作废，则回写流转
                if (InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype"))
                    && "6".equals(invoice.getString("invoicestatus"))
                    && "2".equals(invoice.getString("abolishwritebackstatus"))
                ) {
                    //作废回写原单
                    InvalidInvoiceWriteBackHelper.writeBack2OriginBillByInvalid(invoice);
                    ImcSaveServiceHelper.update(invoice);
                }
            }
        });
    }

    /**
     * 填充发票单据的特殊字段
     *
     * @param invoice 发票
     * @param responseDTO 全电发票响应
     * @param isNeedSave 是否需要保存
     * @return 发票
     */
    public static DynamicObject fillSpecialFields(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO, boolean isNeedSave) {
        // When convertSpecialType returns "00", the invoice comes back untouched, without setting
        // the field or saving.
        String specialType = convertSpecialType(responseDTO.getBusinessType());
        if ("00".equals(specialType)) {
            return invoice;
        }
        // Types E01, E05, E07 and E18 stop after this field: they match none of the blocks below,
        // so the invoice is returned unsaved even when isNeedSave is true.
        invoice.set("specialtype", specialType);
        // 不动产
        BillBuildInfoVo buildInfo = responseDTO.getBuildInfo();
        // Building info is copied only when buildingName is not blank, and this block returns
        // without saving whatever isNeedSave says. A blank name falls through, and the invoice
        // comes back changed only in specialtype.
        if ("E03".equals(specialType) && null != buildInfo && StringUtils.isNotBlank(buildInfo.getBuildingName())) {
            invoice.set("landtaxno", buildInfo.getLandTaxNo());
            invoice.set("crosscitysign", buildInfo.getCrossCitySign());
            invoice.set("simpleaddress", buildInfo.getSimpleAddress());
            invoice.set("buildingname", buildInfo.getBuildingName());
            return invoice;
        }
        // 货运
        List<BillFreightItemVo> baseFreightItems = responseDTO.getFreightList();
        if ("E04".equals(specialType) && null != baseFreightItems) {
            DynamicObjectCollection freightItems = invoice.getDynamicObjectCollection("freights");
            // An empty list keeps the current freight rows, while a non-empty one replaces them
            // all, each row copied by bean2DynamicObject; with isNeedSave the saved object is
            // returned instead of the argument.
            if (baseFreightItems.size() > 0) {
                freightItems.clear();
                for (BillFreightItemVo baseFreightItem : baseFreightItems) {
                    DynamicObject newFreightItem = freightItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(baseFreightItem, newFreightItem);
                }
            }
            if (isNeedSave) {
                return (DynamicObject) ImcSaveServiceHelper.save(invoice);
            }
        }
        // 不动产租赁
        List<BillEstateSaleItemVo> estateLeaseItems = responseDTO.getEstateLeaseInfoList();
        if ("E06".equals(specialType) && null != estateLeaseItems) {
            DynamicObjectCollection estateItems = invoice.getDynamicObjectCollection("estatesales");
            // Estate lease rows follow the same replace-or-keep rule, with the same
            // save-and-return when isNeedSave is true.
            if (estateLeaseItems.size() > 0) {
                estateItems.clear();
                for (BillEstateSaleItemVo estateLeaseItem : estateLeaseItems) {
                    DynamicObject newLeaseItem = estateItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(estateLeaseItem, newLeaseItem);
                }
            }
            if (isNeedSave) {
                return (DynamicObject) ImcSaveServiceHelper.save(invoice);
            }
        }

        // 差旅费
        List<BillTravlerInfoVo> travelerList = responseDTO.getTravelerList();
        if ("E09".equals(specialType) && null != travelerList) {
            DynamicObjectCollection travelerItems = invoice.getDynamicObjectCollection("travelers");
            // Travelers follow the same replace rule; after each copy the seat class code is
            // replaced by a display name.
            if (travelerList.size() > 0) {
                travelerItems.clear();
                for (BillTravlerInfoVo billTravlerInfoVo : travelerList) {
                    DynamicObject newTravelerItem = travelerItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(billTravlerInfoVo, newTravelerItem);

                    // 乘客信息中的座位等级赋值中文描述信息
                    String seatClass = newTravelerItem.getString("travelerseatclass");
                    String seatName = null;
                    if ("1".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.FLIGHT_BUS_CLASS.getName();
                    }
                    if ("2".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.FLIGHT_FIRST_CLASS.getName();
                    }
                    if ("3".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.FLIGHT_ECONOMY_CLASS.getName();
                    }
                    if ("4".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.TRAIN_ONE_CLASS.getName();
                    }
                    if ("5".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.TRAIN_TWO_CLASS.getName();
                    }
                    if ("6".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.TRAIN_SOFT_CLASS.getName();
                    }
                    if ("7".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.TRAIN_HARD_CLASS.getName();
                    }
                    if ("8".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.SHIP_ONE_CLASS.getName();
                    }
                    if ("9".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.SHIP_TWO_CLASS.getName();
                    }
                    if ("10".equals(seatClass)) {
                        seatName = SeatClassTypeEnum.SHIP_THREE_CLASS.getName();
                    }
                    // 没有匹配到则为空
                    newTravelerItem.set("travelerseatclass", seatName);

                }
            }
            if (isNeedSave) {
                return (DynamicObject) ImcSaveServiceHelper.save(invoice);
            }
        }
        return invoice;
    }

    // 业务类型转特殊票种
    private static String convertSpecialType(String businessType) {
        // Business types "01", "03" to "07", "09" and "18" gain an "E" prefix, so "04" gives
        // "E04"; everything else, null included, gives "00".
        if ("03".equals(businessType)) {
            return "E03";
        }
        if ("04".equals(businessType)) {
            return "E04";
        }
        if ("05".equals(businessType)) {
            return "E05";
        }
        if ("06".equals(businessType)) {
            return "E06";
        }
        if ("07".equals(businessType)) {
            return "E07";
        }
        if ("01".equals(businessType)) {
            return "E01";
        }
        if ("18".equals(businessType)) {
            return "E18";
        }
        //差旅费
        if ("09".equals(businessType)) {
            return "E09";
        }
        return "00";
    }

    public static DynamicObject transRpaVehicleObj(Long orgId, AllVehicleBillResponseDTO responseDTO, SyncQueryInvoiceDTO body) {
        // Both branches build a new, unsaved sim_vatinvoice_vehicles, copy matching bean
        // properties with bean2DynamicObject and then override status and tax rate; any response
        // that is not a UsedCarFullInvoiceResponseDTO is cast to VehicleInvoiceResponseDTO.
        if (responseDTO instanceof UsedCarFullInvoiceResponseDTO) {
            UsedCarFullInvoiceResponseDTO usedCarResponse = (UsedCarFullInvoiceResponseDTO) responseDTO;
            DynamicObject usedCarInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            DynamicObjectUtil.bean2DynamicObject(usedCarResponse, usedCarInvoice);
            // 发票状态转化
            String invoiceStatus = usedCarResponse.getInvoiceStatus();
            usedCarInvoice.set("invoicestatus", transInvoiceStatus(invoiceStatus));

            // Auction and market names both fill issuename and issuetaxno; the market check runs
            // second, so when both are present the market values and nature "07" win over the
            // auction's "08".
            if (StringUtils.isNotBlank(usedCarResponse.getAuctionName())) {
                usedCarInvoice.set("issuename", usedCarResponse.getAuctionName());
                usedCarInvoice.set("issuetaxno", usedCarResponse.getAuctionTaxpayerId());
                usedCarInvoice.set("usedcarenterprisenature", "08");
            }
            if (StringUtils.isNotBlank(usedCarResponse.getMarketName())) {
                usedCarInvoice.set("issuename", usedCarResponse.getMarketName());
                usedCarInvoice.set("issuetaxno", usedCarResponse.getMarketTaxpayerId());
                usedCarInvoice.set("usedcarenterprisenature", "07");
            }

            // The tax rate string is parsed as a decimal and turned into a rate string by
            // TaxRate.getRateStr; a blank rate leaves taxrate as bean2DynamicObject set it.
            if (StringUtils.isNotBlank(usedCarResponse.getTaxRate())) {
                BigDecimal taxRateDecimalValue = new BigDecimal(usedCarResponse.getTaxRate());
                String rateStr = TaxRate.getRateStr(taxRateDecimalValue);
                usedCarInvoice.set("taxrate", rateStr);
            }

            String businessType = usedCarResponse.getBusinessType();
            // businessType "51" sets issueway "0" and "52" sets "1"; other values leave issueway
            // as copied.
            if ("51".equals(businessType)) {
                usedCarInvoice.set("issueway", "0");
            }
            if ("52".equals(businessType)) {
                usedCarInvoice.set("issueway", "1");
            }
            return usedCarInvoice;
        } else {
            VehicleInvoiceResponseDTO vehicleResponse = (VehicleInvoiceResponseDTO) responseDTO;
            DynamicObject vehicleInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            DynamicObjectUtil.bean2DynamicObject(vehicleResponse, vehicleInvoice);
            // 发票状态转化
            String invoiceStatus = vehicleResponse.getInvoiceStatus();
            vehicleInvoice.set("invoicestatus", transInvoiceStatus(invoiceStatus));
            // Status and tax rate are handled as in the used-car branch, but no issuer or issueway
            // fields are set.
            if (StringUtils.isNotBlank(vehicleResponse.getTaxRate())) {
                BigDecimal taxRateDecimalValue = new BigDecimal(vehicleResponse.getTaxRate());
                String rateStr = TaxRate.getRateStr(taxRateDecimalValue);
                vehicleInvoice.set("taxrate", rateStr);
            }
            return vehicleInvoice;
        }
    }

}
