/*
 * Shows the shop home screen by setting the activity_ebuy_main layout, with no state or behavior
 * of its own.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.app.Activity;
import android.os.Bundle;

import ax.cust.android.R;

/**
 * 易购主页
 */
public class EbuyMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebuy_main);
    }
}
