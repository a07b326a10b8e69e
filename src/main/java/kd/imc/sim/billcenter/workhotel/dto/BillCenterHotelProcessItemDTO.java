/*
 * Holds one bill-center line selected on the hotel workbench, with the bill and line ids and the
 * quantity, unit price, total and tax to invoice for it. All amounts are BigDecimal and no field
 * has a default, so an unset value stays null.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.math.BigDecimal;

/**
 * 酒店工作台选中的一行账单中心明细及本次开票的金额
 */
public class BillCenterHotelProcessItemDTO {

    /**
     * 账单中心单据id
     */
    private Long sid;

    /**
     * 账单中心明细id
     */
    private Long sdetailid;

    /**
     * 价税合计
     */
    private BigDecimal totalamount;

    /**
     * Tax part of totalamount; nothing in this class keeps the two consistent.
     */
    private BigDecimal tax;

    /**
     * 开票数量
     */
    private BigDecimal unpushnum;

    /**
     * 含税单价
     */
    private BigDecimal price;

    /**
     * Id of the bill-center bill this line belongs to; null if never set.
     */
    public Long getSid() {
        return sid;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public Long getSdetailid() {
        return sdetailid;
    }

    public void setSdetailid(Long sdetailid) {
        this.sdetailid = sdetailid;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /**
     * Quantity to invoice in this request, as the caller supplied it.
     */
    public BigDecimal getUnpushnum() {
        return unpushnum;
    }

    public void setUnpushnum(BigDecimal unpushnum) {
        this.unpushnum = unpushnum;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
