/*
 * Looks up a match bill by organization and bill number, lists its unmatched items and the
 * original blue invoices its match rule finds, and checks one bill item against every line of one
 * chosen invoice. The "querybill" toolbar action fills the bill item grid, the rule and filter
 * descriptions and the invoice grid, and preselects the first row of each grid. The "check" action
 * reloads the bill from storage, loads the invoice selected in the invoice grid, and writes one
 * result text per invoice line into the invitem grid. An empty result means the line passed every
 * check. Both actions read the org and billno fields, and check depends on the rows selected by
 * querybill or by the user.
 */
package kd.imc.sim.formplugin.match;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配原始发票核对
 */
public class MatchBillOriInvoiceCheckPlugin extends AbstractFormPlugin {

	/**
	 * Columns read from sim_vatinvoice when the invoice grid is filled; setOriInvoice reads each
	 * row by these same names, so a field removed here must also be removed there.
	 */
	private static final String invoiceQueryFields =
			String.join(",", "id", "orderno", "invoicecode", "invoiceno",
					"occupystatus", "invoiceamount", "remainredamount", "invoicetype", "issuetime");

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults the organization to the current request's org, so getMatchBill's empty-org
		// check passes without user input.
		getModel().setValue("org", RequestContext.get().getOrgId());
	}

	@Override
	public void registerListener(EventObject e) {
		// Without this registration itemClick never receives the check or querybill clicks.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Any other toolbar item key is ignored.
		if ("check".equals(evt.getItemKey())) {
			// 核对
			checkMatchBillAndOriInvoice();
		} else if ("querybill".equals(evt.getItemKey())) {
			// 查询单据
			queryBill();
		}
	}

	/**
	 * 查询单据
	 */
	private void queryBill() {
		// Null covers a blank org, a blank bill number and a bill that was not found; the first
		// two have already shown their own tip inside getMatchBill.
		DynamicObject matchBill = getMatchBill();
		if (matchBill == null) {
			getView().showTipNotification(ResManager.loadKDString("匹配单查询为空", "MatchBillOriInvoiceCheckPlugin_0", "imc-sim-service", new Object[0]));
			return;
		}
		// Fully matched bills are rejected before any grid is touched, so the grids keep what they
		// showed before.
		if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
			getView().showTipNotification(ResManager.loadKDString("匹配单已全部匹配", "MatchBillOriInvoiceCheckPlugin_1", "imc-sim-service", new Object[0]));
			return;
		}
		// 给匹配单和明细赋值
		setMatchBillAndItem(matchBill);
		// 给原始发票赋值
		setOriInvoice(matchBill);
		getView().showSuccessNotification("success");
	}

	/**
	 * 获取匹配单
	 * @return 匹配单，查不到时为null
	 */
	private DynamicObject getMatchBill() {
		Object org = getModel().getValue("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("组织不能为空", "MatchBillOriInvoiceCheckPlugin_2", "imc-sim-service", new Object[0]));
			return null;
		}
		String billno = (String) getModel().getValue("billno");
		if (StringUtils.isBlank(billno)) {
			getView().showTipNotification(ResManager.loadKDString("单据编号不能为空", "MatchBillOriInvoiceCheckPlugin_3", "imc-sim-service", new Object[0]));
			return null;
		}
		// The org value is converted to a long id and combined with the bill number, so the pair
		// is expected to identify one bill.
		QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(org))
				.and("billno", "=", billno);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_match_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_match_bill", true), qFilter.toArray());
		if (bill == null) {
			return null;
		}
		// Callers receive this second load by primary key; its entries sim_original_bill_item and
		// their subentryentity rows are what setMatchBillAndItem and compareBillAndInvItem read.
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_match_bill");
	}

	/**
	 * 给匹配单和明细赋值
	 * @param matchBill 匹配单
	 */
	private void setMatchBillAndItem(DynamicObject matchBill) {
		IDataModel model = getModel();
		model.setValue("salertaxno", matchBill.get("salertaxno"));
		model.setValue("buyername", matchBill.get("buyername"));
		model.setValue("buyertaxno", matchBill.get("buyertaxno"));
		// 区别于发票的invoicetype
		model.setValue("bill_invoicetype", matchBill.get("invoicetype"));

		DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
		// The grid is cleared first, so rows from an earlier query never mix with this bill's
		// items.
		model.deleteEntryData("billitem");
		for (DynamicObject item : items) {
			// Items already fully matched are not listed, so they cannot be chosen for checking.
			if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getString("itemmatchstatus"))) {
				continue;
			}
			int i = model.createNewEntryRow("billitem");
			// The hidden billitemid is how checkMatchBillAndOriInvoice finds this row's item in
			// the reloaded bill.
			model.setValue("billitemid", item.get("id"), i);
			model.setValue("bill_goodsname", item.get("goodsname"), i);
			model.setValue("bill_spbm", item.get("spbm"), i);
			model.setValue("bill_goodscode", item.get("goodscode"), i);
			model.setValue("bill_specification", item.get("specification"), i);
			model.setValue("bill_unit", item.get("unit"), i);
			model.setValue("bill_num", item.get("num"), i);
			model.setValue("bill_taxrate", item.get("taxrate"), i);
			model.setValue("bill_unitprice", item.get("unitprice"), i);
			model.setValue("bill_amount", item.get("amount"), i);
			model.setValue("bill_tax", item.get("tax"), i);

			// The unmatched amount is the item amount plus every oriitemamount in its
			// subentryentity; for example an amount of -100 with sub rows of 30 and 20 gives -50.
			BigDecimal amount = item.getBigDecimal("amount");
			DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
			for (DynamicObject oriItem : oriItems) {
				amount = amount.add(oriItem.getBigDecimal("oriitemamount"));
			}
			// 未匹配金额
			model.setValue("unmatchamount", amount, i);
			model.setValue("itemmatchstatus", item.get("itemmatchstatus"), i);
		}
		// 选择第一行
		EntryGrid entryGrid = getControl("billitem");
		// Preselecting the first row lets check run without the user clicking a bill item.
		entryGrid.selectRows(0);
	}

	/**
	 * 给原始发票赋值
	 * @param matchBill 匹配单
	 */
	private void setOriInvoice(DynamicObject matchBill) {
		MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
		DynamicObject matchRule = getMatchRule(matchBill);
		// The config is stored on the helper and also passed in explicitly, and the resulting
		// MinusBillDTO drives the invoice filter built on the next line.
		minusBillMatchHelper.config = AutoBillMatchTask.buildMatchConfigByDynamicObject(matchRule);
		MinusBillDTO minusBill = minusBillMatchHelper.createMinusBillByMatchBill(minusBillMatchHelper.config, matchBill);
		// query filter
		QFilter invoiceQfilter = minusBillMatchHelper.getInvoiceQFilterList(minusBill, false);

		// 匹配规则描述
		DynamicObjectType matchBillObjectType = EntityMetadataCache.getDataEntityType("sim_match_bill");
		// invoicematchkey holds comma-separated sim_match_bill field names; empty pieces such as
		// the middle of "a,,b" are dropped, and each remaining name is shown by its display name
		// in the rule description.
		List<String> headKeyList = Splitter.on(",").omitEmptyStrings().splitToList(matchRule.getString("invoicematchkey"));
		String sb = String.format(ResManager.loadKDString("匹配规则名称为[%1$s]，规则编码[%2$s]，匹配表头字段[%3$s]",
				"MatchBillOriInvoiceCheckPlugin_4", "imc-sim-service", new Object[0]),
				matchRule.getString("name"), matchRule.getString("number"),
				headKeyList.stream().map(head -> matchBillObjectType.getProperty(head).getDisplayName().getLocaleValue()).collect(Collectors.joining(",")));
		IDataModel model = getModel();
		model.setValue("rule", sb);
		// 过滤条件描述
		DynamicObjectType vatInvoiceObjectType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
		// Builds a readable version of the filter: the head condition as display name, operator
		// and value, then each nested condition preceded by its and/or operator.
		StringBuilder qFilterSb = new StringBuilder();
		qFilterSb.append(vatInvoiceObjectType.getProperty(invoiceQfilter.getProperty()).getDisplayName().getLocaleValue()).append(" ");
		qFilterSb.append(invoiceQfilter.getCP()).append(" ");
		qFilterSb.append(invoiceQfilter.getValue());
		List<QFilter.QFilterNest> nests = invoiceQfilter.getNests(true);
		for (QFilter.QFilterNest nest : nests) {
			qFilterSb.append(" ").append(nest.getOp()).append(" ");
			QFilter filter = nest.getFilter();
			DynamicProperty property = vatInvoiceObjectType.getProperty(filter.getProperty());
			// Nested conditions on fields that sim_vatinvoice lacks, or that have no display name,
			// are left out of the description.
			if (property == null || property.getDisplayName() == null) {
				continue;
			}
			qFilterSb.append(property.getDisplayName().getLocaleValue()).append(" ");
			qFilterSb.append(filter.getCP()).append(" ");

			// For combo fields the stored values are swapped for their display names by plain text
			// replacement, so a set of two values renders as a parenthesised list of names.
			if (property instanceof ComboProp) {
				ComboProp comboProp = (ComboProp) property;
				List<ValueMapItem> comboItems = comboProp.getComboItems();
				Object filterVal = filter.getValue();
				if (filterVal instanceof String[] || filterVal instanceof Set) {
					List<String> list = new ArrayList<>(8);
					if (filterVal instanceof String[]) {
						String[] filterArr = (String[]) filterVal;
						list.addAll(Arrays.asList(filterArr));
					} else {
						list.addAll((Set<? extends String>) filterVal);
					}
					String filterValStr = list.toString();
					for (ValueMapItem comboItem : comboItems) {
						filterValStr = filterValStr.replace(comboItem.getValue(), comboItem.getName().getLocaleValue());
					}
					// The list's toString brackets are turned into parentheses for the
					// description.
					filterValStr = filterValStr.replace("[", "(");
					filterValStr = filterValStr.replace("]", ")");
					qFilterSb.append(filterValStr);
				} else if (filterVal instanceof String) {
					String filterValStr = (String) filterVal;
					for (ValueMapItem comboItem : comboItems) {
						filterValStr = filterValStr.replace(comboItem.getValue(), comboItem.getName().getLocaleValue());
					}
					qFilterSb.append(filterValStr);
				} else {
					qFilterSb.append(filterVal);
				}
			} else if (property instanceof DateTimeProp) {
				// Date conditions are shown to the second in the yyyy-MM-dd HH:mm:ss layout.
				Date date = (Date) filter.getValue();
				qFilterSb.append(DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
			} else {
				qFilterSb.append(filter.getValue());
			}
		}
		// The raw filter text goes to "filter" and the readable one to "filter_desc"; only the raw
		// filter is used for the query below.
		model.setValue("filter", invoiceQfilter.toString());
		model.setValue("filter_desc", qFilterSb.toString());

		model.deleteEntryData("invoice");
		ORM orm = ORM.create();
		// Invoices are queried with the same filter and ordered by id; try-with-resources closes
		// the DataSet even if filling a row fails.
		try (DataSet ds = orm.queryDataSet("MatchBillOriInvoiceCheckPlugin.sim_vatinvoice", "sim_vatinvoice", invoiceQueryFields, invoiceQfilter.toArray(), "id")) {
			while (ds.hasNext()) {
				Row obj = ds.next();
				int index = model.createNewEntryRow("invoice");
				model.setValue("invoiceid", obj.get("id"), index);
				model.setValue("orderno", obj.get("orderno"), index);
				model.setValue("invoicecode", obj.get("invoicecode"), index);
				model.setValue("invoiceno", obj.get("invoiceno"), index);
				model.setValue("invoiceamount", obj.get("invoiceamount"), index);
				model.setValue("remainredamount", obj.get("remainredamount"), index);
				model.setValue("inv_invoicetype", obj.get("invoicetype"), index);
				model.setValue("issuetime", obj.get("issuetime"), index);
			}
		}
		int rowCount = model.getEntryRowCount("invoice");
		// The first invoice is preselected only when the query returned rows, so check has a
		// default invoice.
		if (rowCount > 0) {
			EntryGrid  invoiceGrid = getControl("invoice");
			invoiceGrid.selectRows(0);
		}
	}

	/**
	 * Only the first selected invoice row is used; the invoice is then loaded in full by id so
	 * that its items entry is available.
	 */
	private DynamicObject getInvoice() {
		EntryGrid invoiceGrid = getControl("invoice");
		int[] selectRows = invoiceGrid.getSelectRows();
		if (selectRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择原蓝票", "MatchBillOriInvoiceCheckPlugin_16", "imc-sim-service", new Object[0]));
			return null;
		}
		Object id = getModel().getValue("invoiceid", selectRows[0]);
		return BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
	}

	private void checkMatchBillAndOriInvoice() {
		// The bill is reloaded from storage rather than taken from the grid, so it reflects the
		// current org and billno values and any changes saved since querybill.
		DynamicObject matchBill = getMatchBill();
		DynamicObject invoice = getInvoice();
		if (matchBill == null || invoice == null) {
			return;
		}
		// 规则
		DynamicObject matchRule = getMatchRule(matchBill);
		MinusBillMatchConfig config = AutoBillMatchTask.buildMatchConfigByDynamicObject(matchRule);
		// 忽略单价
		if (config.getIgnorePrice() || (config.getDiscountMatchPrice() && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(matchBill.getString("redreason")))) {
			config.setUnitPriceAffectType("none");
		}
		boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(matchBill.getString("redreason"));
		DynamicObjectType vatInvoiceObjectType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
		// The invoice items entry type is used later to find field display names and to skip item
		// match fields that invoice lines lack.
		EntryProp itemsProp = (EntryProp) vatInvoiceObjectType.getProperty("items");
		DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();
		// queryBill selects the first bill item row. If no row is selected, a tip is shown.
		int[] billSelectRows = ((EntryGrid) getControl("billitem")).getSelectRows();
		if (billSelectRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择单据明细", "MatchBillOriInvoiceCheckPlugin_18", "imc-sim-service", new Object[0]));
			return;
		}
		Object billitemid = getModel().getValue("billitemid", billSelectRows[0]);
		DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
		// The grid value must equal the item's Long id; when no item matches, for example after
		// billno was changed since the query, the method returns without a message.
		DynamicObject billItem = items.stream().filter(item -> billitemid.equals(item.getLong("id"))).findFirst().orElse(null);
		if (billItem == null) {
			return;
		}
		IDataModel model = getModel();
		DynamicObjectCollection invItems = invoice.getDynamicObjectCollection("items");
		// The invitem grid is rebuilt with one row per invoice line, so row index i always lines
		// up with invItems.get(i).
		model.deleteEntryData("invitem");
		model.batchCreateNewEntryRow("invitem", invItems.size());
		for (int i = 0; i < invItems.size(); i++) {
			DynamicObject item = invItems.get(i);
			model.setValue("inv_goodsname", item.get("goodsname"), i);
			model.setValue("inv_spbm", item.get("spbm"), i);
			model.setValue("inv_goodscode", item.get("goodscode"), i);
			model.setValue("inv_specification", item.get("specification"), i);
			model.setValue("inv_unit", item.get("unit"), i);
			model.setValue("inv_num", item.get("num"), i);
			model.setValue("inv_taxrate", item.get("taxrate"), i);
			model.setValue("inv_unitprice", item.get("unitprice"), i);
			model.setValue("inv_amount", item.get("amount"), i);
			model.setValue("inv_tax", item.get("tax"), i);
			model.setValue("itemremainredamount", item.get("itemremainredamount"), i);
			model.setValue("remaindiscountamount", item.get("remaindiscountamount"), i);
			// 结果处理
			model.setValue("result", compareBillAndInvItem(config, salesDiscount, itemsObjectType, billItem, item), i);
		}
		getView().showSuccessNotification("success");
	}

	/**
	 * Checks run in a fixed order (tax rate, remaining amount, unit price range, item match
	 * fields) and the first failure is returned.
	 */
	private String compareBillAndInvItem(MinusBillMatchConfig config, boolean salesDiscount, DynamicObjectType itemsObjectType, DynamicObject billItem, DynamicObject invItem) {
		// 1、税率
		if (!billItem.getString("taxrate").equals(invItem.getString("taxrate"))) {
			return ResManager.loadKDString("税率不一致", "MatchBillOriInvoiceCheckPlugin_5", "imc-sim-service", new Object[0]);
		}

		// 2、规则-匹配金额
		BigDecimal itemMatchAmount = billItem.getBigDecimal("amount");
		// 未匹配金额
		DynamicObjectCollection oriInvoiceItems = billItem.getDynamicObjectCollection("subentryentity");
		for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
			itemMatchAmount = itemMatchAmount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
		}
		// The remaining amount is compared as an absolute value; a bill item of -100 already
		// matched for 30 and 20 leaves 50 to match.
		itemMatchAmount = itemMatchAmount.abs();
		// 允许多行匹配，发票金额只判断大于0
		if (config.getMatchMultiRow() || MathUtils.isNullOrZero(itemMatchAmount)) {
			// 销折特殊处理
			if (salesDiscount) {
				if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
					return ResManager.loadKDString("明细剩余可红冲金额为0", "MatchBillOriInvoiceCheckPlugin_6", "imc-sim-service", new Object[0]);
				}
				// For sales discounts the configured match amount field must also be non-negative.
				if (invItem.getBigDecimal(config.getMatchAmountField()).compareTo(BigDecimal.ZERO) < 0) {
					return ResManager.loadKDString("明细剩余可红冲金额(剩余可折让金额)不能小于0", "MatchBillOriInvoiceCheckPlugin_9", "imc-sim-service", new Object[0]);
				}
			} else {
				if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
					return ResManager.loadKDString("明细剩余可红冲金额不能小于0", "MatchBillOriInvoiceCheckPlugin_10", "imc-sim-service", new Object[0]);
				}
			}

		} else {
			// 销折特殊处理
			if (salesDiscount) {
				if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
					return ResManager.loadKDString("明细剩余可红冲金额为0", "MatchBillOriInvoiceCheckPlugin_6", "imc-sim-service", new Object[0]);
				}
				// For sales discounts the configured match amount field must cover the remaining
				// amount; for example 40 against a remaining 50 fails.
				if (invItem.getBigDecimal(config.getMatchAmountField()).compareTo(itemMatchAmount) < 0) {
					return ResManager.loadKDString("明细剩余可红冲金额(剩余可折让金额)不能小于剩余待匹配金额", "MatchBillOriInvoiceCheckPlugin_7", "imc-sim-service", new Object[0]);
				}
			} else {
				// Otherwise the line's remaining red amount must be at least the remaining amount;
				// 50 against 50 passes.
				if (invItem.getBigDecimal("itemremainredamount").compareTo(itemMatchAmount) < 0) {
					return ResManager.loadKDString("明细剩余可红冲金额不能小于剩余待匹配金额", "MatchBillOriInvoiceCheckPlugin_8", "imc-sim-service", new Object[0]);
				}
			}

		}

		// 3、单价影响
		if (!"none".equals(config.getUnitPriceAffectType())) {
			// A zero or missing bill unit price requires the invoice's configured price field to
			// be exactly zero.
			if (MathUtils.isNullOrZero(billItem.getBigDecimal("unitprice"))) {
				// 匹配单单价为0时，发票剩余可冲单价值为 0
				if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(BigDecimal.ZERO) != 0) {
					return ResManager.loadKDString("明细剩余单价（剩余可红冲单价）不为0", "MatchBillOriInvoiceCheckPlugin_11", "imc-sim-service", new Object[0]);
				}
			} else {
				// 剩余可冲单价 是否在已配置的单价影响范围内
				if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(BigDecimal.ZERO) == 0) {
					return ResManager.loadKDString("明细剩余单价（剩余可红冲单价）不为0", "MatchBillOriInvoiceCheckPlugin_11", "imc-sim-service", new Object[0]);
				}
				Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(config, billItem.getBigDecimal("unitprice"));
				if (priceAffect != null) {
					if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(priceAffect.getLeft()) < 0) {
						return String.format(ResManager.loadKDString("明细剩余单价（剩余可红冲单价）要大于%s", "MatchBillOriInvoiceCheckPlugin_12", "imc-sim-service", new Object[0]), priceAffect.getLeft().stripTrailingZeros().toPlainString());
					}
					if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(priceAffect.getRight()) > 0) {
						return String.format(ResManager.loadKDString("明细剩余单价（剩余可红冲单价）要小于%s", "MatchBillOriInvoiceCheckPlugin_13", "imc-sim-service", new Object[0]), priceAffect.getRight().stripTrailingZeros().toPlainString());
					}
				}
			}
		}

		// 4、明细匹配项
		List<String> itemFieldList = Splitter.on(",").omitEmptyStrings().splitToList(config.getItemField());
		for (String field : itemFieldList) {
			// 单价、含税单价、红冲单价 已在单价影响中处理
			if ("unitprice".equals(field) || "taxunitprice".equals(field) || "redprice".equals(field)) {
				continue;
			}
			DynamicProperty property = itemsObjectType.getProperty(field);
			// Fields that invoice lines do not have are skipped instead of failing.
			if (property == null) {
				continue;
			}
			Object billVal = billItem.get(field);
			Object invVal = invItem.get(field);
			if (billVal.getClass() != invVal.getClass()) {
				return String.format(ResManager.loadKDString("%s字段类型不一致", "MatchBillOriInvoiceCheckPlugin_14", "imc-sim-service", new Object[0]),
						property.getDisplayName().getLocaleValue());
			}
			// BigDecimal values are compared with compareTo, so 1.0 and 1.00 count as equal; other
			// types use equals.
			if (BigDecimal.class == billVal.getClass()) {
				if (((BigDecimal) billVal).compareTo((BigDecimal) invVal) != 0) {
					return String.format(ResManager.loadKDString("%1$s不一致，单据值%2$s，发票值%3$s",
							"MatchBillOriInvoiceCheckPlugin_15", "imc-sim-service", new Object[0]),
							property.getDisplayName().getLocaleValue(), billVal, invVal);
				}
			} else if (!billVal.equals(invVal)) {
				return String.format(ResManager.loadKDString("%1$s不一致，单据值%2$s，发票值%3$s",
						"MatchBillOriInvoiceCheckPlugin_15", "imc-sim-service", new Object[0]),
						property.getDisplayName().getLocaleValue(), billVal, invVal);
			}
		}
		// An empty string tells the grid that the line passed every check.
		return "";
	}

	/**
	 * 计算单价影响范围
	 * @return [最小单价, 最大单价]，不考虑单价影响时为null
	 */
	protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(MinusBillMatchConfig config, BigDecimal unitPrice) {
		if (config.getUnitPriceAffect() == null) {
			return null;
		}
		if ("none".equals(config.getUnitPriceAffectType())) {
			return null;
		}
		if ("percent".equals(config.getUnitPriceAffectType())) {
			BigDecimal hundred = new BigDecimal("100");
			// The affect value's sign is dropped; 10 percent on a price of 20 gives rates 0.9 and
			// 1.1 and a range of 18 to 22.
			BigDecimal maxRate = config.getUnitPriceAffect().abs().add(hundred).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
			BigDecimal minRate = hundred.subtract(config.getUnitPriceAffect().abs()).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
			// 改负为正，只看绝对值（用于达到最小范围值和最大范围值）
			return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
		}
		// 改负为正，只看绝对值（用于达到最小范围值和最大范围值）
		return Pair.of(unitPrice.subtract(config.getUnitPriceAffect().abs()), unitPrice.add(config.getUnitPriceAffect().abs()));
	}

	/**
	 * Throws KDBizException when the bill has no rule, which ends either action; otherwise reloads
	 * the rule by primary key from bdm_match_ori_inv_setting so its name, number, invoicematchkey
	 * and config fields are all present.
	 */
	private DynamicObject getMatchRule(DynamicObject matchBill) {
		DynamicObject matchRule = matchBill.getDynamicObject("matchrule");
		if (matchRule == null) {
			throw new KDBizException(ResManager.loadKDString("匹配规则不能为空",
					"MatchBillOriInvoiceCheckPlugin_17", "imc-sim-service", new Object[0]));
		}
		return BusinessDataServiceHelper.loadSingle(matchRule.getPkValue(), "bdm_match_ori_inv_setting");
	}
}
