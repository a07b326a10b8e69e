/*
 * Adds used-car fields to the vehicle base: status, auction and market parties, tax rate and
 * business type, all as strings.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电二手车发票同步数据
 */
public class UsedCarFullInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    private String invoicestatus;

    /**
     * Auction name and taxpayer id form one pair, and market name and taxpayer id form another,
     * each read through camel-case getters.
     */
    private String auctionname;

    private String auctiontaxpayerid;

    private String marketname;

    private String markettaxpayerid;

    /**
     * Tax rate kept as text.
     */
    private String taxrate;

    private String businesstype;

    /**
     * Getter names are camel case while the fields are lowercase, so the two spellings differ.
     */
    public String getInvoiceStatus() {
        return invoicestatus;
    }

    public String getAuctionName() {
        return auctionname;
    }

    public String getAuctionTaxpayerId() {
        return auctiontaxpayerid;
    }

    public String getMarketName() {
        return marketname;
    }

    public String getMarketTaxpayerId() {
        return markettaxpayerid;
    }

    public String getTaxRate() {
        return taxrate;
    }

    public String getBusinessType() {
        return businesstype;
    }
}
