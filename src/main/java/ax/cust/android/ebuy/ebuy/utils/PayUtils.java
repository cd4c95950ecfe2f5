package ax.cust.android.ebuy.ebuy.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

public class PayUtils {

    /**
     * Pays the server-signed order string payInfo with the Alipay SDK. PayTask.pay blocks, so it
     * runs on its own thread; its raw reply string is then posted to mHandler as what = 1.
     */
    public static void aliPay(final String payInfo, final Handler mHandler, final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = new PayTask(activity).pay(payInfo, true);
                Message msg = Message.obtain(mHandler, 1, result);
                mHandler.sendMessage(msg);
            }
        }).start();
    }
}
