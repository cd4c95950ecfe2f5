/*
 * Shows community news grouped by category, two items per row, and opens news screens on taps.
 * Each onResume posts the community id to the brief_news endpoint. The reply's data.data object is
 * split into parallel lists of category titles and single-entry maps of parsed items, then handed
 * to the adapter in one setDatas call. The adapter draws each category as a titled row with a left
 * and a right slot for its first two items. The row's tag carries the first item's type for the
 * whole-row click, and each slot opens NewsDetialActivity with that item's id and content.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.domain.CommDynamicItem;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 社区咨询Activity
 *
 */
public class CommunityNewsActivity extends BaseActivity {

    /**
     * Created in onCreate and refilled by each response in onResume, so onCreate must run first.
     */
    private CommunityNewsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_news);
        PullToRefreshListView communityNewsList = (PullToRefreshListView) findViewById(R.id.communityNewsList);
        communityNewsList.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new CommunityNewsAdapter(this);
        communityNewsList.setAdapter(mAdapter);
        communityNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(CommunityNewsActivity.this, NewsListActivity.class);
                    // getItem always returns null, so the tag set in getView is the only data this
                    // click reads. When a category had no first item the tag is null, toString
                    // throws, and the catch keeps the screen alive without opening anything.
                    intent.putExtra("type", view.getTag().toString());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        JSONObject post = new JSONObject();
        try {
            // Runs on every resume, not just once, so coming back to the screen reloads the
            // categories and replaces the whole list.
            post.put("commId", BaseRequest.getCommId(this));
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/brief_news", this, "",
                    1, 1, post), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject reply = new JSONObject(result.toString());
                        App.log(result.toString());
                        // A code of 0 marks success. Any other code shows the server's msg in a
                        // dialog and leaves the current rows in place.
                        if (reply.getInt("code") == 0) {
                            // The categories sit two levels down, under data and then data again.
                            // Each key is a category title and its value is an array of news
                            // items.
                            JSONObject jsonObject = reply.getJSONObject("data").getJSONObject("data");
                            Iterator<String> keys = jsonObject.keys();
                            // keyList and datas are filled in the same pass, so index i of each belongs
                            // to the same category. The adapter relies on this.
                            List<String> keyList = new ArrayList<String>();
                            List<Map<String, List<CommDynamicItem>>> datas = new ArrayList<Map<String, List<CommDynamicItem>>>();
                            Gson gson = new Gson();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                keyList.add(key);
                                String itemContent = jsonObject.getJSONArray(key).toString();
                                // Each map holds a single entry, keyed by the same title stored in
                                // keyList at the same index.
                                Map<String, List<CommDynamicItem>> items = new HashMap<String, List<CommDynamicItem>>();
                                // The anonymous TypeToken subclass keeps the generic
                                // List<CommDynamicItem> type, so Gson builds CommDynamicItem
                                // objects rather than untyped maps.
                                List<CommDynamicItem> list = gson.fromJson(itemContent, new TypeToken<List<CommDynamicItem>>() {
                                }.getType());
                                items.put(key, list);
                                datas.add(items);
                            }
                            // Rows follow the order in which keys() returned the categories.
                            mAdapter.setDatas(datas, keyList);

                        } else {
                            AlertUtils.showDialog(reply.getString("msg"), CommunityNewsActivity.this);
                        }
                    } catch (JSONException e) {
                        // A malformed reply, or a missing code, data or msg field, lands here and
                        // shows a parse-error dialog instead of crashing.
                        e.printStackTrace();
                        AlertUtils.showDialog("JSON解析错误", CommunityNewsActivity.this);
                    }
                }

                @Override
                public void onFaild(Object error) {
                    App.log(error.toString());
                    AlertUtils.showDialog(error.toString(), CommunityNewsActivity.this);
                }

                @Override
                public void onProgress(long total, long progress) {

                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            AlertUtils.showDialog("请求错误", this);
        }

    }

    /**
     * Static, so it holds no implicit reference to the activity; its only link is the weak
     * reference below.
     */
    static class CommunityNewsAdapter extends BaseAdapter {
        /**
         * Both lists start empty, so getCount is 0 and nothing draws until the first reply
         * arrives.
         */
        private List<String> keyList = new ArrayList<String>();
        private List<Map<String, List<CommDynamicItem>>> datas = new ArrayList<Map<String, List<CommDynamicItem>>>();

        /**
         * Weak, so the adapter does not keep a finished activity alive; get() returns null once
         * the activity is collected.
         */
        private WeakReference<Activity> context;

        public CommunityNewsAdapter(Activity activity) {
            context = new WeakReference<Activity>(activity);
        }

        /**
         * Keeps the passed lists themselves, then asks the list to redraw. datas and keys must
         * have the same length with matching indexes, since getView reads keyList.get(position)
         * for every row that datas counts.
         */
        public void setDatas(List<Map<String, List<CommDynamicItem>>> datas, List<String> keys) {
            this.datas = datas;
            this.keyList = keys;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One row per category; the items inside a category fill the row's two slots, not rows
            // of their own.
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            App.log("社区咨询  getView   " + position);
            if (convertView == null) {
                // Every row uses the same layout, so any recycled view can be refilled without
                // checking its type.
                convertView = View.inflate(context.get(), R.layout.layout_community_news_item_0, null);
            }
            // A reused row still shows the category it had before: its title is set and its slots,
            // tag and taps emptied first, then filled below from the items this category has.
            ((TextView) convertView.findViewById(R.id.commNewTitle)).setText(keyList.get(position));
            convertView.setTag(null);
            convertView.findViewById(R.id.leftNews).setOnClickListener(null);
            convertView.findViewById(R.id.rightNews).setOnClickListener(null);
            ((TextView) convertView.findViewById(R.id.comm_news_left_text)).setText("");
            ((ImageView) convertView.findViewById(R.id.comm_news_left_image)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.comm_news_right_text)).setText("");
            ((ImageView) convertView.findViewById(R.id.comm_news_right_image)).setImageDrawable(null);
            try {
                // Items are looked up through the map with the title from keyList at the same
                // position. An empty item list makes get(0) throw here, so the row keeps only its
                // title, with no tag, text, images or taps.
                convertView.setTag(datas.get(position).get(keyList.get(position)).get(0).getType());
                convertView.findViewById(R.id.leftNews).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context.get(), NewsDetialActivity.class);
                        // The listener captures position and reads datas when tapped, so it sees
                        // whatever lists the adapter holds at that moment.
                        intent.putExtra("id", datas.get(position).get(keyList.get(position)).get(0).getId());
                        intent.putExtra("content", datas.get(position).get(keyList.get(position)).get(0).getContent());
                        context.get().startActivity(intent);
                    }
                });

                convertView.findViewById(R.id.rightNews).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("id@@@@@@@@@@@@@@@@@@@@@", datas.get(position).get(keyList.get(position)) + "");
                        Intent intent = new Intent(context.get(), NewsDetialActivity.class);
                        List<CommDynamicItem> items = datas.get(position).get(keyList.get(position));
                        // the right slot is empty when the category has only one news item
                        if (items.size() > 1 && items.get(1) != null) {
                            intent.putExtra("id", items.get(1).getId());
                            intent.putExtra("content", items.get(1).getContent());
                            context.get().startActivity(intent);
                        }
                    }
                });

                ((TextView) convertView.findViewById(R.id.comm_news_left_text)).setText(datas.get(position).get(keyList.get(position)).get(0).getTitle());
                // Images load through the xUtils image loader, using the shared options from
                // ImagesUtils and bound to the slot's ImageView.
                x.image().bind((ImageView) convertView.findViewById(R.id.comm_news_left_image),
                        datas.get(position).get(keyList.get(position)).get(0).getPic(), ImagesUtils.getImageOptions());
                // a one-item category has no right item: get(1) throws and the catch leaves the right slot emptied
                ((TextView) convertView.findViewById(R.id.comm_news_right_text)).setText(datas.get(position).get(keyList.get(position)).get(1).getTitle());
                x.image().bind((ImageView) convertView.findViewById(R.id.comm_news_right_image),
                        datas.get(position).get(keyList.get(position)).get(1).getPic(), ImagesUtils.getImageOptions());
            } catch (Exception e) {
            }
            // Returned whether or not the try finished, so a failing row still shows its title.
            return convertView;
        }
    }

}
