/*
 * Replacement for the sibling base-data module's goods-platform client (not available here). Instead of the
 * goods platform it answers from a table kept in the store:
 *   entity "bdm_taxclass_rate", one record per allowed rate of a tax class code, fields
 *     taxclasscode  tax class code (the "goodscode" of invoice lines),
 *     taxrate       allowed rate as text, as the lines hold it (e.g. "0.13"),
 *     zzstsgl       special-management text for that rate, blank when none.
 */
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.GoodsInfo;
import kd.imc.bdm.common.model.GoodsInfoRuquest;

/**
 * Goods-platform services of the invoicing module.
 */
public class OpenInvoiceService {

    public static final String TAX_CLASS_RATE_ENTITY = "bdm_taxclass_rate";

    /**
     * Every allowed rate of the request's tax class code; empty when the code is unknown.
     */
    public List<GoodsInfo> queryTaxRate(GoodsInfoRuquest request) {
        List<GoodsInfo> goodsInfos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_CLASS_RATE_ENTITY, "taxrate,zzstsgl",
                new QFilter("taxclasscode", "=", request.getTaxClassCode()).toArray())) {
            GoodsInfo goodsInfo = new GoodsInfo();
            goodsInfo.setTaxRate(row.getString("taxrate"));
            goodsInfo.setZzstsgl(row.getString("zzstsgl"));
            goodsInfos.add(goodsInfo);
        }
        return goodsInfos;
    }
}
