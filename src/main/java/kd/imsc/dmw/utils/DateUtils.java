/*
 * Null-tolerant date helpers built on SimpleDateFormat, formatting and parsing with the yyyy-MM-dd
 * HH:mm:ss pattern by default.
 */
package kd.imsc.dmw.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * 两个时间相差的毫秒数，开始时间为空时为 0
     */
    public static long dataReduce(Date endDate, Date startDate) {
        // Either date missing gives 0. Otherwise the result is signed: 10:00:05 minus 10:00:00
        // gives 5000, and it is negative when the end comes before the start.
        if (endDate == null || startDate == null) {
            return 0L;
        }
        return endDate.getTime() - startDate.getTime();
    }

    /**
     * 按格式输出日期，日期为空时返回空串
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is made on every call, so no instance is shared between callers.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrTimeFormat(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * yyyy-MM-dd HH:mm:ss，parseDate(String) 可还原
     */
    public static String getDateString(Date date) {
        return format(date, DATE_TIME_FORMAT);
    }

    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, new SimpleDateFormat(DATE_TIME_FORMAT));
    }

    public static Date parseDate(String dateStr, SimpleDateFormat format) {
        try {
            return format.parse(dateStr);
        } catch (ParseException e) {
            // The checked parse error is rethrown unchecked, with the offending text kept in the
            // message.
            throw new IllegalArgumentException("Unparseable date: " + dateStr, e);
        }
    }
}
