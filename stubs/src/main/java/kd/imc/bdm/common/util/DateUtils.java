/*
 * Replacement for the sibling base-data module's date helper (not available here).
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Date arithmetic and formatting.
 */
public class DateUtils {

    /**
     * The start (00:00:00.000) of the date's day.
     */
    public static Date trunc(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * The first day of the date's month, keeping the time of day.
     */
    public static Date getFirstDateOfMonth(Date date) {
        return org.apache.commons.lang3.time.DateUtils.setDays(date, 1);
    }

    public static Date addMonth(Date date, int months) {
        return org.apache.commons.lang3.time.DateUtils.addMonths(date, months);
    }

    public static Date addDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    /**
     * The date in the pattern, "" for no date.
     */
    public static String format(Date date, String pattern) {
        return date == null ? "" : DateFormatUtils.format(date, pattern);
    }

    /** The date as yyyy-MM-dd, "" for no date. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /**
     * The text read strictly in the pattern; null for a blank text, IllegalArgumentException for a text that does
     * not fit the pattern.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(text + " is no date of the form " + pattern, e);
        }
    }
}
