/*
 * Shows the 我的 tab: it inflates fragment_me, connects seven of its views to this one click
 * listener in onViewCreated, and onClick turns the clicked view's id into the activity to start.
 * getInstance hands out the fragment while holding a lock on the class object.
 */
package ax.cust.android.me.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ax.cust.android.R;
import ax.cust.android.activity.GoPayActivity;
import ax.cust.android.ebuy.ebuy.activity.MyOrdersActivity;
import ax.cust.android.me.activity.AboutActivity;
import ax.cust.android.me.activity.MyInfoActivity;
import ax.cust.android.me.activity.MyMessageActivity;
import ax.cust.android.me.activity.MyNeighborActivity;
import ax.cust.android.me.activity.MyReportActivity;
import ax.cust.android.me.widgets.MeItem;

/**
 * <b>我的 Fragment 选项卡</b>
 */
public class MeFragment extends Fragment implements View.OnClickListener {


    /**
     * Read by getInstance. Whenever it is null, getInstance builds a new MeFragment.
     */
    private static MeFragment meFragment;
    private MeItem btn_person_info;


    public static MeFragment getInstance() {
        synchronized (MeFragment.class) {
            // The null check and the construction both run inside the class lock, so concurrent
            // callers cannot interleave between reading meFragment and creating an instance.
            return meFragment == null ? new MeFragment() : meFragment;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The person-info row is kept in a MeItem field. The other rows only need a listener, so
        // they are looked up and not stored.
        btn_person_info = (MeItem) view.findViewById(R.id.btn_person_info);

        btn_person_info.setOnClickListener(this);
        view.findViewById(R.id.btnAbout).setOnClickListener(this);
        view.findViewById(R.id.btnMyNeighbor).setOnClickListener(this);
        view.findViewById(R.id.btnMyReport).setOnClickListener(this);
        view.findViewById(R.id.myFee).setOnClickListener(this);
        view.findViewById(R.id.btn_myorder).setOnClickListener(this);
        view.findViewById(R.id.btn_myInfo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one view registered in onViewCreated. getActivity() supplies the
        // Intent's context, so a click must arrive while the fragment is attached. Ids with no
        // case fall to default and do nothing.
        switch (v.getId()) {
            case R.id.btn_person_info:  // 个人信息
                startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case R.id.myFee:  // 缴费
                startActivity(new Intent(getActivity(), GoPayActivity.class));
                break;
            case R.id.btnMyReport:   // 我的报事
                startActivity(new Intent(getActivity(), MyReportActivity.class));
                break;
            case R.id.btn_myorder:  // 我的订单
                startActivity(new Intent(getActivity(), MyOrdersActivity.class));
                break;
            case R.id.btn_myInfo:  // 我的消息
                startActivity(new Intent(getActivity(), MyMessageActivity.class));
                break;
            case R.id.btnMyNeighbor:  // 我的左邻
                startActivity(new Intent(getActivity(), MyNeighborActivity.class));
                break;
            case R.id.btnAbout:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            default:
                break;
        }
    }

}
