/*
 * Pairs a two-page ViewPager with two tab labels and keeps them in step both ways. A tab click
 * only moves the pager, and the page-change listener then recolours the tabs through selectTab, so
 * a swipe and a click end on the same path. The start page comes from the launching intent.
 * selectTab is also called once by hand, because the pager reports no page change when asked for
 * the page it already shows.
 */
package ax.cust.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.fragment.ActiveListFragment;
import ax.cust.android.fragment.MyActiveListFragment;

/**
 * 社区活动: the community's activities (page 0) and the user's own (page 1) in a pager with two
 * tabs. The int extra "index" picks the page; the bottom button starts SubmitActActivity.
 */
public class ActiveActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager activeContainer;
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);
        activeContainer = (ViewPager) findViewById(R.id.activeContainer);
        tabs = new TextView[]{(TextView) findViewById(R.id.activeTabAll), (TextView) findViewById(R.id.activeTabMine)};
        // Both pages are created here once, so getItem hands back these same instances instead of
        // making new ones per position.
        final Fragment[] fragments = {new ActiveListFragment(), new MyActiveListFragment()};
        activeContainer.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        // Every page change, by swipe or by setCurrentItem, lands here, so the tab colours follow
        // the page whichever way it changed.
        activeContainer.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        findViewById(R.id.btnSubmitAct).setOnClickListener(this);
        // 0 (all activities) is the default; the pager clamps other values to 0..1, but selectTab
        // would then mark neither tab.
        int index = getIntent().getIntExtra("index", 0);
        activeContainer.setCurrentItem(index);
        // Needed for index 0: the pager is already on page 0, so setCurrentItem fires no
        // onPageSelected and the tabs would stay uncoloured.
        selectTab(index);
    }

    /**
     * Marks the tab of the shown page: blue with white text, the other white with grey text.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundColor(i == position ? 0xFF2D8CF0 : Color.WHITE);
            tabs[i].setTextColor(i == position ? Color.WHITE : 0xFF666666);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only move the pager; the page-change listener does the recolouring.
        switch (v.getId()) {
            case R.id.activeTabAll:
                activeContainer.setCurrentItem(0);
                break;
            case R.id.activeTabMine:
                activeContainer.setCurrentItem(1);
                break;
            case R.id.btnSubmitAct:
                startActivity(new Intent(this, SubmitActActivity.class));
                break;
        }
    }
}
