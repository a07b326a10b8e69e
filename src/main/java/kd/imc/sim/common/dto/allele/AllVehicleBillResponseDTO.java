/*
 * Shared base for vehicle and used-car invoice sync data. Its fields have no accessors here, so
 * subclasses cannot read them directly.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电机动车、二手车发票同步数据的公共部分，字段与 sim_vatinvoice_vehicles 的字段同名
 */
public class AllVehicleBillResponseDTO {

    private String invoicecode;

    private String invoiceno;

    private String invoicetype;

    private String issuetime;

    private String buyername;

    private String buyertaxno;

    private String salername;

    private String salertaxno;

    /**
     * Total as a string, with no parsing applied.
     */
    private String totalamount;
}
