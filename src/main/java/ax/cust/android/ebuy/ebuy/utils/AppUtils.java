/*
 * Reads the device identifier from the telephony service, which needs the phone-state permission
 * and may return null where it is unavailable.
 */
package ax.cust.android.ebuy.ebuy.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class AppUtils {

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
