/*
 * Sets the about layout, then writes "版本 " plus BaseRequest.getVersionStr into the version label;
 * the layout must be set first or findViewById finds nothing.
 */
package ax.cust.android.me.activity;

import android.os.Bundle;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.utils.BaseRequest;

/**
 * 关于: shows the app's version name.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tvAboutVersion)).setText("版本 " + BaseRequest.getVersionStr(this));
    }
}
