/*
 * Builds a full e-invoice issue request from a bill.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 数电开票（乐企以外的数电通道）
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 由单据（发票、红字确认单）构建数电开票请求：购销方、原蓝票、金额、红冲原因、申请方、流水号、数电账号和明细行
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject bill) {
        // Field mapping from the bill onto AllEleIssueRequestDTO is done entirely by
        // DynamicObjectUtil.dynamicObject2Bean.
        return DynamicObjectUtil.dynamicObject2Bean(AllEleIssueRequestDTO.class, bill);
    }
}
