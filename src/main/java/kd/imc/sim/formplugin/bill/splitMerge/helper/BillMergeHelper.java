/*
 * Merges a batch of original bills and their sim_original_bill_item rows into new target bills,
 * and records a BillRelationDTO from each source row to the target row it fed. mergeBill runs a
 * fixed order: reject unsupported rules, choose the tail-difference mode and device limits, index
 * detail ids to bills and load merge rules, group bills into heads, then for each group either
 * copy rows or sum them by merge key and adjust tail differences. For E06 bills a marker-wrapped
 * prefix is added to goodsname before merging and removed afterwards, when the estate list is
 * rebuilt from the relations. detailId2BillMap, mergeRuleMap, taxDiffEnum and limitAmountsDTO are
 * instance state that each mergeBill call overwrites, so calls on one instance must not overlap.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BillMergeHelper {
    private static final Log log = LogFactory.getLog(BillMergeHelper.class);
	/**
	 * Maps every source detail row id to the bill that owns it. It is rebuilt by
	 * createDetailId2BillRealtionAndInitMergeRuleMap, and the row-building and target-creation
	 * steps read it to find a row's source bill id, number and org.
	 */
	private Map<Long, DynamicObject> detailId2BillMap;
	/**
	 * Starts at DIFF_AVG_001 and is replaced by getTaxDiff at the start of each mergeBill.
	 * checkBwMergeItem applies its row-count limit only while the value is DIFF_AVG_001, and
	 * adjustmentTailDifference also receives it.
	 */
	private TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;
	/**
	 * Merge-rule strategy objects keyed by primary key. They are loaded in one batch per
	 * mergeBill, so BillMergeMethod.getBillMergeRule can resolve a target bill's rule without
	 * further loads.
	 */
	private Map<Object, DynamicObject> mergeRuleMap = new HashMap<>(16);
	/**
	 * Device amount limits passed to BillMergeMethod.fillInSplitRule. getTaxEquipmentLimit sets
	 * this only when the first bill is not an all-electronic type; otherwise it keeps whatever an
	 * earlier call left, or null on a fresh instance.
	 */
	private LimitAmountsDTO limitAmountsDTO;
	//特殊商品名标记，用于如果合并行时，展示名称时去掉获取那些GoodsName进行拼接的
	private String specialMergeItemKey = "@~@";

	/**
	 * 合并核心方法：合并单据头和明细
	 *
	 * @param request 调用merge打包参数
	 * @return 合并结果（新的合并结果和合并关系）
	 */
	public MergeResponseDTO mergeBill(MergeRequestDTO request) {
		// 合并明细时校验部分申请单据的合并规则
		checkIsCanMergeDetail(request);
		// The mode, and below it the device limit, come from the first bill only, so every bill in
		// the request is handled with that bill's invoice type, its org and the request jqbh.
		taxDiffEnum = getTaxDiff(request.getBills()[0], request.getJqbh());
		//非数电发票获取税控设备限额
		if (!InvoiceUtils.isAllEInvoice(request.getBills()[0].getString("invoicetype"))) {
			// getTaxEquipmentLimit catches any failure and falls back to an empty LimitAmountsDTO,
			// so a missing device does not stop the merge.
			getTaxEquipmentLimit(DynamicObjectUtil.getDynamicObjectLongValue(request.getBills()[0].get("orgid")), request.getJqbh());
		}
		// 初始化合并关系的关联数据
		createDetailId2BillRealtionAndInitMergeRuleMap(request.getBills());
		//合并房地产销售清单时附加清单特殊信息合并信息至商品名称字段，后期合并明细后复原。
		Map<Object, DynamicObject> originalBillItemPkEstateItemMap = addItemSpecialInfoMergeInfo(request);
		//按合并规则分组合并单据头
		LinkedHashMap<String, DynamicObjectCollection> billDetailMap = mergeBillHead(request);
		// 合并主表和明细表并处理相关是业务规则
		MergeResponseDTO mergeResponseDTO;
		// Business exceptions are rethrown through simpleMsgBizException, so the estate text
		// wrapped in the goodsname marker does not reach the user. Other exceptions are logged and
		// rethrown unchanged. When either path throws, the cleanup below is not reached and the
		// request rows keep their prefixed goodsname.
		try {
			mergeResponseDTO = mergeBillDetail(billDetailMap, request);
		} catch (KDBizException e) {
			log.error("simpleMsgBizException:" + e.getMessage(), e);
			throw simpleMsgBizException(e);
		} catch (Exception e) {
			log.error("simpleMsgException:" + e.getMessage(), e);
			throw e;
		}

		// 清除商品名称中附加的合并信息，并重建房地产销售清单
		clearMergeInfoAndAddSpecialItem(request, originalBillItemPkEstateItemMap, mergeResponseDTO);
		return mergeResponseDTO;
	}

	/**
	 * 从含特殊商品名标记的报错中去掉标记之间的拼接内容，得到更简单的报错信息
	 *
	 * @param e
	 * @return
	 */
	private KDBizException simpleMsgBizException(KDBizException e) {
		// A blank message is returned unchanged, since there is nothing to shorten.
		String message = e.getMessage();
		if (StringUtils.isBlank(message)) {
			return e;
		}
		log.error("simpleMsgBizException:" + message);
		// With a single prefix the split yields exactly three parts: the text before the marker,
		// the estate details, and the rest. For A@~@X@~@B the new message is AB. Any other count
		// returns the original exception, for example two prefixes, or a message ending right
		// after the second marker (split drops the trailing empty part).
		if (message.contains(specialMergeItemKey)) {
			String[] array = message.split(specialMergeItemKey);
			log.error("simpleMsgBizExceptionArray:" + JSONObject.toJSONString(array));
			if (array.length == 3) {
				String messageNew = array[0] + array[2];
				KDBizException simpleMsgBizException = new KDBizException(messageNew);
				return simpleMsgBizException;
			}
		}
		return e;
	}

	/**
	 * 房地产销售清单（E06）参与合并时，记录原始单据行与清单行的映射；
	 * 合并明细时把清单上的信息拼接到商品名称前，以区分不同清单的明细
	 *
	 * @param request
	 * @return 原始单据行主键与清单行的映射
	 */
	private Map<Object, DynamicObject> addItemSpecialInfoMergeInfo(MergeRequestDTO request) {
		//保存原始单据行id与清单行映射关系, 方便合并明细后赋值。
		Map<Object, DynamicObject> originalBillItemPkEstateItemMap = new HashMap<>();
		DynamicObject[] bills = request.getBills();
		for (DynamicObject bill : bills) {
			// Only E06 bills are touched, and only when bill or detail merging is requested. This
			// is the same condition that clearMergeInfoAndAddSpecialItem uses again.
			if ("E06".equals(bill.getString("specialtype")) && (request.isMergeBill() || request.isMergeBillDetail())) {
				DynamicObjectCollection estateItems = bill.getDynamicObjectCollection("estatesales");
				DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
				//先判断是否一一对应，再赋值。
				if (items.size() == estateItems.size()) {
					for (int i = 0; i < items.size(); i++) {
						DynamicObject item = items.get(i);
						DynamicObject estateItem = estateItems.get(i);
						// Keyed by the original row pk, which is the sDetailId that relations
						// later carry, so each target row can be traced back to its estate entry.
						originalBillItemPkEstateItemMap.put(item.getPkValue(), estateItem);
						// The goodsname prefix is needed only when rows may be summed. With bill
						// merging alone, every row is copied and the mapping is enough.
						if (request.isMergeBillDetail()) {
							StringBuilder specialGoodsNameBuilder = new StringBuilder();
							long baseDataPk = DynamicObjectUtil.getDynamicObjectLongValue(estateItem.get("salebasedata"));
							String provinceName = StringUtils.isBlank(estateItem.getString("saleprincename")) ? "" : estateItem.getString("saleprincename");
							String cityName = StringUtils.isBlank(estateItem.getString("salecityname")) ? "" : estateItem.getString("salecityname");
							String detailAddress = StringUtils.isBlank(estateItem.getString("saledetailaddress")) ? "" : estateItem.getString("saledetailaddress");
							String startDate = DateUtils.format(estateItem.getDate("leasestartdate"));
							String endDate = DateUtils.format(estateItem.getDate("leaseenddate"));
							String crossCitySign = estateItem.getString("salecrosscitysign");
							String areaUnit = StringUtils.isBlank(estateItem.getString("saleunit")) ? "" : estateItem.getString("saleunit");
							String carBrandNo = StringUtils.isBlank(estateItem.getString("carbrandno")) ? "" : estateItem.getString("carbrandno");
							// The value is: marker, salebasedata id, province, city, address,
							// lease start and end, cross-city sign, unit, car number, marker, then
							// the original name. Rows tied to estate entries that differ in any of
							// these therefore carry different goodsname values. Blank fields
							// become empty strings, so a null does not append the text null.
							specialGoodsNameBuilder.append(specialMergeItemKey).append(baseDataPk)
													.append(provinceName)
													.append(cityName)
													.append(detailAddress)
													.append(startDate).append(endDate)
													.append(crossCitySign)
													.append(areaUnit)
													.append(carBrandNo)
													.append(specialMergeItemKey)
													.append(item.getString("goodsname"));
							// Writes into the request's own row object, which is why
							// clearMergeInfoAndAddSpecialItem later restores the request bills as
							// well.
							item.set("goodsname", specialGoodsNameBuilder.toString());
						}
					}
				}
			}
		}
		return originalBillItemPkEstateItemMap;
	}

	private void clearMergeInfoAndAddSpecialItem(MergeRequestDTO request, Map<Object, DynamicObject> originalBillItemPkEstateItemMap, MergeResponseDTO mergeResponseDTO) {

		// Response bills may be null; in that case only the request rows are restored.
		List<DynamicObject> responseBills = mergeResponseDTO.getBills();

		if (null != responseBills) {
			for (DynamicObject bill : responseBills) {
				if ("E06".equals(bill.getString("specialtype")) && (request.isMergeBill() || request.isMergeBillDetail())) {
					DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
					// createTargetObj copied the target's estatesales whole from its template
					// bill. It is cleared here so the list can be rebuilt with one entry per
					// target row, in row order.
					DynamicObjectCollection estateItems = bill.getDynamicObjectCollection("estatesales");
					//先清清空清单再赋值。
					estateItems.clear();

					// Goodsname is restored before the loop; the loop itself uses only row ids.
					clearMergeGoodsName(request, items);
					//按合并关系找到原始清单行
					for (DynamicObject item : items) {
						// getSdetailId returns the source row of the first relation for this
						// target row, so a summed row takes the estate entry of only one of its
						// source rows. A result of 0L has no map entry and adds nothing.
						Long sDetailId = getSdetailId(item.getLong("id"), mergeResponseDTO.getRelations());
						DynamicObject sEstateItem = originalBillItemPkEstateItemMap.get(sDetailId);
						if (null != sEstateItem) {
							DynamicObject newItem = estateItems.addNew();
							//先保留原seq，完成全行复制后再重新赋值seq
							Object originalSeq = newItem.get("seq");
							// copyDynamicObject would overwrite seq with the source entry's value,
							// so the seq the new entry already had is put back afterwards.
							DynamicObjectUtil.copyDynamicObject(sEstateItem, newItem);
							newItem.set("seq", originalSeq);
						}
					}
				}
			}
		}

		// 还原请求单据商品行的商品名称
		DynamicObject[] requestBills = request.getBills();
		// addItemSpecialInfoMergeInfo changed the request rows in place, so they are restored here
		// for callers that reuse request.getBills() after the merge.
		for (DynamicObject requestBill : requestBills) {
			DynamicObjectCollection items = requestBill.getDynamicObjectCollection("sim_original_bill_item");
			clearMergeGoodsName(request, items);
		}
	}

	private void clearMergeGoodsName(MergeRequestDTO request, DynamicObjectCollection items) {
		if (request.isMergeBillDetail()) {
			for (int i = 0; i < items.size(); i++) {
				DynamicObject item = items.get(i);
				String goodsName = item.getString("goodsname");
				// For @~@info@~@Name the split gives an empty first part, then the info, then
				// Name, and the third part becomes the name. If the original name was empty, the
				// trailing empty part is dropped, the length is 2, and the prefixed value stays.
				if (goodsName.startsWith(specialMergeItemKey)) {
					String[] splitArray = goodsName.split(specialMergeItemKey);
					if (splitArray.length == 3) {
						item.set("goodsname", splitArray[2]);
					}
				}
			}
		}
	}

	/**
	 * Linear scan over all relations. The first relation whose target row id matches wins, and 0L
	 * is returned when none does.
	 */
	private Long getSdetailId(long tDetailId, List<BillRelationDTO> relations){
		for (BillRelationDTO relation : relations) {
			if(tDetailId == relation.gettDetailId()){
				return relation.getsDetailId();
			}
		}
		return 0L;
	}

	/**
	 * 通过组织和机器编号找到对应设备的金额上限。
	 *
	 * @param orgId   组织ID
	 * @param jqbh    机器编号
	 */
	private void getTaxEquipmentLimit(long orgId, String jqbh) {
		try {
			// Any exception, not only a missing device, is caught and leaves an empty
			// LimitAmountsDTO.
			DynamicObject devObj = EquipmentUtil.getDevByCode(orgId, jqbh);
			limitAmountsDTO = new LimitAmountsDTO(devObj);
		} catch (Exception ignore) {
			limitAmountsDTO = new LimitAmountsDTO();
		}
	}

	/**
	 * 合并明细时，部分申请的单据不支持合并规则“合并明细数量置为正负一”
	 *
	 * @param request
	 */
	private void checkIsCanMergeDetail(MergeRequestDTO request) {
		if (!request.isMergeBillDetail()) {
			return;
		}
		DynamicObject[] bills = request.getBills();
		//缓存已加载的合并规则，同一规则只加载一次
		HashMap<Object, DynamicObject> pkMergeRuleMap = new HashMap<>();
		// A bill with confirmstate 1 (partially applied, per the check's message) whose rule has
		// differentrowtypemerge 2 stops the whole merge with that bill's number. The local map
		// caches each loaded rule by pk, so a rule shared by many bills is loaded once.
		for (DynamicObject bill : bills) {
			if ("1".equals(bill.getString("confirmstate"))) {
				DynamicObject mergeRule = bill.getDynamicObject("mergerule");
				if (mergeRule != null) {
					DynamicObject mapRule = pkMergeRuleMap.get(mergeRule.getPkValue());
					if (null != mapRule){
						mergeRule = mapRule;
					}else {
						mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
						pkMergeRuleMap.put(mergeRule.getPkValue(), mergeRule);
					}
					Object mergeType = mergeRule.get("differentrowtypemerge");
					if ("2".equals(mergeType)) {
						throw new KDBizException(String.format(ResManager.loadKDString("单据：%s为部分申请单据，此时合并明细时，不支持合并明细数量置为正负一", "BillMergeHelper_0", "imc-sim-service", new Object[0]), bill.getString("billno")));
					}
				}
			}
		}
	}

	/**
	 * 获取尾差处理类型
	 * @param bill
	 * @param jqbh
	 * @return
	 */
	public TaxDiffEnum getTaxDiff(DynamicObject bill, String jqbh){
		// Bills that are neither all-electronic types nor electronic paper get DIFF_006 only when
		// the device's max row diff equals DIFFF_06, and DIFF_AVG_001 otherwise. All other bills
		// get DIFF_006 when EnterpriseHelper.isLqptChannel accepts salertaxno, and DIFF_RPA_001
		// otherwise. compareTo is used, so values differing only in scale still count as equal.
		TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;
		if(!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))){
			if(InvoiceConstant.DIFFF_06.compareTo(this.getItemsMaxTaxDiff(jqbh))==0){
				taxDiffEnum = TaxDiffEnum.DIFF_006;
			}
		}else {
			if(EnterpriseHelper.isLqptChannel(bill.getString("salertaxno"))){
				taxDiffEnum = TaxDiffEnum.DIFF_006;
			}else {
				taxDiffEnum = TaxDiffEnum.DIFF_RPA_001;
			}
		}
		return taxDiffEnum;
	}

	/**
	 * 获取单据的商品行最大尾差
	 *
	 * @param bill
	 * @param jqbh
	 * @return
	 */
	public BigDecimal getItemsMaxTaxDiff(DynamicObject bill, String jqbh) {
		// All-electronic types skip the device lookup entirely and get DIFFF_06.
		if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
			return InvoiceConstant.DIFFF_06;
		} else {
			return getItemsMaxTaxDiff(jqbh);
		}
	}

	public BigDecimal getItemsMaxTaxDiff(String jqbh) {
		// Results are cached locally per jqbh. A cached null or zero counts as a miss and triggers
		// a new lookup.
		String cacheKey = "itemMaxTaxDiff" + jqbh;
		BigDecimal itemMaxTaxDiff = (BigDecimal) CacheHelper.getLocalCache(cacheKey);
		if (!MathUtils.isNullOrZero(itemMaxTaxDiff)) {
			return itemMaxTaxDiff;
		}
		// DIFF_01 is the default. It is kept for a blank jqbh, a device that is not found, or an
		// equipment type inside EquipmentType.taxDiff01Set; any other type gets DIFFF_06.
		BigDecimal resultDiff = InvoiceConstant.DIFF_01;
		try {
			if (StringUtils.isBlank(jqbh)) {
				if(log.isInfoEnabled()){
					log.info("设置税控盘单行税额尾差失败,机器编号为空");
				}
				CacheHelper.putLocalCache(cacheKey, resultDiff);
				return resultDiff;
			}
			// Only an authorised device (authstatus 1) with this equipmentno counts, and only its
			// equipmenttype is read.
			QFilter equipFilter = new QFilter("equipmentno", "=", jqbh).and("authstatus", "=", "1");
			DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmenttype", equipFilter.toArray());

			if (equipment == null) {
				if(log.isInfoEnabled()){
					log.info(String.format("设置税控盘单行税额尾差失败，未查询到税盘信息，税盘号[%s]", jqbh));
				}
				CacheHelper.putLocalCache(cacheKey, resultDiff);
				return resultDiff;
			}
			String equipmentType = equipment.getString("equipmenttype");
			//如果不是0.01的尾差则为0.06
			if (!EquipmentType.taxDiff01Set.contains(equipmentType)) {
				resultDiff = InvoiceConstant.DIFFF_06;
			}
		} catch (Exception e) {
			log.error(String.format("设置税控盘单行税额尾差失败，查询税盘信息异常，税盘号[%s]", jqbh), e);
			// The failure path returns DIFF_01 without caching it, so the next call retries the
			// query; the blank and not-found paths do cache it.
			return resultDiff;
		}
		CacheHelper.putLocalCache(cacheKey, resultDiff);
		return resultDiff;
	}

	/**
	 * 创建明细主键和明细头的关联
	 *
	 * @param bills
	 */
	private void createDetailId2BillRealtionAndInitMergeRuleMap(DynamicObject[] bills) {
		// If the same row id appeared under two bills, the bill seen last would be kept.
		detailId2BillMap = new HashMap<>(bills.length);
		Set<Object> mergeRulePk = new HashSet<>(bills.length);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject item : items) {
				detailId2BillMap.put(item.getLong("id"), bill);
			}
			// Bills without a rule give 0 and are skipped. The set removes duplicates, so each
			// rule id is loaded once in the single batch below.
			long mergeRuleId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
			if (mergeRuleId != 0) {
				mergeRulePk.add(mergeRuleId);
			}
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(mergeRulePk.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));
		// If the load returned the same pk twice, the first object is kept.
		mergeRuleMap = Stream.of(load).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
	}

	/**
	 * 合并单据头，返回分组键与该组可推送明细的映射；
	 * 不合并单据时每张单据单独一组
	 */
	private LinkedHashMap<String, DynamicObjectCollection> mergeBillHead(MergeRequestDTO request) {
		LinkedHashMap<String, List<DynamicObject>> billMaps;
		// With bill merging, the grouping comes from BillMergeMethod.getMergeBillMap using the
		// loaded rules. Otherwise each bill is its own group keyed by its pk string. The
		// LinkedHashMap keeps request order, so target bills follow the order of the request
		// bills.
		if (request.isMergeBill()) {
			// 根据合并规则分割合并多个单据和不合并的单据（主要需要做特殊情况的区别出）
			billMaps = BillMergeMethod.getMergeBillMap(request.getBills(), mergeRuleMap);
		} else {
			billMaps = Stream.of(request.getBills())
							 .collect(Collectors.toMap(k -> k.getPkValue().toString(), Collections::singletonList,
									 (k1, k2) -> k1, LinkedHashMap::new));
		}

		LinkedHashMap<String, DynamicObjectCollection> mergeBillMap = new LinkedHashMap<>();
		billMaps.forEach((key, value) -> {
			DynamicObjectCollection collection = new DynamicObjectCollection();
			for (DynamicObject detail : value){
				DynamicObjectCollection details = detail.getDynamicObjectCollection("sim_original_bill_item");
				// Only rows passing canPushDetail enter the group, so gift rows and spent rows
				// that are not zero-push never reach the target.
				collection.addAll(details.stream().filter(this::canPushDetail).collect(Collectors.toList()));
			}

			// A group with no pushable rows, or only zero-push rows, fails the whole request, and
			// the message lists its bill numbers joined by commas. For example, two bills whose
			// rows all have remainvalidamount 0 and zeropushflag 1 leave the group empty.
			if (CollectionUtils.isEmpty(collection) || collection.stream().allMatch(this::isZeroPush)) {
				throw new KDBizException(String.format(ResManager.loadKDString("单据[%s]剩余可申请金额不能全为0", "BillMergeHelper_1", "imc-sim-service", new Object[0]), value.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
			}
			mergeBillMap.put(key, collection);
		});

		return mergeBillMap;
	}

	/**
	 * 是否是可以推送的清单
	 *
	 * @param detail 清单
	 * @return true or false
	 */
	private boolean canPushDetail(DynamicObject detail) {
		// Gift rows are never pushed. Other rows pass when something remains to apply or when they
		// are zero-push rows. For example, a row with amount 0, remainvalidamount 0 and
		// zeropushflag 0 passes, while the same row with zeropushflag 1 is dropped.
		if (detail.getBoolean("gift")) {
			return false;
		}

		return detail.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0 || isZeroPush(detail);
	}

	/**
	 * 是否是可推送的零金额清单
	 *
	 * @param detail 清单
	 * @return true or false
	 */
	private boolean isZeroPush(DynamicObject detail) {
		// True when amount is zero and zeropushflag is anything other than 1, including null.
		return !"1".equals(detail.getString("zeropushflag")) && detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * 是否是零金额清单
	 *
	 * @param detail 清单
	 */
	private boolean isZero(DynamicObject detail) {
		// Looks only at amount, not at remainvalidamount, so a spent row with a non-zero amount
		// does not count as zero here.
		return detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * 合并明细，分为合并明细和不合并明细两种情况，并生成目标单据和合并关系
	 */
	private MergeResponseDTO mergeBillDetail(LinkedHashMap<String, DynamicObjectCollection> billDetailMap, MergeRequestDTO request) {
		// relations and removeBillList accumulate across all groups, so every call below that
		// receives relations also sees entries from earlier target bills.
		List<DynamicObject> bills = new ArrayList<>(billDetailMap.size());
		List<BillRelationDTO> relations = new ArrayList<>(billDetailMap.size());
		List<MergeRemoveBillDTO> removeBillList = new ArrayList<>(billDetailMap.size());
		// Batch numbers are the prefix 200_, one UUID batch number and _, plus
		// BillHelper.getBatchNumbersuffix(i) with i counting groups from 1. They are keyed by the
		// target billno, and a group later skipped by the positive-only rule still gets an entry.
		String newBillNoPrefix = "200_" + UUID.getBatchNumber() + '_';
		int i = 1;
		Map<String, String> billNoMap = new HashMap<>(billDetailMap.size());
		boolean isOnlyContailPositive = false;
		//目标主单
		for (DynamicObjectCollection collection : billDetailMap.values()) {
			// createTargetObj builds the header from the first row's bill and also returns the ids
			// of every source bill in the group.
			Pair<DynamicObject, Set<Long>> targetObjPair = createTargetObj(collection);
			DynamicObject tObj = targetObjPair.getKey();
			tObj.set("jqbh", request.getJqbh());
			//获取明细合并标记
			boolean isMergeBillDetail = getMergeBillDetailFlag(collection.get(0).getLong("id"), tObj, request.isMergeBillDetail());
			DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
			// 单行和多行处理差别仅此处
			boolean isMerge2Multiline = "1".equals(mergeRule.getString("deviationrule")) && "2".equals(mergeRule.getString("nodeviationmergerule"));
			// Without detail merging, the whole group comes back as one list, which
			// createNormalItem copies row by row.
			LinkedHashMap<String, List<DynamicObject>> billDetailMaps = getBillDetailMergeMap(isMergeBillDetail, collection, mergeRule);
			// 明细重置目标发票
			Collection<List<DynamicObject>> detailLists = billDetailMaps.values();
			for (List<DynamicObject> detailList : detailLists) {
				if (isMergeBillDetail) {// 合并明细则需要合并同类型明细并加入中间关系表
					createMergeItems(tObj, detailList, relations, isMerge2Multiline);
				} else {// 不合并明细的按照单据插入中间结果表
					createNormalItem(tObj, detailList, relations);
				}
			}
			if (isMergeBillDetail) {
				// Applies only to summed rows: each one takes the joined remarks of the source
				// rows its relations point at.
				fillInLineRemark(relations, collection, tObj);
			}
			// Head totals are computed here for the checks below, and again after tail adjustment
			// and quantity changes, since those alter row amounts.
			BillMergeMethod.calcBillHeadAmount(tObj);
			//正负合并标记默认为false
			boolean positiveIssue = false;
			//余额合并且开票行含有正负时
			if (mergeRule.getBoolean("onlypositive") && positiveAndNegativeMerge(request, targetObjPair.getValue())) {
				positiveIssue = true;
			}
			// 计算金额和 传 是否走明细合并规则后的合并关系，判断是否需要剔除
			removeBillList.addAll(BillCheckMethod.checkMergeAmount(tObj, relations, detailId2BillMap, mergeRule, isMergeBillDetail, positiveIssue));
			// 预生成批次号
			billNoMap.put(tObj.getString("billno"), newBillNoPrefix + BillHelper.getBatchNumbersuffix(i++));
			//如果含有正负合并且剔除后只含有正数单据时不开票
			if (CollectionUtils.isNotEmpty(removeBillList) && positiveIssue) {
				if (mergeRule.getBoolean("onlypositivenoissue")) {
					Set<Long> sBillIdSet = targetObjPair.getValue();
					// This mutates the same set that createTargetObj returned. If the remaining
					// bills no longer mix signs, their relations are dropped and no target bill is
					// emitted for the group. For example, sources at +100 and -30 with the -30
					// bill removed leave only a positive bill, so the group is skipped.
					sBillIdSet.removeAll(removeBillList.stream().map(MergeRemoveBillDTO::getBillId).collect(Collectors.toSet()));
					if (!positiveAndNegativeMerge(request, sBillIdSet)){
						isOnlyContailPositive = true;
						relations.removeAll(relations.stream().filter(relation -> sBillIdSet.contains(relation.getsBillId())).collect(Collectors.toList()));
						continue;
					}
				}
			}
			//处理零单逻辑
			BillNegativeOffsetMethod.handleNumZero(mergeRule, isMergeBillDetail, tObj, relations);
			//尾差处理, 获取单据级别的尾差，若存在不调明细
			BigDecimal taxDeviation = BillMergeMethod.adjustmentTailDifference(tObj, taxDiffEnum, relations);
			// adjustmentTailDifference may change rows and returns what it could not spread. Any
			// leftover under deviation rule 1 aborts with a message keyed by the request-level
			// detail flag, listing the comma-joined bill numbers one per line.
			if (taxDeviation.compareTo(BigDecimal.ZERO) != 0 && ("1".equals(mergeRule.getString("deviationrule")))) {
				throw new MsgException(request.isMergeBillDetail() ? "mergeMoreThanTaxControl" : "singleMoreThanTaxControl",
						Stream.of(tObj.getString("billno").split(",")).collect(Collectors.joining(System.lineSeparator())));
			}
			// Quantity rewriting comes after tail adjustment and applies only to summed rows.
			if (isMergeBillDetail) {
				// 按合并规则处理明细数量
				dealItemNum(mergeRule, tObj);
			}
			//清除只有合并后才用到的信息
			BillMergeMethod.clearItemInfo(tObj, mergeRule);
			//尾差处理之后，校正发票汇总行金额
			BillMergeMethod.calcBillHeadAmount(tObj);
			//拆分规则
			BillMergeMethod.fillInSplitRule(tObj, limitAmountsDTO);
			bills.add(tObj);
		}
		// Raised only when every group was skipped by the positive-only rule and no target bill
		// remains, instead of returning an empty result.
		if (isOnlyContailPositive && bills.size() == 0){
			throw new KDBizException(ResManager.loadKDString("当前无可开票单据。（合并规则配置为：正负单据合并，正数单据、明细未冲抵过负数行时，正数单据不开票）", "BillMergeHelper_4", "imc-sim-service", new Object[0]));
		}
		//单据结果校验
		BillCheckMethod.checkDeduction(bills);
		//合并中间结果
		MergeResponseDTO mergeResponse = new MergeResponseDTO(bills, relations, billNoMap);
		// The removed bills travel with the response, alongside the bills, relations and
		// batch-number map.
		mergeResponse.setRemoveBills(removeBillList);
		return mergeResponse;

	}

	/**
	 * 填充商品行摘要
	 * @param relations  合并关系
	 * @param collection  原始清单数据
	 * @param tObj    目标发票头数据
	 */
	private void fillInLineRemark(List<BillRelationDTO> relations, DynamicObjectCollection collection, DynamicObject tObj) {
		// Groups all relations by target row id into sets of source row ids. Target rows have
		// fresh ids, so only this bill's rows find entries.
		Map<Long, Set<Long>> relationGroup = relations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId, Collectors.mapping(BillRelationDTO::getsDetailId, Collectors.toSet())));
		DynamicObjectCollection mergeItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		for (DynamicObject mergeItem : mergeItems) {
			Set<Long> sDetailIds = relationGroup.get(mergeItem.getLong("id"));
			if(!CollectionUtils.isEmpty(sDetailIds)){
				// Non-blank remarks of the matching source rows are joined with commas in source
				// order and cut to 200 by GBKUtils; sources remarked a, blank and b give a,b. Rows
				// with no relation keep the remark copied from their source row.
				String rowRemark = collection.stream().filter(detail -> sDetailIds.contains(detail.getLong("id")) && StringUtils.isNotBlank(detail.getString("remark"))).map(detail -> detail.getString("remark")).collect(Collectors.joining(","));
				mergeItem.set("remark", GBKUtils.cutGBKString(rowRemark, 200));
			}
		}
	}

	/**
	 * 判断被合并的单据中是否同时含有正数和非正数单据
	 * @param request
	 * @param sBillIdSet
	 * @return
	 */
	private boolean positiveAndNegativeMerge(MergeRequestDTO request, Set<Long> sBillIdSet) {
		DynamicObject[] bills = request.getBills();
		Set<Boolean> positiveAndNegativeSet = new HashSet<>(4);
		for (DynamicObject bill : bills){
			if(sBillIdSet.contains(bill.getLong("id"))){
				// Records whether each member bill's totalamount is above zero. Zero counts as
				// non-positive, so totals 100 and 0 count as mixed, while an empty id set or a
				// single sign gives false.
				positiveAndNegativeSet.add(bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0);
			}
		}
		//check是否含有不同符号
		return positiveAndNegativeSet.size() > 1;
	}

	/**
	 * 根据数据计算是否合并明细
	 *
	 * @param detailId   清单id
	 * @param tObj       目标发票信息
	 * @param requestMergeBillDetail    请求合并明细标记
	 * @return 是否合并明细
	 */
	private boolean getMergeBillDetailFlag(long detailId, DynamicObject tObj, boolean requestMergeBillDetail) {
		// E05特殊票种不合并明细
		if ("E05".equals(tObj.getString("specialtype"))){
			return false;
		}
		// 判断单据来源类型是否允许合并明细
		DynamicObject bill = this.detailId2BillMap.get(detailId);
		// A bill whose billsourcetype is a special source type may merge rows only when the target
		// billsourcetype is D.
		boolean isCanMergeBill = !OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype")) || "D".equals(tObj.getString("billsourcetype"));
		if (!isCanMergeBill) {
			return false;
		}
		// 非财务系统来源的单据按请求标记处理
		if (!"KINGDEE_FI".equals(bill.getString("systemsource"))) {
			// Bills from other systems follow the request flag. Bills whose systemsource matches
			// this value ignore it and merge rows only when the target splitormergeflag is 2 or 3.
			return requestMergeBillDetail;
		}
		//财务系统来源的单据，只有在拆分或者拆分还汇总的情况下才合并明细
		return "2".equals(tObj.getString("splitormergeflag")) || "3".equals(tObj.getString("splitormergeflag"));
	}

	/**
	 * 合并规则配置为数量置为1时，处理明细数量并反算单价
	 *
	 * @param mergeRule 合并规则
	 * @param tObj      目标单据
	 */
	private void dealItemNum(DynamicObject mergeRule, DynamicObject tObj) {
		// isAllEle, used by the price calculation, is true for all-electronic types or for
		// electronic paper.
		boolean isAllEle = InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype")) || "1".equals(tObj.getString("iselepaper"));
		String confirmState = tObj.getString("confirmstate");
		// Only rule samerowtypemerge 2 rewrites quantities. Targets with confirmstate 1 are
		// rejected; otherwise mergelable is set to 1, and every row gets
		// ItemMerge2OneHelper.dealNumOne followed by BillCalcMethod.calcPrice to work the price
		// back from the new quantity.
		if ("2".equals(mergeRule.getString("samerowtypemerge"))) {
			if ("1".equals(confirmState)) {
				throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：数量置为1，反算单价", "BillMergeHelper_2", "imc-sim-service", new Object[0]));
			}
			DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
			tObj.set("mergelable", "1");
			for (DynamicObject item : tItems) {
				//正负1
				ItemMerge2OneHelper.dealNumOne(item);
				// 计算单价金额
				BillCalcMethod.calcPrice(item, isAllEle);
			}
		}
	}

	/**
	 * 新生成一个目标单据，生成主键，清除开票相关字段，合并单据编号和备注
	 *
	 * @param collection 原单据明细
	 * @return 目标单据 和 对应的原单据id
	 */
	private Pair<DynamicObject, Set<Long>> createTargetObj(DynamicObjectCollection collection) {
		// The first row's bill is the template for every header field. The new id comes from
		// DBServiceHelper.genGlobalLongId, and clearMergeBillField blanks the audit and invoicing
		// fields.
		DynamicObject sObj = this.detailId2BillMap.get(collection.get(0).getLong("id"));
		DynamicObject tObj = new DynamicObject(sObj.getDynamicObjectType());
		// 赋值相同的字段
		DynamicObjectUtil.copyDynamicObjectWithOutItems(sObj, tObj);
		// 生成新主键
		tObj.set("id", DBServiceHelper.genGlobalLongId());
		// 清除审核和开票字段,防止值复制带过去
		clearMergeBillField(tObj);
		//填充由合并明细带来的字段填充
		Set<String> billNos = new HashSet<>(16);
		Set<Long> sBillIds = new HashSet<>(16);
		List<String> remarks = new ArrayList<>(16);
		List<DynamicObjectCollection> freightList = new ArrayList<>(16);
		// Bill numbers are gathered from every row. Remarks, ids and freight lists are gathered
		// once per distinct source bill, in the order rows first reach that bill.
		for (DynamicObject sItem : collection) {
			billNos.add(detailId2BillMap.get(sItem.getLong("id")).getString("billno"));
			DynamicObject obj = detailId2BillMap.get(sItem.getLong("id"));
			if (!sBillIds.contains(obj.getLong("id"))){
				remarks.add(obj.getString("invoiceremark"));
				sBillIds.add(obj.getLong("id"));
				//货运配置合并关系
				if("E04".equals(obj.getString("specialtype"))){
					freightList.add(obj.getDynamicObjectCollection("freights"));
				}
			}
		}
		// billNos is a HashSet, so the joined number order does not follow row order.
		tObj.set("billno", String.join(",", billNos));
		Stream<String> remarkStream = remarks.stream().filter(StringUtils::isNotBlank);
		DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
		// Remark merge type 2 drops duplicate remarks, so a, a, b becomes a,b; otherwise the
		// result is a,a,b.
		if("2".equals(mergeRule.getString("remarkmergetype"))){
			remarkStream = remarkStream.distinct();
		}
		String invoiceType = tObj.getString("invoicetype");
		String invoiceRemark = remarkStream.collect(Collectors.joining(","));
		boolean isAllEle = "1".equals(sObj.get("iselepaper"));
		// All-electronic or electronic-paper targets cut the remark to 450 characters. The rest
		// are cut by GBK length to 180 when invoiceamount is negative and to 230 otherwise. The
		// electronic-paper flag is read from the template bill, and the invoice type from the
		// copied target.
		if (InvoiceUtils.isAllEInvoice(invoiceType) || isAllEle) {
			if (invoiceRemark.length() > 450) {
				invoiceRemark = invoiceRemark.substring(0, 450);
			}
		} else {
			invoiceRemark = GBKUtils.cutGBKString(invoiceRemark, tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? 180 : 230);
		}
		tObj.set("invoiceremark", invoiceRemark);
		DataEntityPropertyCollection properties = sObj.getDynamicObjectType().getProperties();
		// Other entry collections are copied from the template bill only. Item rows are built
		// later by createNormalItem or createMergeItems, and freights are built below from all E04
		// sources.
		for (IDataEntityProperty property : properties) {
			if (property instanceof EntryProp) {
				if ("sim_original_bill_item".equals(property.getName())) {
					// 商品行单独处理
					continue;
				}
				//货运明细在后面按所有来源单据统一复制
				if ("freights".equals(property.getName())){
					continue;
				}
				DynamicObjectCollection sItems = sObj.getDynamicObjectCollection(property.getName());
				DynamicObjectCollection tItems = tObj.getDynamicObjectCollection(property.getName());
				for (DynamicObject sItem : sItems) {
					DynamicObject tItem = tItems.addNew();
					// 赋值相同的字段
					DynamicObjectUtil.copyDynamicObjectWithOutItems(sItem, tItem);
				}
			}
		}
		//货运合并规则明细
		if(CollectionUtils.isNotEmpty(freightList)){
			// Cleared first, so the target holds exactly the freights of every E04 source bill,
			// appended in source-bill order.
			DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("freights");
			tItems.clear();
			for(DynamicObjectCollection freights : freightList){
				for (DynamicObject freight : freights){
					DynamicObject tItem = tItems.addNew();
					// 赋值相同的字段
					DynamicObjectUtil.copyDynamicObjectWithOutItems(freight, tItem);
				}
			}
		}
		// The id set is used later for the mixed-sign test and may be shrunk in place by
		// mergeBillDetail.
		return Pair.of(tObj, sBillIds);
	}

	/**
	 * 清除目标单据头上不应从原单继承的审核和开票字段
	 *
	 * @param tObj 目标单据头
	 */
	private void clearMergeBillField(DynamicObject tObj) {
		// setPropertyVal skips fields the entity type lacks, so bill types without some of these
		// fields are still handled.
		DataEntityPropertyCollection properties = tObj.getDynamicObjectType().getProperties();
		setPropertyVal(tObj, properties, "auditor", 0L);
		setPropertyVal(tObj, properties, "auditdate", null);
		setPropertyVal(tObj, properties, "invoicecode", "");
		setPropertyVal(tObj, properties, "invoiceno", "");
		setPropertyVal(tObj, properties, "issuetime", null);
		setPropertyVal(tObj, properties, "invoicestatus", "");
		setPropertyVal(tObj, properties, "invoicedtotalamount", BigDecimal.ZERO);
		setPropertyVal(tObj, properties, "invoicedtax", BigDecimal.ZERO);
		setPropertyVal(tObj, properties, "invoicedamount", BigDecimal.ZERO);
	}

	/**
	 * 字段存在时才赋值
	 *
	 * @param tObj       目标发票头信息
	 * @param properties 可能已有的字段集合
	 * @param key        字段名称
	 * @param val        字段默认值
	 */
	private void setPropertyVal(DynamicObject tObj, DataEntityPropertyCollection properties, String key, Object val) {
		if (properties.containsKey(key)) {
			tObj.set(key, val);
		}
	}

	/**
	 * 当是非合并明细时，插入明细，并增加一单多申关系
	 *
	 * @param tObj      目标单据
	 * @param detailList 合单的清单list
	 * @param relations relations
	 */
	private void createNormalItem(DynamicObject tObj, List<DynamicObject> detailList, List<BillRelationDTO> relations) {
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		boolean isTax = "1".equals(tObj.getString("hsbz"));
		for (DynamicObject sItem : detailList) {
			Long sDetailId = sItem.getLong("id");
			DynamicObject sObj = detailId2BillMap.get(sDetailId);
			// A zero-amount row produces only a push-zero relation, pointing at target row 0L, and
			// no target row.
			if (isZero(sItem)) {
				addNormalZeroRelation(sItem, tObj, relations);
				continue;
			}
			DynamicObject tItem = (DynamicObject) tItems.addNew();
			//复制清单
			DynamicObjectUtil.copyDynamicObject(sItem, tItem);
			// Copying carries over the source id, so a fresh global id is set to keep target rows
			// distinct from source rows in relations.
			tItem.set("id", DBServiceHelper.genGlobalLongId());
			//可冲金额, 价税合计
			BigDecimal remainValidAmount = sItem.getBigDecimal("remainvalidamount");
			//可冲税额
			BigDecimal remainValidTax = sItem.getBigDecimal("remainvalidtax");
			//可冲价格
			BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
			// Worked example with remainvalidamount 113 and remainvalidtax 13. With hsbz 1, the
			// relation amount is 100 and the stored remainvalidamount stays 113. With any other
			// hsbz, the relation amount is 113 and the stored value becomes 126.
			tItem.set("remainvalidamount", amount.add(remainValidTax));

			BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", tItem.getLong("id"), amount,
					sItem.getBigDecimal("remainvalidtax"), sItem.getBigDecimal("remainvalidnum"), sItem.getBigDecimal("unitprice"), "sim_vatinvoice");
			billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
			relations.add(billRelation);

		}
	}


	/**
	 * 合并明细；一组明细（非折扣行）可冲金额和为0时，只记录零单关系，不生成商品行
	 *
	 * @param tObj       目标发票单据
	 * @param detailList 合单的清单数据list
	 * @param relations  一单多申关系
	 */
	private void createMergeItems(DynamicObject tObj, List<DynamicObject> detailList,
								  List<BillRelationDTO> relations, boolean isMerge2Multiline) {
		//防止上一次循环的值对后面的循环造成影响，这里记录下当前明细长度。
		int itemsNowIndex = tObj.getDynamicObjectCollection("sim_original_bill_item").size();
		//非折扣行可冲金额和是否为0
		boolean isSumZero = detailList.stream().filter(item -> !"1".equals(item.getString("rowtype")))
									  .map(item -> item.getBigDecimal("remainvalidamount")).reduce(BigDecimal.ZERO, BigDecimal::add).
													compareTo(BigDecimal.ZERO) == 0;
		//每行清单的尾差
		Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(detailList.size());
		// itemsNowIndex marks where this group's rows begin, so findLastSameItem and dealMergeTax
		// never touch rows of earlier groups. isSumZero ignores discount rows (rowtype 1). For
		// example, rows of +50 and -50 sum to zero, so every row in the group, discount rows
		// included, becomes a zero relation and no target row is made.
		for (int i = 0; i < detailList.size(); i++) {
			DynamicObject nowItem = detailList.get(i);
			//如果为零单则平移
			if (isSumZero) {
				addNormalZeroRelation(nowItem, tObj, relations);
			} else {
				//如果明细行本身就是零则不记录尾差
				if (!isZero(nowItem)) {
					// The deviation is stored per detailList position, and only for non-zero rows.
					// With hsbz other than 1, the tax is added, so the amount passed on is the
					// tax-inclusive remainder.
					BigDecimal taxAmount = nowItem.getBigDecimal("remainvalidamount")
												  .add("1".equals(tObj.getString("hsbz")) ? BigDecimal.ZERO : nowItem.getBigDecimal("remainvalidtax"));
					taxDeviationMap.put(i, new MergeTaxDeviationDTO(nowItem.getString("rowtype"),
							BillCalcMethod.getTaxDeviation(tObj, nowItem, taxAmount, nowItem.getBigDecimal("remainvalidtax"))));
				}
				// Rows in one list share a merge key, so each row folds into the latest target row
				// of the same rowtype in this group. The first row of each rowtype starts a new
				// row at the end.
				DynamicObject beMergeItem = findLastSameItem(tObj, itemsNowIndex, nowItem);
				//如果最后一个相同的为空，则插入
				if (beMergeItem == null) {
					addNewItem(nowItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
				} else {
					doMergeItem(beMergeItem, nowItem, tObj, relations);
				}
			}
		}
		//如果合并为多行，需要重新分配明细处理尾差
		if (isMerge2Multiline) {
			// Each target row's tail difference can be judged only after all rows are summed, so
			// rebalancing runs once per group.
			dealMergeTax(detailList, itemsNowIndex, taxDeviationMap, tObj, relations);
		}
	}

	private void addNormalZeroRelation(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations) {
		Long sDetailId = nowItem.getLong("id");
		DynamicObject sObj = detailId2BillMap.get(sDetailId);

		boolean isTax = "1".equals(tObj.getString("hsbz"));
		// The relation amount is remainvalidamount minus remainvalidtax when hsbz is 1, and
		// remainvalidamount otherwise. Target row id 0L records that no target row exists.
		BigDecimal amount = nowItem.getBigDecimal("remainvalidamount").subtract(isTax ? nowItem.getBigDecimal("remainvalidtax") : BigDecimal.ZERO);
		BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", 0L, amount,
				nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
		billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
		billRelation.setPushZero(true);
		relations.add(billRelation);
	}

	/**
	 * 合并为多行时处理尾差：尾差不满足要求的合并行，把尾差最接近的清单行移出，重新加入或合并到其他行
	 *
	 * @param detailList        同一组合并项的清单
	 * @param tItemSize         当前的行数
	 * @param taxDeviationMap   尾差map
	 * @param tObj              发票单据头
	 * @param relations         一单多申的关联关系
	 */
	private void dealMergeTax(List<DynamicObject> detailList, int tItemSize, Map<Integer, MergeTaxDeviationDTO> taxDeviationMap,
							  DynamicObject tObj, List<BillRelationDTO> relations) {
		DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, this.mergeRuleMap);
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		boolean isTax = "1".equals(tObj.getString("hsbz"));
		// Covers only this group's rows, from tItemSize on. The size is re-read on each pass, so
		// rows appended while moving source rows out are examined too.
		for (int nowIndex = tItemSize; nowIndex < tItems.size(); nowIndex++) {
			DynamicObject tItem = tItems.get(nowIndex);
			BigDecimal taxDeviation = BillCalcMethod.getTaxDeviation(tObj, tItem, tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax"));
			//尾差校验通过的行不处理
			if (!BigDecimalUtil.compare(taxDeviation, BigDecimal.ZERO, InvoiceConstant.DIFFF_06)) {
				if (BillMergeMethod.checkBwTaxDeviation(tObj, taxDiffEnum) && BillMergeMethod.checkRpaTaxDeviation(tObj, tItem, taxDeviation, taxDiffEnum)) {
					continue;
				}
			}
			//只关联一条清单的行无法再拆分，不处理
			if (relations.stream().filter(relation -> relation.gettDetailId().equals(tItem.getLong("id"))).count() == 1){
				// A row fed by a single source row cannot be split further, so it is left as it
				// is.
				continue;
			}

			//找到同类型行中尾差最接近的清单行
			Integer taxDeviationNearIndex = this.getTaxDeviationNear(taxDeviationMap, tItem.getString("rowtype"), taxDeviation);
			// The nearest source row has the same rowtype, so a discount row is only ever replaced
			// by a discount row. If no candidate remains, the row is left unchanged.
			if (taxDeviationNearIndex != null) {
				DynamicObject sSubItem = detailList.get(taxDeviationNearIndex);
				//从当前行减去该清单行并去除其关联关系
				this.subItem(isTax, tItem, sSubItem, relations);
				// Removed from the map so it cannot be chosen again for another row.
				taxDeviationMap.remove(taxDeviationNearIndex);
				// A plain row that is not followed by its own discount row in detailList is moved
				// alone and placed again, searching after nowIndex.
				if (!"1".equals(sSubItem.getString("rowtype")) && !isBeDisount(detailList, mergeRule, taxDeviationNearIndex)) {
					//普通行，单独重新加入或合并
					this.addOrMergeItem(sSubItem, tObj, relations, nowIndex);
				} else if ("1".equals(sSubItem.getString("rowtype"))) {
					//sSubItem为折扣行，需和其被折扣行一起移出
					DynamicObject sSubBeDiscountItem = detailList.get(taxDeviationNearIndex - 1);
					// 前一行也是折扣行时不支持
					if ("1".equals(sSubBeDiscountItem.getString("rowtype"))){
						// The discount row's counterpart is taken to be the previous source row.
						// The move is refused when that row is also a discount row, when the two
						// merge keys differ, or when the target be-discounted row's remainder
						// equals that source row's contribution, since removing it would empty the
						// row.
						throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]) ,tObj.getString("billno"), tItem.get("goodsname")));
					}
					// 折扣行与被折扣行的合并键不一致时不支持
					if (!BillMergeMethod.getMergeBillDetailKey(sSubItem, null, mergeRule, true)
							.equals(BillMergeMethod.getMergeBillDetailKey(sSubBeDiscountItem, null, mergeRule, true))) {
						throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]) ,tObj.getString("billno"), tItem.get("goodsname")));
					}
					// The target be-discounted row is taken to sit just before the current
					// discount row.
					DynamicObject tBeDiscountItem = tItems.get(nowIndex - 1);
					// 目标被折扣行的可冲金额全部来自该清单行时不支持移出
					BigDecimal remainValidAmount = BigDecimalUtil.add(sSubBeDiscountItem.getBigDecimal("remainvalidamount"), isTax ? BigDecimal.ZERO : sSubBeDiscountItem.getBigDecimal("remainvalidtax"));
					if (tBeDiscountItem.getBigDecimal("remainvalidamount").compareTo(remainValidAmount) == 0) {
						throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]) ,tObj.getString("billno"), tItem.get("goodsname")));
					}
					this.subItem(isTax, tBeDiscountItem, sSubBeDiscountItem, relations);
					this.addOrMergeItem(sSubBeDiscountItem, sSubItem, tObj, relations, nowIndex);
					taxDeviationMap.remove(taxDeviationNearIndex - 1);
					// Together with the decrement at the end, this steps back one row, so the loop
					// re-examines the be-discounted row that just shrank.
					nowIndex--;
				} else {
					// sSubItem为被折扣行，需和其折扣行一起移出
					DynamicObject tDiscountRow = tItems.get(nowIndex + 1);
					// The discount row sits right after its be-discounted row in both lists. It is
					// subtracted too, dropped from the target when its remainder reaches zero, and
					// then the pair is placed again after it.
					DynamicObject sDiscountRow = detailList.get(taxDeviationNearIndex + 1);
					this.subItem(isTax, tDiscountRow, sDiscountRow, relations);
					//折扣行金额为零时移除
					if (tDiscountRow.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
						tItems.remove(tDiscountRow);
					}
					this.addOrMergeItem(sSubItem, sDiscountRow, tObj, relations, nowIndex + 1);
					//去掉这行折扣的尾差
					taxDeviationMap.remove(taxDeviationNearIndex + 1);
				}
				// Re-examines the same row, which may still fail the check after losing one source
				// row.
				nowIndex--;
			}
		}
	}

	/**
	 * 把一条明细合并到目标单后续的同类型行，无法合并时新增一行
	 *
	 * @param sItem     原商品行
	 * @param tObj      目标单据
	 * @param relations relations
	 * @param startIndex start
	 */
	private void addOrMergeItem(DynamicObject sItem, DynamicObject tObj, List<BillRelationDTO> relations, int startIndex) {
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		// Only rows after startIndex with the same rowtype are tried. Each trial merges into a
		// copy; the first target that passes checkMergeItem and checkBwMergeItem takes the row for
		// real, and otherwise the row is appended at the end.
		for (int i = startIndex + 1; i < tItems.size(); i++) {
			DynamicObject tItem = tItems.get(i);
			if (sItem.getString("rowtype").equals(tItem.getString("rowtype"))) {
				//在副本上试算合并结果
				DynamicObject beMergeItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
				if (checkMergeItem(beMergeItem, sItem, tObj) && checkBwMergeItem(beMergeItem, tObj, taxDiffEnum, false)) {
					doMergeItem(tItem, sItem, tObj, relations);
					return;
				}
			}
		}
		addNewItem(sItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
	}

	//检查百望的尾差是否能合并
	private boolean checkBwMergeItem(DynamicObject mergeItem, DynamicObject tObj, TaxDiffEnum taxDiffEnum, boolean isAddRow) {
		// Only DIFF_AVG_001 is limited here; any other mode passes.
		if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
			return true;
		}
		DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
		//各行尾差之和
		BigDecimal taxDeviationSum = BigDecimal.ZERO;
		for (DynamicObject tItem : items) {
			//如果是本行，就直接用mergeItem
			if (tItem.getLong("id") == mergeItem.getLong("id")) {
				// The trial row replaces the real row with the same id in the sum, so the total
				// reflects the merge without changing the target.
				taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, mergeItem, mergeItem.getBigDecimal("remainvalidamount"),
						mergeItem.getBigDecimal("remainvalidtax")));
			} else {
				taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, tItem, tItem.getBigDecimal("remainvalidamount"),
						tItem.getBigDecimal("remainvalidtax")));
			}
		}
		//百望发票尾差判断：尾差之和四舍五入到两位后，不超过行数*0.01
		BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size() + (isAddRow ? 1 : 0)));
		// The rounded absolute sum may not exceed DIFF_01 times the row count, plus one row when
		// isAddRow is true. With the 0.01 noted above and 3 rows, the limit is 0.03: a sum of
		// 0.024 rounds to 0.02 and passes, while 0.035 rounds to 0.04 and fails.
		return taxDeviation.compareTo(taxDeviationSum.setScale(2, BigDecimal.ROUND_HALF_UP).abs()) >= 0;
	}

	/**
	 * 把被折扣行和折扣行一起合并到目标单后续的行，无法合并时新增两行
	 *
	 * @param sBeDisountItem 原被折扣行
	 * @param sDiscountItem  折扣行
	 * @param tObj           目标单据
	 * @param relations      relations
	 * @param startIndex     start
	 */
	private void addOrMergeItem(DynamicObject sBeDisountItem, DynamicObject sDiscountItem,
								DynamicObject tObj, List<BillRelationDTO> relations, int startIndex) {
		DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		// Searches only non-discount rows after startIndex. If the candidate is followed by its
		// own discount row, both rows are trial-merged on copies and both must pass. Otherwise the
		// normal row is merged and the discount row is inserted right after it at i + 1, which is
		// why that check counts one added row.
		for (int i = startIndex + 1; i < tItems.size(); i++) {
			DynamicObject tItem = tItems.get(i);
			//非折扣行
			if (!"1".equals(tItem.getString("rowtype"))) {
				if (isBeDisount(tItems, mergeRule, i)) {
					DynamicObject discountItem = tItems.get(i + 1);
					DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
					DynamicObject beDiscountMergeItem = (DynamicObject) OrmUtils.clone(discountItem, false, false);
					if (checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) && checkMergeItem(beDiscountMergeItem, sDiscountItem, tObj) &&
							// 折扣行百望不用校验
							checkBwMergeItem(beNormalMerItem, tObj, taxDiffEnum, false) && checkRpaDiscountMergeItem(beDiscountMergeItem, sDiscountItem, tObj)) {
						doMergeItem(tItem, sBeDisountItem, tObj, relations);
						doMergeItem(discountItem, sDiscountItem, tObj, relations);
						return;
					}
				} else {
					//折扣行百望不用校验
					DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
					if (checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) && checkBwMergeItem(beNormalMerItem, tObj, taxDiffEnum, true)) {
						doMergeItem(tItem, sBeDisountItem, tObj, relations);
						addNewItem(sDiscountItem, tObj, relations, i + 1);
						return;
					}
				}
			}
		}
		// The fallback appends the be-discounted row first, so its discount row directly follows
		// it, as isBeDisount expects.
		addNewItem(sBeDisountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
		addNewItem(sDiscountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
	}

	private boolean checkRpaDiscountMergeItem(DynamicObject beDiscountMergeItem, DynamicObject sDiscountItem, DynamicObject tObj) {
		// Trial merge without a relation, checked against DIFF_01 rather than the DIFFF_06 that
		// checkMergeItem uses.
		doMergeItem(beDiscountMergeItem, sDiscountItem, tObj, null);
		return BillCheckMethod.checkItemIsMoreThanDeviation(beDiscountMergeItem, tObj, InvoiceConstant.DIFF_01);
	}

	/**
	 * 根据当前名称合并规则判断下一行是否是其折扣行
	 *
	 * @param detailList          原商品行集合
	 * @param mergeRule           合并规则
	 * @param taxDeviationNearIndex 尾差索引
	 * @return bool
	 */
	public static boolean isBeDisount(List<DynamicObject> detailList, DynamicObject mergeRule, int taxDeviationNearIndex) {
		// The last row has no next row, so it is never a be-discounted row. Otherwise the next row
		// must have rowtype 1 and the same merge key. Callers pass either source lists or target
		// lists.
		if (taxDeviationNearIndex + 1 == detailList.size()) {
			return false;
		}
		DynamicObject nextItem = detailList.get(taxDeviationNearIndex + 1);
		String nextItemKey = BillMergeMethod.getMergeBillDetailKey(nextItem, null, mergeRule, true);
		String itemKey = BillMergeMethod.getMergeBillDetailKey(detailList.get(taxDeviationNearIndex), null, mergeRule, true);
		return "1".equals(nextItem.getString("rowtype")) && nextItemKey.equals(itemKey);
	}

	/**
	 * 获取差值索引
	 *
	 * @param taxDeviationMap 尾差
	 * @param rowType         类型
	 * @param taxDeviation    尾差
	 * @return 差值索引
	 */
	private Integer getTaxDeviationNear(Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, String rowType, BigDecimal taxDeviation) {
		Set<Map.Entry<Integer, MergeTaxDeviationDTO>> entries = taxDeviationMap.entrySet();
		// Candidates are limited to the given rowtype.
		List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList = entries.stream().filter(o -> o.getValue().getRowType().equals(rowType)).collect(Collectors.toList());
		return getTaxDeviationNear(taxDeviationList, taxDeviation);
	}

	/**
	 * 计算差值最小的某一项
	 *
	 * @param taxDeviationList 尾差
	 * @return 差值
	 */
	public static Integer getTaxDeviationNear(List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList, BigDecimal taxDeviation) {
		// An empty list yields null, which dealMergeTax treats as nothing to move.
		if (0 == taxDeviationList.size()) {
			return null;
		} else {
			Map.Entry<Integer, MergeTaxDeviationDTO> findEntry = taxDeviationList.get(0);
			// Picks the entry whose stored deviation is closest to the target. Ties keep the
			// earlier entry, because only a strictly smaller gap replaces it. A target of 0.05
			// against 0.01, 0.04 and 0.06 gives gaps of 0.04, 0.01 and 0.01, so the 0.04 entry is
			// picked.
			BigDecimal findDiff = taxDeviation.subtract(findEntry.getValue().getTaxDeviation()).abs();
			for (Map.Entry<Integer, MergeTaxDeviationDTO> entry : taxDeviationList) {
				BigDecimal abs = taxDeviation.subtract(entry.getValue().getTaxDeviation()).abs();
				if (abs.compareTo(findDiff) < 0) {
					findDiff = abs;
					findEntry = entry;
				}
			}
			return findEntry.getKey();
		}
	}

	/**
	 * 从后往前找到行类型相同的最近一行
	 *
	 * @param tObj      目标单据
	 * @param tItemSize start
	 * @param sItem     sItem
	 * @return 最近相同条目的纪录
	 */
	private DynamicObject findLastSameItem(DynamicObject tObj, int tItemSize, DynamicObject sItem) {
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		//倒着遍历到限定条数
		for (int i = tItems.size() - 1; i >= tItemSize; i--) {
			// Scans backwards from the last row down to tItemSize inclusive, so the newest row of
			// the same rowtype wins. A null result tells the caller to append.
			DynamicObject item = tItems.get(i);
			if (sItem.getString("rowtype").equals(item.getString("rowtype"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 在单据的Items中添加一个对应的值，顺便加关联关系
	 *
	 * @param nowItem   原商品行
	 * @param tObj      目标单据
	 * @param relations relations
	 * @param index     序号
	 */
	private void addNewItem(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations, int index) {
		DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
		//可冲金额, 价税合计
		BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
		//可冲税额
		BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
		//可冲价格
		BigDecimal amount = "1".equals(tObj.getString("hsbz")) ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
		// An instance is created and inserted at index, rather than appended with addNew, so a
		// discount row can be placed right after its be-discounted row.
		DynamicObject tItem = (DynamicObject) tItems.getDynamicObjectType().createInstance();
		tItems.add(index, tItem);
		//复制清单;
		DynamicObjectUtil.copyDynamicObject(nowItem, tItem);
		tItem.set("id", DBServiceHelper.genGlobalLongId());
		// The stored remainder here is the relation amount plus remainvalidtax; the numbers work
		// as in the createNormalItem example.
		tItem.set("remainvalidamount", amount.add(remainValidTax));
		// 明细金额为0时，将可冲数量置为0
		if (isZero(nowItem)) {
			// A zero-amount source row gives a target row with no remaining quantity.
			tItem.set("remainvalidnum", BigDecimal.ZERO);
		}
		addRelation(relations, nowItem, tObj, tItem, amount);
	}

	/**
	 * 添加关联的方法
	 *
	 * @param relations 各种关联关系
	 * @param nowItem   原商品行
	 * @param tObj      目标单据
	 * @param tItem     目标单据词条
	 * @param amount    关联的可冲价格
	 */
	private void addRelation(List<BillRelationDTO> relations, DynamicObject nowItem, DynamicObject tObj, DynamicObject tItem, BigDecimal amount) {
		//从原单中找到对应的单据，加入关系
		Long sDetailId = nowItem.getLong("id");
		// The source bill and org come from detailId2BillMap, so nowItem must be a row indexed by
		// createDetailId2BillRealtionAndInitMergeRuleMap.
		DynamicObject sObj = detailId2BillMap.get(sDetailId);
		Long sBillId = sObj.getLong("id");

		BillRelationDTO billRelation = new BillRelationDTO(sBillId, sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", tItem.getLong("id"), amount,
				nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
		billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
		//零金额明细标记为零单推送
		if (nowItem.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
			// Based on the source row's own amount, so a zero-amount row merged into a non-zero
			// target row still gets a push-zero relation.
			billRelation.setPushZero(true);
		}
		relations.add(billRelation);
	}

	/**
	 * 从目标单的商品行中减掉一条原商品行，并去除与其有关的关联关系
	 *
	 * @param isTax     是否含税
	 * @param item      商品行
	 * @param subItem   要减去的商品行
	 * @param relations relations
	 */
	private void subItem(boolean isTax, DynamicObject item, DynamicObject subItem, List<BillRelationDTO> relations) {
		//如果存在一单多申关联清单关系，需要去除
		relations.removeIf(relation -> relation.getsDetailId().equals(subItem.getLong("id")));
		// Every relation for the source row is dropped first. The subtraction then reverses
		// doMergeItem field by field, except that num and remainvalidnum are always subtracted,
		// while doMergeItem skips them for zero-amount rows.
		item.set("amount", BigDecimalUtil.subtract(item.getBigDecimal("amount"), subItem.getBigDecimal("amount")));
		item.set("taxamount", BigDecimalUtil.subtract(item.getBigDecimal("taxamount"), subItem.getBigDecimal("taxamount")));
		item.set("tax", BigDecimalUtil.subtract(item.getBigDecimal("tax"), subItem.getBigDecimal("tax")));
		item.set("num", BigDecimalUtil.subtract(item.getBigDecimal("num"), subItem.getBigDecimal("num")));
		//不含税时可冲金额需加上可冲税额
		BigDecimal remainValidAmount = BigDecimalUtil.add(subItem.getBigDecimal("remainvalidamount"), isTax ? BigDecimal.ZERO : subItem.getBigDecimal("remainvalidtax"));
		// With hsbz other than 1, the source remainder excludes tax, so the tax is added back. A
		// remainvalidamount of 100 with tax 13 takes 113 off the target, matching what doMergeItem
		// added.
		item.set("remainvalidamount", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidamount"), remainValidAmount));
		item.set("remainvalidtax", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidtax"), subItem.getBigDecimal("remainvalidtax")));
		item.set("remainvalidnum", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidnum"), subItem.getBigDecimal("remainvalidnum")));
		item.set("itemdeduction", BigDecimalUtil.subtract(item.getBigDecimal("itemdeduction"), subItem.getBigDecimal("itemdeduction")));
	}


	/**
	 * 在被合并条目（副本）上试算合并，并校验尾差
	 *
	 * @param beMergeItem           被合并的条目
	 * @param nowItem               现在的条目
	 * @param tObj                  目标单据
	 * @return 是否合法
	 */
	private boolean checkMergeItem(DynamicObject beMergeItem, DynamicObject nowItem, DynamicObject tObj) {
		//只做比较，不记录关联关系
		doMergeItem(beMergeItem, nowItem, tObj, null);
		// The trial merge is applied to beMergeItem itself, so callers pass a copy. With null
		// relations, nothing is recorded.
		return BillCheckMethod.checkItemIsMoreThanDeviation(beMergeItem, tObj, InvoiceConstant.DIFFF_06);
	}


	/**
	 * 把现在的条目累加到被合并的条目上，relations不为空时记录关联关系
	 *
	 * @param beMergeItem 被合并的条目
	 * @param nowItem     现在的条目
	 * @param tObj        目标单据
	 * @param relations   relations
	 */
	private void doMergeItem(DynamicObject beMergeItem, DynamicObject nowItem, DynamicObject tObj,
							 List<BillRelationDTO> relations) {
		boolean isTax = "1".equals(tObj.getString("hsbz"));
		//可冲金额, 价税合计
		BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
		//可冲税额
		BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
		//可冲价格
		BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
		// Worked example with remainvalidamount 113 and remainvalidtax 13. With hsbz 1, the
		// relation amount is 100 and the target remainder grows by 113. With any other hsbz, the
		// relation amount is 113 and the remainder grows by 126. remainvalidtax grows by 13 either
		// way.
		beMergeItem.set("amount", beMergeItem.getBigDecimal("amount").add(nowItem.getBigDecimal("amount")));
		beMergeItem.set("taxamount", beMergeItem.getBigDecimal("taxamount").add(nowItem.getBigDecimal("taxamount")));
		beMergeItem.set("tax", beMergeItem.getBigDecimal("tax").add(nowItem.getBigDecimal("tax")));
		if (!isZero(nowItem)) {
			// Zero-amount rows add their amounts but no quantity, so the target's num and
			// remainvalidnum stay unchanged.
			beMergeItem.set("num", beMergeItem.getBigDecimal("num").add(nowItem.getBigDecimal("num")));
			beMergeItem.set("remainvalidnum", beMergeItem.getBigDecimal("remainvalidnum").add(nowItem.getBigDecimal("remainvalidnum")));
		}
		beMergeItem.set("remainvalidtax", beMergeItem.getBigDecimal("remainvalidtax").add(remainValidTax));
		beMergeItem.set("remainvalidamount", beMergeItem.getBigDecimal("remainvalidamount").add(amount.add(remainValidTax)));
		beMergeItem.set("itemdeduction", beMergeItem.getBigDecimal("itemdeduction").add(nowItem.getBigDecimal("itemdeduction")));

		// Null relations mark a trial merge, as in checkMergeItem and checkRpaDiscountMergeItem.
		if (relations != null) {
			addRelation(relations, nowItem, tObj, beMergeItem, amount);
		}
	}


	/**
	 * 合并明细时按合并规则分组，否则所有明细为一组
	 *
	 * @param mergeBillDetail 是否合并明细
	 * @param collection      发票原明细
	 * @param mergeRule       合并规则
	 * @return 分组的map
	 */
	private LinkedHashMap<String, List<DynamicObject>> getBillDetailMergeMap(boolean mergeBillDetail, DynamicObjectCollection collection, DynamicObject mergeRule) {
		LinkedHashMap<String, List<DynamicObject>> billDetailMaps = new LinkedHashMap<>(collection.size());
		if (mergeBillDetail) {
			// BillMergeMethod.getMergeBillDetailMap splits the rows by merge key, using each row's
			// source bill. Otherwise the whole collection is one list under no_merge.
			billDetailMaps = BillMergeMethod.getMergeBillDetailMap(collection, detailId2BillMap, mergeRule);
		} else {
			billDetailMaps.put("no_merge", collection);
		}
		return billDetailMaps;
	}

}
