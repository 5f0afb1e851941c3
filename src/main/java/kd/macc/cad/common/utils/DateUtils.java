/*
 * Formats dates and derives day, month and period boundaries with Calendar in the default time
 * zone; the day-end, last-second and month helpers all build on getDayStartTime, and elapsed
 * seconds come from TimeUtils.getMilliSecond.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类，按默认时区计算
 */
public class DateUtils {

    /**
     * 未传格式时使用的日期格式
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * 格式化日期，pattern 为空时按 yyyy-MM-dd，date 为空时返回空串
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A null or empty pattern falls back to yyyy-MM-dd; a new SimpleDateFormat per call avoids
        // sharing an instance of that non-thread-safe class.
        String usePattern = CadEmptyUtils.isEmpty(pattern) ? DEFAULT_PATTERN : pattern;
        return new SimpleDateFormat(usePattern).format(date);
    }

    /**
     * 当天零点
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天结束时间 23:59:59.999
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Midnight plus one day minus one millisecond gives 23:59:59.999 of the same day.
        calendar.setTime(getDayStartTime(date));
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * 日期所在天的零点加 days 天后的前一秒：days 为 1 时是当天 23:59:59，为 0 时是前一天 23:59:59
     */
    public static Date getLastSecond(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStartTime(date));
        // Example: days 2 on a date at 14:00 gives midnight two days later minus one second, which
        // is 23:59:59 of the next day.
        calendar.add(Calendar.DATE, days);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    /**
     * 前 days 天的最后一秒：days 为 1 时是前一天 23:59:59
     */
    public static Date getPreSeveralEndDay(Date date, int days) {
        // days is mapped to 1 - days: days 1 gives getLastSecond(date, 0), the previous day's
        // 23:59:59, and days 3 gives the last second three days back.
        return getLastSecond(date, 1 - days);
    }

    /**
     * 相对当前月偏移 months 个月的月初零点，负数为之前的月份
     */
    public static Date getMonthFirstDay(int months) {
        Calendar calendar = Calendar.getInstance();
        // The month is shifted before moving to day 1, and Calendar clamps a 31st onto a shorter
        // target month, so the shift cannot overshoot.
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getDayStartTime(calendar.getTime());
    }

    /**
     * 相对当前月偏移 months 个月的月末结束时间
     */
    public static Date getMonthEndDay(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        // getActualMaximum is read after the shift, so a shift onto February yields 28 or 29
        // depending on the year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayEndTime(calendar.getTime());
    }

    /**
     * 两个时间相差的秒数，任一为空时为 0
     */
    public static long getSecond(Date startDate, Date endDate) {
        // Integer division drops the remainder: 1999 ms gives 1 second.
        return TimeUtils.getMilliSecond(startDate, endDate) / 1000;
    }

    /**
     * 获取默认失效时间
     */
    public static Date getDeFaultExpDate() {
        return CadUtils.getDeFaultExpDate();
    }

    /**
     * 获取默认生效时间
     */
    public static Date getDefaultEffectDate() {
        return CadUtils.getDefaultEffectDate();
    }
}
