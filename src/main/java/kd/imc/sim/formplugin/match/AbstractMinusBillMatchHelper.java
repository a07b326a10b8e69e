/*
 * Matches the lines of a red (negative) bill against the amounts still open on earlier blue
 * invoices; subclasses drive the flow through match. setParam must run first: it stores the bill
 * and its config, resets originalInvoiceMap and reads tuning values, and every later method reads
 * that shared state. getBlueInvoiceType, getInvoceDate, getOrderBy and getUnitPriceAffect turn the
 * bill and config into search criteria. queryInvoice, or queryInvoiceHead followed by
 * queryInvoiceDetail, pages blue lines out of sim_vatinvoice or the wide invoice table.
 * createQueryInvoiceDTO turns each row into a candidate, and createMatchInvoiceDTO builds one
 * matched line, or returns null when tax or quantity falls outside tolerance.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds per-bill state in instance fields, so one instance serves one bill at a time; a second
 * setParam call overwrites the bill, config and invoice cache of the first.
 */
public abstract class AbstractMinusBillMatchHelper {
    private static final Log logger = LogFactory.getLog(AbstractMinusBillMatchHelper.class);
    /**
     * Rows per page in every paged query; setParam may enlarge it fivefold for the detail query
     * modes.
     */
    protected int pageSize = 100;
    /**
     * Tuning values, each with a default; setParam resets any configured value below 1 back to
     * that default.
     */
    protected int singleQuerySize = 50;
    /**
     * A value of 1 here or in wideQueryDetailType makes setParam multiply pageSize by 5.
     */
    protected int queryDetailType = 0;
    protected int wideQueryDetailType = 0;
    protected int queryTimes = 6;
    //是否记录详细日志，默认true，未配置参数时也记录详细日志
    protected boolean detailLog = true;
    protected Set<String> matchInvoiceItems;
    /**
     * True only when the configured openThreadMatch text contains the bill's seller tax number;
     * only then are corePoolSize and maxPoolSize read from config.
     */
    protected boolean openThreadMatch = false;
    /**
     * The default core size is the processor count, and the maximum is twice that, so 4 processors
     * give 4 and 8.
     */
    protected int corePoolSize = Runtime.getRuntime().availableProcessors();
    protected int maxPoolSize = corePoolSize << 1;
    protected kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig config;
    protected MinusBillDTO minusBillDTO;
    /**
     * Caches, per invoice code and number, whether the invoice's item sequence starts at 0, so
     * createMatchInvoiceDTO queries each invoice at most once per bill.
     */
    protected Map<String, Boolean> originalInvoiceMap;

    /**
     * Columns for the main invoice table; item columns are aliased to flat names so
     * createQueryInvoiceDTO reads rows from either table the same way.
     */
    private static final String queryFields = String.join(",", "id", "orderno", "salertaxno", "invoicecode",
            "invoiceno", "issuetime", "invoiceamount", "invoicetype"
            , "items.id as itemid", "items.seq as itemseq", "items.goodscode as goodscode", "items.goodsname as goodsname"
            , "items.rowtype as rowtype", "items.unitprice as unitprice", "items.taxunitprice as taxunitprice"
            , "items.redprice as redprice", "items.itemremainrednum as itemremainrednum", "items.num as num"
            , "items.itemremainredamount as itemremainredamount", "items.amount as amount"
            , "items.remaindiscountamount as remaindiscountamount", "items.itemremainredtax as itemremainredtax"
            , "items.taxrate as taxrate", "items.specification as specification", "items.spbm as spbm", "items.unit as unit");

    /**
     * Wide-table columns aliased to the same names as queryFields: invoiceid becomes id and the
     * row's own id becomes itemid.
     */
    private static final String wideQueryFields = String.join(",", "invoiceid as id", "orderno", "salertaxno", "invoicecode",
            "invoiceno", "issuetime", "invoiceamount", "invoicetype", "id as itemid", "itemseq", "goodscode", "goodsname"
            , "rowtype", "unitprice", "taxunitprice", "redprice", "itemremainrednum", "num", "itemremainredamount"
            , "amount", "remaindiscountamount", "itemremainredtax", "taxrate", "specification", "spbm", "unit");

    /**
     * Entry point each concrete matcher implements; it is expected to call setParam and check
     * before querying.
     */
    public abstract void match(MinusBillDTO billDTO);

    /**
     * Binds the bill and its config, then overlays optional JSON tuning values read from the
     * sim_minusbill/param setting. If that setting is empty, the defaults and any earlier values
     * stay.
     */
    protected void setParam(MinusBillDTO billDTO) {
        this.minusBillDTO = billDTO;
        this.originalInvoiceMap = new HashMap<>(10);
        this.config = minusBillDTO.getConfig();
        // The setting is a JSON object whose keys include pageSize, detailLog, singleQuerySize,
        // queryDetailType, wideQueryDetailType, queryTimes, openThreadMatch, corePoolSize and
        // maxPoolSize.
        String randomEq = ImcConfigUtil.getValue("sim_minusbill", "param");
        if (!StringUtils.isEmpty(randomEq)) {
            try {
                JSONObject obj = JSONObject.parseObject(randomEq);
                pageSize = BigDecimalUtil.transDecimal(obj.getString("pageSize")).intValue();
                // Once the setting exists, detail logging stays on only when detailLog is exactly
                // "1"; a missing key turns it off.
                detailLog = "1".equals(obj.getString("detailLog"));
                singleQuerySize = BigDecimalUtil.transDecimal(obj.getString("singleQuerySize")).intValue();
                queryDetailType = BigDecimalUtil.transDecimal(obj.getString("queryDetailType")).intValue();
                wideQueryDetailType = BigDecimalUtil.transDecimal(obj.getString("wideQueryDetailType")).intValue();
                queryTimes = BigDecimalUtil.transDecimal(obj.getString("queryTimes")).intValue();
                String openThreadMatchTaxNo = obj.getString("openThreadMatch");
                // This is a substring test on the configured text, so a list of several tax
                // numbers in one string enables threading for any of them.
                openThreadMatch = StringUtils.isNotBlank(openThreadMatchTaxNo) && openThreadMatchTaxNo.contains(billDTO.getSalerTaxNo());
                if (openThreadMatch) {
                    int locakCorePoolSize = BigDecimalUtil.transDecimal(obj.getString("corePoolSize")).intValue();
                    // A configured pool size of 0 keeps the processor-based default.
                    if (locakCorePoolSize != 0) {
                        corePoolSize = locakCorePoolSize;
                    }
                    int localMaxPoolSize = BigDecimalUtil.transDecimal(obj.getString("maxPoolSize")).intValue();
                    if (localMaxPoolSize != 0) {
                        maxPoolSize = localMaxPoolSize;
                    }
                }
                // Bounds are applied after all values are read, so a pageSize of 0 becomes 100 and
                // then 500 if a detail query type is 1.
                if (pageSize < 1) {
                    pageSize = 100;
                }
                // The detail query modes fetch headers first and then all their items, so larger
                // pages are used, for example 100 becomes 500.
                if (1 == queryDetailType || wideQueryDetailType == 1) {
                    pageSize *= 5;
                }
                if (singleQuerySize < 1) {
                    singleQuerySize = 50;
                }
                if (queryTimes < 1) {
                    queryTimes = 6;
                }
            } catch (Exception e) {
                logger.error("sim_minusbill param parse failed", e);
                if (pageSize < 1) {
                    pageSize = 100;
                }
                if (singleQuerySize < 1) {
                    singleQuerySize = 50;
                }
                if (queryTimes < 1) {
                    queryTimes = 6;
                }
            }
        }
    }

    /**
     * Rejects the bill with a MsgException before any query. Code 4001 means no seller tax number,
     * 4003 means both buyer tax number and buyer name are empty, 4004 means there are no items,
     * and 4010 means there is no config. The config is the field set by setParam, so setParam must
     * run first.
     */
    protected void check(MinusBillDTO minusBillDTO) {
        if (StringUtils.isEmpty(minusBillDTO.getSalerTaxNo())) {
            throw new MsgException("4001", ResManager.loadKDString("\u9500\u65b9\u7a0e\u53f7\u4e0d\u80fd\u4e3a\u7a7a", "MinusBillMatchHelper_2", "imc-sim-service", new Object[]{}));
        }
        if (StringUtils.isEmpty(minusBillDTO.getBuyerTaxNo()) && StringUtils.isEmpty(minusBillDTO.getBuyerName())) {
            throw new MsgException("4003", ResManager.loadKDString("\u8d2d\u65b9\u7a0e\u53f7\u4e0e\u8d2d\u65b9\u540d\u79f0\u4e0d\u80fd\u5168\u4e3a\u7a7a", "MinusBillMatchHelper_4", "imc-sim-service", new Object[]{}));
        }
        if (minusBillDTO.getItems() == null || minusBillDTO.getItems().isEmpty()) {
            throw new MsgException("4004", ResManager.loadKDString("\u660e\u7ec6\u884c\u4e0d\u80fd\u4e3a\u7a7a",
                    "MinusBillMatchHelper_5", "imc-sim-service", new Object[]{}));
        }
        if (config == null) {
            throw new MsgException("4010", ResManager.loadKDString("\u89c4\u5219\u914d\u7f6e\u4e3a\u7a7a", "MinusBillMatchHelper_0", "imc-sim-service", new Object[]{}));
        }
    }


    /**
     * Lists the blue invoice type codes that may be offset by a bill of the given type. Paper
     * types match only themselves. Electronic types also accept the paper type of the same kind.
     * ALL_E types accept the electronic and paper types only when getMatchSkp is true. Any other
     * type matches only itself.
     */
    protected String[] getBlueInvoiceType(MinusBillDTO minusBillDTO, MinusBillMatchConfig config) {
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
            } else {
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode()};
            }
        }
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
            } else {
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode()};
            }
        }
        return new String[]{minusBillDTO.getInvoiceType()};
    }

    /**
     * Builds the issue-time window from config offsets, ignoring their sign. In month mode with
     * start 3 and end 0, the first day of the bill's month M gives a left value at the first day
     * of M+1 and a right value at the first day of M-2. In day mode with start 30 and end 0, the
     * left value is the bill date plus one day and the right value is the bill date minus 29 days,
     * both truncated.
     */
    protected Pair<Date, Date> getInvoceDate(Date invoiceDate) {
        int start = Math.abs(config.getStart());
        int end = Math.abs(config.getEnd());
        if ("month".equals(config.getTimeType())) {
            Date firstDate = DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate));
            Date startDate = DateUtils.addMonth(firstDate, 1 - start);
            Date endDate = DateUtils.addMonth(firstDate, 1 - end);
            // The pair puts the end-derived date first and the start-derived date second.
            return Pair.of(endDate, startDate);
        } else {
            Date startDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - start));
            Date endDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - end));
            return Pair.of(endDate, startDate);
        }
    }


    /**
     * Maps the configured blue-invoice order to a sort clause. The time orders sort on the header
     * issuetime, and the amount orders sort on the item amount. An unknown value gives an empty
     * string, which the query methods replace with an id order.
     */
    protected String getOrderBy() {
        switch (config.getBlueOrder()) {
            case "timefar":
                return "issuetime ";
            case "timenear":
                return "issuetime desc ";
            case "amountsmall":
                return "items.amount";
            case "amountbig":
                return "items.amount desc";
            default:
                return "";
        }
    }

    /**
     * Returns the allowed unit-price range as (low, high), or null when no tolerance is set or the
     * type is "none". In percent mode with tolerance 5 and price 10, the rates are 0.95 and 1.05,
     * giving (9.50, 10.50). Any other type is an absolute offset, so 0.5 around 10 gives (9.5,
     * 10.5). The sign of the tolerance is ignored in both modes.
     */
    protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(BigDecimal unitPrice) {
        if (config.getUnitPriceAffect() == null) {
            return null;
        }
        // 单价匹配
        if ("none".equals(config.getUnitPriceAffectType())) {
            return null;
        }
        if ("percent".equals(config.getUnitPriceAffectType())) {
            BigDecimal hundred = new BigDecimal("100");
            // Dividing at scale 100 keeps the rate exact for practical tolerances before it
            // multiplies the price.
            BigDecimal maxRate = config.getUnitPriceAffect().abs().add(hundred).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            BigDecimal minRate = hundred.subtract(config.getUnitPriceAffect().abs()).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
        }
        return Pair.of(unitPrice.subtract(config.getUnitPriceAffect().abs()), unitPrice.add(config.getUnitPriceAffect().abs()));
    }

    /**
     * Reads one page of joined header-and-item rows. Page numbers start at 1, so page 3 with
     * pageSize 100 starts at row 200. The item id, or the wide row id, is always appended to the
     * sort so that rows with equal sort keys keep a fixed order from page to page.
     */
    protected DataSet queryInvoice(ORM orm, int page, String order, QFilter itemFilter, boolean isQueryWideTable) {
        int from = (page - 1) * pageSize;
        String table = "sim_vatinvoice";
        String fields = queryFields;
        String orderBy;
        if (isQueryWideTable) {
            if (StringUtils.isEmpty(order)) {
                orderBy = "id";
            } else {
                // Wide-table columns carry no items prefix, so the prefix is removed from the
                // order clause before id is appended.
                orderBy = order.replaceAll("items.", "") + ",id";
            }
            table = WideInvoiceSevice.WIDE_INVOICE;
            fields = wideQueryFields;
        } else {
            orderBy = StringUtils.isEmpty(order) ? "items.id" : order + ",items.id";
        }
        return orm.queryDataSet("MinusBill.sim_vatinvoice",
                table,
                fields, itemFilter.toArray(), orderBy, from, pageSize);
    }

    /**
     * Pages through invoice header ids only, to be paired with queryInvoiceDetail for each page.
     * Only issuetime orders are kept, because amount orders refer to item columns; anything else
     * falls back to id.
     */
    protected DataSet queryInvoiceHead(ORM orm, String orderBy, int page
            , QFilter filter, boolean isQueryWideTable) {
        if (StringUtils.isBlank(orderBy) || !orderBy.contains("issuetime")) {
            orderBy = "id";
        }
        // An always-true filter fills the second slot when the wide table is in use elsewhere;
        // otherwise that slot limits headers to blue issue type.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (isQueryWideTable) {
            qFilter = new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        }
        return orm.queryDataSet("MinusBill.sim_vatinvoice_head", "sim_vatinvoice",
                "id", new QFilter[]{filter, qFilter}, orderBy, (page - 1) * pageSize, pageSize);
    }

    /**
     * Fetches every item row, unpaged, for a set of header ids, limited to the bill's seller. On
     * the wide table it is also limited to the buyer tax number.
     */
    protected DataSet queryInvoiceDetail(ORM orm, String orderBy,
                                         Set<Object> invoiceIdSet, QFilter itemFilter, boolean isQueryWideTable) {
        QFilter idFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        String tableId = "sim_vatinvoice";
        String field = queryFields;
        if (isQueryWideTable) {
            tableId = WideInvoiceSevice.WIDE_INVOICE;
            field = wideQueryFields;
            idFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
            idFilter.and("invoiceid", "in", invoiceIdSet);
        } else {
            idFilter.and("id", "in", invoiceIdSet);
        }
        // Only amount orders are applied here, since time orders were already applied when the ids
        // were paged in queryInvoiceHead.
        if (StringUtils.isNotBlank(orderBy) && orderBy.contains("amount")) {
            return orm.queryDataSet("MinusBill.sim_vatinvoice_detail1",
                    tableId,
                    field, new QFilter[]{idFilter, itemFilter}, orderBy);
        } else {
            return orm.queryDataSet("MinusBill.sim_vatinvoice_detail2",
                    tableId,
                    field, new QFilter[]{idFilter, itemFilter});
        }
    }

    /**
     * Turns one row into a candidate holding what can still be offset on that blue line: amount,
     * tax, quantity and price. remainMatchAmountOrNum is set to the matching base, which is the
     * remaining amount, a configured discount field, or the remaining quantity.
     */
    protected QueryInvoiceDTO createQueryInvoiceDTO(DynamicObject obj, boolean salesDiscount) {
        QueryInvoiceDTO invoiceDto = new QueryInvoiceDTO();
        invoiceDto.setInvoiceid(obj.getLong("id"));
        invoiceDto.setOrderno(obj.getString("orderno"));
        invoiceDto.setInvoicecode(StringUtils.trimToEmpty(obj.getString("invoicecode")));
        invoiceDto.setInvoiceno(StringUtils.trimToEmpty(obj.getString("invoiceno")));
        invoiceDto.setIssueTime(obj.getDate("issuetime"));
        invoiceDto.setInvoiceAmount(obj.getBigDecimal("invoiceamount"));
        invoiceDto.setItemid(obj.getLong("itemid"));
        invoiceDto.setItemseq(obj.getLong("itemseq"));
        invoiceDto.setGoodscode(obj.getString("goodscode"));
        invoiceDto.setGoodsname(obj.getString("goodsname"));
        invoiceDto.setTaxrate(obj.getString("taxrate"));
        invoiceDto.setSpecification(obj.getString("specification"));
        invoiceDto.setUnit(obj.getString("unit"));
        invoiceDto.setSpbm(obj.getString("spbm"));
        invoiceDto.setItemCanRedAmount(obj.getBigDecimal("itemremainredamount"));
        invoiceDto.setItemCanRedTax(obj.getBigDecimal("itemremainredtax"));
        // A line whose stored remaining quantity is empty, but which has a price and an untouched
        // remaining amount, is treated as fully open. For example, num 10, remaining num 0, amount
        // 50 and remaining amount 50 give a quantity of 10.
        if (MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))
                && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice"))
                && obj.getBigDecimal("itemremainredamount").compareTo(obj.getBigDecimal("amount")) == 0) {
            invoiceDto.setItemCanRedNum(obj.getBigDecimal("num"));
        } else {
            invoiceDto.setItemCanRedNum(obj.getBigDecimal("itemremainrednum"));
        }
        if (!MathUtils.isNullOrZero(invoiceDto.getItemCanRedNum())) {
            // Price is set only when a quantity exists. A stored red price wins; otherwise the
            // line price is kept unless it no longer fits the remaining amount.
            BigDecimal canRedPrice = obj.getBigDecimal("redprice");
            if (!MathUtils.isNullOrZero(canRedPrice)) {
                invoiceDto.setUnitprice(canRedPrice);
            } else {
                invoiceDto.setUnitprice(obj.getBigDecimal("unitprice"));
                // Rows of type "2" always take the price derived from remaining amount over
                // remaining quantity.
                if ("2".equals(obj.getString("rowtype"))) {
                    invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                } else {
                    // After a partial offset the old price may no longer fit. For example,
                    // remaining num 4 at price 5 gives 20 against a remaining amount of 18, so the
                    // price is rederived from 18 and 4.
                    if (invoiceDto.getItemCanRedAmount().setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(obj.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) {
                        BigDecimal calcAmount = invoiceDto.getItemCanRedNum().multiply(obj.getBigDecimal("unitprice"));
                        if (BigDecimalUtil.compare(calcAmount, invoiceDto.getItemCanRedAmount(), InvoiceConstant.DIFF_01)) {
                            invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                        }
                    }
                }
            }
            // The tax-inclusive unit price is derived from remaining amount plus tax over
            // remaining quantity, not read from the row.
            invoiceDto.setTaxunitprice(PriceHelper.calcPriceOrNum(
                    invoiceDto.getItemCanRedAmount().add(invoiceDto.getItemCanRedTax()), invoiceDto.getItemCanRedNum(), true));
        }
        // The default matching base is the remaining amount; the discount and quantity rules below
        // may replace it.
        invoiceDto.setItemCanRedAmountOrNum(obj.getBigDecimal("itemremainredamount"));
        if (salesDiscount) {
            // 销售折让：原蓝票明细存在剩余折扣金额且不大于剩余可冲金额时，按配置的金额字段匹配
            if (!MathUtils.isNullOrZero(obj.getBigDecimal("remaindiscountamount"))
                    && obj.getBigDecimal("remaindiscountamount").compareTo(obj.getBigDecimal("itemremainredamount")) <= 0) {
                // For a discount, the base becomes whichever column config names, read from the
                // same row.
                invoiceDto.setItemCanRedAmountOrNum(obj.getBigDecimal(config.getMatchAmountField()));
                //以折扣金额为基准时，使用折扣金额计算红冲明细的税额
                if ("remaindiscountamount".equals(config.getMatchAmountField())) {
                    BigDecimal calcTax = TaxCalcUtil.calTax(obj.getBigDecimal("remaindiscountamount"), BigDecimal.ZERO, obj.getString("taxrate"), false);
                    // 计算的税额不大于原蓝票明细剩余可冲税额,替换为计算的
                    if (calcTax.compareTo(obj.getBigDecimal("itemremainredtax")) <= 0) {
                        invoiceDto.setItemCanRedTax(calcTax);
                    }
                }

            }
            // Discount lines are matched on amount only, so quantity and both prices are cleared.
            // Under quantity matching the base then becomes this zero quantity.
            invoiceDto.setItemCanRedNum(BigDecimal.ZERO);
            invoiceDto.setUnitprice(BigDecimal.ZERO);
            invoiceDto.setTaxunitprice(BigDecimal.ZERO);
        }
        // 按数量匹配时，以可冲数量作为匹配基准
        if (!config.getAmountStandard()) {
            invoiceDto.setItemCanRedAmountOrNum(invoiceDto.getItemCanRedNum());
        }
        // Starts the running remainder at the full base for this line.
        invoiceDto.setRemainMatchAmountOrNum(invoiceDto.getItemCanRedAmountOrNum());
        return invoiceDto;
    }

    /**
     * 递归计算数量，因为会被规则精度所约束
     *
     * @param amounts        金额，为未计算数量的金额，可能是蓝票原始行金额，也可能是剩余可红冲金额
     * @param price          单价
     * @param scale          递归起始精度
     * @param maxPointLength 递归终止精度
     * @return 数量
     */
    protected BigDecimal recursionAmtsCut(BigDecimal amounts, BigDecimal price, int scale, int maxPointLength) {
        // At or past the final precision, the quotient is returned with trailing zeros stripped.
        if (maxPointLength <= scale) {
            return amounts.divide(price, maxPointLength, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        }
        // Each pass tries one more decimal place, beginning at the configured quantity limit.
        BigDecimal amts = amounts.divide(price, scale, BigDecimal.ROUND_HALF_UP);
        // A quotient that rounds to zero at this scale is given at full precision instead, so a
        // small amount is never returned as a zero quantity.
        if (amts.compareTo(BigDecimal.ZERO) == 0) {
            return amounts.divide(price, maxPointLength, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        }
        // If quantity times price misses the amount beyond DIFF_01, another digit is tried. For 12
        // at price 4, scale 2 gives 3.00 and 12.00 fits at once. For 10 at price 3, 3.33 gives
        // 9.99, and a miss moves on to 3.333.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(amts, price), amounts, InvoiceConstant.DIFF_01)) {
            return recursionAmtsCut(amounts, price, scale + 1, maxPointLength);
        }
        return amts;
    }

    /**
     * Builds one matched line for offsetting matchAmountOrNum, an amount or a quantity depending
     * on config, from this blue line. It returns null when the tax or quantity cannot fit the
     * tolerances, and then no line is produced.
     */
    protected MatchInvoiceDTO createMatchInvoiceDTO(MinusBillItemDTO matchBillItem, QueryInvoiceDTO invoiceDto, BigDecimal matchAmountOrNum, boolean isQueryWideTable) {
        MatchInvoiceDTO matchInvoice = new MatchInvoiceDTO();
        matchInvoice.setInvoiceid(invoiceDto.getInvoiceid());
        matchInvoice.setInvoicecode(invoiceDto.getInvoicecode());
        matchInvoice.setInvoiceno(invoiceDto.getInvoiceno());
        matchInvoice.setItemid(invoiceDto.getItemid());
        matchInvoice.setOrderno(invoiceDto.getOrderno());
        matchInvoice.setItemUnitprice(invoiceDto.getUnitprice());
        matchInvoice.setItemTaxUnitprice(invoiceDto.getTaxunitprice());
        matchInvoice.setGoodsName(invoiceDto.getGoodsname());
        matchInvoice.setSpecification(invoiceDto.getSpecification());
        matchInvoice.setUnit(invoiceDto.getUnit());
        matchInvoice.setSpbm(invoiceDto.getSpbm());
        //按金额匹配
        if (config.getAmountStandard()) {
            matchInvoice.setItemAmount(matchAmountOrNum);
        } else {
        	//按数量匹配且全部数量匹配，直接取剩余可冲金额
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                matchInvoice.setItemAmount(invoiceDto.getItemCanRedAmount());
            } else {
                // For a partial quantity, amount is quantity times price at 2 decimals, so 3 at
                // 3.335 gives 10.01.
                matchInvoice.setItemAmount(matchAmountOrNum.multiply(invoiceDto.getUnitprice()).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            matchInvoice.setItemNum(matchAmountOrNum);
        }

        // The tax rate is parsed from text, so a rate of 0.13 on 100.00 gives 13.00. The result is
        // capped at the tax still left on the blue line after earlier matches in this run.
        BigDecimal calcTax = matchInvoice.getItemAmount().multiply(BigDecimalUtil.transDecimal(invoiceDto.getTaxrate())).setScale(2, BigDecimal.ROUND_HALF_UP);
        // 计算的税额，若大于剩余可冲税额，则用剩余可冲
        BigDecimal remainMatchTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());
        matchInvoice.setItemTax(calcTax.compareTo(remainMatchTax) > 0 ? remainMatchTax : calcTax);


        if (config.getAmountStandard()) {
            // Under amount matching, tax may snap to the remaining tax and quantity is derived. A
            // line whose derived quantity times price misses its amount beyond DIFF_01 is rejected
            // and logged.
            setItemTaxAndNumByAmountStandard(matchInvoice, invoiceDto, calcTax);
            if (!MathUtils.isNullOrZero(matchInvoice.getItemNum())
                    && BigDecimalUtil.compare(BigDecimalUtil.multiply(matchInvoice.getItemNum(), matchInvoice.getItemUnitprice()),
                    matchInvoice.getItemAmount(), InvoiceConstant.DIFF_01)) {
                logger.info(String.format("\u8bbe\u7f6e\u7684\u5355\u4ef7\uff0c\u6570\u91cf\u4e0e\u91d1\u989d\u7684\u5dee\u8d85\u8fc70.01\uff0c\u5339\u914d\u5355\u660e\u7ec6[%s]\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                        , SerializationUtils.toJsonString(matchBillItem)
                        , SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchInvoice)));
                return null;
            }
        } else {
            // 按数量匹配且数量全部匹配完，直接取剩余可冲税额
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                // When the whole remaining quantity is taken, the whole remaining tax goes with
                // it, so no rounding tail is left on the blue line.
                matchInvoice.setItemTax(invoiceDto.getItemCanRedTax());
            }
        }
        // A negative tax, which can come from a remaining tax below what was already matched, is
        // clamped to zero.
        if (matchInvoice.getItemTax().compareTo(BigDecimal.ZERO) < 0) {
            matchInvoice.setItemTax(BigDecimal.ZERO);
        }
        // Under amount matching, rejects the line when its tax cannot close or stay within the
        // bill line's tax.
        if (config.getAmountStandard()
                && checkCurrentMatchTaxOutOfInvoiceRemainTax(matchBillItem, invoiceDto, matchInvoice)) {
            return null;
        }
        // 校验多行累计匹配后的税额尾差，必要时重算数量
        if (!checkCurrentMatchInRange(invoiceDto, matchInvoice)) {
            return null;
        }
        String invoiceCode = invoiceDto.getInvoicecode();
        String invoiceNo = invoiceDto.getInvoiceno();
        // The cache key is code and number joined by a fixed separator, so different code and
        // number pairs do not collide.
        Boolean startZero = originalInvoiceMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
        // On a cache miss, an item with sequence 0 is looked up on the same seller's invoice, on
        // the wide table by the joined code and number.
        if (startZero == null) {
            QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
            if (isQueryWideTable) {
                qFilter.and("longnumber", "=", invoiceCode + invoiceNo);
                qFilter.and("itemseq", "=", 0);
                startZero = QueryServiceHelper.exists(WideInvoiceSevice.WIDE_INVOICE, qFilter.toArray());
            } else {
                qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
                qFilter.and("items.seq", "=", 0);
                startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
            }
            originalInvoiceMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, startZero);
        }
        // 原蓝票明细序号从0开始时，序号加1
        matchInvoice.setItemseq(invoiceDto.getItemseq());
        // Invoices stored with 0-based item sequences are shifted by one, so sequence 0 is
        // reported as 1.
        if (startZero) {
            matchInvoice.setItemseq(invoiceDto.getItemseq() + 1L);
        }
        return matchInvoice;
    }

    /**
     * 金额匹配的情况下，对明细的税额与数量重新计算
     *
     * @param matchInvoice matchInvoice
     * @param invoiceDto   invoiceDto
     * @param calcTax      calcTax
     */
    private void setItemTaxAndNumByAmountStandard(MatchInvoiceDTO matchInvoice, QueryInvoiceDTO invoiceDto, BigDecimal calcTax) {
        // 设置的税额与可使用的剩余税额差 小于等于 0.06,将剩余可冲税额带入，防止因精度问题差异
        BigDecimal remainMatchTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());
        // For example, a remaining tax of 13.04 and a computed tax of 13.00 differ by 0.04, so
        // 13.04 is used.
        if (calcTax.subtract(remainMatchTax).setScale(2, BigDecimal.ROUND_HALF_UP).abs().compareTo(InvoiceConstant.DIFFF_06) <= 0) {
            matchInvoice.setItemTax(remainMatchTax);
        }
        // 存在明细行单价，再去计算数量
        if (MathUtils.isNullOrZero(matchInvoice.getItemUnitprice())) {
            // Without a unit price, no quantity is derived and it stays unset.
            return;
        }
        // 可匹配的金额
        BigDecimal remainMatchAmount = invoiceDto.getItemCanRedAmountOrNum().subtract(invoiceDto.getCurrentMatchAmount());
        // 蓝票行可匹配的数量
        BigDecimal remainMatchNum = invoiceDto.getItemCanRedNum().subtract(invoiceDto.getCurrentMatchNum());
        // 计算的匹配金额与当前蓝票行剩余可冲金额一样，直接带入数量
        if (matchInvoice.getItemAmount().compareTo(remainMatchAmount) == 0) {
            // Taking all the remaining amount takes all the remaining quantity, so no quantity
            // tail is left behind.
            matchInvoice.setItemNum(remainMatchNum);
        } else {
            // Otherwise quantity is amount over price, refined by recursionAmtsCut from the
            // configured scale, and capped at the remaining quantity.
            BigDecimal num = recursionAmtsCut(matchInvoice.getItemAmount(), matchInvoice.getItemUnitprice()
                    , config.getQuantityLimit(), UnitPriceHelper.getMaxPointLength(matchInvoice.getItemAmount(), matchInvoice.getItemUnitprice()));
            if (num.abs().compareTo(remainMatchNum) > 0) {
                matchInvoice.setItemNum(remainMatchNum);
            } else {
                matchInvoice.setItemNum(num);
            }
        }
    }

    /**
     * Returns true to reject. When this blue line completes the bill line, its tax must equal the
     * tax the bill line still needs. For example, bill amount -100 with 60 matched, plus this
     * line's 40, completes it. Otherwise it rejects when the bill line's tax would be fully used
     * while amount is still open.
     */
    private boolean checkCurrentMatchTaxOutOfInvoiceRemainTax(MinusBillItemDTO matchBillItem, QueryInvoiceDTO invoiceDto, MatchInvoiceDTO matchInvoice) {

        BigDecimal compareAmountOrNum;
        BigDecimal matchAmountOrNum;
        if (config.getAmountStandard()) {
            compareAmountOrNum = matchBillItem.getAmount();
            matchAmountOrNum = matchBillItem.getMatchAmountOrNum().abs().add(matchInvoice.getItemAmount());
        } else {
            compareAmountOrNum = matchBillItem.getNum();
            matchAmountOrNum = matchBillItem.getMatchAmountOrNum().abs().add(matchInvoice.getItemNum());
        }
        boolean isItemMatchSuccess = compareAmountOrNum.abs().compareTo(matchAmountOrNum) == 0;
        if (isItemMatchSuccess) {
            // The tax still needed is the absolute sum of the bill line's tax and its matched tax
            // so far.
            BigDecimal remainTax = matchBillItem.getTax().add(matchBillItem.getMatchTax()).abs();
            BigDecimal invoiceRemainTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());
            // The blue line cannot supply more tax than it has left after this run's earlier
            // matches.
            if (remainTax.compareTo(invoiceRemainTax) > 0) {
                if (detailLog) {
                    logger.info(String.format("\u8ba1\u7b97\u51fa\u7684\u7a0e\u989d\u5927\u4e8e\u539f\u84dd\u7968\u5bf9\u5e94\u884c\u5269\u4f59\u53ef\u4f7f\u7528\u7684\u7a0e\u989d\uff0c\u5339\u914d\u5355\u660e\u7ec6[%s]\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                            , SerializationUtils.toJsonString(matchBillItem)
                            , SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchInvoice)));
                }
                return true;
            }
            // The closing tax must also agree with tax computed from this line's amount at 6
            // decimals, within DIFFF_06.
            BigDecimal calcTax = TaxCalcUtil.calTax(matchInvoice.getItemAmount(), BigDecimal.ZERO, invoiceDto.getTaxrate(), false, 6);
            boolean isMoreThan006 = BigDecimalUtil.compare(calcTax, remainTax, InvoiceConstant.DIFFF_06);
            if (isMoreThan006) {
                if (detailLog) {
                    logger.info(String.format("\u8bbe\u7f6e\u7684\u7a0e\u989d\u4e0e\u8ba1\u7b97\u7684\u7a0e\u989d\u7684\u5c3e\u5dee\u8d85\u8fc70.06\uff0c\u5339\u914d\u5355\u660e\u7ec6[%s]\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                            , SerializationUtils.toJsonString(matchBillItem)
                            , SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchInvoice)));
                }
                return true;
            }
            // Accepting here forces the tax to exactly what the bill line still needs, so its
            // total tax closes without a tail.
            matchInvoice.setItemTax(remainTax);
            return false;
        } else {
            BigDecimal matchTax = matchBillItem.getMatchTax().abs().add(matchInvoice.getItemTax());
            // Tax that has already reached the bill line's tax, while amount is still unmatched,
            // would leave later lines with nothing to carry tax.
            boolean isBillTaxLess = matchBillItem.getTax().abs().compareTo(matchTax) <= 0;
            if (isBillTaxLess) {
                logger.info(String.format("\u8be5\u884c\u5339\u914d\u5355\u660e\u7ec6\u7a0e\u989d\u5b8c\u5168\u5339\u914d\uff0c\u4f46\u662f\u91d1\u989d\u672a\u5339\u914d\u5b8c\uff0c\u5339\u914d\u5355\u660e\u7ec6[%s]\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                        , SerializationUtils.toJsonString(matchBillItem)
                        , SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchInvoice)));
                return true;
            }
            return false;
        }
    }

    /**
     * Checks a blue line matched more than once in this run. The total tax must stay within
     * DIFFF_06 of tax computed from the total amount. Under amount matching, the total quantity
     * must also stay consistent with price, so this line's quantity may be rewritten.
     */
    private boolean checkCurrentMatchInRange(QueryInvoiceDTO invoiceDto, MatchInvoiceDTO matchDto) {
        // 该蓝票行尚未被匹配过，无需校验累计尾差
        if (invoiceDto.getCurrentMatchAmount().compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        // For example, 20 already matched plus 15 now gives a total amount of 35, on which the tax
        // is recomputed.
        BigDecimal afterMatchAmount = invoiceDto.getCurrentMatchAmount().add(matchDto.getItemAmount());
        BigDecimal calcTax = TaxCalcUtil.calTax(afterMatchAmount, BigDecimal.ZERO, invoiceDto.getTaxrate(), false, 6);
        boolean isMoreThan006 = BigDecimalUtil.compare(calcTax, invoiceDto.getCurrentMatchTax().add(matchDto.getItemTax()), InvoiceConstant.DIFFF_06);
        if (isMoreThan006) {
            if (detailLog) {
                logger.info(String.format("\u539f\u84dd\u7968\u88ab\u591a\u884c\u5339\u914d\u540e\u7d2f\u52a0\u7a0e\u989d\u8d85\u8fc70.06\u5c3e\u5dee\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                        , SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchDto)));
            }
            return false;
        }
        // Discount lines carry no quantity, so the quantity check is skipped for them.
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
        //金额匹配替换数量，销售折让不校验
        if (!salesDiscount && config.getAmountStandard()) {
            BigDecimal afterMatchNum = invoiceDto.getCurrentMatchNum().add(matchDto.getItemNum());
            if (!MathUtils.isNullOrZero(afterMatchNum) && !MathUtils.isNullOrZero(invoiceDto.getUnitprice())) {
                // Continuing the example at price 10, matched quantities of 2 and 1.49 give 34.9
                // against 35. If that misses beyond DIFF_01, the total is recomputed as 3.5.
                if (BigDecimalUtil.compare(afterMatchNum.multiply(invoiceDto.getUnitprice()), afterMatchAmount, InvoiceConstant.DIFF_01)) {
                    BigDecimal num = recursionAmtsCut(afterMatchAmount, invoiceDto.getUnitprice()
                            , config.getQuantityLimit(), UnitPriceHelper.getMaxPointLength(afterMatchAmount, invoiceDto.getUnitprice()));
                    // 重算的数量超过蓝票行可冲数量，不匹配该行
                    if (num.abs().compareTo(invoiceDto.getItemCanRedNum()) > 0) {
                        // A recomputed total above the line's quantity left to offset cannot be
                        // issued, so the match is dropped.
                        if (detailLog) {
                            logger.info(String.format("\u539f\u84dd\u7968\u88ab\u591a\u884c\u5339\u914d\u540e\u6570\u91cf\u8ba1\u7b97\u8d85\u8fc70.01\u5c3e\u5dee\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                                    , SerializationUtils.toJsonString(invoiceDto),
                                    SerializationUtils.toJsonString(matchDto)));
                        }
                        return false;
                    }
                    if (detailLog) {
                        logger.info(String.format("\u91cd\u65b0\u8ba1\u7b97\u540e\u7684\u6570\u91cf\u4e3a[%s]\uff0c\u539f\u84dd\u7968\u660e\u7ec6[%s]\uff0c\u6784\u5efa\u7684\u5339\u914d\u53d1\u7968\u660e\u7ec6[%s]"
                                , num.subtract(invoiceDto.getCurrentMatchNum())
                                , SerializationUtils.toJsonString(invoiceDto)
                                , SerializationUtils.toJsonString(matchDto)));
                    }
                    // Only the part beyond what was already matched is kept, so a total of 3.5
                    // with 2 matched leaves 1.5 on this line.
                    matchDto.setItemNum(num.subtract(invoiceDto.getCurrentMatchNum()));
                }
                return true;
            }
            return true;
        }
        return true;
    }
}
