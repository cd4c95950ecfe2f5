/*
 * Hosts a ViewPager whose only page is one CommLifeFragment, supplied by a
 * FragmentStatePagerAdapter built from a fixed one-element array.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import ax.cust.android.R;
import ax.cust.android.fragment.CommLifeFragment;

public class CommunityLifeActivity extends BaseActivity {
    private ViewPager commLifeCotainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_life);
        commLifeCotainer = (ViewPager) findViewById(R.id.commLifeContainer);

        // The array is created once, so the adapter returns the same fragment instance for
        // position 0 each time it asks.
        final Fragment[] fragments =new Fragment[]{new CommLifeFragment()};

        FragmentStatePagerAdapter adapter=new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                // The fixed count must match the array length; any count above 1 would make
                // getItem index past the array.
                return 1;
            }
        };
        commLifeCotainer.setAdapter(adapter);
    }
}
