/*
 * Shows a pull-to-refresh list of report-item rows with no data behind it. The adapter always
 * reports ten rows, and getView fills each from the layout alone. It binds an empty path to the
 * icon and shows the top splitter only on the first row. No refresh or click listeners are set
 * here.
 */
package ax.cust.android.me.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ax.cust.android.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class ReportCenterFragment extends Fragment {

    private ReportCenterAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_center, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.reportListofCenter);
        // Both pull directions are enabled, though no refresh listener is attached in this
        // fragment.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Null makes the adapter keep its own empty list.
        mAdapter = new ReportCenterAdapter(null, getActivity());
        listView.setAdapter(mAdapter);
    }

    static class ReportCenterAdapter extends BaseAdapter {

        private List datas = new ArrayList<>();
        private WeakReference<Activity> context;

        public ReportCenterAdapter(List datas, Activity context) {

            this.datas = datas == null ? this.datas : datas;
            this.context = new WeakReference<>(context);
        }

        @Override
        public int getCount() {
            // The count is fixed at ten and does not read datas.
            return 10;
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(context.get(), R.layout.layout_report_item, null);
            }

            // The icon is bound to an empty path, so the image view gets no picture from a real
            // source.
            x.image().bind((ImageView) convertView.findViewById(R.id.report_item_icon), "");

            // Only position 0 shows report_item_spliter_0. Every other position hides it, which
            // also resets a recycled view that was last used for the first row.
            if (i == 0) {
                convertView.findViewById(R.id.report_item_spliter_0).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.report_item_spliter_0).setVisibility(View.GONE);
            }
            return convertView;
        }
    }

}
