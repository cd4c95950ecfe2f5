/*
 * Lists community news in a grid and opens the tapped item in NewsDetialActivity by its id.
 * onCreate sends a list_news request with the stored commId and the intent's "type" extra. On code
 * 0, Gson parses data.news into CommDynamicItem objects and hands them to the adapter, which
 * redraws the grid. A non-zero code shows the reply's msg in a dialog. Network failures and parse
 * errors leave the grid empty with no message.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.domain.CommDynamicItem;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class NewsListActivity extends BaseActivity {

    private NewListAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        GridView newsGridList = (GridView) findViewById(R.id.newsGridList);
        mAdapter = new NewListAdapter(this);
        newsGridList.setAdapter(mAdapter);
        newsGridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NewsListActivity.this, NewsDetialActivity.class);
                // The position indexes the adapter's current datas list, the same list getCount
                // reports, so a tap always maps to a shown item.
                intent.putExtra("id", mAdapter.datas.get(position).getId());
                startActivity(intent);
            }
        });
        //request data
        try {
            final JSONObject body = new JSONObject();

            body.put("commId", BaseRequest.getCommId(this));
            // If the intent has no "type" extra, the value is null, and org.json's put with a null
            // value stores no "type" key.
            body.put("type",getIntent().getStringExtra("type"));

            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/list_news", this, "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {

                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if(jsonObject.getInt("code")==0){
                            String newsJson = jsonObject.getJSONObject("data").getJSONArray("news").toString();
                            Gson gson = new Gson();
                            // The TypeToken subclass keeps the generic List<CommDynamicItem> type,
                            // which erasure would otherwise lose, so Gson builds items of the
                            // right class.
                            List<CommDynamicItem> datas = gson.fromJson(newsJson, new TypeToken<List<CommDynamicItem>>(){}.getType());
                            mAdapter.setDatas(datas);
                        }else{
                            AlertUtils.showDialog(jsonObject.getString("msg"), NewsListActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {

                }

                @Override
                public void onProgress(long total, long progress) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so a pending request that
     * refers to the adapter does not keep the activity alive by itself.
     */
    static class NewListAdapter extends BaseAdapter{

        /**
         * Public so the item click listener can read an item's id by position.
         */
        public List<CommDynamicItem> datas = new ArrayList<>();
        private WeakReference<Activity> context;

        public void setDatas(List<CommDynamicItem> datas) {
            // Stores the given list itself, without copying it, then tells the grid to rebuild its
            // rows.
            this.datas = datas;
            notifyDataSetChanged();
        }


        public NewListAdapter(Activity context) {
            this.context = new WeakReference<Activity>(context);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        /**
         * Returns null, and getItemId returns 0; callers read items from datas directly instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a row, then xUtils binds the item's picture URL into the image
            // view and the title is set as text.
            View view = View.inflate(context.get(), R.layout.layout_news_list_item_0, null);
            ImageView image = (ImageView) view.findViewById(R.id.news_list_image);
            x.image().bind(image, datas.get(position).getPic());
            TextView title = (TextView) view.findViewById(R.id.news_list_text_0001);
            title.setText(datas.get(position).getTitle());
            return view;
        }

    }

}
