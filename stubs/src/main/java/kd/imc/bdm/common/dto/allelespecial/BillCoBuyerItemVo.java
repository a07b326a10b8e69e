/*
 * Replacement for the sibling base-data module's co-buyer row of a bill or invoice (not available here). Each
 * field is named after the record field of the "cobuyers" row it stands for.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * A co-buyer of a real-estate sale.
 */
public class BillCoBuyerItemVo {

    private String cobuyer;
    private String cobuyercardtype;
    private String cobuyercardno;

    public void setCoBuyer(String coBuyer) {
        this.cobuyer = coBuyer;
    }

    public void setCardType(String cardType) {
        this.cobuyercardtype = cardType;
    }

    public void setCardNo(String cardNo) {
        this.cobuyercardno = cardNo;
    }
}
