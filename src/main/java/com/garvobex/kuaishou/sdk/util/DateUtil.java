/*
 * Converts pairs of epoch-millisecond timestamps into differences: either elapsed whole hours, or
 * the number of calendar days between them counted in the fixed GMT+8 zone.
 */
package com.garvobex.kuaishou.sdk.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {

    /**
     * 计算两个时间戳相差的小时数
     *
     * @param startTimestamp 开始时间的毫秒数
     * @param endTimestamp   结束时间的毫秒数
     */
    public static long calculateHoursBetweenTimes(long startTimestamp, long endTimestamp) {
        // toHours truncates toward zero, so 5,399,999 ms (about 1.5 h) gives 1, and a start later
        // than the end gives a negative count.
        return TimeUnit.MILLISECONDS.toHours(endTimestamp - startTimestamp);
    }


    /**
     * 计算结束时间和开始时间相差的天数
     */
    public static int calculateDaysEndTimeToStartTime(long startTimestamp, long endTimestamp) {
        Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        startTime.setTimeInMillis(startTimestamp);

        Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        endTime.setTimeInMillis(endTimestamp);
        //清空时、分、秒、毫秒属性
        eraseTimeOfDay(startTime);
        eraseTimeOfDay(endTime);
        long endTimeMillis = endTime.getTimeInMillis();
        long startTimeMillis = startTime.getTimeInMillis();
        // Both instants are now at midnight, and fixed-offset GMT+8 has no daylight saving, so the
        // division is exact: 23:00 one day and 01:00 the next give 1 day although only 2 hours
        // apart.
        return (int) ((endTimeMillis - startTimeMillis) / 1000 / 60 / 60 / 24);
    }


    /**
     * Mutates the given Calendar in place, moving it to midnight of the same date in its own zone.
     */
    private static void eraseTimeOfDay(Calendar time) {
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
    }
}
