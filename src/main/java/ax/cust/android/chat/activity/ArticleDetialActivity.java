/*
 * Shows one blog post and its comments in a pull-to-refresh list. Row 0 is the post with a picture
 * grid, and every later row is one comment. onResume loads the post through
 * ChatService.getBlogDetial, hands it to the adapter and posts a delayed refresh to
 * ArticleHandler. Pulling up asks getReplayList for the next page, passing the current post. The
 * title button and each comment open ReplayArticleActivity. A picture tap shows a full-screen
 * zoomable popup that first shows the thumbnail, then the downloaded full image.
 */
package ax.cust.android.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.domain.BlogDetial;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.impl.ChatService;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements View.OnClickListener so the picture grid can use this activity as its click listener.
 */
public class ArticleDetialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Latest post detail received. Pull-up passes it to getReplayList and replaces it with the
     * result, while the adapter renders the reference given to setBd in onResume.
     */
    private BlogDetial bd;
    /**
     * Next page number for pull-up. It starts at 2, is post-incremented on every pull and stepped
     * back when the request fails.
     */
    private int index = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detial);
        final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.articleDetialList);

        findViewById(R.id.titleTextRight).setOnClickListener(this);

        // Only pulling from the bottom is enabled, which is why onPullDownToRefresh has no body.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The "id" extra must hold a decimal integer, or parseInt throws and the activity fails to
        // start.
        final int id = Integer.parseInt(getIntent().getStringExtra("id"));

        mAdapter = new ArticleDetialAdapter(this, id);
        listView.setAdapter(mAdapter);

        // Built after the adapter because the handler keeps it to refresh later.
        mHandler = new ArticleHandler(this, mAdapter, listView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Post-increment: with index at 2 this requests page 2 and leaves index at 3 for
                // the next pull.
                new ChatService().getReplayList(ArticleDetialActivity.this, index++, id, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Both callbacks end the refresh so the loading footer never stays
                        // visible.
                        listView.onRefreshComplete();
                        bd = (BlogDetial) result;
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFaild(Object error) {
                        listView.onRefreshComplete();
                        index--;
                    }

                    @Override
                    public void onProgress(long total, long progress) {

                    }
                }, bd);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, e.g. after ReplayArticleActivity, so the detail
        // and comments are reloaded each time, and paging starts again at page 2.
        int id = Integer.parseInt(getIntent().getStringExtra("id"));
        new ChatService().getBlogDetial(this, id, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                bd = (BlogDetial) result;
                // A fresh post means paging restarts, so the next pull-up asks for page 2 again.
                index = 2;
                mAdapter.setBd(bd);
                // setBd already notified the list; the handler notifies it again 100 ms later, if
                // the activity is still reachable.
                mHandler.sendEmptyMessageDelayed(ArticleHandler.UI_DELAY_LOAD, 100);
            }

            @Override
            public void onFaild(Object error) {

            }

            @Override
            public void onProgress(long total, long progress) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleTextRight:
                Intent intent = new Intent(this, ReplayArticleActivity.class);
                // The reply screen gets a single space as prefix and the post id as pid; parsing
                // first normalises it, e.g. "007" becomes "7".
                intent.putExtra("from", " ");
                intent.putExtra("pid", ""+Integer.parseInt(getIntent().getStringExtra("id")));
                intent.putExtra("type", "10");
                startActivity(intent);
                break;
            // Reached from the picture grid, whose image views use this activity as their
            // listener.
            case R.id.imageContent:
                final DisplayMetrics out = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(out);
                // The popup covers the whole screen.
                final PopupWindow popupWindow = new PopupWindow(out.widthPixels, out.heightPixels);
                final View view = View.inflate(this, R.layout.layout_zoom_image, null);
                final PhotoView photoView = (PhotoView) view.findViewById(R.id.zoomedView);
                view.findViewById(R.id.zoomedViewClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
                popupWindow.setContentView(view);
                // Loads at 60% of the screen, e.g. 1080x1920 gives 648x1152, with a fallback
                // drawable on failure.
                ImageOptions opts = new ImageOptions.Builder().setFailureDrawableId(R.drawable.icon_loading_falied).setSize((int) (out.widthPixels * 0.6F), (int) (out.heightPixels * 0.6F)).build();
                // The view's own id keys the full image URL and id + 1 keys the thumbnail, as the
                // picture grid sets them.
                App.log("加载大图  缩略图 " + v.getTag(v.getId() + 1).toString() + "   大图 " + v.getTag(v.getId()).toString());
                // The thumbnail is shown at once, so the popup has content while the full image
                // downloads.
                x.image().bind(photoView, v.getTag(v.getId() + 1).toString(), opts);

                x.http().get(new RequestParams(v.getTag(v.getId()).toString()), new Callback.CacheCallback<File>() {
                    @Override
                    public boolean onCache(File result) {
                        view.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                        // Hides the spinner and returns false, so the cached copy is not used in
                        // place of the network reply.
                        return false;
                    }

                    @Override
                    public void onSuccess(File result) {
                        // Replaces the thumbnail with the downloaded full-size file.
                        x.image().bind(photoView, result.getAbsolutePath());
                        view.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
                x.image().bind(photoView, v.getTag(v.getId()).toString(), opts);
                // Shown centred over this window's root view.
                popupWindow.showAtLocation(v.getRootView(), Gravity.CENTER, 0, 0);
                break;
        }
    }

    private ArticleDetialAdapter mAdapter;
    private ArticleHandler mHandler;

    /**
     * Static and holding the activity weakly, so a queued delayed message does not keep a finished
     * activity alive.
     */
    static class ArticleHandler extends Handler {

        private WeakReference<Activity> context;
        private ArticleDetialAdapter mAdapter;
        public static final int UI_DELAY_LOAD = 10;
        private PullToRefreshListView listView;

        public void setBd(BlogDetial bd) {
            this.bd = bd;
        }

        private BlogDetial bd;

        public ArticleHandler(Activity activity, ArticleDetialAdapter mAdapter, PullToRefreshListView listView) {
            context = new WeakReference<>(activity);
            this.mAdapter = mAdapter;
            this.listView = listView;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_DELAY_LOAD:
                    // Skips the refresh once the activity has been garbage-collected.
                    if (context.get() != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

            }
        }
    }

    /**
     * One header row for the post, then one row per comment in the post's comment list.
     */
    static class ArticleDetialAdapter extends BaseAdapter {

        private BlogDetial bd;

        public void setBd(BlogDetial bd) {
            this.bd = bd;
            notifyDataSetChanged();
        }

        /**
         * Needs a prior setBd; it appends to that post's own comment list.
         */
        public void addBd(List<BlogDetial.Comments> comments) {
            this.bd.getComments().addAll(comments);
            notifyDataSetChanged();
        }

        private WeakReference<Activity> context;
        private int PID;


        public ArticleDetialAdapter(Activity activity, int id) {
            context = new WeakReference<>(activity);
            this.PID = id;
        }

        @Override
        public int getCount() {
            // No rows until a post arrives; e.g. a post with 5 comments gives 6 rows.
            return bd == null ? 0 : bd.getComments().size() + 1;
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

            if (position == 0) {
                // The header is always inflated fresh and tagged "head", so comment rows can tell
                // it apart and never reuse it.
                convertView = View.inflate(context.get(), R.layout.layout_article_content_item, null);
                convertView.setTag("head");
                ((TextView) convertView.findViewById(R.id.article_detial_item_name)).setText(bd.getNickname());
                ((TextView) convertView.findViewById(R.id.article_detial_item_time)).setText(bd.getCreatedAt());
                ((TextView) convertView.findViewById(R.id.article_detial_item_text)).setText(bd.getContent());
                ((TextView) convertView.findViewById(R.id.article_detial_item_message_text)).setText(bd.getComments().size() + "");

                final MGridView picGrid = (MGridView) convertView.findViewById(R.id.article_detial_item_pics);
                picGrid.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // picNum arrives as text and must parse as an integer no larger than the
                        // picture list's size.
                        return Integer.parseInt(bd.getPicNum());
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
                        ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
                        x.image().bind(imageView, bd.getPics().get(position).getThumbUrl(), ImagesUtils.getImageOptions());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        // Each picture is 80% of a third of the grid width; integer division runs
                        // first, so 1000 gives 333, then 266.
                        layoutParams.width = (int) (picGrid.getWidth() / 3 * 0.8F);
                        layoutParams.height = (int) (picGrid.getWidth() / 3 * 0.8F);
                        layoutParams.topMargin = 10;
                        imageView.setLayoutParams(layoutParams);
                        // These two tags are read back in the activity's onClick to find the
                        // thumbnail and full URLs.
                        imageView.setTag(imageView.getId() + 1, bd.getPics().get(position).getThumbUrl());
                        imageView.setTag(imageView.getId(), bd.getPics().get(position).getUrl());
                        // Works because the activity implements View.OnClickListener.
                        imageView.setOnClickListener((View.OnClickListener) context.get());
                        return v;
                    }
                });

            } else {
                // Position minus one skips the header row, so position 1 shows the first comment.
                final BlogDetial.Comments comments = bd.getComments().get(position - 1);
                ViewHolder viewHolder;
                // A recycled view is reused only if it carries a ViewHolder tag, not the header's
                // "head" tag.
                if (convertView == null || "head".equals(String.valueOf(convertView.getTag()))) {
                    convertView = View.inflate(context.get(), R.layout.layout_report_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.report_item_message_text = (TextView) convertView.findViewById(R.id.report_item_message_text);
                    viewHolder.report_item_name = (TextView) convertView.findViewById(R.id.report_item_name);
                    viewHolder.report_item_text = (TextView) convertView.findViewById(R.id.report_item_text);
                    viewHolder.report_item_time = (TextView) convertView.findViewById(R.id.report_item_time);
                    // The status view is hidden for every comment row.
                    convertView.findViewById(R.id.report_item_status).setVisibility(View.GONE);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Tapping the row opens a reply that quotes the author and uses the comment's
                // reply id as pid.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.log("回复楼层");
                        Intent intent = new Intent(context.get(), ReplayArticleActivity.class);
                        intent.putExtra("from", "@ " + comments.getNickname() + " : ");
                        intent.putExtra("pid", "" + comments.getReplyId());
                        intent.putExtra("type", "10");
                        context.get().startActivity(intent);
                    }
                });
                // The reply icon starts the same reply as tapping the row.
                convertView.findViewById(R.id.report_item_message_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.log("回复楼层");
                        Intent intent = new Intent(context.get(), ReplayArticleActivity.class);
                        intent.putExtra("from", "@ " + comments.getNickname() + " : ");
                        intent.putExtra("pid", "" + comments.getReplyId());
                        intent.putExtra("type", "10");
                        context.get().startActivity(intent);
                    }
                });


                // Null or empty content becomes an empty string before the HTML is parsed.
                viewHolder.report_item_text.setText(Html.fromHtml(TextUtils.isEmpty(comments.getContent()) ? "" : comments.getContent()));
                viewHolder.report_item_name.setText(comments.getNickname());
                viewHolder.report_item_time.setText(comments.getCreateAt());
                viewHolder.report_item_message_text.setText("");
                x.image().bind((ImageView) convertView.findViewById(R.id.report_item_icon), "", ImagesUtils.getImageOptions());
            }


            return convertView;
        }
    }

    /**
     * Caches a comment row's text views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        private TextView report_item_name, report_item_text, report_item_time, report_item_message_text;
        private View report_item_status;
    }


}
