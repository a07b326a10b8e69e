package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步开票结果查询：按开票通道查询异步开票记录（sim_async_issue_invoice）对应发票的开具结果并完成发票
 */
public interface IAsyncIssueHandler {

    /**
     * 处理同一通道的一批异步开票记录
     */
    void handlerInvoice(List<DynamicObject> asyncInvoices);
}
