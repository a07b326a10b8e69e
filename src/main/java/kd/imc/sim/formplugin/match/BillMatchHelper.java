/*
 * Fills in and selects data for invoicing bills by testing each configured rule's condition
 * against a bill with ConditionMatchHelper.verify, taking the first rule that passes in a fixed
 * priority order. Remark settings build header and line remarks from bill fields and trim them to
 * a length limit, and scheme settings assign split and merge rules. Strategy lists supply the
 * invoice type, buyer and seller bank and address, and drawer, payee and reviewer. The static part
 * picks a matching-original-invoice or red confirmation setting for each bill, ordering configs by
 * the ctrlStrategy array and then by whether they carry a condition. Several methods catch and log
 * their own exceptions, so a failure leaves bills partly filled instead of reaching the caller.
 */
package kd.imc.sim.formplugin.match;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RemarkSettingConstant;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BillMatchHelper {

    private static final Log logger = LogFactory.getLog(BillMatchHelper.class);
    /**
     * Priority order of control strategy codes. checkCtrlConfig queries them left to right, and
     * sortArray orders configs by their index here, so a code not in this list gets index -1 and
     * sorts ahead of every listed one.
     */
    private static final String[] ctrlStrategy = {"7", "2", "1", "6", "5"};

    /**
     * 执行所有匹配的接口
     *
     * @param bills
     * @param source
     */
    @SdkDeprecated
    public void matchAll(List<DynamicObject> bills, String source) {
        // 按组织分类
        Map<Long, List<DynamicObject>> orgBillMap = bills.stream()
                .collect(Collectors
                        .groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))));
        // Each org loads its remark settings once and reuses them for all its bills. The return
        // inside the lambda only skips the remark step for an org with no settings; split and
        // merge matching below still runs for every org.
        orgBillMap.forEach((orgId, billList) -> {
            DynamicObject[] remarkArr = getRemarkArr(orgId);
            Map<Object, List<DynamicObject>> remarkSchemeMap = getRemarkSchemeMap(remarkArr);
            if (remarkArr.length == 0) {
                return;
            }
            // 匹配开票信息备注，并赋值备注
            for (DynamicObject bill : billList) {
                matchRemark(bill, remarkArr, remarkSchemeMap);
            }
        });
        // 匹配拆分合并规则并赋值
        matchSplitOrMergeRule(orgBillMap, source);
    }

    /**
     * Loads the org's remark settings newest created first, and that order decides which of
     * several matching settings wins in matchRemark.
     */
    public DynamicObject[] getRemarkArr(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_remark",
                String.join(",", "filter_tag", "separator", "namerule", "remarktype", "splittype"),
                new QFilter("org", "=", orgId).toArray(), "createdate desc");
    }

    /**
     * With no settings an empty map is returned and no query is issued. Otherwise the selected
     * alias rows (selected = "1") of all given settings are grouped by their remarkid value, which
     * matchRemark looks up with each setting's primary key.
     */
    public Map<Object, List<DynamicObject>> getRemarkSchemeMap(DynamicObject[] remarkArr) {
        if (remarkArr.length == 0) {
            return new HashMap<>(1);
        }
        QFilter remarkSchemeFilter = new QFilter("remarkid", "in",
                Stream.of(remarkArr).map(DataEntityBase::getPkValue).toArray())
                .and("selected", "=", "1");
        final DynamicObject[] remarkSchemeArr = BusinessDataServiceHelper.load(
                "bdm_remark_select_setting",
                String.join(",", "remarktype",
                        "selectkey",
                        "selectalias",
                        "remarkid"),
                remarkSchemeFilter.toArray());
        return Stream.of(remarkSchemeArr).collect(Collectors.groupingBy(k -> k.get("remarkid")));
    }

    /**
     * Walks the settings in the given order and applies at most one invoice-remark setting to the
     * bill header and at most one line-remark setting to every row of sim_original_bill_item, each
     * the first whose filter_tag condition passes. Existing remarks stay as the first segment, so
     * new text is appended, not replaced. The early return happens only on a line-remark match
     * after the header is done, so a header setting later in the list is still tried.
     */
    public void matchRemark(DynamicObject bill, DynamicObject[] remarkArr, Map<Object, List<DynamicObject>> remarkSchemeMap) {
        boolean setBillRemark = false;
        boolean setItemRemark = false;
        for (DynamicObject remark : remarkArr) {
            if (ConditionMatchHelper.verify(remark.getString("filter_tag"), bill)) {
                String[] fields = remark.getString("namerule").split(",");
                String separator = remark.getString("separator");
                // 不分隔、分行处理
                if (StringUtils.isNotBlank(separator) && "换行".equals(separator)) {
                    separator = System.lineSeparator();
                }
                // Any remark type other than INVOICE_REMARK is handled as a line remark.
                if (RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue().equals(remark.getString("remarktype"))) {
                    if (!setBillRemark) {
                        setBillRemark = true;
                        String remarkStr = getRemarkStr(bill, remarkSchemeMap.get(remark.getPkValue()),
                                bill.getString("invoiceremark"), fields, separator, remark.getString("splittype"), 230);
                        bill.set("invoiceremark", remarkStr);
                    }
                } else {
                    if (!setItemRemark) {
                        setItemRemark = true;
                        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                        for (DynamicObject item : items) {
                            // Each row gets its own remark, built from that row's fields and its
                            // own existing remark.
                            item.set("remark",
                                    getRemarkStr(item, remarkSchemeMap.get(remark.getPkValue()),
                                    item.getString("remark"), fields, separator, remark.getString("splittype"), 200));
                        }
                    }
                    if (setBillRemark) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * 获取最终的发票备注
     *
     * @param bill
     * @param originalRemark 原发票行上的备注
     * @param fields         备注明细
     * @param separator      分隔符
     */
    private static String getRemarkStr(DynamicObject bill, List<DynamicObject> remarkSelectList, String originalRemark,
                                       String[] fields, String separator, String splitType, int len) {
        // Segments are collected in order: the existing remark first, then one formatted value per
        // configured field. Blank values are dropped, so an empty field adds no extra separator.
        List<String> remarkList = Lists.newArrayListWithExpectedSize(fields.length);
        if (StringUtils.isNotBlank(originalRemark)) {
            remarkList.add(originalRemark);
        }
        final Map<String, String> remarkSelectMap;
        if (CollectionUtils.isEmpty(remarkSelectList)) {
            remarkSelectMap = new HashMap<>(1);
        } else {
            // The header object is recognised by its entity name sim_original_bill and uses the
            // INVOICE_REMARK aliases; any other object, such as a bill row, uses the LINE_REMARK
            // aliases. If two aliases share a selectkey, the later one in the list wins.
            final String remarkType = "sim_original_bill".equals(bill.getDynamicObjectType().getName()) ?
                    RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue() :
                    RemarkSettingConstant.RemarkType.LINE_REMARK.getValue();
            remarkSelectMap = remarkSelectList.stream()
                    .filter(select -> remarkType.equals(select.getString("remarktype")))
                    .collect(Collectors.toMap(k -> k.getString("selectkey"),
                            v -> v.getString("selectalias"), (v1, v2) -> v2));
        }
        for (String field : fields) {
            // A field with no alias in the map yields its bare formatted value.
            String remarkValue = getRemarkValue(bill.get(field), remarkSelectMap.get(field));
            if (StringUtils.isNotBlank(remarkValue)) {
                remarkList.add(remarkValue);
            }
        }
        if (separator.equals("换行")) {
            separator = System.lineSeparator();
        }

        // The text counts as all-electric when InvoiceUtils.isAllEInvoice accepts invoicetype or
        // iselepaper is "1". If reading these fields throws, it stays false.
        boolean isAllEle = false;
        try {
            String invoiceType = bill.getString("invoicetype");
            String isElePaperStr = bill.getString("iselepaper");
            isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaperStr);
        } catch (Exception e) {

        }
        // The limit is set here from that flag: 450 for all-electric invoices, measured in Java
        // chars, and 230 otherwise, measured by GBKUtils.getGBKLength.
        if (isAllEle) {
            len = 450;
        } else {
            len = 230;
        }

        // 备注明细+原有的备注截取到指定长度
        if (RemarkSettingConstant.SplitType.SPLIT_BY_LENGTH.getValue().equals(splitType)) {
            if (!isAllEle) {
                return GBKUtils.cutGBKString(String.join(separator, remarkList), len);
            } else {
                return InvoiceUtils.cutRemarkChar(String.join(separator, remarkList), len);
            }
        }
        // Otherwise whole segments are dropped from the end until the text fits, and the one
        // segment left is cut only if it is still too long. Example with limit 230 and separator
        // ",": segments of 100, 80 and 60 join to 242, so the 60 one is dropped and 181 remains.
        // Because the old remark is first, it is the last to go.
        if (isAllEle) {
            // Length here counts Java chars, while the branch below counts with
            // GBKUtils.getGBKLength.
            while (String.join(separator, remarkList).length() > len) {
                if (remarkList.size() != 1) {
                    remarkList.remove(remarkList.size() - 1);
                } else {
                    remarkList.set(0, InvoiceUtils.cutRemarkChar(remarkList.get(0), len));
                }
            }
        } else {
            // 备注+原有的备注长度 > 指定长度，则去除末尾的备注值，再判断是否超长
            while (GBKUtils.getGBKLength(String.join(separator, remarkList)) > len) {
                if (remarkList.size() != 1) {
                    remarkList.remove(remarkList.size() - 1);
                } else {
                    remarkList.set(0, GBKUtils.cutGBKString(remarkList.get(0), len));
                }
            }
        }
        return String.join(separator, remarkList);
    }

    /**
     * Null yields "", which getRemarkStr then skips, so no alias is written for a missing value.
     */
    private static String getRemarkValue(Object value, String selectAlias) {
        if (value == null) {
            return "";
        }
        String val;
        if (value instanceof BigDecimal) {
            BigDecimal bigVal = (BigDecimal) value;
            // 结尾没有小数、0的情况下，保留两位小数
            bigVal = bigVal.stripTrailingZeros();
            int scale = bigVal.scale();
            if (scale < 2) {
                bigVal = bigVal.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            val = bigVal.toString();
        } else if (value instanceof Date) {
            // Dates print as yyyy-MM-dd and referenced objects print their name property;
            // everything else uses String.valueOf.
            val = DateUtils.format((Date) value, "yyyy-MM-dd");
        } else if (value instanceof DynamicObject) {
            val = ((DynamicObject) value).getString("name");
        } else {
            val = String.valueOf(value);
        }
        // The alias is a prefix joined with no space, so alias "No." and value "A1" give "No.A1".
        if (StringUtils.isNotEmpty(selectAlias)) {
            return selectAlias.concat(val);
        }

        return val;
    }

    /**
     * 匹配拆分合并规则并补到发票上
     */
    public void matchSplitOrMergeRule(Map<Long, List<DynamicObject>> orgBillMap, String source) {
        // Each org is handled on its own, with its own scheme query and default merge rule.
        Set<Map.Entry<Long, List<DynamicObject>>> entries = orgBillMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            matchSplitOrMergeRule(entry.getKey(), entry.getValue(), source);
        }
    }

    /**
     * 匹配拆分合并规则并补到发票上
     */
    public void matchSplitOrMergeRule(long orgId, List<DynamicObject> bills, String source) {
        try {
            // Source "2" selects the mode where rules the bill already carries are kept and the
            // merge rule is written as a new bdm_merge_rule_strategy object holding only the id.
            // In the other mode the id value itself is written.
            boolean isBotp = "2".equals(source);
            // Fallback merge rule for schemes without one and for bills that match no scheme.
            Object defaultMergeRule = SchemeHelper.getDefaultMergeRuleByOrg(orgId);
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("datasource", "=", source);
            filter.and("status", "=", "0");
            // Only this org's schemes for this source with status "0" are used, lowest priority2
            // first.
            DynamicObject[] schemes = BusinessDataServiceHelper.load("bdm_scheme_setting",
                    String.join(",", "filter_tag", "splitrulecode", "mergerule", "name"),
                    filter.toArray(), "priority2 asc");
            for (DynamicObject bill : bills) {
                boolean match = false;
                String billSplitRule = bill.getString("splitrule");
                long billMergeRule = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
                // In mode "2" a bill that already carries both a split rule and a nonzero merge
                // rule is left untouched. A bill with only a split rule still gets a merge rule,
                // and the reverse.
                if (isBotp && StringUtils.isNotBlank(billSplitRule) && billMergeRule != 0) {
                    logger.info(String.format("单据编号:[%s]上游单据已携带合并规则与拆分规则，不匹配", bill.getString("billno")));
                    continue;
                }
                // The first scheme whose condition passes is used; later schemes are not checked.
                for (DynamicObject scheme : schemes) {
                    if (!ConditionMatchHelper.verify(scheme.getString("filter_tag"), bill)) {
                        continue;
                    }

                    // The split rule is written unless, in mode "2", the bill already has one. The
                    // merge rule below follows the same pattern, with zero meaning absent.
                    if (!isBotp || !StringUtils.isNotBlank(billSplitRule)) {
                        logger.info(String.format("单据编号:[%s]匹配到拆分方案[%s]，拆分规则[%s]",
                                bill.getString("billno"), scheme.getString("name"), scheme.get("splitrulecode")));
                        bill.set("splitrule", scheme.get("splitrulecode"));
                    }

                    if (!isBotp || billMergeRule == 0) {
                        final DynamicObject mergeRule = scheme.getDynamicObject("mergerule");
                        if (isBotp) {
                            DynamicObject merge = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
                            merge.set("id", mergeRule == null ? defaultMergeRule : mergeRule.getPkValue());
                            bill.set("mergerule", merge);
                        } else {
                            bill.set("mergerule", mergeRule == null ? defaultMergeRule : mergeRule.getPkValue());
                        }
                        logger.info(String.format("单据编号:[%s]匹配到合并方案[%s]，合并规则[%s]", bill.getString("billno"), scheme.getString("name"),
                                DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                    }
                    match = true;
                    break;
                }
                // When no scheme matched, the split rule falls back to "000000_s" and the merge
                // rule to the org default, again keeping whatever the bill already carries in mode
                // "2".
                if (!match) {
                    if (!isBotp || !StringUtils.isNotBlank(billSplitRule)) {
                        logger.info(String.format("单据编号:[%s]未匹配到拆分方案，使用默认拆分规则", bill.getString("billno")));
                        bill.set("splitrule", "000000_s");
                    }

                    if (isBotp && billMergeRule != 0) {
                        continue;
                    }
                    if (isBotp) {
                        DynamicObject merge = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
                        merge.set("id", defaultMergeRule);
                        bill.set("mergerule", merge);
                    } else {
                        bill.set("mergerule", defaultMergeRule);
                    }
                    logger.info(String.format("单据编号:[%s]未匹配到合并方案，使用默认合并规则", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining bills of this org, which keep only what was set
            // before it; the exception is only logged.
            logger.error("匹配拆分合并规则报错" + e.getMessage(), e);
        }
    }

    /**
     * 自动匹配票种
     *
     * @param billVo
     * @param invoiceTypeManage
     */
    public void matchInvoiceType(BillVo billVo, DynamicObject[] invoiceTypeManage) {
        try {
            // A bill that already has an invoice type is left as is.
            if (StringUtils.isNotBlank(billVo.getInvoiceType())) {
                return;
            }
            // The VO is copied into a new sim_original_bill object so the condition checker can
            // evaluate it. The first rule in array order that passes sets the invoice type, and if
            // none passes it stays blank.
            DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(billVo,
                    BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
            for (DynamicObject manage : invoiceTypeManage) {
                if (ConditionMatchHelper.verify(manage.getString("filter_tag"), bill)) {
                    billVo.setInvoiceType(manage.getString("invoicetype"));
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("匹配票种报错" + e.getMessage(), e);
        }
    }

    /**
     * 匹配买方信息
     *
     * @param bill
     * @param bankAddrCollect
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection bankAddrCollect) {
        try {
            // Strategies are tried by ascending priority. The sort is stable, so equal priorities
            // keep collection order.
            List<DynamicObject> bankAddrList = bankAddrCollect.stream().sorted(Comparator.comparing(o -> o.getInt("priority"))).collect(Collectors.toList());
            // 按优先级匹配购方地址条件
            for (DynamicObject bankAddr : bankAddrList) {
                String filterStr = bankAddr.getString("filter_tag");
                // A strategy with a blank condition never matches here and can only apply as the
                // default below.
                if (StringUtils.isBlank(filterStr) || !ConditionMatchHelper.verify(filterStr, bill)) {
                    continue;
                }
                logger.info(String.format("购方地址电话已匹配到，策略id为[%s]，策略条件为[%s]", bankAddr.getPkValue(), filterStr));
                fillBuyerAddrAndBank(bill, bankAddr);
                return;
            }
            // 购方地址电话使用默认条件
            bankAddrList.stream().filter(bank -> bank.getBoolean("isdefault")).findFirst().ifPresent(bankAddr -> {
                logger.info("购方地址电话使用默认条件");
                fillBuyerAddrAndBank(bill, bankAddr);
            });
        } catch (Exception e) {
            logger.error("匹配购方地址电话报错" + e.getMessage(), e);
        }
    }

    /**
     * All five buyer fields are overwritten with the strategy's values, even when those are blank.
     */
    private void fillBuyerAddrAndBank(DynamicObject bill, DynamicObject bankAddr) {
        bill.set("buyerbank", bankAddr.getString("itemopeningbank"));
        bill.set("buyeraddr", bankAddr.getString("itemaddr"));
        bill.set("buyerphone", bankAddr.getString("itemmobilephone"));
        bill.set("buyeremail", bankAddr.getString("itememail"));
        bill.set("buyerredemail", bankAddr.getString("itemredemail"));
    }

    /**
     * 匹配销方信息
     *
     * @param bill
     * @param invoiceSettingArr
     */
    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] invoiceSettingArr) {
        try {
            // Sorting by ischeck as a string puts values ordering before "1" (such as "0") first.
            // Condition rules are therefore tried before the first row flagged "1", which is
            // applied unconditionally as the default, and rows after it are never reached.
            List<DynamicObject> invoiceSettingList = Arrays.stream(invoiceSettingArr).sorted(Comparator.comparing(o -> o.getString("ischeck"))).collect(Collectors.toList());
            for (DynamicObject setting : invoiceSettingList) {
                if ("1".equals(setting.get("ischeck"))) {
                    logger.info("销方地址电话使用默认条件");
                    fillSaleAddrAndBank(bill, setting);
                    return;
                }
                String filterStr = setting.getString("filter_tag");
                // A blank condition is skipped, not treated as always true.
                if (StringUtils.isBlank(filterStr) || !ConditionMatchHelper.verify(filterStr, bill)) {
                    continue;
                }
                logger.info(String.format("销方地址电话已匹配到，策略id为[%s]，策略条件为[%s]", setting.getPkValue(), filterStr));
                fillSaleAddrAndBank(bill, setting);
                return;
            }
        } catch (Exception e) {
            logger.error("匹配销方地址电话报错" + e.getMessage(), e);
        }
    }

    /**
     * Only bank and address are filled for the seller.
     */
    private void fillSaleAddrAndBank(DynamicObject bill, DynamicObject setting) {
        bill.set("salerbank", setting.getString("openuserbank"));
        bill.set("saleraddr", setting.getString("invoiceaddr"));
    }

    /**
     * 匹配开票人策略
     *
     * @param bill
     * @param drawerStrategyArr
     * @param defaultDrawerStrategy
     */
    @SdkDeprecated
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategyArr, DynamicObject defaultDrawerStrategy) {
        try {
            // The first strategy in array order whose condition passes wins; otherwise
            // defaultDrawerStrategy is applied.
            for (DynamicObject drawerStrategy : drawerStrategyArr) {
                String filterStr = drawerStrategy.getString("filter_tag");
                if (ConditionMatchHelper.verify(filterStr, bill)) {
                    logger.info(String.format("开票人策略已匹配到，策略id为[%s]，策略条件为[%s]", drawerStrategy.getPkValue(), filterStr));
                    setDrawersWithStrategy(drawerStrategy, bill);
                    return;
                }
            }
            logger.info("开票人策略使用默认策略");
            setDrawersWithStrategy(defaultDrawerStrategy, bill);
        } catch (Exception e) {
            logger.error("匹配票种报错" + e.getMessage(), e);
        }
    }

    private void setDrawersWithStrategy(DynamicObject strategy, DynamicObject bill) {
        DrawerStrategyDTO strategyDTO = DrawerStrategyHelper.getSpecialStrategy(strategy);
        DrawerInfo drawerInfo = new DrawerInfo();
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        String jqbh = bill.getString("jqbh");
        // dealDrawer, dealPayee and dealReviewer run in this order because each later step
        // receives the object returned by the one before. All three write into drawerInfo, whose
        // values then replace the bill's drawer, payee and reviewer.
        DynamicObject devObj = DrawerStrategyHelper.dealDrawer(orgId, jqbh, bill.getString("drawer"), drawerInfo, strategyDTO);
        devObj = DrawerStrategyHelper.dealPayee(orgId, jqbh, bill.getString("payee"), drawerInfo, devObj, strategyDTO);
        DrawerStrategyHelper.dealReviewer(orgId, jqbh, bill.getString("reviewer"), drawerInfo, devObj, strategyDTO);
        bill.set("drawer", drawerInfo.getDrawer());
        bill.set("payee", drawerInfo.getPayee());
        bill.set("reviewer", drawerInfo.getReviewer());
    }

    /**
     * 调整单查询对应匹配原票设置
     *
     * @param redReason 红冲原因
     * @return DynamicObject
     */
    public static DynamicObject checkCtrlConfig(String redReason, long orgId) {
        // Queries once per control strategy in ctrlStrategy order and returns the first config
        // found, so a config with an earlier strategy wins over a newer one with a later strategy.
        // Returns null when none of them has a config.
        QFilter qFilter = ImcBaseDataHelper.getBillMatchSettingFilter(orgId);
        for (int i = 0; i < ctrlStrategy.length; i++) {
            DynamicObject matchConfig = findMatchConfig(qFilter, ctrlStrategy[i], redReason);
            if (matchConfig != null) {
                return matchConfig;
            }
            // 处理完最后一个ctrlStrategy后直接跳出循环
            if (i == ctrlStrategy.length - 1) {
                break;
            }
        }
        return null;
    }

    private static DynamicObject findMatchConfig(QFilter qFilter, String ctrlstrategy, String redReason) {
        QFilter filter = new QFilter("ctrlstrategy", "=", ctrlstrategy);
        // The red reason is matched as a substring of the config's redreason field, and among the
        // hits the most recently modified one is returned.
        QFilter redReasonFilter = new QFilter("redreason", "like", "%" + redReason + "%");

        DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_match_ori_inv_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_match_ori_inv_setting"),
                filter.and(qFilter).and(redReasonFilter).toArray(), "modifytime DESC");
        if (configs.length == 0) {
            return null;
        }
        return configs[0];
    }

    private static DynamicObject[] findMatchOriInvConfig(QFilter qFilter, Boolean withFilterTag) {
        QFilter filter;
        // "With a condition" means filter_tag is neither null nor a single space; "without" means
        // it is a single space or null. The method returns null instead of an empty array, and
        // callers test for that.
        if (withFilterTag) {
            filter = new QFilter("filter_tag", "!=", " ").and("filter_tag", "is not null", null);
        } else {
            filter = new QFilter("filter_tag", "=", " ").or("filter_tag", "is null", null);
        }

        DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_match_ori_inv_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_match_ori_inv_setting"),
                filter.and(qFilter).toArray(), "modifytime DESC");
        if (configs.length == 0) {
            return null;
        }
        return configs;
    }

    private static DynamicObject[] findMatchRedConfirmConfig(QFilter qFilter, Boolean withFilterTag) {
        QFilter filter;
        // Same split as in findMatchOriInvConfig, but over bdm_match_redconfirm rows.
        if (withFilterTag) {
            filter = new QFilter("filter_tag", "!=", " ").and("filter_tag", "is not null", null);
        } else {
            filter = new QFilter("filter_tag", "=", " ").or("filter_tag", "is null", null);
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_match_redconfirm",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_match_redconfirm"),
                filter.and(qFilter).toArray(), "modifytime DESC");
        if (configs.length == 0) {
            return null;
        }
        return configs;
    }

    public static Map<Object, DynamicObject> getMatchOriInvSettingConfig(List<DynamicObject> bills) {
        // Uses isInterface false, so configs with matchstandard "2" are skipped.
        return getMatchOriInvSettingConfig(bills, false);
    }

    /**
     * 匹配原票设置
     *
     * @param bills
     * @param isInterface 是否红字发票确认单红字原因为开票有误时且接口传值无对应原票号码的，直接进行回传删除，不需要判断当前单据匹配配置中管控策略
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getMatchOriInvSettingConfig(List<DynamicObject> bills, boolean isInterface) {
        Map<Object, DynamicObject> matchMap = new HashMap<>(bills.size());
        if (CollectionUtils.isEmpty(bills)) {
            return matchMap;
        }
        // The first bill's org decides the config filter for the whole list, so every bill is
        // matched as if it belonged to that org.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        QFilter qFilter = ImcBaseDataHelper.getBillMatchSettingFilter(orgId);
        // 已经匹配的单据编号集合
        Set<String> alreadyMatchBills = new HashSet<>(bills.size());
        // 规则列表中填写了匹配项面板的匹配配置
        DynamicObject[] withTagMatchConfigs = findMatchOriInvConfig(qFilter, true);
        DynamicObject[] withTagSortedMatchConfigs = null;
        if (null != withTagMatchConfigs) {
            withTagSortedMatchConfigs = sortArray(withTagMatchConfigs);
        }
        // 规则列表中没填写匹配项面板的匹配配置
        DynamicObject[] withoutTagMatchConfigs = findMatchOriInvConfig(qFilter, false);
        DynamicObject[] withoutTagSortedMatchConfigs = null;
        if (null != withoutTagMatchConfigs) {
            withoutTagSortedMatchConfigs = sortArray(withoutTagMatchConfigs);
        }
        // 根据①填写了匹配条件  ②填写了匹配项面板  ③匹配策略  ④排序 的优先级，顺序匹配单据
        DynamicObject[] sortedMatchConfigs = null;
        // Configs with a condition come first, and each group is ordered by ctrlStrategy and then
        // by newest modifytime. If only one group exists it is used alone; with neither, the map
        // stays empty.
        if (null == withTagSortedMatchConfigs) {
            sortedMatchConfigs = withoutTagSortedMatchConfigs;
        } else if (null == withoutTagSortedMatchConfigs) {
            sortedMatchConfigs = withTagSortedMatchConfigs;
        } else {
            sortedMatchConfigs = mergeArray(withTagSortedMatchConfigs, withoutTagSortedMatchConfigs);
        }
        if(sortedMatchConfigs != null){
            billVerifyConfig(bills, sortedMatchConfigs, matchMap, alreadyMatchBills, isInterface);
        }
        return matchMap;
    }

    /**
     * 匹配红字发票确认单设置配置
     * @param bills
     * @return
     */
    public static Map<Object, DynamicObject> getMatchRedConfirmConfig(List<DynamicObject> bills) {
        // Same flow as getMatchOriInvSettingConfig, but over red confirmation settings with their
        // own org filter. These rows are not bdm_match_ori_inv_setting, so the red reason and
        // matchstandard checks in billVerifyConfig do not apply to them.
        Map<Object, DynamicObject> matchMap = new HashMap<>(bills.size());
        if (CollectionUtils.isEmpty(bills)) {
            return matchMap;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        QFilter qFilter = ImcBaseDataHelper.getMatchRedConfirmConfigSettingFilter(orgId);
        // 已经匹配的单据编号集合
        Set<String> alreadyMatchBills = new HashSet<>(bills.size());
        // 规则列表中填写了匹配项面板的匹配配置
        DynamicObject[] withTagMatchConfigs = findMatchRedConfirmConfig(qFilter, true);
        DynamicObject[] withTagSortedMatchConfigs = null;
        if (null != withTagMatchConfigs) {
            withTagSortedMatchConfigs = sortArray(withTagMatchConfigs);
        }
        // 规则列表中没填写匹配项面板的匹配配置
        DynamicObject[] withoutTagMatchConfigs = findMatchRedConfirmConfig(qFilter, false);
        DynamicObject[] withoutTagSortedMatchConfigs = null;
        if (null != withoutTagMatchConfigs) {
            withoutTagSortedMatchConfigs = sortArray(withoutTagMatchConfigs);
        }
        // 根据①填写了匹配条件  ②填写了匹配项面板  ③匹配策略  ④排序 的优先级，顺序匹配单据
        DynamicObject[] sortedMatchConfigs = null;
        if (null == withTagSortedMatchConfigs) {
            sortedMatchConfigs = withoutTagSortedMatchConfigs;
        } else if (null == withoutTagSortedMatchConfigs) {
            sortedMatchConfigs = withTagSortedMatchConfigs;
        } else {
            sortedMatchConfigs = mergeArray(withTagSortedMatchConfigs, withoutTagSortedMatchConfigs);
        }
        if(sortedMatchConfigs != null){
            billVerifyConfig(bills, sortedMatchConfigs, matchMap, alreadyMatchBills, false);
        }
        return matchMap;
    }

    /**
     * @param bills
     * @param matchConfigs
     * @param matchMap
     * @param alreadyMatchBills
     * @param isInterface       是否红字发票确认单红字原因为开票有误时且接口传值无对应原票号码的，直接进行回传删除，不需要判断当前单据匹配配置中管控策略
     */
    private static void billVerifyConfig(List<DynamicObject> bills, DynamicObject[] matchConfigs, Map<Object, DynamicObject> matchMap, Set<String> alreadyMatchBills, boolean isInterface) {
        // Loops config first: each config is tried against every still-unmatched bill, so a bill
        // gets the first config in sorted order that accepts it. Bills are tracked by billno, so
        // two bills sharing a billno are treated as one once the first matches.
        for (DynamicObject matchConfig : matchConfigs) {
            Iterator<DynamicObject> iterator = bills.iterator();
            //遍历每条单据
            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                //已经匹配过配置的单据无需再次匹配
                if (alreadyMatchBills.contains(bill.getString("billno"))) {
                    continue;
                }
                if (matchConfig.getDynamicObjectType().getName().equals("bdm_match_ori_inv_setting")) {
                    //非接口调用时，跳过匹配标准为2的配置
                    if (!isInterface && "2".equals(matchConfig.getString("matchstandard"))) {
                        continue;
                    }
                    //若红字发票确认单红字原因为开票有误时且接口传值无对应原票号码的，直接进行回传删除，
                    if (StringUtils.isEmpty(bill.getString("redreason")) || RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(bill.getString("redreason"))) {
                        // A bill with no red reason or with the INVOICE_ERR reason is marked done
                        // without a map entry, so it ends up with no config.
                        alreadyMatchBills.add(bill.getString("billno"));
                        continue;
                    }
                    //配置未设置红字发票确认单红字原因或设置了与之不一致，也不匹配
                    if (StringUtils.isEmpty(matchConfig.getString("redreason"))
                            || !matchConfig.getString("redreason").contains(bill.getString("redreason"))) {
                        continue;
                    }
                }


                //未设置匹配条件
                if (StringUtils.isEmpty(matchConfig.getString("filter_tag"))) {
                    // The map key is the primary key when id is nonzero and the billno for unsaved
                    // bills with id 0, so lookups must follow the same rule. A config with no
                    // condition accepts every bill that reaches this point.
                    if (0L != bill.getLong("id")) {
                        matchMap.put(bill.getPkValue(), matchConfig);
                    } else {
                        matchMap.put(bill.get("billno"), matchConfig);
                    }
                    alreadyMatchBills.add(bill.getString("billno"));
                } else { //设置匹配条件 判断当前单据是否匹配
                    // The config is recorded only when its condition passes. A bill that fails
                    // stays open for later configs.
                    if (ConditionMatchHelper.verify(matchConfig.getString("filter_tag"), bill)) {
                        if (0L != bill.getLong("id")) {
                            matchMap.put(bill.getPkValue(), matchConfig);
                        } else {
                            matchMap.put(bill.get("billno"), matchConfig);
                        }
                        alreadyMatchBills.add(bill.getString("billno"));
                    }
                }
            }
        }
    }

    private static DynamicObject[] sortArray(DynamicObject[] matchConfigs){
        if(null == matchConfigs){
            return null;
        }
        // Stable sort by position in ctrlStrategy, which keeps the query's modifytime order within
        // one strategy. Example: strategies "1", "7", "9" in that order come out as "9" (index
        // -1), "7" (0), "1" (2).
        DynamicObject[] sortedMatchConfigs =  IntStream.range(0, matchConfigs.length)
                .mapToObj(i -> matchConfigs[i])
                .sorted(Comparator.comparingInt(o -> Arrays.asList(ctrlStrategy).indexOf(o.getString("ctrlstrategy"))))
                .toArray(DynamicObject[]::new);
        return sortedMatchConfigs;
    }

    private static DynamicObject[] mergeArray(DynamicObject[] matchConfigs1,DynamicObject[] matchConfigs2){
        // Puts the first array before the second, or returns the other array alone when one is
        // null. It then logs every config's number, condition and strategy.
        DynamicObject[] mergeMatchConfigs;
        if(null == matchConfigs1){
            mergeMatchConfigs = matchConfigs2;
        } else if(null == matchConfigs2){
            mergeMatchConfigs = matchConfigs1;
        } else {
            mergeMatchConfigs = new DynamicObject[matchConfigs1.length + matchConfigs2.length];
            System.arraycopy(matchConfigs1, 0, mergeMatchConfigs, 0, matchConfigs1.length);
            System.arraycopy(matchConfigs2, 0, mergeMatchConfigs, matchConfigs1.length, matchConfigs2.length);
        }
        for(int i=0; i<mergeMatchConfigs.length; i++){
            logger.info("规则编码:" + mergeMatchConfigs[i].getString("number") + ";匹配项面板:" + mergeMatchConfigs[i].getString("filter_tag") + ";管控策略:" + mergeMatchConfigs[i].getString("ctrlStrategy"));
        }
        return mergeMatchConfigs;
    }
}
