/*
 * Replacement for the sibling base-data module's traveller row of a bill or invoice (not available here). Each
 * field is named after the record field of the "travelers" row it stands for.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * A passenger of a travel-expense invoice.
 */
public class BillTravlerInfoVo {

    private String traveler;
    private String travelercardtype;
    private String travelercardno;
    private String travelerdate;
    private String travelerstartplace;
    private String travelerendplace;
    private String travelertransporttype;
    private String travelerseatclass;
}
