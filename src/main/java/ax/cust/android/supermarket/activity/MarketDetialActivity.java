/*
 * Shows one market product and its comments in a pull-to-refresh list, and lets the viewer reply,
 * mark their own product as completed, or zoom into a picture. onResume fetches the product
 * through MarketService using the string id extra. It hands the result to the adapter and
 * schedules a second refresh 100 ms later through mHandler. The adapter draws row 0 as the product
 * and each later row as a comment, and sends picture taps back to the activity's onClick, which
 * downloads the full-size image into a full-screen popup. The id extra must hold an integer
 * string, since onCreate and the title button parse it.
 */
package ax.cust.android.supermarket.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.domain.BlogDetial;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.domain.MarketDetial;
import ax.cust.android.impl.MarketService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements OnClickListener so one onClick serves both the title button and every picture in the
 * product's grid, which the adapter wires to this activity by casting its weakly held context.
 */
public class MarketDetialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate and filled later from onResume; it shows zero rows until a product
     * arrives.
     */
    private ArticleDetialAdapter mAdapter;
    /**
     * Main-thread handler whose message 100 re-notifies the adapter.
     */
    private Handler mHandler;
    /**
     * Spinner of the most recently opened zoom popup, kept as a field so the download callbacks
     * can hide it.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detial);
        ((TextView) findViewById(R.id.titleText)).setText("详情");
        final PullToRefreshListView listView = findViewById(R.id.articleDetialList);
        findViewById(R.id.titleTextRight).setOnClickListener(this);
        // Integer.parseInt throws NumberFormatException when the id extra is missing or not a
        // whole number.
        int PID = Integer.parseInt(getIntent().getStringExtra("id"));
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new ArticleDetialAdapter(this,PID);
        listView.setAdapter(mAdapter);
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 100 comes only from onResume's success callback; any exception thrown
                // while notifying is printed and dropped.
                if(msg.what == 100){
                    try {
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        // Both callbacks are empty, so a pull starts no load and the data only changes when
        // onResume fetches again.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }
    private int index = 2;
    private MarketDetial md;
    @Override
    protected void onResume() {
        super.onResume();
        // The product is fetched on every resume, so coming back from the reply screen reloads the
        // product and its comments.
        int PID = Integer.parseInt(getIntent().getStringExtra("id"));
        (new MarketService()).getProductDetial(this,getIntent().getStringExtra("id")
                ,new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                            // The result is cast to MarketDetial; setMd stores it and notifies
                            // once, and the delayed message 100 notifies again after 100 ms.
                            md = (MarketDetial) result;
                            mAdapter.setMd(md);
                            mHandler.sendEmptyMessageDelayed(100,100);
                    }

                    @Override
                    public void onFaild(Object error) {
                        // The failure text is error.toString() shown in a dialog; the adapter
                        // keeps whatever product it already had, or none.
                        AlertUtils.showDialog(error.toString(),MarketDetialActivity.this);

                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                });
    }

    /**
     * Handler that holds the activity only weakly and notifies the adapter on UI_DELAY_LOAD while
     * that activity still exists; handleMessage never reads its stored bd value.
     */
    static class ArticleHandler extends Handler {
        public static final int UI_DELAY_LOAD = 10;

        private WeakReference<Activity> context;
        private ArticleDetialAdapter mAdapter;
        private PullToRefreshListView listView;
        private BlogDetial bd;
        public void setBd(BlogDetial bd) {
            this.bd = bd;
        }

        public ArticleHandler(Activity activity, ArticleDetialAdapter mAdapter, PullToRefreshListView listView) {
            this.context = new WeakReference<>(activity);
            this.mAdapter = mAdapter;
            this.listView = listView;

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_DELAY_LOAD:
                    // A cleared reference means the activity is gone, so the message is ignored.
                    if (context.get() != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Static, so it holds no hidden activity reference; the activity is held weakly, and every
     * inflate and click reads it through context.get().
     */
    static class ArticleDetialAdapter extends BaseAdapter {
        private MarketDetial md;

        /**
         * Rows only appear through this call, because getCount depends on md.
         */
        public void setMd(MarketDetial md) {
            this.md = md;
            notifyDataSetChanged();
        }

        /**
         * Only notifies; the comments passed in are not stored, so the row count still comes from
         * md.
         */
        public void addBd(List<BlogDetial.Comments> c){
            notifyDataSetChanged();
        }

        public ArticleDetialAdapter(Activity activity, int PID) {
            this.context = new WeakReference<Activity>(activity);

            this.PID = PID;
        }

        private WeakReference<Activity> context;
        private int PID;
        @Override
        public int getCount() {
            // the first row is the product itself, the rest are its comments
            return md == null?0: md.getComments().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row 0 is always inflated fresh and tagged "head", so a comment row can tell a
            // recycled product view from a view holding a ViewHolder.
            if(position == 0){
                 convertView = View.inflate(context.get(), R.layout.layout_article_content_item, null);
                convertView.setTag("head");
                ((TextView) convertView.findViewById(R.id.article_detial_item_name)).setText(md.getNickname());
                ((TextView) convertView.findViewById(R.id.article_detial_item_time)).setText(md.getCommentedAt());
                ((TextView) convertView.findViewById(R.id.article_detial_item_text)).setText(md.getContent());
                ((TextView) convertView.findViewById(R.id.article_detial_item_message_text)).setText(md.getComments().size() + "");
                // The button is hidden when getSelfPosted() is "0". Otherwise it is shown:
                // disabled with the done label when getStatus() is "20", and offering to set
                // status 20 in any other case.
                if("0".equals(md.getSelfPosted())){
                    convertView.findViewById(R.id.btnEndProduct).setVisibility(View.GONE);
                }else{
                    if("20".equals(md.getStatus())){
                        convertView.findViewById(R.id.btnEndProduct).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.btnEndProduct)).setText("已完成");
                        convertView.findViewById(R.id.btnEndProduct).setClickable(false);
                    }else{
                        convertView.findViewById(R.id.btnEndProduct).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.btnEndProduct)).setText("交易完成");
                        // Captured so the network callback can relabel this same row view after
                        // success.
                        final View finalConvertView = convertView;
                        convertView.findViewById(R.id.btnEndProduct).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The request body sets this product's status to 20, the same
                                    // value the branch above treats as done.
                                    JSONObject body = new JSONObject();
                                    body.put("id",md.getId());
                                    body.put("status",20);
                                    BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/flea/set_status",
                                            context.get(),"",1,1,body), new BaseRequest.OnNetWorkCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            JSONObject jsonObject = null;
                                            try {
                                                jsonObject = new JSONObject(result.toString());
                                                // Only code 0 counts as success, and then only this
                                                // view's label changes; md keeps its old status
                                                // until the next onResume fetch rebuilds the row.
                                                if(jsonObject.getInt("code")==0){
                                                    App.log("跳蚤: "+jsonObject.toString());
                                                    ((TextView) finalConvertView.findViewById(R.id.btnEndProduct)).setText("已完成");
                                                }else{
                                                    // Any other code shows the server's msg field in a
                                                    // dialog.
                                                    AlertUtils.showDialog(jsonObject.getString("msg"),context.get());
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFaild(Object error) {
                                            Toast.makeText(context.get(), "错误", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onProgress(long total, long progress) {

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }

                // The pictures go into a nested grid whose adapter reads md directly each time it
                // binds.
                final MGridView picGrid = (MGridView) convertView.findViewById(R.id.article_detial_item_pics);
                picGrid.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // The count comes from parsing picNum, so picNum must be a whole number no
                        // larger than the size of getPics(), which getView indexes by position.
                        return Integer.parseInt(md.getPicNum());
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
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = View.inflate(context.get(), R.layout.layout_single_image, null);

                        ImageView imageContent = (ImageView)v.findViewById(R.id.imageContent);
                        x.image().bind(imageContent, md.getPics().get(position).getThumbUrl(), ImagesUtils.getImageOptions());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageContent.getLayoutParams();
                        // Each picture is 80% of a third of the grid width, with integer division
                        // first: a 1000 px grid gives 1000/3 = 333, times 0.8 is 266.4, cast to
                        // 266 px square.
                        layoutParams.width = (int) ((picGrid.getWidth()/3) * 0.8f);
                        layoutParams.height = (int) ((picGrid.getWidth()/3) * 0.8f);
                        layoutParams.topMargin = 10;
                        imageContent.setLayoutParams(layoutParams);
                        // the full-size url is read back by the activity's click handler
                        imageContent.setTag(md.getPics().get(position).getUrl());
                        // The cast works because MarketDetialActivity implements
                        // View.OnClickListener; its R.id.imageContent case handles the tap.
                        imageContent.setOnClickListener((View.OnClickListener) context.get());
                        return v;
                    }
                });
            }else {
                // Comment rows are offset by one for the product row, so position 1 shows comment
                // 0.
                final MarketDetial.MarketDetialComment comments = md.getComments().get(position - 1);
                ViewHolder viewHolder;
                // A recycled view tagged "head" holds the product layout, not a ViewHolder, so it
                // must be replaced. String.valueOf turns a null tag into "null" instead of
                // throwing.
                if (convertView == null || "head".equals(String.valueOf(convertView.getTag()))) {
                    convertView = View.inflate(context.get(), R.layout.layout_report_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.report_item_message_text = (TextView) convertView.findViewById(R.id.report_item_message_text);
                    viewHolder.report_item_name = (TextView) convertView.findViewById(R.id.report_item_name);
                    viewHolder.report_item_text = (TextView) convertView.findViewById(R.id.report_item_text);
                    viewHolder.report_item_time = (TextView) convertView.findViewById(R.id.report_item_time);
                    // The status view is hidden once at inflate time, so recycled rows keep it
                    // hidden.
                    convertView.findViewById(R.id.report_item_status).setVisibility(View.GONE);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // A new listener is set on each bind so the reply prefill names the comment now
                // shown; replyId is still the product id, not the comment's.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.log("回复楼层");
                        Intent intent = new Intent(context.get(), MarketReplayNewActivity.class);
                        intent.putExtra("from", "回复 " + comments.getNickname() + " : ");
                        intent.putExtra("replyId", "" + md.getId());
                        intent.putExtra("type", "10");
                        context.get().startActivity(intent);
                    }
                });
                // Null or empty content is shown as an empty string.
                viewHolder.report_item_text.setText(TextUtils.isEmpty(comments.getContent()) ? "" : comments.getContent());
                viewHolder.report_item_name.setText(comments.getNickname());
                viewHolder.report_item_time.setText(comments.getCreatedAt());
                viewHolder.report_item_message_text.setText("");

                x.image().bind((ImageView)convertView.findViewById(R.id.report_item_icon),"");

            }
            return convertView;
        }
    }


    /**
     * Caches the four text views of a comment row so recycled rows skip findViewById;
     * report_item_status is never assigned, since the status view is hidden when the row is
     * inflated.
     */
    static class ViewHolder {
        private TextView report_item_name;
        private TextView report_item_time;
        private TextView report_item_text;
        private TextView report_item_message_text;
        private View report_item_status;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.titleTextRight:
                Intent intent = new Intent(this, MarketReplayNewActivity.class);
                // An empty from value means a reply to the product itself, unlike the prefilled
                // prefix from a comment row.
                intent.putExtra("from", "");
                // The id is parsed and then turned back into text, so "007" becomes "7", and a
                // non-numeric id throws here.
                intent.putExtra("replyId", "" +  Integer.parseInt(getIntent().getStringExtra("id")));
                intent.putExtra("type", "10");
                startActivity(intent);
                break;
            case R.id.imageContent:
                // The tag is the full-size picture url set by the grid adapter.
                Object url = v.getTag();
                App.log("url "+url.toString());
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                // The popup is as large as the display in pixels.
                final PopupWindow popupWindow = new PopupWindow(outMetrics.widthPixels,outMetrics.heightPixels);
                View view = View.inflate(MarketDetialActivity.this, R.layout.layout_zoom_image, null);
                final PhotoView zoomView = (PhotoView)view.findViewById(R.id.zoomedView);
                view.findViewById(R.id.zoomedViewClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
                // The download callbacks run later and hide whatever spinner this field holds, so
                // opening another popup first moves them to the newer spinner.
                progressBar = (ProgressBar) view.findViewById(R.id.loadingProgress);
                popupWindow.setContentView(view);
                // The decoded size is capped at half the display: a 1080 x 1920 screen gives 540 x
                // 960.
                final ImageOptions options = new ImageOptions.Builder()
                        .setLoadingDrawableId(R.drawable.loading_animation)
                        .setFailureDrawableId(R.drawable.icon_loading_falied)
                        .setSize((int)(outMetrics.widthPixels*0.5),(int)(outMetrics.heightPixels*0.5f))
                        .build();
                // The full-size file is downloaded with xUtils. A cached copy is bound at once,
                // and returning true from onCache tells xUtils to trust that cached file.
                x.http().get(new RequestParams(url.toString()), new Callback.CacheCallback<File>() {
                    @Override
                    public boolean onCache(File result) {
                        x.image().bind(zoomView,result.getAbsolutePath() , options);
                        return true;
                    }

                    @Override
                    public void onSuccess(File result) {
                        x.image().bind(zoomView,result.getAbsolutePath() , options);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // onFinished also runs after success, so the spinner is hidden whatever the
                    // outcome.
                    @Override
                    public void onFinished() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // The popup is shown at once, centred over the tapped view's root, while the image
                // is still loading.
                popupWindow.showAtLocation(v.getRootView(), Gravity.CENTER,0,0);
                break;
        }
    }
}
