/*
 * Base screen that reports page start on resume and page end on pause to TCAgent, both keyed by
 * the component name. It also offers back(View), a click-handler signature that finishes the
 * activity.
 */
package ax.cust.android.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tendcloud.tenddata.TCAgent;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, getComponentName().toString());

    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, getComponentName().toString());
    }

    public void back(View v) {
        finish();
    }
}
