/*
 * Part of the stand-in for the tax platform (a server not available here), shared by its direct-connect services
 * (LqptService) and its all-electronic gateway (AllEleServiceHelper): the red confirmations the platform keeps, in
 * the store entity "taxplatform_redconfirm", by the platform's names: uuid, hzfpxxqrdbh (number), hzqrxxztdm
 * (status: 01 needs no confirmation, 02 the seller entered it and the buyer is to confirm, 03 the buyer entered it
 * and the seller is to confirm, 04 both confirmed, 05 / 06 refused by the buyer / the seller), lrfsf (who entered
 * it: 0 seller, 1 buyer), xsfnsrsbh, xsfmc, gmfnsrsbh, gmfmc, lzfpdm, lzfphm, lzkprq, lzhjje, lzhjse, lzfppzdm,
 * lzfptdyslxdm, sfzzfpbz, hzcxje, hzcxse, chyydm, lrrq, qrrq, hzfphm, hzkprq, ykjhzfpbz, ddh (the applicant's order
 * number), lsh (the combined channel's batch) and the entry "mxlist" (xh, lzmxxh, sphfwssflhbbm, hwhyslwfwmc,
 * xmmc, ggxh, dw, fpspdj, fpspsl, je, se, sl1). An application is checked against the blue invoice the platform
 * holds (taxplatform_invoice: fphm, xsfnsrsbh, hjje). The other party's confirmations are seeded in the data
 * folder. A refusal is thrown as a KDBizException with the platform's error code.
 */
package kd.imc.bdm.lqpt.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * The platform's red confirmations.
 */
public class RedConfirmPlatform {

    public static final String ENTITY = "taxplatform_redconfirm";

    static final String NOT_FOUND = "2001";

    static final String REFUSED = "2002";

    private static final String[] LINE_FIELDS = {"originSeq", "lzmxxh", "goodsCode", "sphfwssflhbbm", "goodsName",
            "hwhyslwfwmc", "xmmc", "xmmc", "specification", "ggxh", "unit", "dw", "unitPrice", "fpspdj", "num", "fpspsl",
            "amount", "je", "tax", "se", "taxRate", "sl1"};

    /**
     * Keeps the confirmation the taxpayer applies for (lrfsf "0" as seller, "1" as buyer), from the request's
     * fields: the parties, the blue invoice, the red amounts and reason, the lines. It gets a uuid, a number and
     * the status that waits for the other party (01 when the buyer has no tax number).
     */
    public static DynamicObject apply(String taxNo, String lrfsf, JSONObject request) {
        String sellerTaxNo = request.getString("salerTaxNo");
        String buyerTaxNo = request.getString("buyerTaxNo");
        if (!taxNo.equals("0".equals(lrfsf) ? sellerTaxNo : buyerTaxNo)) {
            throw refused(String.format(ResManager.loadKDString("纳税人%s不是红字确认单的录入方", "RedConfirmPlatform_0",
                    "imc-bdm-lqpt"), taxNo));
        }
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter("fphm", "=", request.getString("originalInvoiceNo")).and("xsfnsrsbh", "=", sellerTaxNo).toArray());
        if (blueInvoice == null) {
            throw new KDBizException(new ErrorCode(NOT_FOUND, String.format(ResManager.loadKDString("蓝字发票%s不存在",
                    "RedConfirmPlatform_1", "imc-bdm-lqpt"), request.getString("originalInvoiceNo"))));
        }
        BigDecimal redAmount = request.getBigDecimal("invoiceAmount");
        if (redAmount == null || redAmount.signum() >= 0 || redAmount.abs().compareTo(blueInvoice.getBigDecimal("hjje")) > 0) {
            throw refused(String.format(ResManager.loadKDString("红冲金额%1$s须为负数且不超过蓝字发票金额%2$s",
                    "RedConfirmPlatform_2", "imc-bdm-lqpt"), redAmount, blueInvoice.getBigDecimal("hjje")));
        }
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = DataStore.get().nextId();
        confirm.set("id", id);
        confirm.set("uuid", java.util.UUID.nameUUIDFromBytes(String.valueOf(id).getBytes()).toString().replace("-", ""));
        confirm.set("hzfpxxqrdbh", DateUtils.format(new Date(), "yyyyMMdd") + String.format("%012d", id));
        confirm.set("hzqrxxztdm", buyerTaxNo == null || buyerTaxNo.isEmpty() ? "01" : "0".equals(lrfsf) ? "02" : "03");
        confirm.set("lrfsf", lrfsf);
        confirm.set("xsfnsrsbh", sellerTaxNo);
        confirm.set("xsfmc", request.getString("salerName"));
        confirm.set("gmfnsrsbh", buyerTaxNo);
        confirm.set("gmfmc", request.getString("buyerName"));
        confirm.set("lzfpdm", request.getString("originalInvoiceCode"));
        confirm.set("lzfphm", request.getString("originalInvoiceNo"));
        confirm.set("lzkprq", blueInvoice.getString("kprq"));
        confirm.set("lzhjje", blueInvoice.getBigDecimal("hjje"));
        confirm.set("lzhjse", blueInvoice.getBigDecimal("hjse"));
        confirm.set("lzfppzdm", blueInvoice.getString("fplx"));
        confirm.set("lzfptdyslxdm", request.getString("lzfpTdyslxDm"));
        confirm.set("sfzzfpbz", request.getString("sfzzfpbz"));
        confirm.set("hzcxje", redAmount);
        confirm.set("hzcxse", request.getBigDecimal("totalTax"));
        confirm.set("chyydm", request.getString("redReason"));
        confirm.set("lrrq", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        confirm.set("ddh", request.getString("orderNo"));
        JSONArray lines = request.getJSONArray("items");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject row = confirm.getDynamicObjectCollection("mxlist").addNew();
            row.set("xh", i + 1);
            for (int f = 0; f < LINE_FIELDS.length; f += 2) {
                row.set(LINE_FIELDS[f + 1], line.get(LINE_FIELDS[f]));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {confirm});
        return confirm;
    }

    /**
     * The taxpayer's answer to a confirmation that waits for it: "Y" confirms (04), any other refuses (05 for one
     * the seller entered, 06 for one the buyer entered).
     */
    public static DynamicObject confirm(String taxNo, String uuid, String confirmType) {
        DynamicObject confirm = find(taxNo, uuid);
        String status = confirm.getString("hzqrxxztdm");
        boolean waitsForTaxpayer = "02".equals(status) && taxNo.equals(confirm.getString("gmfnsrsbh"))
                || "03".equals(status) && taxNo.equals(confirm.getString("xsfnsrsbh"));
        if (!waitsForTaxpayer) {
            throw refused(String.format(ResManager.loadKDString("红字确认单%1$s状态为%2$s，不待纳税人%3$s确认",
                    "RedConfirmPlatform_3", "imc-bdm-lqpt"), confirm.getString("hzfpxxqrdbh"), status, taxNo));
        }
        confirm.set("hzqrxxztdm", "Y".equals(confirmType) ? "04" : "02".equals(status) ? "05" : "06");
        confirm.set("qrrq", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        SaveServiceHelper.save(new DynamicObject[] {confirm});
        return confirm;
    }

    /** The confirmation with the uuid of which the taxpayer is seller or buyer. */
    public static DynamicObject find(String taxNo, String uuid) {
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("uuid", "=", uuid)
                .and(new QFilter("xsfnsrsbh", "=", taxNo).or("gmfnsrsbh", "=", taxNo)).toArray());
        if (confirm == null) {
            throw new KDBizException(new ErrorCode(NOT_FOUND, String.format(ResManager.loadKDString("红字确认单%s不存在",
                    "RedConfirmPlatform_4", "imc-bdm-lqpt"), uuid)));
        }
        return confirm;
    }

    /** The confirmation the applicant sent under its order number (and the combined channel's batch), or null. */
    public static DynamicObject findByOrder(String taxNo, String orderNo, String batchNo) {
        QFilter filter = new QFilter("ddh", "=", orderNo).and(new QFilter("xsfnsrsbh", "=", taxNo).or("gmfnsrsbh", "=", taxNo));
        if (batchNo != null) {
            filter.and("lsh", "=", batchNo);
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, filter.toArray());
    }

    /** The taxpayer's confirmations as seller (yhjslx "0") or buyer, narrowed by the filters given, in entry order. */
    public static List<DynamicObject> list(String taxNo, String yhjslx, QFilter filter) {
        QFilter own = new QFilter("1".equals(yhjslx) ? "gmfnsrsbh" : "xsfnsrsbh", "=", taxNo).and(filter);
        return java.util.Arrays.stream(BusinessDataServiceHelper.load(ENTITY, null, own.toArray(), "lrrq"))
                .collect(Collectors.toList());
    }

    /** The confirmation in the platform's answer form: its fields, the lines under "hzqrxxmxList". */
    public static JSONObject toAnswer(DynamicObject confirm) {
        JSONObject answer = DataStore.toJson(confirm);
        answer.put("hzqrxxztDm", confirm.getString("hzqrxxztdm"));
        answer.put("chyyDm", confirm.getString("chyydm"));
        answer.put("lzfppzDm", confirm.getString("lzfppzdm"));
        answer.put("lzfpTdyslxDm", confirm.getString("lzfptdyslxdm"));
        answer.put("hzqrxxmxList", answer.remove("mxlist"));
        return answer;
    }

    private static KDBizException refused(String message) {
        return new KDBizException(new ErrorCode(REFUSED, message));
    }
}
