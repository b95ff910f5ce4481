/*
 * Static helpers that treat a null list the same as an empty one, and build dates set to local
 * midnight: getDate shifts today by a number of days, and getEndDate returns the fixed 2999-12-31
 * end date.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 组织模块通用工具类：集合判空、日期计算
 */
public class Utils {

    /** 历史记录的默认结束日期：2999-12-31 */
    private static final int END_YEAR = 2999;

    /**
     * 判断集合是否为空
     * 
     * @param list 集合
     * @return null或者没有元素时返回true
     */
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * 判断集合是否不为空
     * 
     * @param list 集合
     * @return 至少有一个元素时返回true
     */
    public static boolean isListNotEmpty(List<?> list) {
        return !isListEmpty(list);
    }

    /**
     * 获取相对今天偏移指定天数的日期（当天零点）
     * 
     * @param days 偏移天数，0为今天，负数为之前的日期
     * @return 日期，时分秒毫秒为0
     */
    public static Date getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // The time fields are zeroed before the day shift, so getDate(-1) is yesterday at
        // 00:00:00.000 in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (days != 0) {
            calendar.add(Calendar.DAY_OF_MONTH, days);
        }
        return calendar.getTime();
    }

    /**
     * 获取历史记录的默认结束日期（2999-12-31），表示一直有效
     * 
     * @return 结束日期
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the set date below is exactly midnight of
        // December 31.
        calendar.clear();
        calendar.set(END_YEAR, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
