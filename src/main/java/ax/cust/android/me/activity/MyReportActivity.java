/*
 * Hosts a one-page ViewPager holding a MyReportFragment, plus an entry point to
 * UploadReportActivity.
 */
package ax.cust.android.me.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.me.fragments.MyReportFragment;

public class MyReportActivity extends BaseActivity {

    private ViewPager reportContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_report);
        reportContainer = (ViewPager) findViewById(R.id.reportContainer);

        // The fragment is built once here; getItem returns this same instance, and getCount fixes
        // the pager at one page, so position is only ever 0.
        Fragment[] fragments = new Fragment[]{new MyReportFragment()};
        FragmentStatePagerAdapter fragmentStatePagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return 1;
            }
        };
        reportContainer.setAdapter(fragmentStatePagerAdapter);
    }

    /**
     * Public with a single View parameter, the shape a layout's android:onClick attribute calls;
     * it opens the upload screen with no extras.
     */
    public void reportSomething(View view) {
        startActivity(new Intent(this, UploadReportActivity.class));
    }
}
