/*
 * Shows a paged feed of posts in a pull-to-refresh list, with a banner as the first row.
 * onViewCreated gives the list an adapter with no data, loads page 1 through ChatService into
 * setData, and loads a later page into addData on each pull-up; pageNow tracks the last page asked
 * for. ChatMainAdapter keeps row 0 for a five-page image pager and fills every later row from one
 * Blog, including a three-column grid of thumbnails. Tapping a row opens ArticleDetialActivity
 * with the post's id as the "id" extra.
 */
package ax.cust.android.chat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.chat.activity.ArticleDetialActivity;
import ax.cust.android.chat.domain.Blog;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.impl.ChatService;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;
import ax.cust.android.utils.StringUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class ChatFragment extends Fragment {


    /**
     * Replaced on each onViewCreated before any request is sent, since both load callbacks write
     * into it.
     */
    private ChatMainAdapter mAdapter;
    /**
     * Set to 1 by the first load of each new view and pre-incremented before each pull-up, so each
     * pull-up asks for the next page; a failed request steps it back.
     */
    private int pageNow = 0;
    private static ChatFragment fragment = null;
    private ViewPager chatAdPager;


    public static ChatFragment newInstance() {
        return (fragment == null ? new ChatFragment() : fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PullToRefreshListView chatIndexList = (PullToRefreshListView) view.findViewById(R.id.chatIndexList);

        // Starts with null data, so getCount reports 1 and only the banner shows until a page
        // arrives.
        mAdapter = new ChatMainAdapter(null, getActivity());
        chatIndexList.setAdapter(mAdapter);
        // Only pulling up from the end starts a load, which is why onPullDownToRefresh can stay
        // empty.
        chatIndexList.setMode(PullToRefreshListView.Mode.PULL_FROM_END);
        chatIndexList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ChatService chatService = new ChatService();
                // The pre-increment asks for the page after the last one requested; e.g. after the
                // first load pageNow is 1, so the first pull-up asks for page 2.
                chatService.getChatList(getActivity(), ++pageNow, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<Blog> blogList = (List<Blog>) result;
                        // The spinner is stopped on both outcomes so the list can be pulled again.
                        chatIndexList.onRefreshComplete();
                        // An empty page means the feed has run out: the toast says there are no
                        // more posts and nothing is appended, while pageNow keeps its advanced
                        // value, so the next pull-up asks one page further.
                        if (blogList.size() == 0) {
                            Toast.makeText(getActivity(), "无更多帖子", Toast.LENGTH_SHORT).show();
                        } else {
                            mAdapter.addData(blogList);
                        }
                        App.log("设置帖子:  " + blogList.size());
                    }

                    @Override
                    public void onFaild(Object error) {
                        chatIndexList.onRefreshComplete();
                        // Steps pageNow back so the next pull-up retries the same page.
                        pageNow--;
                    }

                    @Override
                    public void onProgress(long total, long current) {

                    }
                });
            }
        });
        ChatService chatService = new ChatService();
        // The assignment resets paging to 1 in the same expression that requests page 1.
        chatService.getChatList(getActivity(), pageNow = 1, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                List<Blog> blogList = (List<Blog>) result;
                // setData puts the banner placeholder in front and keeps any rows from later pages
                // that arrived first.
                mAdapter.setData(blogList);
                App.log("设置帖子:  " + blogList.size());
            }

            @Override
            public void onFaild(Object error) {
                // Drops pageNow back to 0, so a later pull-up pre-increments to 1 and retries the
                // first page; addData then builds the banner slot itself.
                pageNow--;
            }

            @Override
            public void onProgress(long total, long current) {

            }
        });
        /**
         * 设置点击监听事件
         * */
        chatIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ArticleDetialActivity.class);
                // The list's own header row is counted in position, so one is subtracted to get
                // the adapter index, which is also the index into data.
                intent.putExtra("id", mAdapter.getData().get(position - 1).getId());
                startActivity(intent);
            }
        });

    }

    /**
     * Adapter whose data holds a null at index 0 for the banner, so adapter positions and data
     * indices match; the activity is held weakly and read through get() on each use.
     */
    static class ChatMainAdapter extends BaseAdapter {
        private List<Blog> data = new ArrayList<>();
        private WeakReference<Activity> context;

        /**
         * The raw List parameter accepts the null passed at creation; data stays null until
         * setData or addData.
         */
        public ChatMainAdapter(List data, Activity context) {
            this.data = data;
            this.context = new WeakReference<Activity>(context);
        }

        public void setData(List<Blog> data) {
            // Rows of a later page that came in first stay after this first page.
            if (this.data != null) data.addAll(this.data.subList(1, this.data.size()));
            this.data = data;
            // Index 0 is reserved for the banner, so every post sits one position up.
            data.add(0, null);
            notifyDataSetChanged();
        }

        public void addData(List<Blog> data) {
            // A page may come in before the first one: the list then starts with the banner's null.
            if (this.data == null) setData(new ArrayList<Blog>());
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        public List<Blog> getData() {
            return data;
        }

        @Override
        public int getCount() {
            // With no data there is still the banner row; otherwise data.size() already counts the
            // banner's null.
            return data == null ? 1 : data.size();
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
            View view;
            // A new ViewPager is built each time row 0 is shown; convertView is not reused for it.
            if (position == 0) {
                ViewPager viewPager = new ViewPager(context.get());
                // Full screen width, with 32 percent of it as height; e.g. a 1080-pixel-wide
                // display gives 1080 x 345, since the cast truncates 345.6.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(context.get().getWindowManager().getDefaultDisplay().getWidth(), (int) (context.get().getWindowManager().getDefaultDisplay().getWidth() * 0.32f));
                viewPager.setLayoutParams(params);
                viewPager.requestLayout();
                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        // Fixed at five pages, each showing the same bundled asset image.
                        return 5;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        ImageView imageView = new ImageView(context.get());
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        x.image().bind(imageView, "assets://test_p_03.jpg", ImagesUtils.getImageOptions());
                        container.addView(imageView);
                        return imageView;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {

                    }
                });
                view = viewPager;

            } else {
                /**
                 * 数据与视图的绑定
                 * */
                if (convertView == null) {
                    convertView = View.inflate(context.get(), R.layout.layout_article_content_item, null);
                } else {
                    // Every row has one view type, so the recycled view may be the banner pager; a
                    // pager is swapped for a freshly inflated post row, since it lacks the row's
                    // child views.
                    if (convertView instanceof ViewPager) {
                        convertView = View.inflate(context.get(), R.layout.layout_article_content_item, null);
                    }
                }
                // Set on each bind so the click uses the row's current position; here position
                // indexes data directly, unlike the list listener's position - 1.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context.get(), ArticleDetialActivity.class);
                        intent.putExtra("id", data.get(position).getId());
                        context.get().startActivity(intent);
                    }
                });

                // An exception from any binding step is printed, and the row is returned bound
                // only as far as it got.
                try {
                    x.image().bind((ImageView) convertView.findViewById(R.id.article_detial_item_icon), data.get(position).getIcon(), ImagesUtils.getImageOptions());
                    ((TextView) convertView.findViewById(R.id.article_detial_item_time)).setText(StringUtils.getLeftTime(data.get(position).getCreatedAt()));
                    ((TextView) convertView.findViewById(R.id.article_detial_item_text)).setText(data.get(position).getContent());
                    ((TextView) convertView.findViewById(R.id.article_detial_item_name)).setText(data.get(position).getNickname());
                    ((TextView) convertView.findViewById(R.id.article_detial_item_message_text)).setText(data.get(position).getComNum());
                    final MGridView picGrid = (MGridView) convertView.findViewById(R.id.article_detial_item_pics);
                    picGrid.setClickable(false);
                    picGrid.setEnabled(false);
                    // Three columns; the cell size below divides the grid width by the same 3.
                    picGrid.setNumColumns(3);
                    picGrid.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            // position here is the outer row's index, captured from getView; the
                            // inner getView names its own index imageIndex to keep the two apart.
                            return data.get(position).getThumbList().size();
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
                        public View getView(int imageIndex, View convertView, ViewGroup parent) {
                            // A new cell is inflated for each image; the recycled convertView is
                            // not used.
                            View view = View.inflate(context.get(), R.layout.layout_single_image, null);
                            ImageView imageView = (ImageView) view.findViewById(R.id.imageContent);
                            Blog blog = data.get(position);
                            String url = blog.getThumbList().get(imageIndex);
                            x.image().bind(imageView, url);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                            // Integer division comes first, then 80 percent: a 1000-pixel grid
                            // gives 1000/3 = 333, times 0.8 = 266.4, cast to 266 for both sides.
                            // Before the grid is laid out, getWidth() is 0, which gives 0.
                            params.width = (int) (picGrid.getWidth() / 3 * 0.8f);
                            params.height = (int) (picGrid.getWidth() / 3 * 0.8f);
                            // 10 pixels above each image, not scaled for screen density.
                            params.topMargin = 10;
                            imageView.setLayoutParams(params);
                            view.setClickable(false);
                            imageView.setClickable(false);
                            imageView.setEnabled(false);
                            view.setEnabled(false);
                            return view;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view = convertView;
            }
            return view;
        }

    }
}
