/*
 * Hosts a single PublicServiceFragment in a ViewPager whose adapter hands out that one prebuilt
 * fragment.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import ax.cust.android.R;
import ax.cust.android.fragment.PublicServiceFragment;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 便民服务Activity
 *
 */
public class ConvenientServiceActivity extends BaseActivity {
    @ViewInject(R.id.CSContainer)
    private ViewPager CSContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convenient_service);
        // Fills the @ViewInject field CSContainer from the layout, so it must follow
        // setContentView and come before setAdapter.
        x.view().inject(this);
        final Fragment[] fragments = {
                new PublicServiceFragment()
        };
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                // Fixed at 1 to match the fragments array; a larger count would make getItem index
                // past its end.
                return 1;
            }
        };
        CSContainer.setAdapter(adapter);

    }

}
