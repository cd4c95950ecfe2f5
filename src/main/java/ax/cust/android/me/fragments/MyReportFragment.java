/*
 * Lists the incidents reported by the user id that BaseRequest supplies, in a pull-to-refresh
 * list. onViewCreated builds the list, its adapter and a Handler, then calls getDatas. getDatas
 * posts a request to list_incidents and, on a zero code, uses Gson to parse data.incidents into
 * the adapter. Pulling down empties the shown rows before fetching; pulling up fetches the same
 * request, and the result replaces the rows. Tapping a row opens ReportDetialActivity with that
 * incident's id.
 */
package ax.cust.android.me.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.domain.Incidents;
import ax.cust.android.me.activity.ReportDetialActivity;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.x;

public class MyReportFragment extends Fragment {

    private ReportCenterAdapter mAdapter;
    MyHandler handler;
    PullToRefreshListView listView;
    private Object datas;
    private int index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_center, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (PullToRefreshListView) view.findViewById(R.id.reportListofCenter);
        // BOTH enables the pull-down and pull-up gestures, each handled by a callback below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Built with no Looper argument, so its messages are handled on the thread running
        // onViewCreated. It is given the list so it can end a refresh later.
        handler = new MyHandler();
        handler.list = listView;
        // With null, the adapter keeps its own empty ArrayList, so getCount returns 0 until the
        // first response arrives.
        mAdapter = new ReportCenterAdapter(null, getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Empties the current list in place first, so nothing is shown until the new
                // response replaces it.
                mAdapter.getDatas().clear();
                mAdapter.notifyDataSetChanged();
                getDatas();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Sends the same request as pull-down. Because onSuccess replaces the adapter's
                // list, the rows afterwards are only the latest response, not an appended page.
                getDatas();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the list view's header occupies position 0
                i--;
                Intent intent = new Intent(getActivity(), ReportDetialActivity.class);
                // After the decrement, i indexes the adapter's list. For example, a tap on list
                // position 3 reads element 2.
                intent.putExtra("id", mAdapter.getDatas().get(i).getId());
                startActivity(intent);
            }
        });
        getDatas();
    }

    public void getDatas() {

        JSONObject body = new JSONObject();
        // Shows the refresh indicator at once; onSuccess or onFaild hides it again.
        listView.setRefreshing(true);
        try {
            body.put("userId", BaseRequest.getUserId(getActivity()));
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/incident/list_incidents", getActivity(),
                    "", 100, 1, body), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onProgress(long total, long current) {

                }

                @Override
                public void onSuccess(Object result) {
                    App.log("报事列表:  \n " + result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // Only code 0 is parsed. Any other code shows the server's msg in a dialog
                        // and leaves the adapter's list untouched.
                        if (jsonObject.getInt("code") == 0) {
                            Gson gson = new Gson();
                            List<Incidents> list = gson.fromJson(jsonObject.getJSONObject("data").getJSONArray("incidents").toString(),
                                    new TypeToken<List<Incidents>>() {
                                    }.getType());
                            // An empty result still goes through setDatas, so the rows are cleared
                            // as well as the toast shown.
                            if (list.size() == 0) {
                                Toast.makeText(getActivity(), "暂无报事", Toast.LENGTH_LONG).show();
                            }
                            mAdapter.setDatas(list);
                            // Ends the refresh a second time, 100 ms later, through MyHandler, in
                            // addition to the direct onRefreshComplete below.
                            handler.sendEmptyMessageDelayed(0, 100);
                        } else {
                            AlertUtils.showDialog(jsonObject.getString("msg"), getActivity());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing threw, so the indicator turned on in getDatas is
                    // closed whatever the response held.
                    mAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                }

                @Override
                public void onFaild(Object errer) {
                    // Closes the indicator before showing the error dialog. The rows stay as they
                    // were.
                    listView.onRefreshComplete();
                    AlertUtils.showDialog(errer.toString(), getActivity());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class MyHandler extends Handler {

        public PullToRefreshListView list;

        public void setList(PullToRefreshListView list) {
            this.list = list;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && list != null) {
                list.onRefreshComplete();
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. The Activity is held weakly and is used
     * only to inflate rows.
     */
    static class ReportCenterAdapter extends BaseAdapter {

        private List<Incidents> datas = new ArrayList<>();
        private WeakReference<Activity> context;

        public ReportCenterAdapter(List datas, Activity context) {

            // A null argument keeps the field's empty ArrayList.
            this.datas = datas == null ? this.datas : datas;
            this.context = new WeakReference<>(context);

        }

        public List<Incidents> getDatas() {
            return datas;
        }

        public void setDatas(List datas) {
            // Stores the given list itself, so a later getDatas().clear() empties this same list.
            this.datas = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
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
                // A recycled convertView is reused as is. Every field below is overwritten, so
                // nothing from an earlier row stays on screen.
                convertView = View.inflate(context.get(), R.layout.layout_report_item, null);
            }
            ((TextView) convertView.findViewById(R.id.report_item_text)).setText(datas.get(i).getContent());
            ((TextView) convertView.findViewById(R.id.report_item_time)).setText(datas.get(i).getCreatedAt());
            ((TextView) convertView.findViewById(R.id.report_item_status)).setText("10".equals(datas.get(i).getStatus()) ? "待处理" : "已处理");
            ((TextView) convertView.findViewById(R.id.report_item_name)).setText(datas.get(i).getNickname());
            // Both message widgets are hidden on every row of this list.
            convertView.findViewById(R.id.report_item_message_text).setVisibility(View.GONE);
            convertView.findViewById(R.id.report_item_message_icon).setVisibility(View.GONE);
            // Loads the incident's icon path into the image view through xUtils, using the shared
            // options from ImagesUtils.
            x.image().bind((ImageView) convertView.findViewById(R.id.report_item_icon), datas.get(i).getIcon(), ImagesUtils.getImageOptions());
            return convertView;
        }
    }

}
