/*
 * Converts between date strings, Dates and epoch milliseconds, and turns a timestamp into a label
 * for how long ago it was. Parsing and formatting use SimpleDateFormat with the device's default
 * locale and time zone.
 */
package ax.cust.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
    /**
     * The distance is the absolute gap in whole seconds, so a future time gets the same "ago"
     * label. For example, 90061 s gives day 1 and "1天前"; 7300 s gives day 0, hours 2 and "2小时前";
     * 150 s gives 2 minutes; under 60 s, minute is 0 and the result is "刚刚". A string that doesn't
     * parse throws ParseException.
     */
    public static String getLeftTime(String s) throws Exception {
        long time = StringUtils.stringToLong(s, "yyyy-MM-dd HH:mm:ss");
        long nowTime = System.currentTimeMillis();
        long distance = (time - nowTime) / 1000;
        distance = Math.abs(distance);
        long day = distance / 3600 / 24;
        if (day >= 1) {
            return day + "天前";
        }
        // hours and minute are remainders after whole days and whole hours, so they are already
        // below 24 and 60; what decides each branch is the > 0 test.
        long hours = (distance - 3600 * day * 24) / 3600;
        if (hours < 24 && hours > 0) {
            return hours + "小时前";
        }
        long minute = (distance - 3600 * hours - 3600 * day * 24) / 60;
        if (minute < 60 && minute > 0) {
            return minute + "分钟前";
        }
        return "刚刚";
    }

    public static long stringToLong(String strTime, String formatType)
            throws Exception {
        Date date = stringToDate(strTime, formatType); // String类型转成date类型
        if (date == null) {
            return 0;
        } else {
            return dateToLong(date); // date类型转成long类型
        }
    }

    public static Date stringToDate(String strTime, String formatType)
            throws ParseException, ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.parse(strTime);
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    public static String numToDate(int number,String formatType) {
        // an int holds a timestamp in seconds (in milliseconds it would reach only January 1970)
        Date date = new Date(number * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.format(date);
    }
}
