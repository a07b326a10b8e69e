/*
 * Replacement for the sibling base-data module's extra element of a bill (not available here). Fields are named
 * after the bill's "extra" entry, as BillVo's after the bill.
 */
package kd.imc.bdm.common.dto;

import java.util.Date;

/**
 * An extra element of a bill: a name and a value of type 0 text, 1 number or 2 date.
 */
public class ExtraInfoItemVo {

    private String extraInfoName;

    private String extraInfoType;

    private String extraInfoValue;

    /** The value of a date element */
    private Date extraInfoTime;

    public String getExtraInfoName() {
        return extraInfoName;
    }

    public String getExtraInfoType() {
        return extraInfoType;
    }

    public String getExtraInfoValue() {
        return extraInfoValue;
    }

    public void setExtraInfoValue(String extraInfoValue) {
        this.extraInfoValue = extraInfoValue;
    }

    public Date getExtraDate() {
        return extraInfoTime;
    }

    public void setExtraDate(Date extraDate) {
        this.extraInfoTime = extraDate;
    }
}
