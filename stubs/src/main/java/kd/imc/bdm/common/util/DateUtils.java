/*
 * Replacement for the sibling base-data module's date helper (not available here).
 */
package kd.imc.bdm.common.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

import kd.bos.dataentity.entity.DynamicObject;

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
     * The text as a yyyy-MM-dd date; null for a blank text, an exception for one that is no such date.
     */
    public static Date stringToDate(String text) {
        return stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * The text as a date in the pattern; null for a blank text, an exception for one that does not fit.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        format.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        if (date == null || position.getIndex() != text.trim().length()) {
            throw new IllegalArgumentException("not a date of " + pattern + ": " + text);
        }
        return date;
    }

    /**
     * The date as yyyy-MM-dd, "" for no date.
     */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /**
     * The date in the pattern, "" for no date.
     */
    public static String format(Date date, String pattern) {
        return date == null ? "" : DateFormatUtils.format(date, pattern);
    }

    public static Date addHour(Date date, int hours) {
        return org.apache.commons.lang3.time.DateUtils.addHours(date, hours);
    }

    /**
     * A date from text in one of the usual forms (yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyyMMddHHmmss, yyyyMMdd); null
     * for blank or other text.
     */
    public static Date handleDate(String text) {
        return DynamicObject.toDate(text);
    }
}
