/*
 * Decides what happens when an invoicing request bill is pushed while a record with the same
 * billno and orgid may already exist in sim_original_bill. handleValidResult first checks the
 * incoming BillVo's issuing account, buyer data, invoice type and remark length. It then branches
 * on the stored record's validstate and confirmstate. Depending on those, it deletes the stored
 * record, updates its fields, sends its pending invoices to the MQ, or rejects the push as a
 * duplicate. The delete path leaves the old id in the cache, and setOldPk reads it back when the
 * new record is saved, so for one billno and orgid these two calls run in that order.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

public class BillValidResultController {

	// 重复推送单据
	public static final String SIM_REPEAT_PUSH_BILL_ID = "sim_repeat_push_bill_id";

	/**
	 * Loads the relation rows whose sbillid is this bill's pk, reading only sbillid and tbillid.
	 * The callers branch on whether the array is empty.
	 */
	public static DynamicObject[] loadRelationByBill(DynamicObject bill) {
		QFilter filter = new QFilter("sbillid", "=", bill.getPkValue());
		return BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid", filter.toArray());
	}

	/**
	 * Returns a failure to reject the push. It returns success("") when nothing is stored or the
	 * stored bill was deleted, and success(billDB) when the stored bill is returned or changed in
	 * memory. It returns a success message after saving or sending to the MQ.
	 */
	public static ApiResult handleValidResult(BillVo bill) {
		// 根据orgid和单据编号 查询数据是否已经推送
		QFilter qFilter = new QFilter("billno", "=", bill.getBillNo());
		qFilter.and("orgid", "=", bill.getOrgId());
		DynamicObject billDB = BusinessDataServiceHelper.loadSingle("sim_original_bill",
				PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
				qFilter.toArray());
		// The account check runs before the existence check, so it applies to first-time pushes
		// too. For other invoice types the account is cleared on the incoming VO, not on the
		// stored record.
		if(StringUtils.isNotBlank(bill.getAccount())){
			// 全电票、纸电票校验开票账号
			if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper())) {
				String taxNo = bill.getSellerTaxpayerId();
				String errorMsg = AllEleAuthHelper.checkIssueAccount(taxNo,bill.getAccount());
				if (StringUtils.isNotBlank(errorMsg)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
				}
			}
			else {
				//非电子发票账号置为空
				bill.setAccount(null);
			}
		}
		// 开票申请单不存在,返回空结果
		if (null == billDB) {
			// With no stored bill, only the account check above has run; every later check is
			// skipped.
			return ApiResult.success("");
		}

		// A stored bill with validstate "2" is returned unchanged, skipping every check and update
		// below.
		if ("2".equals(billDB.getString("validstate"))) {
			return ApiResult.success(billDB);
		}

		// 开票申请单校验增加: 购方引用匹配信息
		DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(bill.getOrgId());
		// Title mapping is on only if the org has a title setting and its bill-push flag is true.
		// The single-element list wraps the same bill object, so whatever the match helpers fill
		// in lands on bill.
		boolean isOpenTitleMapping = invTitleSetting != null && invTitleSetting
				.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
		List<BillVo> billVos = Collections.singletonList(bill);
		InvTitleMatchHelper.setAsstactInfo(billVos, isOpenTitleMapping);
		InvTitleMatchHelper.matchInvTitle(billVos, isOpenTitleMapping, invTitleSetting);

		// 校验销方购方信息（已引用的字段，校验时改为告警）
		ApiResult apiResult = BillValidaterHelper.validBillBuyer(bill,
				ValidTypeEnum.getValidTypeByCode(bill.getAutoInvoice()));
		if (!apiResult.getSuccess()) {
			return apiResult;
		}
		// A MsgException from the invoice-type check becomes a failure carrying that exception's
		// own code and message.
		try {
			//校验票种是否允许
			new CheckBillService(bill).checkInvoiceType(new BillCheckProcessDto(1 == bill.getAutoInvoice(), bill.getAutoInvoice() == 1));
		} catch (MsgException e) {
			return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
		}
		// 开票申请单备注数据处理
		String invoiceType = bill.getInvoiceType();
		// For these types the limit is 230 GBK bytes, not characters. For example, 120 Chinese
		// characters count as 240 bytes, which is over the limit, so the remark is cut or the push
		// is rejected.
		if (!InvoiceUtils.isAllEInvoice(invoiceType) && !"1".equals(bill.getIsElePaper())) {
			// 开票申请单发票备注不能超过230个字节
			if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
				// Whether the org allows cutting decides between trimming the remark to at most
				// 230 bytes and failing the push.
				if (InvoiceUtils.isCutRemark(bill.getOrgId())) {
					// 备注截取
					String billRemark = GBKUtils.cutGBKString(bill.getRemark(), 230);
					bill.setRemark(billRemark);
				} else {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字节",
									"BillValidResultController_2", "imc-sim-service", new Object[0]),
									bill.getBillNo(), 230));
				}
			}
		} else {
			// 开票申请单备注不能超过450个字符
			if (String.valueOf(bill.getRemark()).length() > 450) {
				// Only reached when the remark is over 450 characters. String.valueOf turns a null
				// remark into "null", so a null remark never gets here.
				if (InvoiceUtils.isCutRemark(bill.getOrgId())) {
					// 备注截取
					String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
					bill.setRemark(billRemark);
				} else {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字符",
									"BillValidResultController_1", "imc-sim-service", new Object[0]),
									bill.getBillNo(), 450));
				}
			}
		}

		// 判断单据是否正在开票或处理中,是则返回失败
		String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(billDB.get("orgid")) + "!!!" + billDB.getString("billno"));
		String processCacheKey = CacheHelper.get(billDB.getPkValue() + "workbench");
		// Either cache marker rejects the push. One is keyed by orgid, "!!!" and billno; the other
		// is keyed by the pk plus "workbench".
		if (StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL);
		}

		// 判断开票申请单能否推送
		if ("0".equals(billDB.getString("confirmstate"))) {
			// Unconfirmed bill: with no relations, the old pk is cached before the delete so
			// setOldPk can give the next saved record that id. The delete uses the same billno and
			// orgid filter as the load.
			DynamicObject[] relationObjs = loadRelationByBill(billDB);
			if (0 == relationObjs.length) {
				Object pkValue = billDB.getPkValue();
				CacheHelper.put(SIM_REPEAT_PUSH_BILL_ID + "_" + DynamicObjectUtil.getDynamicObjectLongValue(billDB.get("orgid"))
						+ "_" + bill.getBillNo(), pkValue.toString());
				DeleteServiceHelper.delete("sim_original_bill", qFilter.toArray());
				return ApiResult.success("");
			} else {
				DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
				// Only invoices whose issue status is none or failed remain, so issued or
				// in-progress ones are never resent.
				List<DynamicObject> invList = checkInvObjList(invObjList);

				// With nothing left to issue, the bill is changed in memory and returned. No save
				// happens on this path.
				if (CollectionUtils.isEmpty(invList)) {
					// 修改单据和单据明细
					ApiResult checkPhoneAndEmail = BillValidaterHelper.checkPhoneAndEmail(bill, ValidTypeEnum.BILL);
					if (checkPhoneAndEmail != null){
						return checkPhoneAndEmail;
					}
					updateBill(bill, billDB);
					updateDetail(bill, billDB);
					return ApiResult.success(billDB);
				} else {
					// 若选择了提交后自动开票,则将开票信息推送到MQ
					if (1 == bill.getAutoInvoice()) {
						// 提交到MQ
						return pushAutoInvoice(billDB, invList);
					} else {
						// Without auto-invoicing, the stored bill is saved as loaded and nothing
						// goes to the MQ.
						ImcSaveServiceHelper.update(billDB);
						return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功",
								"BillValidResultController_3", "imc-sim-service", new Object[0]), null);
					}
				}
			}
		} else if (0 == bill.getAutoInvoice()) {
			// A bill whose confirmstate is not "0" can be pushed again only with auto-invoicing
			// on.
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format(ResManager.loadKDString("单据编号[%s]已存在",
							"BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
		} else {
			// Auto-invoicing on an already confirmed bill needs existing relations; without them
			// the push is a duplicate.
			DynamicObject[] relationObjs = loadRelationByBill(billDB);
			if (0 == relationObjs.length) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号[%s]已存在",
								"BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
			} else {
				DynamicObject[] redConfirmBillList = RelationHelper.loadRedConfirmByRelation(relationObjs);
				DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
				List<DynamicObject> invList = checkInvObjList(invObjList);
				if (CollectionUtils.isEmpty(invList)) {
					// 判断原申请单是否是负数申请单且已有原蓝红冲红字确认单
					if (billDB.getInt("billproperties") == -1 && redConfirmBillList.length > 0) {
						for (DynamicObject redConfirmBill : redConfirmBillList) {
							// 确认单未提交或者再次编辑后保存的，需提交
							if (StringUtils.isEmpty(redConfirmBill.getString("number")) || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
								ApiResult apiResulted = RedConfirmBillHelper.submit(redConfirmBill);
								if (apiResulted != null) {
									return ResponseVo.fail(apiResulted.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s", "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]), apiResulted.getMessage()));
								}
							}
							// 生成待开票数据
							DynamicObject waitInv = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
							waitInv.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(billDB.get("orgid")));
							waitInv.set("buyertype", "4");
							// The generated invoice is marked as needing no approval and is given
							// billDB's special and extra info before it is saved.
							waitInv.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
							final List<DynamicObject> copyList = new ArrayList<>();
							copyList.add(waitInv);
							DynamicObject[] bills = new DynamicObject[1];
							bills[0] = billDB;
							IssueInvoiceControlHelper.copySpecialInfoAndExtraInfo(copyList, bills);
							ImcSaveServiceHelper.save(waitInv);
							invList.add(waitInv);
						}
						// invList is the mutable list from checkInvObjList, so the pending
						// invoices appended above go out in one MQ submission.
						return pushAutoInvoice(billDB, invList);
					} else {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager.loadKDString("单据编号[%s]已存在",
										"BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
					}
				} else {
					return pushAutoInvoice(billDB, invList);
				}
			}
		}
	}

	/**
	 * Matches incoming detail rows to stored items by billsourceid; on duplicate keys the first
	 * stored item wins. Rows with a blank id or no match are skipped. Only unit, specification and
	 * line remark are changed, after the row and its index i are checked against the org's issue
	 * setting.
	 */
	private static void updateDetail(BillVo bill, DynamicObject billDB) {
		DynamicObjectCollection dynamicObjectCollection = billDB.getDynamicObjectCollection("sim_original_bill_item");
		Map<String, DynamicObject> detailMap = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(k -> k.getString("billsourceid"), v -> v, (v1, v2) -> v1));
		List<BillDetailVo> billDetail = bill.getBillDetail();
		for (int i = 0; i < billDetail.size(); i++) {
			BillDetailVo detailVo = billDetail.get(i);
			if (StringUtils.isNotBlank(detailVo.getBillSourceId())) {
				DynamicObject detail = detailMap.get(detailVo.getBillSourceId());
				if (null != detail) {
					DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
					// 规格型号、单位和备注校验
					BillValidaterHelper.checkSpecificationAndUnitAndRemark(bill, i, issueInvSetting, detailVo);
					detail.set("unit", detailVo.getUnits());
					detail.set("specification", detailVo.getSpecification());
					detail.set("remark", detailVo.getLineRemark());
				}
			}
		}
	}

	/**
	 * Copies the buyer fields, the note (into billremark) and the remark (into invoiceremark) onto
	 * the stored bill. The remark may already have been cut above. Nothing is saved here.
	 */
	private static void updateBill(BillVo bill, DynamicObject billDB) {
		billDB.set("buyername", bill.getBuyerName());
		billDB.set("buyeremail", bill.getBuyerRecipientMail());
		billDB.set("buyerphone", bill.getBuyerRecipientPhone());
		billDB.set("buyerbank", bill.getBuyerBankAndAccount());
		billDB.set("buyeraddr", bill.getBuyerAddressAndTel());
		billDB.set("billremark", bill.getNote());
		billDB.set("buyertaxno", bill.getBuyerTaxpayerId());
		billDB.set("invoicetype", bill.getInvoiceType());
		billDB.set("invoiceremark", bill.getRemark());
	}

	private static ApiResult pushAutoInvoice(DynamicObject billDB, List<DynamicObject> invList) {
		// The MQ submission comes first; if it throws, confirmstate is not set to "2" and nothing
		// is saved.
		IssueInvoiceMqHelper.submitInvoice2MQ(invList.toArray(new DynamicObject[0]));
		billDB.set("confirmstate", "2");
		SaveServiceHelper.update(billDB);
		return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功",
				"BillValidResultController_3", "imc-sim-service", new Object[0]), null);
	}

	private static List<DynamicObject> checkInvObjList(DynamicObject[] invObjList) {
		// Returns a new mutable list so the red-confirmation branch can append generated invoices
		// to it.
		List<DynamicObject> invoiceList = new ArrayList<>(8);
		for (DynamicObject invoiceDynamicObject : invObjList) {
			if (IssueStatusEnum.none.getCode().equals(invoiceDynamicObject.getString("issuestatus"))
					|| IssueStatusEnum.failed.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
				invoiceList.add(invoiceDynamicObject);
			}
		}
		return invoiceList;
	}
	
	/**
	 * Completes the re-push begun in handleValidResult: if that step deleted an unconfirmed bill
	 * with this billno and orgid, the new bill takes over the old id. The cache entry is removed
	 * after one use, so only the next save with that billno and orgid reuses it. The cached text
	 * must parse as a long.
	 */
	public static void setOldPk(DynamicObject dynamicBill) {
		String billNO = dynamicBill.getString("billno");
		// Built the same way as the key written in handleValidResult, from the stored record's own
		// orgid and billno.
		String cacheKey = SIM_REPEAT_PUSH_BILL_ID + "_" + DynamicObjectUtil.getDynamicObjectLongValue(dynamicBill.get("orgid"))
				+ "_" + billNO;
		String oldPk = CacheHelper.get(cacheKey);
		if(StringUtils.isNotBlank(oldPk)) {
			dynamicBill.set("id",Long.parseLong(oldPk));
			// Removing the entry after one use means a later save with the same billno and orgid
			// gets a fresh id.
			CacheHelper.remove(cacheKey);
		}
	}
}
