/*
 * Turns a millisecond timestamp into a short Chinese label relative to the current date in the
 * default time zone. Today gives "今天" with a morning or afternoon marker and the time, yesterday
 * gives "昨天" with the time, and any other day gives month and day.
 */
package com.norlalin.mimobile.noti.utils;

import java.util.Calendar;

/**
 * 格式化时间戳
 * Format timeStamp
 */

public class CallTimeFormatter {
    public static String formatCallTime(long timeStamp) {
        //1.将时间戳转换成日期形式
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int year = calendar.get(Calendar.YEAR); //YEAR属性值为1
        int month = calendar.get(Calendar.MONTH) + 1;//当前月要加1
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        //2.获取现在的年月日
        Calendar nowCalendar = Calendar.getInstance();
        int nowYear = nowCalendar.get(Calendar.YEAR); //YEAR属性值为1
        int nowMonth = nowCalendar.get(Calendar.MONTH) + 1;//当前月要加1
        int nowDate = nowCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar handles the month and year rollover here: on 1 January, yesterday becomes 31
        // December of the prior year, which the YEAR and DAY_OF_YEAR test below then matches.
        nowCalendar.add(Calendar.DAY_OF_MONTH, -1); //昨天，可跨月跨年

        if (year == nowYear && month == nowMonth && date == nowDate) {
            // From hour 12 on it is afternoon, keeping the 24-hour value, e.g. "下午 12:30" and
            // "下午 15:05".
            if (hour >= 12) { //这里的12使用24制
                // Minutes below 10 get a leading zero, so 9:05 is not shown as 9:5; hours are
                // never padded, so the result reads "上午 9:05".
                if (minute < 10) {
                    return  "今天 下午 " + hour + ":0"+ minute;
                } else {
                    return  "今天 下午 " + hour + ":"+ minute;
                }
            } else {
                if (minute < 10) {
                    return "今天 上午 " + hour + ":0"+ minute;
                } else {
                    return "今天 上午 " + hour + ":"+ minute;
                }
            }
        } else if (year == nowCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) {
            if (minute < 10) {
            return "昨天 " + hour + ":0"+ minute;
            } else {
            return "昨天 " + hour + ":"+ minute;
            }
        } else {
            return month+"月"+date+"日";
        }
    }
}
