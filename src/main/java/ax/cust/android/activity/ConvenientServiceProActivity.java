/*
 * Shows PublicServiceFragment and HomeArtifactFragment as two pages of a ViewPager, paired with a
 * fixed TabLayout. titles and fragments are parallel arrays read by the same position.
 * getPageTitle supplies the tab labels from titles, so each label lines up with its page.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import ax.cust.android.R;
import ax.cust.android.fragment.HomeArtifactFragment;
import ax.cust.android.fragment.PublicServiceFragment;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Pro公共服务界面
 *
 */
public class ConvenientServiceProActivity extends BaseActivity {
    @ViewInject(value = R.id.CSContainer)
    private ViewPager CSContainer;

    @ViewInject(R.id.CSTabLayout)
    private TabLayout CSTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convenient_service_pro);
        // Binds the CSContainer and CSTabLayout fields from the layout, so it must come after
        // setContentView.
        x.view().inject(this);
        final String[] titles = new String[]{"公共服务", "居家神器"};
        final Fragment[] fragments = {
                new PublicServiceFragment(),
                new HomeArtifactFragment()
        };
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                // Must equal the length of both titles and fragments, since both are indexed by
                // the same position.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        CSContainer.setAdapter(adapter);
        for (int i = 0; i < titles.length; i++) {
            CSTabLayout.addTab(CSTabLayout.newTab().setText(titles[i]));
        }
        CSTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Links the tabs to the pager, so a tab tap moves the page and a swipe moves the selected
        // tab.
        CSTabLayout.setupWithViewPager(CSContainer);
        CSTabLayout.setTabsFromPagerAdapter(adapter);
    }
}
