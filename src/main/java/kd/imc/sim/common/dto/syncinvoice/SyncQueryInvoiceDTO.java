package kd.imc.sim.common.dto.syncinvoice;

/**
 * 发票同步查询条件
 */
public class SyncQueryInvoiceDTO {
}
