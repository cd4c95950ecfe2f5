/*
 * Lets JavaScript in a WebView open the orders list. Only methods marked @JavascriptInterface are
 * callable from script, and the stored Context starts MyOrdersActivity.
 */
package ax.cust.android.ebuy.ebuy.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import ax.cust.android.ebuy.ebuy.activity.MyOrdersActivity;

public class JavaScriptInterface {
    private Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openMyOrder() {
        Log.d("javascript", "openMyOrder");
        context.startActivity(new Intent(context, MyOrdersActivity.class));
    }
}
