/*
 * Matches the lines of a negative bill against candidate invoice lines and writes the outcome onto
 * match bills. match prepares shared state and calls matchBlueInvoice, which first queries
 * candidate lines for each unfinished bill line, on a thread pool or one after another, into
 * shared concurrent maps. It then repeatedly takes the invoice hit most often and lets beginMatch
 * use up that invoice's remaining amount or quantity line by line. getItemQFilter and
 * getInvoiceQFilterList build the line and header filters, and queryData or queryDataHeadThenItem
 * page through the results. The remaining methods build match bills from original bills, turn
 * match bills back into MinusBillDTO input, record matched invoices as sub-entries, update occupy
 * status and save relations and match bills.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 负数单匹配类
 */
public class MinusBillMatchHelper extends AbstractMinusBillMatchHelper {

    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);


    /**
     * Entry point for one bill. Results are set on the item objects of minusBillDTO: matched
     * invoices, matched amount or quantity, tax and status.
     */
    public void match(MinusBillDTO billDTO) {
        String traceId = RequestContext.get().getTraceId();

        // Reset on every call, so the rule that one invoice line serves only one row, applied when
        // getBlueItemCanMatchMultiRow is false, spans only the matching of this bill.
        matchInvoiceItems = new HashSet<String>(16);

        // Runs before anything else, because every step after it reads minusBillDTO and config
        // rather than the billDTO argument.
        setParam(billDTO);

        logger.info("traceId:{}，匹配单据:{}", traceId, billDTO.getBillNo());
        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求参数:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }

        check(minusBillDTO);

        // Java binds && tighter than ||, so price is ignored when getIgnorePrice is true, or when
        // getDiscountMatchPrice is true and the red reason is sales discount. Setting the type to
        // none makes getItemQFilter skip every unit price condition. The change is made on the
        // config object itself.
        if (config.getIgnorePrice() || config.getDiscountMatchPrice()
                && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason())) {
            config.setUnitPriceAffectType("none");
        }

        // This flag decides the field prefixes, the invoice id field name in the header filter and
        // which queryDetailType value is used.
        boolean isQueryWideTable = WideInvoiceSevice.isWideTable(minusBillDTO.getSalerTaxNo());

        long start = System.currentTimeMillis();

        matchBlueInvoice(isQueryWideTable);

        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求匹配之后:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("traceId:{}，匹配单据耗时:{}，明细行数:{}，单据编号:{}", traceId, (System.currentTimeMillis() - start), minusBillDTO.getItems().size(), minusBillDTO.getBillNo());

    }


    /**
     * Works in two phases: a query phase that gathers candidate invoice lines for every bill line
     * not yet matched, then a greedy phase that settles invoices one at a time. The header filter
     * and ordering are built once and shared by all queries.
     */
    private void matchBlueInvoice(boolean isQueryWideTable) {
        String traceId = RequestContext.get().getTraceId();

        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO, isQueryWideTable);
        String orderBy = getOrderBy();

        // Lines already at MATCH_SUCCESS from an earlier run are left out, and only the lines kept
        // here count toward the stop condition of the greedy loop.
        List<MinusBillItemDTO> items = new ArrayList<>(minusBillDTO.getItems().size());
        for (MinusBillItemDTO item : minusBillDTO.getItems()) {
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                items.add(item);
            }
        }

        // Concurrent collections are needed because runQueryInvoice may run on several pool
        // threads at once and writes to all of these maps. matchedMinusItemId holds bill lines
        // that need no further work, including lines whose query found nothing.
        Set<Object> matchedMinusItemId = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>(items.size()));//负数单已经匹配成功了的明细行
        // Each value pairs a hit count with one DTO of the invoice. The count rises by one for
        // every matching invoice line found by every bill line, so one bill line that finds two
        // lines of the same invoice adds 2.
        Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount = new ConcurrentHashMap<>(items.size() * 50);//每个蓝票被负数单明细匹配的次数
        Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap = new ConcurrentHashMap<>(items.size() * 50);//蓝票id 匹配到的负数明细行
        Map<Object, List<String>> matchItemId2InvoiceKeyMap = new ConcurrentHashMap<>(items.size() * 50);//负数明细行id 匹配到的蓝票
        // Keys here and in matchItemId2InvoiceKeyMap are the invoice id, the separator ●◆■ and the
        // item id. Only one QueryInvoiceDTO is kept per key and it is shared by all bill lines, so
        // remainders used up in beginMatch are seen by lines handled later.
        Map<String, QueryInvoiceDTO> idQueryInvoiceMap = new ConcurrentHashMap<>(items.size() * 50);//蓝票id和蓝票信息

        if (openThreadMatch) {

            ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(corePoolSize, maxPoolSize);
            // The latch counts one per item and is counted down in finally, so await returns even
            // when a query throws.
            CountDownLatch countdownlatch = new CountDownLatch(items.size());
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                int finalI = i;
                executorService.execute(() -> {
                    try {
                        if (detailLog) {
                            logger.info("traceId:{}，明细行数:{}，正在查询行数:{}", traceId, minusBillDTO.getItems().size(), finalI + 1);
                        }
                        runQueryInvoice(traceId, item, invoicefilter, orderBy, isQueryWideTable, matchedMinusItemId, invoiceExistCount, invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
                    } catch (Exception e1) {
                        logger.error(String.format("traceId:%s，明细%s查询失败，失败信息%s", traceId, item.getGoodsname(), e1.getMessage()), e1);
                    } finally {
                        countdownlatch.countDown();
                    }
                });
            }

            try {
                // The greedy phase must wait here until every query task has finished, since it
                // sorts and reads the maps those tasks fill. An interruption while waiting is
                // raised as KDBizException.
                countdownlatch.await();
                executorService.shutdown();
            } catch (Exception e) {
                throw new KDBizException(e.toString());
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                if (detailLog) {
                    logger.info("traceId:{}，明细行数:{}，正在查询行数:{}", traceId, minusBillDTO.getItems().size(), i + 1);
                }
                runQueryInvoice(traceId, item, invoicefilter, orderBy, isQueryWideTable, matchedMinusItemId, invoiceExistCount, invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
            }
        }

        if (detailLog) {
            Set<Entry<Long, Pair<Integer, QueryInvoiceDTO>>> entries = invoiceExistCount.entrySet();
            for (Entry<Long, Pair<Integer, QueryInvoiceDTO>> entry : entries) {
                Pair<Integer, QueryInvoiceDTO> value = entry.getValue();
                logger.info(String.format("traceId:%s，发票号码%s查询到的次数是%s,开票时间是%s，金额是%s", traceId, value.getValue().getInvoiceno(), value.getKey(), DateUtils.format(value.getValue().getIssueTime(), "yyyy-MM-dd HH:mm:ss"), value.getValue().getInvoiceAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        }

        // Orders invoices by hit count, highest first: counts 3 and 2 put the invoice with 3
        // ahead. Equal counts fall back to getBlueOrder: timefar puts the earlier issue time
        // first, timenear the later one, amountsmall the smaller invoice amount, amountbig the
        // larger. Any other value returns 1 for tied pairs.
        Comparator<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> comparator = (v1, v2) -> {
            if (v2.getValue().getKey().compareTo(v1.getValue().getKey()) == 0) {
                switch (config.getBlueOrder()) {
                    case "timefar":
                        return v1.getValue().getValue().getIssueTime().compareTo(v2.getValue().getValue().getIssueTime());
                    case "timenear":
                        return v2.getValue().getValue().getIssueTime().compareTo(v1.getValue().getValue().getIssueTime());
                    case "amountsmall":
                        return v1.getValue().getValue().getInvoiceAmount().compareTo(v2.getValue().getValue().getInvoiceAmount());
                    case "amountbig":
                        return v2.getValue().getValue().getInvoiceAmount().compareTo(v1.getValue().getValue().getInvoiceAmount());
                    default:
                        return 1;
                }
            }
            return v2.getValue().getKey().compareTo(v1.getValue().getKey());
        };

        // Each pass sorts the invoices left, matches against the top one and removes it, so each
        // invoice is used at most once. The loop stops when every queried line is in
        // matchedMinusItemId or no invoice is left; lines still short keep whatever they matched
        // so far.
        while (matchedMinusItemId.size() < items.size() && invoiceExistCount.size() != 0) {

            List<Entry<Long, Pair<Integer, QueryInvoiceDTO>>> list = new ArrayList<>(invoiceExistCount.entrySet());
            list.sort(comparator);

            Entry<Long, Pair<Integer, QueryInvoiceDTO>> maxInvoice = list.get(0);
            if (detailLog) {
                logger.info("traceId:{}，当前最多次查询到的发票是{}", traceId, maxInvoice.getValue().getValue().getInvoiceno());
            }
            beginMatch(maxInvoice.getKey(), invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap, matchedMinusItemId, isQueryWideTable);

            invoiceExistCount.remove(maxInvoice.getKey());
        }
    }


    /**
     * Finds candidate invoice lines for one bill line and records them in the shared maps.
     * Exceptions are logged and swallowed, so a failing line just contributes no candidates and is
     * not added to matchedMinusItemId.
     */
    private void runQueryInvoice(String traceId, MinusBillItemDTO item, QFilter invoicefilter, String orderBy, boolean isQueryWideTable, Set<Object> matchedMinusItemId, Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount, Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap, Map<String, QueryInvoiceDTO> idQueryInvoiceMap) {
        try {
            // During the query phase only the no-result branch below adds ids, so this only skips
            // a line whose id was already queried without result.
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())) {
                return;
            }
            List<String> querInvoiceIds = new ArrayList<String>(70);

            // Overwrites the field queryDetailType for this and later calls; for the wide table
            // the wide setting decides between the two query styles.
            if (isQueryWideTable) {
                queryDetailType = wideQueryDetailType;
            }
            QFilter itemFilter = getItemQFilter(item, isQueryWideTable);

            // Type 1 pages through invoice headers first and then reads their lines; any other
            // value runs one joined query with both filters combined.
            if (queryDetailType == 1) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，表头过滤条件{}，明细过滤条件{}，排序{}，查询类型先查表头再查明细", traceId, minusBillDTO.getBillNo(), invoicefilter.toString(), itemFilter.toString(), orderBy);
                }
                queryDataHeadThenItem(itemFilter, invoicefilter, orderBy, 1, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            } else {
                QFilter filter = itemFilter.and(invoicefilter);
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，过滤条件{}，排序{}，查询类型为关联查询", traceId, minusBillDTO.getBillNo(), filter.toString(), orderBy);
                }
                queryData(filter, orderBy, 1, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            }

            // A line with no candidate is marked done so the count in the greedy loop can still
            // reach items.size(); its match status is left unchanged.
            if (CollectionUtils.isEmpty(querInvoiceIds)) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据明细未查询到蓝票信息，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
                }
                matchedMinusItemId.add(item.getMatchOrMergeItemId());
                return;
            }
            if (detailLog) {
                logger.info("traceId:{}，匹配单据明细查询到蓝票，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
            }
            // For every candidate key, the key is appended to this line's list, the invoice's hit
            // count goes up by one and the line joins that invoice's item set. compute and
            // computeIfAbsent update the concurrent maps atomically per key.
            for (String querInvoiceId : querInvoiceIds) {
                List<String> item2Invoice = matchItemId2InvoiceKeyMap.computeIfAbsent(item.getMatchOrMergeItemId(), k -> new ArrayList<>());
                item2Invoice.add(querInvoiceId);

                QueryInvoiceDTO queryInvoice = idQueryInvoiceMap.get(querInvoiceId);
                invoiceExistCount.compute(queryInvoice.getInvoiceid(), (k, v) -> Pair.of(v == null ? 1 : v.getKey() + 1, queryInvoice));
                Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.computeIfAbsent(queryInvoice.getInvoiceid(), k -> Collections.newSetFromMap(new ConcurrentHashMap<MinusBillItemDTO, Boolean>()));
                minusBillItems.add(item);
            }

        } catch (Exception e) {
            logger.error(String.format("traceId:%s，明细[%s]查询失败，失败信息%s", traceId, item.getGoodsname(), e.getMessage()), e);
        }
    }

    /**
     * Uses up one invoice's lines for every bill line that found it, visiting those lines in the
     * iteration order of a ConcurrentHashMap-backed set, which is unspecified. The invoice id is
     * present in invoiceId2ItemMap because runQueryInvoice adds it for every invoice it counts.
     */
    private void beginMatch(Long invoiceId, Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, Set<Object> matchedMinusItemId, boolean isQueryWideTable) {
        Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.get(invoiceId);

        for (MinusBillItemDTO matchBillItem : minusBillItems) {
            if (matchedMinusItemId.contains(matchBillItem.getMatchOrMergeItemId())) {
                continue;
            }
            List<String> matchItemId2InvoiceKeyList = matchItemId2InvoiceKeyMap.get(matchBillItem.getMatchOrMergeItemId());
            if (CollectionUtils.isEmpty(matchItemId2InvoiceKeyList)) {
                continue;
            }

            // Keeps only the candidate keys of this bill line that belong to the current invoice,
            // in the order the query returned them.
            List<QueryInvoiceDTO> queryInvoiceList = matchItemId2InvoiceKeyList.stream().map(idQueryInvoiceMap::get)
                    .filter(invoiceDto1 -> invoiceDto1 != null && invoiceId.equals(invoiceDto1.getInvoiceid())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(queryInvoiceList)) {
                continue;
            }

            for (QueryInvoiceDTO invoiceDto : queryInvoiceList) {
                // An invoice line is skipped when nothing of it remains, or when it already served
                // a row while one line may serve only one row. Because && binds tighter than ||,
                // the used-up test applies in both modes.
                if (!config.getBlueItemCanMatchMultiRow()
                        && matchInvoiceItems.contains(invoiceDto.getInvoiceid() + "●◆■" + invoiceDto.getItemid())
                        || BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >= 0) {
                    continue;
                }
                BigDecimal unMatchAmountOrNum;
                // The open need is measured in quantity unless getAmountStandard is true, then in
                // amount; absolute values are used because bill figures may be negative. Example:
                // amount -50 with 20 already matched leaves 30.
                if (!config.getAmountStandard()) {
                    unMatchAmountOrNum = matchBillItem.getNum().abs().subtract(matchBillItem.getMatchAmountOrNum());
                } else {
                    unMatchAmountOrNum = matchBillItem.getAmount().abs().subtract(matchBillItem.getMatchAmountOrNum());
                }

                BigDecimal matchAmountOrNum;
                BigDecimal remainAmountOrNum = invoiceDto.getRemainMatchAmountOrNum();
                // Takes the smaller of the invoice line's remainder and the open need. Remainder
                // 100 and need 30 give a match of 30 and a remainder of 70; remainder 20 and need
                // 30 give a match of 20 and a remainder of 0.
                if (remainAmountOrNum.compareTo(unMatchAmountOrNum) >= 0) {
                    remainAmountOrNum = remainAmountOrNum.subtract(unMatchAmountOrNum);
                    matchAmountOrNum = unMatchAmountOrNum;
                } else {
                    matchAmountOrNum = remainAmountOrNum;
                    remainAmountOrNum = BigDecimal.ZERO;
                }

                MatchInvoiceDTO matchInvoice = createMatchInvoiceDTO(matchBillItem, invoiceDto, matchAmountOrNum, isQueryWideTable);
                // A null result skips this invoice line without changing any remainder or total,
                // since all updates come after this check.
                if (matchInvoice == null) {
                    continue;
                }

                if (!config.getBlueItemCanMatchMultiRow()) {
                    matchInvoiceItems.add(matchInvoice.getInvoiceid() + "●◆■" + matchInvoice.getItemid());
                }
                // These updates act on the shared QueryInvoiceDTO, so any bill line considered
                // later sees the reduced remainder.
                invoiceDto.setCurrentMatchAmount(invoiceDto.getCurrentMatchAmount().add(matchInvoice.getItemAmount()));
                invoiceDto.setCurrentMatchTax(invoiceDto.getCurrentMatchTax().add(matchInvoice.getItemTax()));
                invoiceDto.setCurrentMatchNum(invoiceDto.getCurrentMatchNum().add(matchInvoice.getItemNum()));
                invoiceDto.setRemainMatchAmountOrNum(remainAmountOrNum);
                matchBillItem.setMatchAmountOrNum(matchBillItem.getMatchAmountOrNum().add(matchAmountOrNum));
                matchBillItem.setMatchTax(matchBillItem.getMatchTax().add(matchInvoice.getItemTax()));
                matchBillItem.getInvoiceList().add(matchInvoice);
                BigDecimal compareAmountOrNum = config.getAmountStandard() ? matchBillItem.getAmount() : matchBillItem.getNum();

                // Success needs the matched total to equal the absolute amount or quantity
                // exactly. Without multi-row matching a line stops after its first invoice even
                // when short, and is added to matchedMinusItemId without a success status so later
                // invoices skip it.
                if (compareAmountOrNum.abs().compareTo(matchBillItem.getMatchAmountOrNum()) == 0) {
                    matchBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
                    break;
                } else if (!config.getMatchMultiRow() && matchBillItem.getInvoiceList().size() == 1) {
                    matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
                    break;
                }
            }
        }
    }


    /**
     * Builds the line-level filter for one bill line. Field names get an items. prefix except on
     * the wide table, and the tax rate must match exactly.
     */
    private QFilter getItemQFilter(MinusBillItemDTO item, boolean isQueryWideTable) {
        QFilter qFilter = new QFilter(isQueryWideTable ? "taxrate" : "items.taxrate", QCP.equals, item.getTaxRate());
        boolean salesDiscount = (RedReasonEnum.SALES_DISCOUNTS.getTypeCode()).equals(minusBillDTO.getRedreason());
        // Single-row mode with a non-zero amount needs one invoice line able to take the whole
        // amount. For sales discount the remaining red amount must be positive and the configured
        // amount field at least the absolute amount; otherwise the remaining red amount itself
        // must be at least that, so amount -80 needs at least 80. Multi-row mode or a zero amount
        // only asks for a positive remainder.
        if (!config.getMatchMultiRow() && !MathUtils.isNullOrZero(item.getAmount())) {
            if (salesDiscount) {
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", QCP.large_than, BigDecimal.ZERO);
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(),
                        QCP.large_equals, item.getAmount().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", QCP.large_equals, item.getAmount().abs());
            }
        } else {
            qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", QCP.large_than, BigDecimal.ZERO);
            if (salesDiscount) {
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(),
                        QCP.large_than, BigDecimal.ZERO);
            }
        }

        // Quantity conditions apply only when matching by quantity: the whole absolute quantity in
        // single-row mode, any positive remaining quantity otherwise.
        if (!config.getAmountStandard()) {
            if (!config.getMatchMultiRow()) {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", QCP.large_equals, item.getNum().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", QCP.large_than, BigDecimal.ZERO);
            }
        }

        // Unless the type is none, a null or zero bill price requires price 0 on the invoice line,
        // and any other price requires the line price to lie in the inclusive range from
        // getUnitPriceAffect. A null range adds no price condition.
        if (!("none".equals(config.getUnitPriceAffectType()))) {
            if (MathUtils.isNullOrZero(item.getUnitprice())) {
                qFilter.and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), QCP.equals, BigDecimal.ZERO);
            } else {
                Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(item.getUnitprice());
                if (priceAffect != null) {
                    qFilter.and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), QCP.large_equals, priceAffect.getLeft())
                            .and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), QCP.less_equals, priceAffect.getRight());
                }
            }
        }

        // Extension fields become equality conditions only when the key appears in the configured
        // item field string and exists on the sim_vatinvoice line type. The three price keys are
        // skipped because price is handled above.
        EntryProp itemsProp = (EntryProp) EntityMetadataCache.getDataEntityType("sim_vatinvoice").getProperty("items");
        DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();
        JSONObject itemExtJson = item.getItemExtJson();
        Set<Entry<String, Object>> entries = itemExtJson.entrySet();
        for (Entry<String, Object> entry : entries) {
            if ("unitprice".equals(entry.getKey()) || "taxunitprice".equals(entry.getKey()) || "redprice".equals(entry.getKey())) {
                continue;
            }
            if (config.getItemField().contains(entry.getKey()) && itemsObjectType.getProperty(entry.getKey()) != null) {
                qFilter.and(isQueryWideTable ? entry.getKey() : "items." + entry.getKey(), QCP.equals, entry.getValue());
            }
        }

        return qFilter;
    }

    /**
     * Pages through the joined query, collecting up to singleQuerySize keys into querInvoiceIds.
     * Paging starts at 1 and stops when page reaches queryTimes, so queryTimes 4 reads at most
     * pages 1 to 3 and queryTimes 1 reads none. A further page is read only when this one held
     * pageSize rows. Errors are logged and end the paging.
     */
    private void queryData(QFilter filter, String order, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds, boolean isQueryWideTable) {
        if (page == queryTimes) {
            return;
        }
        ORM orm = ORM.create();
        try (DataSet ds = queryInvoice(orm, page, order, filter, isQueryWideTable)) {
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(collection)) {
                return;
            }

            boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
            for (DynamicObject obj : collection) {
                // A row is dropped when its line still has red amount and a unit price but no
                // remaining quantity, or when its invoice id is in getMatchInvoiceIds.
                if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount"))
                        && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))
                        || CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds()) && minusBillDTO.getMatchInvoiceIds().contains(obj.getLong("id"))) {
                    continue;
                }
                // The composite key tells lines of the same invoice apart; the DTO is created once
                // per key across all bill lines, which is what makes remainders shared.
                String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
                if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                    QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                    idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                }
                querInvoiceIds.add(invoiceKey);
                // An equality check suffices because keys are added one at a time; the cap applies
                // to this bill line's list.
                if (querInvoiceIds.size() == singleQuerySize) {
                    return;
                }
            }

            if (collection.size() == pageSize) {
                page++;
                queryData(filter, order, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            }
        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }

    /**
     * Pages invoice headers with the header filter alone, then reads the lines of that page's
     * invoices with the line filter. It uses the same page limit, row rule and singleQuerySize cap
     * as queryData, but removes invoices listed in getMatchInvoiceIds at header level instead of
     * per row.
     */
    private void queryDataHeadThenItem(QFilter itemFilter, QFilter invoicefilter, String orderBy, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds, boolean isQueryWideTable) {
        if (page == queryTimes) {
            return;
        }

        ORM orm = ORM.create();
        try (DataSet ds = queryInvoiceHead(orm, orderBy, page, invoicefilter, isQueryWideTable)) {
            DynamicObjectCollection invoiceHeadCollection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(invoiceHeadCollection)) {
                return;
            }

            Set<Object> invoiceIdSet = invoiceHeadCollection.stream().map(invoice -> invoice.get("id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds())) {
                invoiceIdSet.removeIf(minusBillDTO.getMatchInvoiceIds()::contains);
            }
            // An empty page after removal, like a page with no matching lines below, moves to the
            // next page whatever the header page size, so paging goes on until queryTimes or an
            // empty header page.
            if (CollectionUtils.isEmpty(invoiceIdSet)) {
                page++;
                queryDataHeadThenItem(itemFilter, invoicefilter, orderBy, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
                return;
            }
            try (DataSet itemDs = queryInvoiceDetail(orm, orderBy, invoiceIdSet, itemFilter, isQueryWideTable)) {
                DynamicObjectCollection itemCollection = ORMUtil.toDynamicObjectCollection(itemDs, "sim_vatinvoice");
                if (CollectionUtils.isEmpty(itemCollection)) {
                    page++;
                    queryDataHeadThenItem(itemFilter, invoicefilter, orderBy, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
                    return;
                }
                boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
                for (DynamicObject obj : itemCollection) {
                    // By De Morgan's law this keeps exactly the rows queryData keeps: a row is
                    // kept unless it has non-zero red amount and unit price with zero remaining
                    // quantity.
                    if (MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount")) || MathUtils.isNullOrZero(obj.getBigDecimal("unitprice"))
                            || !MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))) {
                        String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
                        if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                            QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                            idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                        }
                        querInvoiceIds.add(invoiceKey);

                        if (querInvoiceIds.size() == singleQuerySize) {
                            return;
                        }
                    }
                }
                // Here the next page depends on the header page being full, because pages count
                // invoice headers, not lines.
                if (invoiceHeadCollection.size() == pageSize) {
                    page++;
                    queryDataHeadThenItem(itemFilter, invoicefilter, orderBy, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
                }
            }
        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }


    //普票特殊类型
    public static final ImmutableSet<String> normalSpecialTypeSet
            = new ImmutableSet.Builder<String>().add("00", "").build();

    /**
     * Builds the header filter shared by every line query of the bill. When the head field string
     * contains buyername, the buyer name is always required and the tax number is added when
     * present; otherwise the tax number is used if present, else the name.
     */
    public QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO, boolean isQueryWideTable) {
        QFilter qFilter = new QFilter("salertaxno", QCP.equals, minusBillDTO.getSalerTaxNo());
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("buyername")) {
            if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
                qFilter.and("buyertaxno", QCP.equals, minusBillDTO.getBuyerTaxNo());
            }
            qFilter.and("buyername", QCP.equals, minusBillDTO.getBuyerName());
        } else {
            if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
                qFilter.and("buyertaxno", QCP.equals, minusBillDTO.getBuyerTaxNo());
            } else {
                qFilter.and("buyername", QCP.equals, minusBillDTO.getBuyerName());
            }
        }

        // The wide table gets no issuetype condition here and names the invoice id invoiceid; a
        // non-empty getLimitInvoiceIds restricts matching to those invoices.
        if (!isQueryWideTable) {
            qFilter.and("issuetype", QCP.equals, IssueType.BLUE_INVOICE.getTypeCode());
            if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
                qFilter.and("id", QCP.in, minusBillDTO.getLimitInvoiceIds());
            }
        } else {
            if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
                qFilter.and("invoiceid", QCP.in, minusBillDTO.getLimitInvoiceIds());
            }
        }

        // Without invoicetype in the head fields, the six normal and special types listed by
        // InvoiceType are allowed.
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("invoicetype")) {
            qFilter.and("invoicetype", QCP.in, getBlueInvoiceType(minusBillDTO, config));
        } else {
            qFilter.and("invoicetype", QCP.in, new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                    InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});
        }

        // The issue time window comes from getInvoceDate with the current time, lower bound
        // inclusive and upper exclusive. Only invoices with positive remainredamount, occupystatus
        // other than 1 and a specialtype in normalSpecialTypeSet pass; that set includes the empty
        // string, so blank special types are allowed.
        Pair<Date, Date> invoiceDates = getInvoceDate(new Date());
        qFilter.and("issuetime", QCP.large_equals, invoiceDates.getLeft()).and("issuetime", QCP.less_than, invoiceDates.getRight())
                .and("invoicestatus", QCP.in, InvoiceStatus.NormalStatusArray)
                .and("remainredamount", QCP.large_than, BigDecimal.ZERO)
                .and("occupystatus", QCP.not_equals, "1")
                .and("specialtype", QCP.in, normalSpecialTypeSet);

        // Each optional list is comma-separated, trimmed and stripped of blanks, and the token -1
        // stands for an empty value: "A, -1" becomes the set A and "". A list made only of blanks
        // adds no condition.
        if (StringUtils.isNotBlank(config.getMatchValueAddedTaxuses())) {
            Set<String> valueAddedTaxUses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchValueAddedTaxuses()));
            valueAddedTaxUses.remove("");
            if (valueAddedTaxUses.remove("-1")) {
                valueAddedTaxUses.add("");
            }
            if (CollectionUtils.isNotEmpty(valueAddedTaxUses)) {
                qFilter.and("valueaddedtaxuses", QCP.in, valueAddedTaxUses);
            }
        }

        if (StringUtils.isNotBlank(config.getMatchCreditingStatus())) {
            Set<String> creditingStatuses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchCreditingStatus()));
            creditingStatuses.remove("");
            if (creditingStatuses.remove("-1")) {
                creditingStatuses.add("");
            }
            if (CollectionUtils.isNotEmpty(creditingStatuses)) {
                qFilter.and("creditingstatus", QCP.in, creditingStatuses);
            }
        }

        if (StringUtils.isNotBlank(config.getMatchExciseTaxPurposes())) {
            Set<String> exciseTaxPurposeses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchExciseTaxPurposes()));
            exciseTaxPurposeses.remove("");
            if (exciseTaxPurposeses.remove("-1")) {
                exciseTaxPurposeses.add("");
            }
            if (CollectionUtils.isNotEmpty(exciseTaxPurposeses)) {
                qFilter.and("excisetaxpurposes", QCP.in, exciseTaxPurposeses);
            }
        }

        // invoicetype and buyername are removed from the JSON object the getter returns because
        // they were handled above. Each remaining key becomes an equality condition when it
        // appears in the head field string and exists on sim_vatinvoice.
        JSONObject headExtJson = minusBillDTO.getHeadExtJson();
        headExtJson.remove("invoicetype");
        headExtJson.remove("buyername");
        if (headExtJson.isEmpty()) {
            return qFilter;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        Set<Entry<String, Object>> entries = headExtJson.entrySet();
        for (Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            if (!config.getHeadField().contains(key)) {
                continue;
            }
            if (dataEntityType.getProperty(key) != null) {
                qFilter.and(key, QCP.equals, entry.getValue());
            }
        }
        return qFilter;
    }


    /**
     * Builds a new sim_match_bill from one original bill, copying header fields and each entry,
     * then overwriting amounts with the remaining valid values. Entries start at MATCH_FAIL, the
     * bill is audited with zero issued totals, and nothing is saved here.
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject originalBill, String matchBatch) {

        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originalBill, matchBill);
        matchBill.set("matchbatch", matchBatch);

        // Only the first number of a comma-joined billno is kept.
        String mergeBillNo = MinusBillMatchHelper.getMergeBillNoFirst(matchBill.getString("billno"));
        matchBill.set("billno", mergeBillNo);

        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            DynamicObject matchItem = matchItems.addNew();
            DynamicObjectUtil.copyDynamicObjectWithOutItems(item, matchItem);

            // The name handler is called on the source entry, whose goodsname is read afterwards
            // and copied.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            matchItem.set("goodsname", item.getString("goodsname"));
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            // The entry amount is net of tax: remaining valid amount minus remaining valid tax, so
            // 113 and 13 give 100. Tax and quantity are the remaining values as they stand.
            matchItem.set("amount", item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax")));

            matchItem.set("tax", item.getBigDecimal("remainvalidtax"));
            matchItem.set("num", item.getBigDecimal("remainvalidnum"));
        }
        matchBill.set("applyamount", originalBill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", originalBill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount", originalBill.getBigDecimal("totalamount"));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
        matchBill.set("matchrule", null);
        matchBill.set("remark", originalBill.getString("invoiceremark"));
        matchBill.set("pushdownstatus", "0");

        matchBill.set("matchtime", getMatchTime());
        matchBill.set("matchstatus", "");
        matchBill.set("matchtarget", "");
        matchBill.set("mainissuedamount", BigDecimal.ZERO);
        matchBill.set("mainissuedtax", BigDecimal.ZERO);
        return matchBill;
    }

    /**
     * Returns the current time with the milliseconds cleared, so a time ending in .789 seconds
     * becomes .000.
     */
    public static Date getMatchTime() {
        //毫秒置0
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns the text before the first comma, or the whole string when there is none, so "B1,B2"
     * gives "B1". A null billNo makes split throw and null is returned.
     */
    public static String getMergeBillNoFirst(String billNo) {
        try {
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }


    /**
     * Rebuilds matching input from a match bill for another round: header values and configured
     * head fields, plus one item per entry not yet MATCH_SUCCESS. Entry ids become
     * matchOrMergeItemId, which updateMatchBill later uses to find the entry again.
     */
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig matchConfig, DynamicObject matchBill) {
        MinusBillDTO minusBill = new MinusBillDTO();
        minusBill.setBillNo(matchBill.getString("billno"));
        minusBill.setBuyerTaxNo(matchBill.getString("buyertaxno"));
        minusBill.setBuyerName(matchBill.getString("buyername"));
        minusBill.setInvoiceType(matchBill.getString("invoicetype"));
        minusBill.setSalerTaxNo(matchBill.getString("salertaxno"));
        minusBill.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        minusBill.setMergebillId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.getPkValue()));
        minusBill.setRedreason(matchBill.getString("redreason"));
        minusBill.setHeadExtJson(getExtJson(matchConfig.getHeadField(), matchBill));

        List<MinusBillItemDTO> items = new ArrayList<>();
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject matchItem : matchItems) {
            String itemMatchstatus = matchItem.getString("itemmatchstatus");

            DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal num = BigDecimal.ZERO;
            // The sub-entries hold invoice lines matched earlier; their amount, quantity and tax
            // totals are added to the entry's own values to form the item's figures.
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                amount = amount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
                num = num.add(oriInvoiceItem.getBigDecimal("oriitemnum"));
                tax = tax.add(oriInvoiceItem.getBigDecimal("oriitemtax"));
            }

            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(itemMatchstatus)) {
                continue;
            }

            MinusBillItemDTO item = new MinusBillItemDTO();
            item.setMatchOrMergeItemId(matchItem.getLong("id"));
            item.setTaxRate(matchItem.getString("taxrate"));
            item.setRowtype("2");
            item.setGoodsname(matchItem.getString("goodsname"));
            item.setGoodscode(matchItem.getString("goodscode"));
            item.setSpbm(matchItem.getString("spbm"));
            item.setUnitprice(matchItem.getBigDecimal("unitprice"));
            item.setAmount(matchItem.getBigDecimal("amount").add(amount));
            item.setTax(matchItem.getBigDecimal("tax").add(tax));
            item.setNum(matchItem.getBigDecimal("num").add(num));

            item.setItemExtJson(getExtJson(matchConfig.getItemField(), matchItem));

            items.add(item);
        }

        // When the match bill names an invoice by code and number and it is found, matching is
        // limited to that invoice through getLimitInvoiceIds.
        if (StringUtils.isNotBlank(matchBill.getString("blueinvoiceno"))) {
            DynamicObject blueInvoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", InvoiceQFilterUtil.getInvoiceByCodeAndNo(matchBill.getString("blueinvoicecode"), matchBill.getString("blueinvoiceno")).toArray());
            if (blueInvoice != null) {
                minusBill.setLimitInvoiceIds(Collections.singleton(blueInvoice.getLong("id")));
            }
        }

        minusBill.setItems(items);
        return minusBill;
    }

    /**
     * Copies the comma-listed fields present on the object into JSON, storing reference fields as
     * their primary key. A blank list gives an empty object, and an exception returns the fields
     * gathered so far.
     */
    public static JSONObject getExtJson(String headField, DynamicObject mergeBill) {
        JSONObject json = new JSONObject();
        try {
            if (StringUtils.isNotBlank(headField)) {
                String[] keys = headField.split(",");
                for (String key : keys) {
                    if (DynamicObjectUtil.checkDynamicObjectHasField(mergeBill, key)) {
                        Object val = mergeBill.get(key);
                        if (val instanceof DynamicObject) {
                            json.put(key, ((DynamicObject) val).getPkValue());
                        } else {
                            json.put(key, mergeBill.get(key));
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return json;
    }


    /**
     * Passes an empty extension list, so matched invoices are only counted and no extra fields are
     * read.
     */
    @Deprecated
    public void updateMatchBill(MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        updateMatchBill(new ArrayList<>(1), minusBill, matchBill, oriInvoiceIdSet);
    }

    /**
     * Writes one matching run back onto the match bill: entry statuses, new sub-entries, running
     * match totals and the overall status. Every matched invoice id is added to oriInvoiceIdSet
     * for the caller.
     */
    public void updateMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {

        matchBill.set("matchtype", "1");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<Object, DynamicObject> matchItemMap = matchItems.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v, (v1, v2) -> v1));

        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap<>(16);

        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();

        Set<Object> matchItemIdSet = minusBillItems.stream().map(MinusBillItemDTO::getMatchOrMergeItemId).collect(Collectors.toSet());
        // Statuses of entries not in this run, such as those already successful, still count
        // toward the overall status.
        Set<String> matchFlagSet = matchItems.stream().filter(matchItem -> !matchItemIdSet.contains(matchItem.get("id")))
                .map(matchItem -> matchItem.getString("itemmatchstatus")).collect(Collectors.toSet());

        for (MinusBillItemDTO minusBillItem : minusBillItems) {
            // Every item must map to an entry of this bill, which holds for items built by
            // createMinusBillByMatchBill from the same bill.
            DynamicObject matchItem = matchItemMap.get(minusBillItem.getMatchOrMergeItemId());
            DynamicObjectCollection oriInvoices = matchItem.getDynamicObjectCollection("subentryentity");
            // An unfinished line is MATCH_FAIL only when it has no new invoices and no earlier
            // sub-entries; anything matched now or before makes it MATCH_PART_SUCCESS. The check
            // runs before new sub-entries are added.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                if (minusBillItem.getInvoiceList().size() <= 0 && oriInvoices.size() <= 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                } else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                }
            }
            matchItem.set("itemmatchstatus", minusBillItem.getMatchStatus());
            matchFlagSet.add(minusBillItem.getMatchStatus());

            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                DynamicObject oriInvoice = createOriInvoice(oriInvoices, matchInvoice, minusBillItem);
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());

                // Lines with a null or zero invoice id get a sub-entry but are not counted in
                // matchinvoicenum, because only setExtField fills oriInvoiceMap.
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0) {
                    setExtField(isvExtFieldList, oriInvoice, oriInvoiceMap);
                }

                // Invoice amount and tax are added negated, so the match totals carry the opposite
                // sign to the invoice figures.
                matchBill.set("matchamount", matchBill.getBigDecimal("matchamount").add(matchInvoice.getItemAmount().negate()));
                matchBill.set("matchtax", matchBill.getBigDecimal("matchtax").add(matchInvoice.getItemTax().negate()));
            }
        }

        matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount").add(matchBill.getBigDecimal("matchtax")));
        // Adds the number of distinct invoice ids recorded in this call to the earlier count.
        matchBill.set("matchinvoicenum", matchBill.getInt("matchinvoicenum") + oriInvoiceMap.size());
        // A single distinct status becomes the bill status; any mix, such as success with fail,
        // gives MATCH_PART_SUCCESS.
        if (matchFlagSet.size() == 1) {
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[0])[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }

        matchBill.set("matchrule", minusBill.getConfig().getId());
        matchBill.set("redreason", minusBill.getRedreason());
        matchBill.set("matchtime", getMatchTime());
        NegativeBillMatchHelper.changePushStatus(matchBill);
    }

    /**
     * 查询isv拓展字段
     */
    public List<String> getIsvExtFieldList() {
        // Keeps extension fields of sim_match_bill that exist on the sub-entry and also on the
        // invoice header or invoice line. Line fields get an items. prefix, and items.id is
        // appended once if any are present so setExtField can pick the right line.
        List<String> isvExtFieldList = MetadataUtil.getIsvEntityItems("sim_match_bill");
        if (CollectionUtils.isEmpty(isvExtFieldList)) {
            return new ArrayList<>(1);
        }
        DynamicObjectType matchItemObjectType = ((EntryProp) EntityMetadataCache.getDataEntityType("sim_match_bill").getProperty("sim_original_bill_item")).getDynamicCollectionItemPropertyType();
        DynamicObjectType oriInvoiceObjectType = ((SubEntryProp) matchItemObjectType.getProperty("subentryentity")).getDynamicCollectionItemPropertyType();

        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        DynamicObjectType itemObjectType = ((EntryProp) invoiceEntityType.getProperty("items")).getDynamicCollectionItemPropertyType();
        boolean hasItemField = false;


        List<String> newIsvExtFieldList = new ArrayList<>(isvExtFieldList.size());
        for (String extField : isvExtFieldList) {
            if (oriInvoiceObjectType.getProperty(extField) == null) {
                continue;
            }
            // A name found on both header and line is read from the header.
            if (invoiceEntityType.getProperty(extField) != null) {
                newIsvExtFieldList.add(extField);
                continue;
            }
            if (itemObjectType.getProperty(extField) != null) {
                hasItemField = true;
                newIsvExtFieldList.add("items".concat(".").concat(extField));
            }

        }
        if (hasItemField) {
            newIsvExtFieldList.add("items".concat(".").concat("id"));
        }

        return newIsvExtFieldList;
    }

    /**
     * Copies extension values from a matched invoice onto a sub-entry and records the invoice id
     * in oriInvoiceMap, which also acts as a per-call query cache. With an empty field list only
     * the id is recorded.
     */
    public void setExtField(List<String> isvExtFieldList, DynamicObject oriInvoice, Map<Object, DynamicObjectCollection> oriInvoiceMap) {
        Object invoiceId = oriInvoice.get("oriinvoiceid");
        if (CollectionUtils.isEmpty(isvExtFieldList)) {
            oriInvoiceMap.put(invoiceId, null);
            return;
        }

        String itemId = "items".concat(".").concat("id");
        boolean isContainItem = isvExtFieldList.contains(itemId);
        DynamicObjectCollection invoiceCollect = oriInvoiceMap.get(invoiceId);
        if (invoiceCollect == null) {
            // Queried at most once per invoice id within one oriInvoiceMap; a null result is
            // neither cached nor recorded.
            invoiceCollect = QueryServiceHelper.query("sim_vatinvoice", String.join(",", isvExtFieldList), new QFilter("id", QCP.equals, invoiceId).toArray());
            if (invoiceCollect == null) {
                return;
            }
        }

        oriInvoiceMap.put(invoiceId, invoiceCollect);

        DynamicObject item;
        // With line fields present the row whose items.id equals the sub-entry's oriitemid is
        // used, otherwise the first row.
        if (isContainItem) {
            item = invoiceCollect.stream().filter(k -> k.get(itemId).equals(oriInvoice.get("oriitemid"))).findFirst().orElse(null);
        } else {
            item = invoiceCollect.get(0);
        }
        if (item == null) {
            return;
        }
        for (String extField : isvExtFieldList) {
            if (extField.equals(itemId)) {
                continue;
            }
            // The items. prefix is stripped, so items.foo is written to field foo of the
            // sub-entry.
            oriInvoice.set(extField.replace("items".concat("."), ""), item.get(extField));
        }

    }


    /**
     * Appends a sub-entry for one matched invoice line; the tax rate comes from the bill line
     * rather than the invoice, and pushstatus starts at -1.
     */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices, MatchInvoiceDTO matchInvoice, MinusBillItemDTO minusBillItem) {
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
        oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
        oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
        oriInvoice.set("oriitemid", matchInvoice.getItemid());
        oriInvoice.set("oriitemseq", matchInvoice.getItemseq());

        oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
        oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
        oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
        oriInvoice.set("oriitemnum", matchInvoice.getItemNum());

        oriInvoice.set("oriitemunitprice", matchInvoice.getItemUnitprice());
        oriInvoice.set("oriitemtaxunitprice", matchInvoice.getItemTaxUnitprice());
        oriInvoice.set("oriitemgoodsname", matchInvoice.getGoodsName());
        oriInvoice.set("oriitemspecification", matchInvoice.getSpecification());
        oriInvoice.set("oriitemunit", matchInvoice.getUnit());
        oriInvoice.set("pushstatus", "-1");

        return oriInvoice;
    }


    /**
     * Loads the records of billFormId with the given ids, sets occupystatus, saves them and passes
     * them on to the wide table update. getInvoiceQFilterList excludes invoices whose occupystatus
     * is 1.
     */
    public void updateInvoiceOccupyStatus(Collection<Long> oriInvoiceIdSet, String occupyStatus, String billFormId) {
        if (oriInvoiceIdSet.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.in, oriInvoiceIdSet);
        DynamicObject[] invoiceOrRedConfirms = BusinessDataServiceHelper.load(billFormId, "occupystatus", qFilter.toArray());
        for (DynamicObject obj : invoiceOrRedConfirms) {
            obj.set("occupystatus", occupyStatus);
        }
        ImcSaveServiceHelper.save(invoiceOrRedConfirms);

        WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoiceOrRedConfirms).collect(Collectors.toList()));
    }

    /**
     * Saves relation records and the new match bills, and updates the request's original bills on
     * the objects it holds. handleRelationZero must run before relation objects are built, because
     * it fills the tDetailId that bean2DynamicObject copies.
     */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills,
                                     MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus) {

        Map<Long, String> billidNoMap = new HashMap<>(createMatchBills.size());
        Map<Long, String> billOperateBatchMap = new HashMap<>(createMatchBills.size());//操作批次号
        List<BillRelationDTO> relations = matchBillRequest.getRelations();

        for (DynamicObject matchBill : createMatchBills) {
            billidNoMap.put(matchBill.getLong("id"), matchBill.getString("billno"));
            billOperateBatchMap.put(matchBill.getLong("id"), matchBill.getString("matchbatch"));
        }

        handleRelationZero(createMatchBills,relations);


        Map<Long, Long> bill2MatchBill = new HashMap<>(relations.size());
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(billidNoMap.get(relation.gettBillId()));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
            // For a repeated source bill id the later relation wins here, while bill2MatchBillMap
            // below keeps the first.
            bill2MatchBill.put(relation.getsBillId(), relation.gettBillId());
        }
        ImcSaveServiceHelper.save(relationList);


        // Each original bill takes its match bill's status, gets confirmstate 2 and a
        // confirmamount from totalamount when hsbz is 1 or from invoiceamount otherwise, and has
        // its remaining valid values set to zero.
        matchBillRequest.getNoMatchOriginalBills().forEach(bill -> {
            bill.set("matchstatus", matchBillStatus.get(bill2MatchBill.get(bill.getLong("id"))));
            bill.set("confirmstate", "2");
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        });

        List<DynamicObject> bills = matchBillRequest.getNoMatchOriginalBills();
        Map<Long, Long> bill2MatchBillMap = relations.stream().collect(Collectors.toMap(BillRelationDTO::getsBillId, BillRelationDTO::gettBillId, (v1, v2) -> v1));
        //计算综合状态
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap<>(16);
        // Bills are grouped by match bill and take that bill's matchbatch as operatebatch; a bill
        // without a relation falls into the null key group.
        for (DynamicObject bill : bills) {
            Long matchBillId = bill2MatchBillMap.get(bill.getLong("id"));
            matchBill2BillsMap.computeIfAbsent(matchBillId, k -> new ArrayList<>()).add(bill);
            bill.set("operatebatch", billOperateBatchMap.get(matchBillId));
        }
        // Status is computed for each created match bill with its bills, or an empty array when it
        // has none, and the match bills are saved last.
        for (DynamicObject matchBill : createMatchBills) {
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, matchBill2BillsMap.getOrDefault(matchBill.getLong("id"), new ArrayList<>(1)).toArray(new DynamicObject[0]));
        }

        ImcSaveServiceHelper.save(createMatchBills);
    }

    /**
     * Points tDetailId of every relation flagged isPushZero at the first entry of its target match
     * bill. Bills without such relations or without entries are left alone, and any exception is
     * logged rather than thrown.
     */
    public void handleRelationZero(List<DynamicObject> createMatchBills, List<BillRelationDTO> relations) {
        try {
            Map<Long, List<BillRelationDTO>> pushZeroMap = relations.stream().filter(BillRelationDTO::isPushZero).collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
            if (pushZeroMap == null || pushZeroMap.size() == 0) {
                return;
            }

            for (DynamicObject matchBill : createMatchBills) {
                List<BillRelationDTO> billRelations = pushZeroMap.get(matchBill.getLong("id"));
                if (CollectionUtils.isEmpty(billRelations)) {
                    continue;
                }
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }

                long tDetailId = items.get(0).getLong("id");
                for (BillRelationDTO relation : billRelations) {
                    relation.settDetailId(tDetailId);
                }
            }
        } catch (Exception e) {
            logger.error("设置合并为0明细行关系失败", e);
        }
    }

    /**
     * Writes red confirmation data back to their match bills via NegativeBillMatchHelper, then
     * refreshes the comprehensive status of each match bill returned.
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirmList) {
        DynamicObject[] matchBillArr = new NegativeBillMatchHelper().writeInfoCode2MatchBill(redConfirmList);
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : matchBillArr) {
            billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
        }
    }


}
