package ax.cust.android.ebuy.ebuy.utils;

import java.text.ParseException;

import ax.cust.android.utils.StringUtils;

public class DateUtils {

    /**
     * Epoch milliseconds of strTime read with formatType, e.g. "yyyy-MM-dd HH:mm:ss". Throws only
     * ParseException (which is all the callers catch) for text that does not match.
     */
    public static long stringToLong(String strTime, String formatType) throws ParseException {
        return StringUtils.stringToDate(strTime, formatType).getTime();
    }
}
