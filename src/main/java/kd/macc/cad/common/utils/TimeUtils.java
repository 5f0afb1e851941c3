/*
 * Elapsed-time helpers; getSecond goes through DateUtils, which divides the millisecond difference
 * from getMilliSecond by 1000.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

/**
 * 耗时计算工具类
 */
public class TimeUtils {

    /**
     * 两个时间相差的秒数，任一为空时为 0
     */
    public static long getSecond(Date startDate, Date endDate) {
        return DateUtils.getSecond(startDate, endDate);
    }

    /**
     * 两个时间相差的毫秒数，任一为空时为 0
     */
    public static long getMilliSecond(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0L;
        }
        // The result is negative when endDate is before startDate.
        return endDate.getTime() - startDate.getTime();
    }

    /**
     * 获取默认失效时间
     */
    public static Date getDeFaultExpDate() {
        return CadUtils.getDeFaultExpDate();
    }
}
