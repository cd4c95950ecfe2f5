/*
 * Initialises the xUtils library once when the process starts and gives the whole app one static
 * debug-log helper under the tag "ax".
 */
package ax.cust.android;

import android.app.Application;
import android.util.Log;

import org.xutils.x;

public class App extends Application {
    private static final String TAG = "ax";

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
