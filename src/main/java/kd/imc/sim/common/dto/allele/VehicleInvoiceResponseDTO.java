/*
 * Adds status and tax rate to the vehicle base, as strings with getters only.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电机动车发票同步数据
 */
public class VehicleInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    private String invoicestatus;

    private String taxrate;

    public String getInvoiceStatus() {
        return invoicestatus;
    }

    public String getTaxRate() {
        return taxrate;
    }
}
