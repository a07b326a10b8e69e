/*
 * Writes invoice issuing results from sim_vatinvoice back onto bill-center records
 * (sim_isomerism_bill_data) and pushes the outcome to the systems those records came from. The
 * public entry points load the invoice and find the linked bill-center ids, either through BOTP
 * tracking from sim_original_bill or through a sim_gift_receipt row. They then update amounts,
 * progress status, item rows, invoice entries and buyer fields, save, and call
 * ExternalSystemDataHandler once per bill. System codes listed in the semicolon-separated
 * Notice_Front_System_List config are sent to dealPushApprovalResultMethod instead. The fill-in
 * and cancel paths also write an interface log through BillCenterInvoiceLogService.
 */
package kd.imc.sim.billcenter.issuecallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.callback.ApiCallBackHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillCenterCallBackServiceImpl {
	
	private static final Log LOG = LogFactory.getLog(IssueInvoiceService.class);
	
	/**
	 * 推结果给异构系统
	 */
	private static final String PUSH_TYPE_BILLCENTER_SYSTEM = "1";
	/**
	 * 推结果给业务系统
	 */
	private static final String PUSH_TYPE_SYSTEM = "2";

	/**
	 * Entry point for the fill-in and cancel operations. It loads the full invoice by primary key
	 * and passes it, with the application bill id, to dealCallBackByOpType. A missing invoice is
	 * only logged and the method returns, so the caller never sees an error for it.
	 */
	public void callbackByOpType(Object invoiceId, Long originalId, String opType) {
		LOG.info("callbackByOpType, 接收回填处理的发票id值是:{}, 开票申请单id:{}, 操作类型:{}", invoiceId, originalId, opType);
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
		if (invoice == null) {
			LOG.error("callbackByOpType, 发票为空，不回调账单中心，发票id是%s", invoiceId);
			return;
		}
        dealCallBackByOpType(invoice, originalId, opType);
	}
	
	/**
	 * 业务数据处理
	 * @param invoiceObject
	 * @param billId
	 * @param opType
	 */
    private void dealCallBackByOpType(DynamicObject invoiceObject, Long billId, String opType) {
    	// The VO is built once with the fill-in interface code and reused for the log payload and
    	// the buyer-field update. It is built even when a later lookup makes the method return
    	// early.
    	InvoiceVo invoiceVo = ApiCallBackHelper.invoiceDynamicConvert2InvoiceVo(invoiceObject, OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode());
    	
        Long[] srcIds = new Long[] { billId};
        
        // findSourceBills walks BOTP links from this one sim_original_bill back to its sources and
        // returns a map keyed by source entity. Only the sim_isomerism_bill_data entry is used
        // here. When no bill-center source exists that key is absent and the method stops.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findSourceBills("sim_original_bill", srcIds);
        HashSet<Long> hashSet = targetBills.get("sim_isomerism_bill_data");
        if(hashSet == null) {
        	LOG.error("dealCallBackByOpType, 未查询账单中心的主键id集合值。");
        	return;
        }
        // Full bill-center objects, entries included, are loaded because both paths below change
        // the invoice entry collection and save the whole object.
        DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load(hashSet.toArray(), EntityMetadataCache.getDataEntityType("sim_isomerism_bill_data"));
        
        if (billCenterObjects == null || billCenterObjects.length == 0) {
        	LOG.error("dealCallBackByOpType, 未查询账单中心的数据列表。");
            return;
        }
        // Only these two literal opTypes do anything; any other value loads the data and then
        // stops. On fill-in, the amounts and entries are saved first and the buyer fields
        // afterwards, in two separate saves.
        if ("callbackByFillIn".equals(opType)) {
        	fillInvoiceDataToBillCenter(invoiceVo, billCenterObjects, invoiceObject);
        	dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
        } else if ("callbackByCancel".equals(opType)) {
        	dealCancelFillInMethod(invoiceVo, billCenterObjects);
        }
    }
	/**
	 * 回填处理--取消回填
	 * @param invoiceVo
	 * @param billCenterObjects
	 */
    private void dealCancelFillInMethod(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects) {
    	// Each bill is reset to un-invoiced: invoiced amount zero, remaining amount back to
    	// invoicable_amount, status "0", and every invoice entry removed. Bill numbers are
    	// collected as "B1,B2," with a trailing comma so the log can list every affected bill.
    	StringBuilder stringBuilder = new StringBuilder();
    	for (DynamicObject billCenterObject : billCenterObjects) {
    		String billNo = billCenterObject.getString("billno");
    		stringBuilder.append(billNo).append(",");
    		billCenterObject.set("invoice_amount", BigDecimal.ZERO);
    		//剩余可开票金额
    		billCenterObject.set("remain_amount", billCenterObject.getBigDecimal("invoicable_amount"));
    		//开票进度（未开票）
    	    billCenterObject.set("invoice_status", "0");
    	    DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
    	    if(invoiceList != null) {
    	    	invoiceList.clear();
    	    }
		}
    	//更新发票代码号码数据到账单中心的发票分录(数据包)
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealCancelFillInMethod，更新账单中心的数据成功！");
        // The log uses the first bill's system_code for the whole batch. The array is non-empty
        // here because dealCallBackByOpType returns on an empty load.
        String systemCode = billCenterObjects[0].getString("system_code");
        //取消回填
        String opType = BillCenterLogEnum.INVOICE_CANCEL_IN_OP_TYPE.getBillStatus();
        String billNoParam = stringBuilder.toString();
        String paramContent = createParamContentMethod(invoiceVo);
        // No result string is recorded for this operation; the log carries only the bill numbers
        // and the invoice JSON snapshot.
        dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, null);
	}

    /**
     * 生成发票信息
     * @param invoiceVo
     * @return
     */
    private String createParamContentMethod(InvoiceVo invoiceVo) {
    	// Builds a flat JSON snapshot of the invoice for the interface log. invoiceDate uses
    	// DateUtils' default format, while invoiceDetailDate is formatted with the full date-time
    	// pattern.
    	JSONObject paramObject = new JSONObject();
    	paramObject.put("invoiceCode", invoiceVo.getInvoiceCode());
    	paramObject.put("invoiceNo", invoiceVo.getInvoiceNum());
    	paramObject.put("invoiceProperty", invoiceVo.getInvoiceProperty());
    	paramObject.put("invoiceType", invoiceVo.getInvoiceType());
    	paramObject.put("includeTaxAmount", invoiceVo.getIncludeTaxAmount());
    	paramObject.put("totalTax", invoiceVo.getTotalTaxAmount());
    	paramObject.put("totalAmount", invoiceVo.getTotalAmount());
    	paramObject.put("invoiceDate", DateUtils.format(invoiceVo.getInvoiceDate()));
    	paramObject.put("invoiceDetailDate", DateUtils.format(invoiceVo.getInvoiceDetailDate(), "yyyy-MM-dd HH:mm:ss"));
    	return paramObject.toJSONString();
    }
    
    /**
     * 保存接口交互日志
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
    	// A new log service is created per call. Any exception is caught and only its message is
    	// logged, so a failed log save never interrupts or undoes the bill-center save that has
    	// already run.
    	try {
			BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
			billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
		} catch (Exception e) {
			LOG.error("保存接口交互日志出现异常：{}", e.getMessage());
		}
    }
	/**
	 * 开票申请单回填发票数据
	 * @param invoiceVo
	 * @param billCenterObjects 
	 * @param dynamicObject 发票主表object
	 */
	private void fillInvoiceDataToBillCenter(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects, DynamicObject dynamicObject) {
		// The invoice number and code are read from the stored invoice record, not from the VO.
		// They fill the new entry and key the duplicate check below.
		String invoiceNo = dynamicObject.getString("invoiceno");
		String invoiceCode = dynamicObject.getString("invoicecode");
		LOG.info("fillInvoiceToBillCenter, invoiceNo:{}, invoiceCode:{}", invoiceNo, invoiceCode);
		
		 //回填发票信息
		StringBuilder stringBuilder = new StringBuilder();
		for (DynamicObject billCenterObject : billCenterObjects) {
			 String billNo = billCenterObject.getString("billno");
			 stringBuilder.append(billNo).append(",");
			 // Every linked bill is marked fully invoiced: invoice_amount takes the invoice's
			 // whole totalamount, remaining drops to zero, and status becomes "1". When one
			 // invoice links to several bills, each bill receives the full total, not a share of
			 // it.
			 billCenterObject.set("invoice_amount", dynamicObject.getBigDecimal("totalamount"));
		     //剩余可开票金额
		     billCenterObject.set("remain_amount", BigDecimal.ZERO);
		     //开票进度（已开票）
			 billCenterObject.set("invoice_status", "1");
			 
		     /********************** 回填发票分录数据 **********************/
		     DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
		     // An entry is appended only when no existing entry has the same invoice number, so
		     // repeated fill-in callbacks don't duplicate rows. A blank invoice number never
		     // matches, so such an invoice adds a new row on every call.
		     boolean flag = false;
		     for (DynamicObject invoiceObject : invoiceList) {
		    	 String invoiceNoDB = invoiceObject.getString("invoiceno");
		    	 if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.equals(invoiceNoDB)) {
		    		 flag = true;
		    		 break;
				 }
			 }
		     if (!flag) {
		    	 // The new entry copies issue time, amount, tax and total straight from the
		    	 // invoice record.
		    	 DynamicObject item = invoiceList.addNew();
		    	 item.set("invoiceno", invoiceNo);
		    	 item.set("invoicecode", invoiceCode);
		    	 item.set("issuetime", dynamicObject.get("issuetime"));
		    	 item.set("invoiceamount", dynamicObject.get("invoiceamount"));
		    	 item.set("totaltax", dynamicObject.get("totaltax"));
		    	 item.set("totalamount", dynamicObject.get("totalamount"));
			 }
		 }
		 //更新发票代码号码数据到账单中心的发票分录(数据包)
         ImcSaveServiceHelper.save(billCenterObjects);
         LOG.info("fillInvoiceToBillCenter，更新账单中心的数据成功！");
         // As on cancel, the first bill's system_code is logged for all bills.
         String systemCode = billCenterObjects[0].getString("system_code");
         //回填操作
         String opType = BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus();
         String billNoParam = stringBuilder.toString();
         String paramContent = createParamContentMethod(invoiceVo);
         dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, null);
	}
	
	/**
	 * 处理开票回调，仅处理开票成功且有发票号码的发票
	 * @param invoiceId
	 */
    public void callback(Object invoiceId) {
    	LOG.info("接收回调处理的发票id值是:{}", invoiceId);
    	
    	// A first load by filter only checks that the invoice exists. The full object is then
    	// reloaded by key inside the try block for the real processing.
    	DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                new QFilter("id", "=", invoiceId).toArray());
        if (invoice == null) {
            LOG.error("发票为空，不回调账单中心，发票id是%s", invoiceId);
            return;
        }
        try {
        	invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        	//发票的事务状态(ok/err)
        	String issueStatus = invoice.getString("issuestatus");
        	String invoiceNo = invoice.getString("invoiceno");
        	LOG.info("回调账单中心, issueStatus:{}, invoiceNo:{}", issueStatus, invoiceNo);
        	// The method returns quietly unless issuestatus equals the ok code and an invoice
        	// number is present. Failed invoices and invoices without a number cause no
        	// bill-center work.
        	if (!IssueStatusEnum.ok.getCode().equals(issueStatus) || !StringUtils.isNotBlank(invoiceNo)) {
        		return;
        	}
        	/**********************************************************************************
        	 * 从发票上获取textfield1，如果是配置中的二开系统，请求二开的接口
        	 * 否则走标准逻辑
        	 **********************************************************************************/
        	boolean flag = dealCallBackToFrontSystemByExtend(invoice);
        	if (!flag) {
        		dealPushResultStatusToSystem(invoice);
        	}
        } catch (Exception e) {
        	// Any exception from either path is caught and logged with the invoice's order number,
        	// so callback never passes failures on to its caller.
        	LOG.error(String.format("回调账单中心失败，发票流水号是%s", invoice.getString("orderno")), e); 
        }
    }
    
    /**
	 * 接入标准对接流程
	 * @param invoiceObject
	 * @return 是否是二开系统（false标准接入，true二开系统）
	 */
	private boolean dealCallBackToFrontSystemByExtend(DynamicObject invoiceObject) {
		// Returns true only when the invoice's systemsource is BILL_CENTER, its resolved system
		// code is in the configured list, and the push to ExternalSystemDataHandler has been made.
		// Every other case returns false so the standard path can run. An entity without a
		// textfield1 property returns false at once.
		boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(invoiceObject, "textfield1");
		if (!hasField) {
			LOG.error("当前发票对象不存在此字段属性！");
			return false;
		}
		//来源系统
		String systemSource = invoiceObject.getString("systemsource");
		//系统编码
		String systemCode = invoiceObject.getString("textfield1");
		//红票取对应蓝票的系统编码
		if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceObject.getString("issuetype"))) {
			// For a red invoice, the system code comes from the blue invoice found by the original
			// number, narrowed by the original code when one is present. If no blue invoice is
			// found, the red invoice's own textfield1 stays in use.
			String originalInvoiceNo = invoiceObject.getString("originalinvoiceno");
			String originalInvoiceCode = invoiceObject.getString("originalinvoicecode");
			QFilter blueInvoiceFilter = new QFilter("invoiceno", "=", originalInvoiceNo);
			if (StringUtils.isNotBlank(originalInvoiceCode)) {
				blueInvoiceFilter = blueInvoiceFilter.and("invoicecode", "=", originalInvoiceCode);
			}
			DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", blueInvoiceFilter.toArray());
			if (blueInvoiceObject != null) {
				systemCode = blueInvoiceObject.getString("textfield1");
			}
		}
			
		// The config value is a semicolon-separated list of system codes. A blank value turns the
		// extension path off.
		String frontSystemList = ImcConfigUtil.getValue("Notice_Front_System_List", "Front_System_List_Key");
		LOG.info("dealNoticeFrontSystemMethod, frontSystemList:{}, systemCode:{}", frontSystemList, systemCode);
		if (StringUtils.isBlank(frontSystemList)) {
			return false;
		}
		
		//检测当前系统是否是二开的系统
		boolean flag = dealCheckFrontSystemMethod(frontSystemList, systemCode);
		
	    if (flag) {
			String invoiceStatus = invoiceObject.getString("invoicestatus");
			LOG.error("dealNoticeFrontSystemMethod, systemSource:{}, invoiceStatus:{}", systemSource, invoiceStatus);
			// Only an invoice whose systemsource is literally BILL_CENTER and whose code is
			// non-blank is pushed. An invoicestatus of "6" sends opType closeBill; any other
			// status sends writeBill.
			if ("BILL_CENTER".equals(systemSource) && StringUtils.isNotBlank(systemCode)) {
				JSONObject paramObject = new JSONObject();
				paramObject.put("systemCode", systemCode);
				if ("6".equals(invoiceStatus)) {
					paramObject.put("opType", "closeBill");
				} else {
					paramObject.put("opType", "writeBill");
				}
				
				// Passing a null id list makes getParamContentMethod emit the invoice id, number
				// and code.
				String paramContent = getParamContentMethod(null, invoiceObject);
			    paramObject.put("paramContent", paramContent);
			    
			    LOG.info("开始执行二开逻辑，当前系统编码是:{}, 参数内容:{}", systemCode, paramContent);
				ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
				externalSystemDataHandler.dealPushApprovalResultMethod(paramObject);
				return true;
			}
		}
	    return false;
	}
	
	
	/**
	 * 获取账单列表信息
	 * @param billCenterObjectList
	 * @return
	 */
	private JSONArray getBillCenterInfoMethod(List<DynamicObject> billCenterObjectList) {
		// Builds a JSON array of {billNo, systemCode} objects, one per bill-center object, in list
		// order.
		JSONArray jsonArray = new JSONArray();
		for (DynamicObject billCenterObject : billCenterObjectList) {
			JSONObject jsonObject = new JSONObject();
			//原始单据编号
			String billNo = billCenterObject.getString("billno");
			jsonObject.put("billNo", billNo);
			//原始系统编码
			String systemCode = billCenterObject.getString("system_code");
			jsonObject.put("systemCode", systemCode);
			jsonArray.add(jsonObject);
		}
		return jsonArray;
	}
	
	/**
	 * 推结果给异构系统和业务系统
	 * @param billNo 
	 * @param invoice_no 
	 * @param pushType 
	 */
	public void callbackToSystem(String billNo, String invoice_no, String pushType) {
	    LOG.info("callbackToSystem, billNo:{}, invoiceNo:{}, systemCode:{}", billNo, invoice_no, pushType);
		// The invoice filter is built from whichever identifiers are present. Both give an AND
		// filter on billno and invoiceno, and either one alone gives a single-field filter. With
		// neither, the method logs and returns without raising an error.
		QFilter qFilter = null;
		if (StringUtils.isNotEmpty(billNo)
				&& StringUtils.isNotEmpty(invoice_no)) {
			qFilter = new QFilter("billno", "=", billNo)
					.and("invoiceno", "=", invoice_no);
		} else if (StringUtils.isNotEmpty(invoice_no)
				&& StringUtils.isEmpty(billNo)) {
			qFilter = new QFilter("invoiceno", "=", invoice_no);
		} else if (StringUtils.isNotEmpty(billNo)
				&& StringUtils.isEmpty(invoice_no)) {
			qFilter = new QFilter("billno", "=", billNo);
		} else {
			LOG.error("参数不合法！");
			return;
		}
        // Only the id is fetched first. A miss raises KDBizException with the localized
        // BillCenterCallBack_0 message, and a hit is reloaded in full by that id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "sim_vatinvoice", "id",
                qFilter.toArray());
        if (dynamicObject == null) {
            LOG.error("发票为空，不回调账单中心，发票订单编号是:{}", billNo);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("发票对象为空，不能够回调账单中心，发票订单编号是:%1$s", "BillCenterCallBack_0", "imc-sim-service"), billNo));
        }
        Long pkId = dynamicObject.getLong("id");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        String issueStatus = invoice.getString("issuestatus");
        String invoiceNo = invoice.getString("invoiceno");
    	// As in callback, nothing is pushed unless the issue status is ok and an invoice number
    	// exists. Unlike callback, the extension branch here ignores its boolean result, and no
    	// standard push follows it.
    	if (IssueStatusEnum.ok.getCode().equals(issueStatus) && StringUtils.isNotBlank(invoiceNo)) {
    		if (PUSH_TYPE_BILLCENTER_SYSTEM.equals(pushType)) {
        		/*********************************
                 * 开票状态回传给异构系统(包括采购和付款)
                 * 蓝票或者红票时候通知账单中心
                 *********************************/
        		dealPushResultStatusToSystem(invoice);
        	} else if (PUSH_TYPE_SYSTEM.equals(pushType)) {
        		/*********************************
                 * 通知异构系统和业务系统
                 *********************************/
        		dealCallBackToFrontSystem(invoice);
        	} else {
        		/*********************************
                 * 二开系统
                 *********************************/
        		dealCallBackToFrontSystemByExtend(invoice);
        	}
		}
    }
	
	/**
	 * 回传发票开票状态给异构系统和业务系统
	 * @param invoiceObject
	 */
	private void dealCallBackToFrontSystem(DynamicObject invoiceObject) {
		// The VO is built with the invoice-open interface code. The batch becomes the distinct
		// sbillno values of the linked application bills joined by commas; for example, A, A, B
		// gives "A,B". With no relations, the VO's own batch is kept.
		InvoiceVo invoiceVo = ApiCallBackHelper.invoiceDynamicConvert2InvoiceVo(invoiceObject, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
	    //批次号组成规则："账单号(多个订单号)"
		DynamicObject[] billInvRelations = ApiCallBackHelper.getOriBillRelation(invoiceObject);
		//关联的原始单据
		String batchNo = null;
		if (billInvRelations == null || billInvRelations.length == 0) {
			//此处为二开系统数据（二开兼容）
			batchNo = invoiceVo.getBatch();
	    } else {
	    	//标准系统数据
	    	batchNo = Stream.of(billInvRelations).map(relation -> relation.getString("sbillno")).distinct().collect(Collectors.joining(","));
	    }
	    invoiceVo.setBatch(batchNo);
	    LOG.info("dealNoticeFrontSystemMethod，批次号是：{}", batchNo);
	    
		// Only a null relation array stops here. An empty array goes on to the BOTP lookup with no
		// source ids.
		if (billInvRelations == null) {
			LOG.error(String.format("没有关联的开票申请单，不回写，发票代码[%s], 发票号码[%s]，单据编号[%s]", invoiceVo.getInvoiceCode(), invoiceVo.getInvoiceNum(), batchNo));
			return;
		}
		//查询关联的账单中心数据
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findSourceBills("sim_original_bill", Arrays.stream(billInvRelations).map(relation -> relation.getLong("sbillid")).toArray(Long[]::new));
	    HashSet<Long> hashSet = targetBills.get("sim_isomerism_bill_data");
	    if (hashSet == null) {
	        LOG.error("dealNoticeFrontSystemMethod, 未查询账单中心的主键id集合值。");
	        return;
	    }
	    // This path only notifies: the loaded bill-center objects are read but never changed or
	    // saved.
	    DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load(hashSet.toArray(), EntityMetadataCache.getDataEntityType("sim_isomerism_bill_data"));
	    for (DynamicObject billCenterObject : billCenterObjects) {
	    		//通过订单编号回调下游系统
	    		String billNo = billCenterObject.getString("billno");
	    		// The same VO and invoice object are mutated for each bill, so each handler call
	    		// sees that bill's number and system code. After the loop they hold the last
	    		// bill's values, and systemsource is changed in memory only.
	    		invoiceVo.setBillNo(billNo);
	    		//通过关联的原始系统编码回调下游系统
	    		String systemCode = billCenterObject.getString("system_code");
	    		invoiceVo.setSystemSource(systemCode);
	    		invoiceObject.set("systemsource", systemCode);
	    		
	    		LOG.info("dealNoticeFrontSystemMethod，原始订单号billNo:{}, 原始系统编码systemCode:{}, 发票对象invoiceVo:{}", billNo, systemCode, SerializationUtils.toJsonString(invoiceVo));
	    		ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
	    		externalSystemDataHandler.dealUpdateOpenInvoiceStatus(invoiceObject, invoiceVo);
	    }
	}
	
	/**
	 * 回传给异构系统，账单中心 回调发票开具 （成功；失败）的数据状态
	 * 		分小票码和普通单据的情况进行处理
	 * @param invoice
	 */
    private void dealPushResultStatusToSystem(DynamicObject invoice) {
    	// Finds the bill-center records and updates them according to three choices: gift receipt
    	// or normal bill, blue or red invoice, success or not. It then notifies each bill's system
    	// through ExternalSystemDataHandler. The notify loop at the end runs for every loaded
    	// bill, whichever update branch was taken.
    	LOG.info("将状态回传给到外围异构系统开始。。。");
    	/**
    	 * 小票码通过小票码单据找到账单中心的数据
    	 * 其他通过开票申请单找到账单中心的数据
    	 */
    	boolean isGiftReceipt = "12".equals(invoice.getString("buyertype"));
    	String issueStatus = invoice.getString("issuestatus");
    	String issueType = invoice.getString("issuetype");
    	if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
    		String buyerType = dealGetBlueInvoiceBuyerType(invoice);
    		// When no blue invoice is found, dealGetBlueInvoiceBuyerType returns "0", so the red
    		// invoice is treated as a normal bill.
    		isGiftReceipt = "12".equals(buyerType);
    	}
    	LOG.info("dealPushResultStatusToSystem, isGiftReceipt:{}, issueStatus:{}", isGiftReceipt, issueStatus);
    	//转换为组装类
	    InvoiceVo invoiceVo = ApiCallBackHelper.invoiceDynamicConvert2InvoiceVo(invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
	    //账单中心id
	    HashSet<Long> hashSet = new HashSet<>(4);
	    if (isGiftReceipt) {
	    	//小票码订单号相同则是一致的
	    	DynamicObject giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "billcenterid", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
	    	if (giftReceipt == null) {
	    		// The blue invoice is looked up whenever no receipt matched, but it is used only
	    		// when the current invoice is red.
	    		DynamicObject blueInvoiceObject = dealGetBlueInvoiceObject(invoice);
			    //红冲的时候用蓝票流水号查询小票
			    if (IssueType.RED_INVOICE.getTypeCode().equals(issueType) && blueInvoiceObject != null) {
			    	giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "billcenterid", new QFilter("orderno", "=", blueInvoiceObject.getString("orderno")).toArray());
		    	}
			    if (giftReceipt == null) {
			    	LOG.error(String.format("小票码没有关联的账单中心数据，不回写，发票代码[%s], 发票号码[%s]，流水号[%s]", invoiceVo.getInvoiceCode(), invoiceVo.getInvoiceNum(), invoice.getString("orderno")));
					return;
			    }
			}
	    	// A gift receipt yields exactly one bill-center id.
	    	hashSet.add(giftReceipt.getLong("billcenterid"));
	    } else {
	    	//关联的原始单据
			DynamicObject[] billInvRelations = ApiCallBackHelper.getOriBillRelation(invoice);
			//订单编号
			String billNo = null;
			// The batch is derived the same way as in dealCallBackToFrontSystem and is written
			// into the VO before the notify loop uses it.
			if (billInvRelations == null || billInvRelations.length == 0) {
				//此处为二开系统数据（二开兼容）
				billNo = invoiceVo.getBatch();
		    } else {
		    	//标准系统数据
		    	billNo = Stream.of(billInvRelations).map(relation -> relation.getString("sbillno")).distinct().collect(Collectors.joining(","));
		    }
		    invoiceVo.setBatch(billNo);
			
		    LOG.info("状态回传的订单编号是：{}", billNo);
			if (billInvRelations == null) {
				LOG.error(String.format("没有关联的开票申请单，不回写，发票代码[%s], 发票号码[%s]，单据编号[%s]", invoiceVo.getInvoiceCode(), invoiceVo.getInvoiceNum(), billNo));
				return;
			}
			//查询关联的账单中心数据
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findSourceBills("sim_original_bill", Arrays.stream(billInvRelations).map(relation -> relation.getLong("sbillid")).toArray(Long[]::new));
		    // hashSet is replaced by the map value, which is null when no bill-center source
		    // exists. The null check below covers this branch and the gift-receipt branch.
		    hashSet = targetBills.get("sim_isomerism_bill_data");
	    }
	    if (hashSet == null) {
	        LOG.error("dealPushResultStatusToSystem, 未查询账单中心的主键id集合值。");
	        return;
	    }
	    // Full objects are loaded because the update helpers change item rows and invoice entries
	    // and then save whole objects.
	    final DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load(hashSet.toArray(), EntityMetadataCache.getDataEntityType("sim_isomerism_bill_data"));
        /*********************************************************************
         * 小票码状态回填流程
         *********************************************************************/
	    if (isGiftReceipt && IssueStatusEnum.ok.getCode().equals(issueStatus)) {
	        //蓝票开票成功后处理
    		if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
    			
    			// Gift receipt with a successful blue invoice: item invoiced fields are copied
    			// from each row's own amounts and the bill is marked fully invoiced, then the
    			// buyer fields are updated. Each helper saves on its own.
    			dealUpdateGiftReceiveDataByBlueInvoice(billCenterObjects);
    			
    			dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
		    } else if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
		    	// Gift receipt with a red invoice: amounts and rows are reset and the red entry is
		    	// added first. Then the receipt link on the bill is cleared and the
		    	// sim_gift_receipt records are deleted.
		    	dealUpdateBillCenterDataByRedInvoice(invoice, billCenterObjects);
		    	
		    	dealUpdateGiftReceiveDataByRedInvoice(billCenterObjects);
		    }
	    } else {
        	/*********************************************************************
             * 普通单据状态回填流程
             *********************************************************************/
        	//开票成功更新账单中心数据
	        if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
	            //蓝票开票成功后处理
	    		if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
	        		//回写账单中心
	        		writeBackBillCenterData(billCenterObjects);
	        		
	        		//将开票信息（发票代码号码等）同步到账单中心的发票分录
	        		writeBackInvoiceDataMethod(invoice, billCenterObjects);
	        		
	        		//更新账单中心的购买方信息和票种
	        		dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
	        		
			    } else if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
			    	//处理开票成功后的数据
			    	writeBackBillCenterRedData(invoice, billCenterObjects);
			    }
	        } else {
	            //处理发票状态为6的单据
		    	if ("6".equals(invoice.getString("invoicestatus"))) {
		    		// With a non-ok issue status, data changes only when invoicestatus is "6":
		    		// each bill goes through redOrCancelBillCenter, and then all bills are saved
		    		// together. A gift-receipt invoice that failed also arrives here, because the
		    		// gift branch requires an ok status.
		    		for (DynamicObject billCenterDO : billCenterObjects) {
		    			redOrCancelBillCenter(billCenterDO);
				    }
		    		ImcSaveServiceHelper.save(billCenterObjects);
		    	}
	        }
        }
	    
        //通知异构系统
        for (DynamicObject billCenterObject : billCenterObjects) {
    		//账单编号
    		String billNo = billCenterObject.getString("billno");
    		// Notification runs after all updates. The invoice's systemsource is set in memory
    		// only and is not saved here.
    		invoiceVo.setBillNo(billNo);
    		//原始系统编码
    		String systemCode = billCenterObject.getString("system_code");
    		invoiceVo.setSystemSource(systemCode);
    		//设置发票对象的系统来源
    		invoice.set("systemsource", systemCode);
    		
    		LOG.info("状态回调给到异构业务系统，原始订单号billNo:{}, 原始系统编码systemCode:{}, 发票对象invoiceVo:{}",
                    billNo,
                    systemCode,
                    SerializationUtils.toJsonString(invoiceVo));
    		ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
    		// One handler call is made per bill, with the invoice record and the VO now carrying
    		// that bill's number and system code.
    		externalSystemDataHandler.dealUpdateOpenInvoiceStatus(invoice, invoiceVo);
        }
	}
    
    /**
     * 处理账单中心的小票码数据
     * @param billCenterObjects
     */
    private void dealUpdateGiftReceiveDataByBlueInvoice(DynamicObject[] billCenterObjects) {
		// Marks each bill fully invoiced from its own figures. Each item row's invoicedamount and
		// invoicedtax take its avg_amount and tax_amount, and the bill's invoice_amount takes
		// total_amount. Remaining becomes zero and status "1". One save covers all bills.
		for (DynamicObject bill : billCenterObjects) {
			DynamicObjectCollection centerItems = bill.getDynamicObjectCollection("sim_isomerism_item_data");
			for (DynamicObject centerItem : centerItems) {
				centerItem.set("invoicedamount", centerItem.get("avg_amount"));
				centerItem.set("invoicedtax", centerItem.get("tax_amount"));
			}
			bill.set("invoice_amount", bill.get("total_amount"));
	        //剩余可开票金额
	        bill.set("remain_amount", BigDecimal.ZERO);
	        //开票进度（已开票）
	        bill.set("invoice_status", "1");
		}
		ImcSaveServiceHelper.save(billCenterObjects);
	}
    
    /**
     * 将开票信息（发票代码号码等）同步到账单中心的发票分录(数据包)
     * @param invoiceVo
     * @param billCenterObjects
     */
    private void writeBackInvoiceDataMethod(DynamicObject invoiceVo, DynamicObject[] billCenterObjects) {
    	// The invoiceVo parameter here is the invoice DynamicObject itself. Number, code and
    	// amounts are read straight from its fields.
    	String invoiceNo = invoiceVo.getString("invoiceno");
    	String invoiceCode = invoiceVo.getString("invoicecode");
    	// If issuestatus is not ok, the method returns before any change or save.
    	if (!IssueStatusEnum.ok.getCode().equals(invoiceVo.getString("issuestatus"))) {
    		LOG.info("writeBackInvoiceDataMethod, 开票失败不回填");
    		return;
    	}
    	LOG.info("writeBackInvoiceDataMethod, invoiceNo:{}, invoiceCode:{}", invoiceNo, invoiceCode);
		for (DynamicObject billCenterDO : billCenterObjects) {
			DynamicObjectCollection invoiceList = billCenterDO.getDynamicObjectCollection("invoice");
		    
		    // This is the same duplicate check as in the fill-in path: an entry is added only when
		    // no existing entry has this invoice number. A blank number always adds a row.
		    boolean flag = false;
		    for (DynamicObject invoiceObject : invoiceList) {
		    	String invoiceNoDB = invoiceObject.getString("invoiceno");
		    	if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.equals(invoiceNoDB)) {
					flag = true;
					break;
				}
		    }
		    if (!flag) {
		    	DynamicObject item = invoiceList.addNew();
		    	item.set("invoiceno", invoiceNo);
		    	item.set("invoicecode", invoiceCode);
		    	item.set("issuetime", invoiceVo.get("issuetime"));
		    	item.set("invoiceamount", invoiceVo.get("invoiceamount"));
		    	item.set("totaltax", invoiceVo.get("totaltax"));
		    	item.set("totalamount", invoiceVo.get("totalamount"));
			}
		}
         
		//更新发票代码号码数据到账单中心的发票分录(数据包)
        ImcSaveServiceHelper.save(billCenterObjects);
    }

	/**
	 * 处理账单中心的小票码数据（红票）
	 * @param billCenterObjects
	 */
	private void dealUpdateGiftReceiveDataByRedInvoice(DynamicObject[] billCenterObjects) {
		//小票码单据编号
		List<String> giftReceiveNoList = new ArrayList<>(billCenterObjects.length);
		// Each bill's giftbillno is collected before it is cleared, and giftstatus becomes "1".
		// The bills are saved first; the collected numbers then key the delete of the receipt
		// records.
		for (DynamicObject billCenterObject : billCenterObjects) {
			String giftBillNo = billCenterObject.getString("giftbillno");
			giftReceiveNoList.add(giftBillNo);
			
			//账单中心数据回填
			billCenterObject.set("giftbillno", null);
			billCenterObject.set("giftstatus", "1");
		}
		//更新开票主数据到账单中心
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealUpdateGiftReceiveDataByRedInvoice，更新账单中心的小票码数据成功！");
        
        //批量删除小票信息数据（此处使用单据编码）
        if (giftReceiveNoList.size() > 0) {
        	// The list holds one entry per bill, nulls included. Whenever bills were loaded it is
        	// non-empty, so the delete runs with an in filter over those numbers.
        	QFilter qFilter = new QFilter("billno", "in", giftReceiveNoList);
        	DeleteServiceHelper.delete("sim_gift_receipt", qFilter.toArray());
        	LOG.info("dealUpdateGiftReceiveDataByRedInvoice，清理小票码单据数据成功！");
		}
	}

	/**
	 * 小票码红冲业务处理
	 * @param redInvoice 红票对象
	 * @param billCenterObjects
	 */
	private void dealUpdateBillCenterDataByRedInvoice(DynamicObject redInvoice, DynamicObject[] billCenterObjects) {
		String redInvoiceNo = redInvoice.getString("invoiceno");
		String redInvoiceCode = redInvoice.getString("invoicecode");
		LOG.info("dealUpdateBillCenterDataByRedInvoice, redInvoiceNo:{}, redInvoiceCode:{}", redInvoiceNo, redInvoiceCode);
		
		// Each bill is reset to unpushed and un-invoiced, and its remaining amount rises by the
		// absolute value of the red total. For example, remaining 0 and a red totalamount of -50
		// give 50. A null remaining amount counts as zero.
		for (DynamicObject billCenterObject : billCenterObjects) {
			//账单中心数据回填
			billCenterObject.set("pushamount", BigDecimal.ZERO);
			//已开票金额
			billCenterObject.set("invoice_amount", BigDecimal.ZERO);
			//剩余可开票金额
			BigDecimal remain_amount = billCenterObject.getBigDecimal("remain_amount");
			if (remain_amount == null) {
				remain_amount = BigDecimal.ZERO;
			}
			//加上红票金额的绝对值
	        billCenterObject.set("remain_amount", remain_amount.add(redInvoice.getBigDecimal("totalamount").abs()));
	        
	        //推送状态（未处理）
	        billCenterObject.set("pushstatus", "-1");
	        //开票进度（未开票）
	        billCenterObject.set("invoice_status", "0");
	        //单据行数据复位
	        DynamicObjectCollection centerItems = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
	        for (DynamicObject centerItem : centerItems) {
	        	String rowPushStatus = centerItem.getString("rowpushstatus");
	        	// Rows already at rowpushstatus "-1" are left as they are. Every other row gets
	        	// its unpushed amount and tax back from avg_amount and tax_amount, unpushnum 1,
	        	// invoiced values of zero and a cleared openinvoicetype.
	        	if ("-1".equals(rowPushStatus)) {//（未处理）
	        		continue;
				}
	        	centerItem.set("unpushamount", centerItem.getBigDecimal("avg_amount"));
	        	centerItem.set("unpushtax", centerItem.getBigDecimal("tax_amount"));
	        	centerItem.set("unpushnum", 1);
	        	centerItem.set("rowpushstatus", "-1");
	        	centerItem.set("invoicedamount", BigDecimal.ZERO);
	        	centerItem.set("invoicedtax", BigDecimal.ZERO);
				//开具类型清空
				centerItem.set("openinvoicetype", null);
			}
	        
		     /********************** 回填发票分录数据 **********************/
		     DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
		     // The red invoice is appended as its own entry unless an entry with its number
		     // already exists. Entries already on the bill are kept.
		     boolean flag = false;
		     for (DynamicObject invoiceObject : invoiceList) {
		    	 String invoiceNo = invoiceObject.getString("invoiceno");
		    	 if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.equals(invoiceNo)) {
		    		 flag = true;
		    		 break;
				 }
			 }
		     if (!flag) {
		    	 DynamicObject item = invoiceList.addNew();
		    	 item.set("invoiceno", redInvoiceNo);
		    	 item.set("invoicecode", redInvoiceCode);
		    	 item.set("issuetime", redInvoice.get("issuetime"));
		    	 item.set("invoiceamount", redInvoice.get("invoiceamount"));
		    	 item.set("totaltax", redInvoice.get("totaltax"));
		    	 item.set("totalamount", redInvoice.get("totalamount"));
			 }
		}
		
		//更新发票代码号码数据到账单中心的发票分录(数据包)
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealUpdateBillCenterDataByRedInvoice，更新账单中心的数据成功！");
	}

	/**
	 * 通过红冲信息获取蓝票的对象数据
	 * @param redInvoice 红票对象
	 * @return
	 */
	private DynamicObject dealGetBlueInvoiceObject(DynamicObject redInvoice) {
		// Finds the blue invoice from the red invoice's infocode. It looks first in
		// sim_red_confirm_bill by number, then in sim_red_info by infocode, and that record's
		// originalinvoiceno selects the sim_vatinvoice. If no invoice has that number, the red
		// invoice's own originalinvoiceno is tried. A blank infocode, or no red document at all,
		// returns null.
		String infocode = redInvoice.getString("infocode");
		LOG.info("dealGetBlueInvoiceObject, infocode:{}", infocode);
		if (StringUtils.isNotBlank(infocode)) {
	    	//infocode为红字单据的编号
			QFilter qFilter = new QFilter("number", "=", infocode);
	        DynamicObject redConfirmBillObject = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "originalinvoiceno", qFilter.toArray());
	        if (redConfirmBillObject == null) {
	        	qFilter = new QFilter("infocode", "=", infocode);
	            redConfirmBillObject = BusinessDataServiceHelper.loadSingle("sim_red_info", "originalinvoiceno", qFilter.toArray());
	        }
	        if (redConfirmBillObject != null) {
	        	//获取原始发票号码
	        	String originalinvoiceno = redConfirmBillObject.getString("originalinvoiceno");
	        	LOG.info("dealGetBlueInvoiceObject, originalinvoiceno:{}", originalinvoiceno);
	        	QFilter invoiceFilter = new QFilter("invoiceno", "=", originalinvoiceno);
	        	DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", invoiceFilter.toArray());
	        	//蓝票数据
	        	if (blueInvoiceObject != null) {
	        		LOG.info("dealGetBlueInvoiceObject， 蓝票主键id是:{}, 购方开票方式:{}", blueInvoiceObject.getPkValue(), blueInvoiceObject.getString("buyertype"));
	        		return blueInvoiceObject;
				}
	        	//按红票上的原发票号码查询蓝票
	        	String blueInvoiceNo = redInvoice.getString("originalinvoiceno");
	        	LOG.info("dealGetBlueInvoiceObject, blueInvoiceNo:{}", blueInvoiceNo);
	        	// This fallback result is returned even when it is null.
	        	blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",  new QFilter("invoiceno", "=", blueInvoiceNo).toArray());
	        	return blueInvoiceObject;
	        }
		}
		return null;
	}
	
	/**
	 * 通过原始发票查询购方开票方式（用于后面的判断小票）
	 * @param redInvoice
	 * @return
	 */
	private String dealGetBlueInvoiceBuyerType(DynamicObject redInvoice) {
		// Returns the blue invoice's buyertype, or "0" when no blue invoice is found.
		DynamicObject blueInvoiceObject = dealGetBlueInvoiceObject(redInvoice);
		if (blueInvoiceObject != null) {
			return blueInvoiceObject.getString("buyertype");
		}
		return "0";
	}

	/**
	 * 回填账单中心数据--购买方信息、票种和单据状态信息
	 * @param invoiceVo
	 * @param billCenterObjects
	 */
	private void dealUpdateBillInvoiceDataMethod(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects) {
		LOG.info("dealUpdateBillInvoiceDataMethod, billCenterObjects的大小是:{}", billCenterObjects == null ? 0 : (billCenterObjects.length));
		// A null or empty array is skipped without a save. Null elements inside the array are
		// skipped, and every other bill gets the VO's buyer data and billstatus "C".
		if (billCenterObjects == null || billCenterObjects.length == 0) {
            return;
        }
		for (DynamicObject billDataObject : billCenterObjects) {
			if (billDataObject == null) {
                continue;
            }
	        //购方名称
	        billDataObject.set("buyername", invoiceVo.getBuyerName());
	        //纳税人识别号
	        billDataObject.set("buyertaxno", invoiceVo.getBuyerTaxpayerId());
	        //地址、电话
	        String buyerAddressAndTel = invoiceVo.getBuyerAddressAndTel();
	        // Address and telephone arrive as one comma-separated string. "Addr,123" fills both
	        // fields; "Addr" or "Addr," fills only the address, because split drops trailing empty
	        // strings. Three or more parts leave both fields unchanged.
	        String[] addressAndTelArray = buyerAddressAndTel.split(",");
	        if (addressAndTelArray != null) {
	        	//地址
	        	if (addressAndTelArray.length == 1) {
	        		billDataObject.set("buyeraddr", addressAndTelArray[0]);
	        		
				} else if (addressAndTelArray.length == 2) {
					billDataObject.set("buyeraddr", addressAndTelArray[0]);
	        		//电话
	        		billDataObject.set("buyertelno", addressAndTelArray[1]);
				}
			}
	        //开户行、账号
	        String buyerBankAndAccount = invoiceVo.getBuyerBankAndAccount();
	        // Bank and account follow the same rule: one part sets only buyerbank, two parts set
	        // both fields, and more parts set neither.
	        String[] bankAndAccountArray = buyerBankAndAccount.split(",");
	        if (bankAndAccountArray != null) {
	        	//开户行
	        	if (bankAndAccountArray.length == 1) {
	        		billDataObject.set("buyerbank", bankAndAccountArray[0]);
					
				} else if (bankAndAccountArray.length == 2) {
					billDataObject.set("buyerbank", bankAndAccountArray[0]);
	        		//账号
	        		billDataObject.set("buyerbankacc", bankAndAccountArray[1]);
				}
	        }
	        //邮箱
	        String buyerRecipientMail = invoiceVo.getBuyerRecipientMail();
	        // Email is always overwritten, so a null value in the VO clears it.
	        billDataObject.set("user_email", buyerRecipientMail);
	        //票种
	        String invoiceType = invoiceVo.getInvoiceType();
	        billDataObject.set("invoicetype", invoiceType);
	        //购方属性
	        int buyerProperty = invoiceVo.getBuyerProperty();
	        // Buyer property is a primitive int from the VO and is written unconditionally.
	        billDataObject.set("buyerproperty", buyerProperty);
	        //单据状态
	        billDataObject.set("billstatus", "C");
	        //手机号码
	        String buyerRecipientPhone = invoiceVo.getBuyerRecipientPhone();
			// The phone is written only when non-empty, so an existing phone survives a VO without
			// one.
			if (StringUtils.isNotEmpty(buyerRecipientPhone)) {
				billDataObject.set("user_phone", buyerRecipientPhone);
			}
		}
        // These bills are saved through SaveServiceHelper.update, while every other save in this
        // class goes through ImcSaveServiceHelper.save.
        SaveServiceHelper.update(billCenterObjects);
        LOG.info("更新账单中心的数据(购买方信息和票种)成功！");	
	}

	/**
     * 处理开票成功后的数据（红冲）
     * @param redInvoiceObject
     * @param billCenterObjects
     */
    private void writeBackBillCenterRedData(DynamicObject redInvoiceObject, DynamicObject[] billCenterObjects) {
    	String redInvoiceNo = redInvoiceObject.getString("invoiceno");
    	String redInvoiceCode = redInvoiceObject.getString("invoicecode");
    	LOG.info("writeBackBillCenterRedData, redInvoiceNo:{}, redInvoiceCode:{}", redInvoiceNo, redInvoiceCode);
    	
    	// Each bill is first reset or re-summed by redOrCancelBillCenter, which does nothing
    	// unless the red-back config is on and saves the linked application bills itself. The red
    	// invoice entry is then appended unless already present, and one save covers all bills.
    	for (DynamicObject billCenterDO : billCenterObjects) {
        	redOrCancelBillCenter(billCenterDO);
		    
		     /********************** 回填发票分录数据 **********************/
		     DynamicObjectCollection invoiceList = billCenterDO.getDynamicObjectCollection("invoice");
		     boolean flag = false;
		     for (DynamicObject invoiceObject : invoiceList) {
		    	 String invoiceNo = invoiceObject.getString("invoiceno");
		    	 if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.equals(invoiceNo)) {
		    		 flag = true;
					 break;
				 }
			 }
		     if (!flag) {
		    	 DynamicObject item = invoiceList.addNew();
		    	 item.set("invoiceno", redInvoiceNo);
		    	 item.set("invoicecode", redInvoiceCode);
		    	 item.set("issuetime", redInvoiceObject.get("issuetime"));
		    	 item.set("invoiceamount", redInvoiceObject.get("invoiceamount"));
		    	 item.set("totaltax", redInvoiceObject.get("totaltax"));
		    	 item.set("totalamount", redInvoiceObject.get("totalamount"));
			 }
		}
        
        ImcSaveServiceHelper.save(billCenterObjects);
    }
    
    /**
     * 发票撤销复位业务逻辑
     * @param billCenterDO
     */
    private void redOrCancelBillCenter(DynamicObject billCenterDO) {
    	//仅在启动参数开启时处理
    	String billBenterRedBack = ImcConfigUtil.getValue(CacheKeyEnum.BILL_CENTER_RED_BACK);
    	// The method runs only when the BILL_CENTER_RED_BACK config equals "1". Any other value,
    	// null included, leaves the bill and its application bills unchanged.
    	if (!"1".equals(billBenterRedBack)) {
			return;
		}
    	Long billCenterId = billCenterDO.getLong("id");
    	
		// loadTargetRowIds returns the downstream rows of this bill. relationMap groups the target
		// item ids by source bill-center item id, and tBillIds collects the target bill ids to
		// load.
		List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("sim_isomerism_bill_data", new Long[] {billCenterId}, null);
        Set<Long> tBillIds = new HashSet<>(bfRows.size());
        Map<Long, Set<Long>> relationMap = new HashMap<>();
        for (BFRow bfRow : bfRows) {
            Set<Long> tEntryIdSet = relationMap.computeIfAbsent(bfRow.getSId().getEntryId(), k -> new HashSet<>());
            tEntryIdSet.add(bfRow.getId().getEntryId());
            tBillIds.add(bfRow.getId().getBillId());
        }
        
        //查询原始单据的数据
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("id", "in", tBillIds).toArray());
        Map<Long, DynamicObject> tItemsMap = new HashMap<>(bills.length);
        
        for (DynamicObject bill : bills) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                tItemsMap.put(item.getLong("id"), item);
            }
        }
        
        //判断原始单据是不是全关闭状态
        boolean allClose = true;
        // allClose stays true only if every target bill has confirmstate "0", and each such bill
        // gets closestatus "1". All target bills are saved whether they changed or not. With no
        // target bills, allClose stays true and the full reset below runs.
        for (DynamicObject originalBillDO : bills) {
        	if (!"0".equals(originalBillDO.getString("confirmstate"))) {
				allClose = false;
			} else {
				//关闭状态
				originalBillDO.set("closestatus", "1");
			}
		}
        //更新原始单据的数据
        ImcSaveServiceHelper.save(bills);
        
		if (allClose) {
			//推送状态（未处理）
			billCenterDO.set("pushstatus", "-1");
        	// Full reset: push status "-1", pushed amount zero, remaining back to
        	// invoicable_amount, invoiced amount zero and status "0".
        	billCenterDO.set("pushamount", BigDecimal.ZERO);
        	//使用登记开票金额
            billCenterDO.set("remain_amount", billCenterDO.get("invoicable_amount"));
	        billCenterDO.set("invoice_amount", BigDecimal.ZERO);
	        billCenterDO.set("invoice_status", "0");
	        
	        DynamicObjectCollection billCenterItems = billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data");
        	for (DynamicObject billCenterItem : billCenterItems) {
            	//账单中心明细数据复位为未处理
            	billCenterItem.set("invoicedamount", BigDecimal.ZERO);
            	billCenterItem.set("invoicedtax", BigDecimal.ZERO);
            	
            	billCenterItem.set("unpushamount", billCenterItem.get("avg_amount"));
            	billCenterItem.set("unpushtax", billCenterItem.get("tax_amount"));
            	// Every item row returns to unpushed with its original avg_amount, tax_amount and
            	// product_quantity, and its invoiced values go to zero.
            	billCenterItem.set("unpushnum", billCenterItem.get("product_quantity"));
            	billCenterItem.set("rowpushstatus", "-1");
    		}
		} else {
	    	//按原始单据明细重新汇总已开票金额
	    	BigDecimal hasIssueAmount = BigDecimal.ZERO;
	    	//处理账单中心汇总行数据
	    	DynamicObjectCollection billCenterItems = billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data");
	    	
	    	// Otherwise each bill-center item is re-summed from its target items. Items without
	    	// target rows are skipped and add nothing to hasIssueAmount.
	    	for (DynamicObject itemRow : billCenterItems) {
	            Set<Long> tItemIds = relationMap.get(itemRow.getLong("id"));
	            if (CollectionUtils.isEmpty(tItemIds)) {
	                continue;
	            }
	            // Example: targets with issued 90 plus tax 10 against avg_amount 100 add 100 to
	            // hasIssueAmount and leave the row unchanged. Issued 40 plus tax 5 adds 45, sets
	            // invoicedamount 45 and invoicedtax 5, and takes the unpushed values from the
	            // remaining valid figures.
	            BigDecimal issuedAmount = BigDecimal.ZERO;
	            BigDecimal issuedTax = BigDecimal.ZERO;
	            BigDecimal issuedNum = BigDecimal.ZERO;
	            
	            BigDecimal canApplyAmount = BigDecimal.ZERO;
	            BigDecimal canApplyTax = BigDecimal.ZERO;
	            BigDecimal canApplyNum = BigDecimal.ZERO;
	            
	            for (Long tEntryId : tItemIds) {
	                DynamicObject tItem = tItemsMap.get(tEntryId);
	                issuedAmount = issuedAmount.add(tItem.getBigDecimal("issuedamount"));
	                issuedTax = issuedTax.add(tItem.getBigDecimal("issuedtax"));
	                issuedNum = issuedNum.add(tItem.getBigDecimal("issuednum"));
	                
	                canApplyAmount = canApplyAmount.add(tItem.getBigDecimal("remainvalidamount"));
	                canApplyTax = canApplyTax.add(tItem.getBigDecimal("remainvalidtax"));
	                canApplyNum = canApplyNum.add(tItem.getBigDecimal("remainvalidnum"));
	            }
	            //累计已开票金额（含税）
	            hasIssueAmount = hasIssueAmount.add(issuedAmount.add(issuedTax));
	            
	            //如果金额=已开票不处理
	            if (itemRow.getBigDecimal("avg_amount").compareTo(issuedAmount.add(issuedTax)) == 0) {
	            	//处理下一个
	            	continue;
				} else {
					//处理合并明细行（订单数据）
					itemRow.set("invoicedamount", issuedAmount.add(issuedTax));
		            itemRow.set("invoicedtax", issuedTax);
		            
					itemRow.set("unpushamount", canApplyAmount);
		            itemRow.set("unpushtax", canApplyTax);
		            itemRow.set("unpushnum", canApplyNum);
		            //已开金额为0时置为未处理
					if (MathUtils.isZero(issuedAmount)) {
						// Only the pre-tax issued amount decides this, so a row with issued tax
						// but zero issued amount still becomes "-1".
						itemRow.set("rowpushstatus", "-1");
					} else {
						itemRow.set("rowpushstatus", "0");
					}
	            }
	    	}
	    	
	    	
	    	//推送状态：部分开具
	    	billCenterDO.set("pushstatus", "0");
	    	// Partial state: push status "0", and both the pushed and invoiced amounts take the
	    	// tax-inclusive sum. Remaining becomes invoicable_amount minus that sum, for example
	    	// 100 - 30 = 70, and status becomes "2" whatever the sum is.
	    	billCenterDO.set("pushamount", hasIssueAmount);
	    	
	    	//使用累计开票金额
	    	billCenterDO.set("invoice_amount", hasIssueAmount);
	    	
	    	//剩余可开票金额
	    	billCenterDO.set("remain_amount", billCenterDO.getBigDecimal("invoicable_amount").subtract(hasIssueAmount));
	    	
	    	//开票进度（部分开票）
	    	billCenterDO.set("invoice_status", "2");
		}
	}
    
    /**
     * 回写账单中心
     * @param billCenterObjects
     */
    private void writeBackBillCenterData(DynamicObject[] billCenterObjects) {
    	// Re-sums each bill from the issued figures on its target application-bill items, then
    	// sets invoiced and remaining amounts and the progress status. Each bill does its own BOTP
    	// and load round trip inside the loop.
    	LOG.info("writeBackBillCenterData, billCenterObjects大小:{}", billCenterObjects.length);
    	for (DynamicObject billCenterDO : billCenterObjects) {
    		// The relation map is built as in redOrCancelBillCenter, keyed by bill-center item id.
    		List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("sim_isomerism_bill_data", new Long[] {billCenterDO.getLong("id")}, null);
            Set<Long> tBillIds = new HashSet<>(bfRows.size());
            Map<Long, Set<Long>> relationMap = new HashMap<>();
            for (BFRow bfRow : bfRows) {
            	Set<Long> tEntryIdSet = relationMap.computeIfAbsent(bfRow.getSId().getEntryId(), k -> new HashSet<>());
                tEntryIdSet.add(bfRow.getId().getEntryId());
                tBillIds.add(bfRow.getId().getBillId());
            }
            //查询原始单据的数据(billno:原始订单号, validstate, issuedtotaltaxamount:开票金额(含税总额), issuedtax: 开票总税额)
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "billno","validstate","sim_original_bill_item.id", "sim_original_bill_item.issuedtotaltaxamount", "sim_original_bill_item.issuedtax"), new QFilter("id", "in", tBillIds).toArray());
            Map<Long, DynamicObject> tItemsMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    tItemsMap.put(item.getLong("id"), item);
                }
            }
            
            //按原始单据明细汇总已开票金额
        	BigDecimal hasIssueAmount = BigDecimal.ZERO;
        	//处理账单中心汇总行数据
        	DynamicObjectCollection centerItems = billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data");
            // Each item's invoicedamount is the sum of issuedtotaltaxamount (tax included) over
            // its target rows, and invoicedtax is the sum of issuedtax. Items without target rows
            // keep their stored values and add nothing.
            for (DynamicObject centerItem : centerItems) {
                Set<Long> tItemIds = relationMap.get(centerItem.getLong("id"));
                if (CollectionUtils.isEmpty(tItemIds)) {
                    continue;
                }
                BigDecimal invoicedAmount = BigDecimal.ZERO;
                BigDecimal invoicedTax = BigDecimal.ZERO;

                for (Long tEntryId : tItemIds) {
                    DynamicObject tItem = tItemsMap.get(tEntryId);
                    invoicedAmount = invoicedAmount.add(tItem.getBigDecimal("issuedtotaltaxamount"));
					invoicedTax = invoicedTax.add(tItem.getBigDecimal("issuedtax"));
                }
                //已开票金额（包含税金额）
                centerItem.set("invoicedamount", invoicedAmount);
                //税额
                centerItem.set("invoicedtax", invoicedTax);
                //累计已开票金额
                hasIssueAmount = hasIssueAmount.add(invoicedAmount);
            }
            
            LOG.info("回写订单中心，订单号：{}，已开票金额:{}", billCenterDO.getString("billno"), hasIssueAmount);
	    	//使用累计开票金额
	    	billCenterDO.set("invoice_amount", hasIssueAmount);
	    	//剩余可开票金额
	    	billCenterDO.set("remain_amount", billCenterDO.getBigDecimal("invoicable_amount").subtract(hasIssueAmount));
	    	
	    	// Status changes only when something has been issued. Remaining exactly zero gives "1"
	    	// and anything else gives "2"; for example, invoicable 100 with issued 100 gives "1",
	    	// and issued 60 leaves 40 and gives "2". With nothing issued, the amounts are still
	    	// rewritten but the previous status stays.
	    	if (hasIssueAmount.compareTo(BigDecimal.ZERO) != 0) {
	    		if (billCenterDO.getBigDecimal("remain_amount").compareTo(BigDecimal.ZERO) == 0) {
	    			//开票进度（全部开票）
	    			billCenterDO.set("invoice_status", "1");
				} else {
					//开票进度（部分开票）
					billCenterDO.set("invoice_status", "2");
				}
			}
    		LOG.info("回写订单中心数据成功:{}", billCenterDO.getString("billno"));
		}
    	// One save after the loop persists every bill.
    	ImcSaveServiceHelper.save(billCenterObjects);
	}

	/**
     * 二开系统逻辑
     * @param originalIdList
     */
    public void dealUnLockBillMethod(List<Long> originalIdList) {
    	// Notifies an extension system to unlock application bills. It loads the bills by id and
    	// uses the first loaded bill's textfield1 as the system code for all of them. The push,
    	// with opType unLockBill and the id list, happens only when that code is in the configured
    	// list; otherwise nothing changes.
    	LOG.info("dealUnLockBillMethod, originalIdList:{}", originalIdList);
    	if (CollectionUtils.isEmpty(originalIdList)) {
			return;
		}
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", false);
        QFilter qFilter = new QFilter("id", "in", originalIdList);
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", selectProperties, qFilter.toArray());
        if (originalBills == null || originalBills.length == 0) {
            LOG.error("dealUnLockBillMethod, 未查询开票申请单的主键id集合值。");
            return;
        }
        String systemCode = originalBills[0].getString("textfield1");
        if (StringUtils.isBlank(systemCode)) {
        	LOG.error("dealUnLockBillMethod, 系统编码字段值为空。");
        	return;
		}
        
        String frontSystemList = ImcConfigUtil.getValue("Notice_Front_System_List", "Front_System_List_Key");
        LOG.error("dealUnLockBillMethod, frontSystemList:{}, systemCode:{}", frontSystemList, systemCode);
		if (StringUtils.isBlank(frontSystemList)) {
			return;
		}
		//检测当前系统是否是二开的系统
		boolean flag = dealCheckFrontSystemMethod(frontSystemList, systemCode);
		if (flag) {
			JSONObject paramObject = new JSONObject();
			paramObject.put("systemCode", systemCode);
	    	paramObject.put("opType", "unLockBill");
	    	// The id list is non-empty here, so the payload carries originalIdList and no invoice
	    	// fields.
	    	String paramContent = getParamContentMethod(originalIdList, null);
	    	paramObject.put("paramContent", paramContent);
	    	
	    	LOG.info("开始执行二开逻辑，当前系统编码是:{}，参数内容是:{}", systemCode, paramContent);
			ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
			externalSystemDataHandler.dealPushApprovalResultMethod(paramObject);
		}
	}
    
    /**
     * 检测是否是二开系统的编码
     * @param frontSystemList
     * @param systemCode
     * @return
     */
    private boolean dealCheckFrontSystemMethod(String frontSystemList, String systemCode) {
		// Exact, case-sensitive match against each semicolon-separated entry: "A;B" matches "B"
		// but not " B" or "b". A null systemCode never matches.
		String[] array = frontSystemList.split(";");
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(systemCode)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * 获取参数内容
     * @param originalIdList
     * @param invoiceObject
     * @return
     */
    private String getParamContentMethod(List<Long> originalIdList, DynamicObject invoiceObject) {
		// A non-empty id list gives {"originalIdList":[...]}. Otherwise the invoice's id, number
		// and code are used, and with neither the result is "{}".
		JSONObject subObject = new JSONObject();
		if (CollectionUtils.isNotEmpty(originalIdList)) {
			subObject.put("originalIdList", originalIdList);
		} else if (invoiceObject != null) {
			subObject.put("invoiceId", invoiceObject.getPkValue());
			subObject.put("invoiceNo", invoiceObject.getString("invoiceno"));
			subObject.put("invoiceCode", invoiceObject.getString("invoicecode"));
		}
    	return subObject.toJSONString();
	}

}
