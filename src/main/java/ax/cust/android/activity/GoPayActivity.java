/*
 * Shows a year's fees as an expandable list: a summary header group, then one group per fee
 * period, each expanding into its fee items. getDatas posts the year's first and last day to
 * query_fees and parses the reply into FeesItems with Gson. It sums every item's unpaid and total
 * amounts into the static notpay and total fields, then gives FeesItems to the adapter, whose
 * first group reads those sums. The year button opens a popup list of years; a pick relabels the
 * year text and calls getDatas again.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.domain.FeesItems;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缴费界面Activity
 *
 */
public class GoPayActivity extends BaseActivity implements View.OnClickListener {
    private GoPayAdapter mAdapter;
    private PopupWindow popupWindow;
    /**
     * Shared between the response handler and the adapter's first group view. Being static, any
     * instance sees the last values written.
     */
    public static float notpay, total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pay);
        ExpandableListView go_pay_expandlist = (ExpandableListView) findViewById(R.id.go_pay_expandlist);
        // Null removes the default expand arrow.
        go_pay_expandlist.setGroupIndicator(null);
        mAdapter = new GoPayAdapter(this);
        go_pay_expandlist.setAdapter(mAdapter);
        findViewById(R.id.btnSelectYear).setOnClickListener(this);

        // Opening the screen loads the current calendar year; the popup loads the others.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        getDatas("" + year);
    }

    private void getDatas(String year) {
        JSONObject params = new JSONObject();
        try {
            // For year "2015" this sends beginDate 2015-01-01 and endDate 2015-12-31.
            params.put("beginDate", (year + "-01-01"));
            params.put("endDate", (year + "-12-31"));
            App.log("缴费查询 " + params.toString());
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/query_fees", this, "",
                    1, 1, params), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("缴费查询: " + result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if (jsonObject.getInt("code") == 0) {
                            Gson gson = new Gson();
                            FeesItems feesItems = gson.fromJson(jsonObject.getJSONObject("data").toString(), new TypeToken<FeesItems>() {
                            }.getType());
                            List<FeesItems.Fees> fees = feesItems.getFees();
                            // sums cover only the queried year
                            GoPayActivity.notpay = 0;
                            GoPayActivity.total = 0;
                            for (FeesItems.Fees f : fees) {
                                List<FeesItems.SubFeesItems> feesItemses = f.getFeesItems();
                                for (FeesItems.SubFeesItems f2 : feesItemses) {
                                    // Amounts arrive as strings and are parsed per item; items
                                    // with total "120" and "30.5" leave total at 150.5. Summing
                                    // happens before setFeesItems, so the redraw it triggers
                                    // already shows the new sums.
                                    GoPayActivity.notpay += Float.parseFloat(f2.getNotPayed());
                                    GoPayActivity.total += Float.parseFloat(f2.getTotal());
                                }
                            }
                            // Replaces the whole data set; the adapter then rebuilds its groups
                            // from these fees.
                            mAdapter.setFeesItems(feesItems);
                        } else {
                            Toast.makeText(GoPayActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    // Failures are only logged, and the list keeps its previous data.
                    App.log("缴费查询失败: " + error.toString());
                }

                @Override
                public void onProgress(long total, long progress) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnSelectYear:
                // The popup is built on the first click only and reused afterwards.
                if (popupWindow == null) {
                    View view = View.inflate(this, R.layout.layout_year, null);
                    ListView yearList = (ListView) view.findViewById(R.id.yearList);
                    // Width matches the tapped button, so the dropdown lines up under it.
                    popupWindow = new PopupWindow(view, v.getWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    final String[] years = new String[]{"2016", "2015", "2014", "2013"};
                    yearList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, years));
                    yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ((TextView) findViewById(R.id.tv_goPay_Year)).setText(years[position]);
                            popupWindow.dismiss();
                            // The year label changes at once, while the list changes only when the
                            // new response arrives.
                            getDatas(years[position]);
                        }
                    });
                    popupWindow.showAsDropDown(v);
                    // This first click has already shown the popup, so the show check below is
                    // skipped.
                    break;
                }
                // Later clicks show the same popup again only when it is not already open.
                if (!popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(v);
                }
                break;
        }
    }

    static class GoPayAdapter extends BaseExpandableListAdapter {

        private WeakReference<Activity> context;
        /**
         * Starts as an empty FeesItems until the first response calls setFeesItems.
         */
        private FeesItems feesItems = new FeesItems();

        public GoPayAdapter(Activity activity) {
            this.context = new WeakReference<Activity>(activity);
        }

        public void setFeesItems(FeesItems feesItems) {
            this.feesItems = feesItems;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            // One group per fee period. Group 0 is drawn as the summary header, but its children
            // are still the items of the first period.
            return feesItems.getFees().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return feesItems.getFees().get(groupPosition).getFeesItems().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // Each call inflates a new view, so the passed view is never reused.
            if (groupPosition == 0) {
                view = View.inflate(context.get(), R.layout.expand_parent_item_0, null);

                ((TextView) view.findViewById(R.id.expand_parent_item_0_1)).setText(feesItems.getCommName());
                ((TextView) view.findViewById(R.id.yujiaofeiyue)).setText("预缴费用余额: ¥ " + GoPayActivity.total);
                ((TextView) view.findViewById(R.id.textweijiaofeiyong)).setText("未交费用合计: ¥ " + GoPayActivity.notpay);
            } else {
                view = View.inflate(context.get(), R.layout.expand_parent_item_1, null);
                // The period's last two characters are the month and the rest is the year;
                // "201603" shows 03 and /2016. A period shorter than two characters makes
                // substring throw.
                String feesPeriod = feesItems.getFees().get(groupPosition).getFeesPeriod();
                ((TextView) view.findViewById(R.id.textYue)).setText(feesPeriod.substring(feesPeriod.length() - 2, feesPeriod.length()));
                ((TextView) view.findViewById(R.id.textNian)).setText("/" + feesPeriod.substring(0, feesPeriod.length() - 2));
                ((TextView) view.findViewById(R.id.textHeji)).setText("¥" + feesItems.getFees().get(groupPosition).getFeesTotal());
                ((TextView) view.findViewById(R.id.textWeijiao)).setText("¥" + feesItems.getFees().get(groupPosition).getFeesNotPayed());
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            FeesItems.SubFeesItems subFeesItems = feesItems.getFees().get(groupPosition).getFeesItems().get(childPosition);
            // As with groups, each child gets a freshly inflated view.
            view = View.inflate(context.get(), R.layout.expand_child_child_0, null);
            ((TextView) view.findViewById(R.id.ecc0_tv0)).setText(subFeesItems.getName());
            ((TextView) view.findViewById(R.id.ecc0_tv1)).setText("¥" + subFeesItems.getTotal());
            ((TextView) view.findViewById(R.id.ecc0_tv2)).setText("¥" + subFeesItems.getNotPayed());
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children cannot be selected, so taps on fee items do nothing.
            return false;
        }
    }
}
