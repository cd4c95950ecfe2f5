/*
 * Runs a two-step registration in a pager, using the ViewPager from the app's widget package.
 * onCreate creates both step fragments in order, and the adapter returns those same instances.
 * Step one hands over the phone and password through changeTwo; step two can go back through
 * changeToOne. getRegistContainer exposes the pager to other code.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import ax.cust.android.R;
import ax.cust.android.fragment.RegistStepOneFragment;
import ax.cust.android.fragment.RegistStepTwoFragment;
import ax.cust.android.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RegistActivity extends BaseActivity {

    @ViewInject(R.id.registContainer)
    private ViewPager registContainer;

    public ViewPager getRegistContainer() {
        return registContainer;
    }

    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        x.view().inject(this);
        fragments.add(RegistStepOneFragment.newInstance());
        fragments.add(RegistStepTwoFragment.newInstance());

        registContainer.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * fragments[1] is always step two because of the order set in onCreate. The phone and password
     * are passed before the page switch, so step two has them when it appears.
     */
    public void changeTwo(String phone,String pwd) {
        ((RegistStepTwoFragment)fragments.get(1)).setPhone(phone, pwd);
        registContainer.setCurrentItem(1);
    }

    public void changeToOne() {
        registContainer.setCurrentItem(0);
    }


}
