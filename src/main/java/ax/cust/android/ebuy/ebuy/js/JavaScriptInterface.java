package ax.cust.android.ebuy.ebuy.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ax.cust.android.ebuy.ebuy.activity.MyOrdersActivity;

public class JavaScriptInterface {
    private Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    public void openMyOrder() {
        Log.d("javascript", "openMyOrder");
        context.startActivity(new Intent(context, MyOrdersActivity.class));
    }
}
