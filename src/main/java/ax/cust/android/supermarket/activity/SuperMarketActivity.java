/*
 * Shows a paged, pull-to-refresh list of market items and opens a detail screen when a row is
 * tapped. Page 1 is fetched through MarketService on every onResume and on each pull-down, and it
 * replaces the adapter's list; a pull-up fetches the page held in index and appends it. The
 * adapter binds each MarketItem into a recycled row, including a nested grid of thumbnails whose
 * clicks go to this activity's onClick. Results arrive through BaseRequest.OnNetWorkCallback, and
 * both success and failure end the running refresh animation.
 */
package ax.cust.android.supermarket.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.domain.MarketItem;
import ax.cust.android.impl.MarketService;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.StringUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SuperMarketActivity extends BaseActivity implements View.OnClickListener {

    PullToRefreshListView suMarketProducts;
    /**
     * Shared by the row icons and every thumbnail: it shows a loading animation while fetching and
     * a failure drawable on error, fades images in, and uses the in-memory cache so images already
     * loaded can come from memory.
     */
    static ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.loading_animation).setFadeIn(true)
            .setFailureDrawableId(R.drawable.icon_loading_falied)
            .setUseMemCache(true)
            .build();
    private SuperMarketAdapter mAdapter;
    /**
     * Next page number for pull-up: 2 after each load of page 1, post-incremented on every pull and
     * stepped back when the request fails.
     */
    private int index = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_market);
        suMarketProducts = (PullToRefreshListView) findViewById(R.id.suMarketProducts);
        // BOTH turns on pull-down and pull-up, and the listener below maps them to the two kinds
        // of load.
        suMarketProducts.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new SuperMarketAdapter(this);
        suMarketProducts.setAdapter(mAdapter);
        // Pulling down loads page 1 again; pulling up adds the next page.
        suMarketProducts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // index++ passes the current value and advances it before the reply comes back.
                // With index 2, page 2 is requested and index becomes 3; if that request fails,
                // onFaild steps it back to 2, so the next pull asks for page 2 again.
                new MarketService().getProductList(SuperMarketActivity.this, index++, new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        suMarketProducts.onRefreshComplete();
                        // The cast expects MarketService to deliver the page as a
                        // List<MarketItem>, and addData appends it below the rows already shown.
                        mAdapter.addData((List<MarketItem>) result);
                    }

                    @Override
                    public void onFaild(Object error) {
                        suMarketProducts.onRefreshComplete();
                        index--;
                    }

                    @Override
                    public void onProgress(long total, long current) {
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show as well as on every return, so the list starts over from page 1
        // and any pages appended earlier are dropped.
        getFirstPage();
    }

    /** Loads page 1, on each return to the screen and on a pull-down, whose refresh it ends. */
    private void getFirstPage() {
        MarketService marketService =new MarketService();
        marketService.getProductList(this, 1, new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object result) {
                suMarketProducts.onRefreshComplete();
                index = 2;
                // setData keeps this list object itself, so pages loaded later by pull-up are
                // appended into it.
                mAdapter.setData((List<MarketItem>) result);
            }

            @Override
            public void onFaild(Object error) {
                // The list keeps what it showed before, and index is left unchanged.
                suMarketProducts.onRefreshComplete();
            }

            @Override
            public void onProgress(long total, long current) {
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class SMHolder {
        TextView supermarket_product_item_status,
                supermarket_product_item_name,
                supermarket_product_item_time,
                supermarket_product_item_text,
                supermarket_product_item_message_text;
        ImageView imageView;
        MGridView market_detial_item_pics;
    }


    /**
     * Holds the items by list reference and the activity by WeakReference, so the adapter alone
     * does not keep the activity reachable.
     */
    static class SuperMarketAdapter extends BaseAdapter {
        private List<MarketItem> data = new ArrayList<>();
        private WeakReference<Activity> context;

        public SuperMarketAdapter(Activity context) {
            this.context = new WeakReference<Activity>(context);
        }

        /**
         * Clears the current list, then keeps the caller's list as its own without copying it.
         * Later addData calls append into the list passed here, and changes the caller makes to it
         * change what getCount and getView see.
         */
        public void setData(List<MarketItem> data) {
            this.data.clear();
            this.data = data;
            this.notifyDataSetChanged();
        }

        /**
         * Appends after the current items in order; a null list makes addAll throw.
         */
        public void addData(List<MarketItem> data) {
            this.data.addAll(data);
            this.notifyDataSetChanged();
        }

        public List<MarketItem> getData() {
            return data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            SMHolder holder;
            if (view == null) {
                view = View.inflate(context.get(), R.layout.layout_super_market_item_0, null);
                holder = new SMHolder();
                view.setTag(holder);
                holder.imageView = (ImageView) view.findViewById(R.id.supermarket_product_item_icon);
                holder.supermarket_product_item_name = (TextView) view.findViewById(R.id.supermarket_product_item_name);
                holder.supermarket_product_item_time = (TextView) view.findViewById(R.id.supermarket_product_item_time);
                holder.supermarket_product_item_status = (TextView) view.findViewById(R.id.supermarket_product_item_status);
                holder.supermarket_product_item_text = (TextView) view.findViewById(R.id.supermarket_product_item_text);
                holder.supermarket_product_item_message_text = (TextView) view.findViewById(R.id.supermarket_product_item_message_text);
                holder.market_detial_item_pics = (MGridView) view.findViewById(R.id.market_detial_item_pics);
            } else {
                holder = (SMHolder) view.getTag();
            }
            x.image().bind(holder.imageView, data.get(position).getIcon(), imageOptions);
            holder.supermarket_product_item_name.setText(data.get(position).getNickname());
            // getLeftTime throws when createdAt doesn't parse. The catch lets the rest of the row
            // fill in and leaves the time text unset.
            try {
                holder.supermarket_product_item_time.setText(StringUtils.getLeftTime(data.get(position).getCreatedAt()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Status "20" shows the status label; any other status, including null, hides it.
            if ("20".equals(data.get(position).getStatus())) {
                // recycled rows may have been hidden before
                holder.supermarket_product_item_status.setVisibility(View.VISIBLE);
                holder.supermarket_product_item_status.setText("20".equals(data.get(position).getStatus()) ? "已成交" : "");
            } else {
                holder.supermarket_product_item_status.setVisibility(View.GONE);
            }
            holder.supermarket_product_item_text.setText(data.get(position).getContent());
            holder.supermarket_product_item_message_text.setText("20".equals(data.get(position).getStatus()) ? "" : "出价");
            final SMHolder finalHolder = holder;
            // A new grid adapter is set on each bind and captures position, so it reads the item
            // of the row being bound.
            holder.market_detial_item_pics.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // picNum is parsed as a decimal int; a value that isn't one makes parseInt
                    // throw NumberFormatException.
                    return Integer.parseInt(data.get(position).getPicNum());
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Cell i shows thumbnail i of the item, so picNum must not exceed the size of
                    // the thumbnail list.
                    View v = View.inflate(context.get(), R.layout.layout_single_image, null);
                    ImageView imageView = (ImageView) v.findViewById(R.id.imageContent);
                    x.image().bind(imageView, data.get(position).getThumbList().get(i), imageOptions);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    // Each side is a third of the grid's width after integer division, then scaled
                    // by 0.8. A 1000 px grid gives 1000/3 = 333, times 0.8 = 266.4, cast to 266.
                    // Before the grid is laid out, getWidth() is 0 and so is the size.
                    layoutParams.width = (int) (finalHolder.market_detial_item_pics.getWidth() / 3 * 0.8f);
                    layoutParams.height = (int) (finalHolder.market_detial_item_pics.getWidth() / 3 * 0.8f);
                    layoutParams.topMargin = 10;
                    imageView.setLayoutParams(layoutParams);
                    // The thumbnail URL goes in the tag, so the activity's onClick receives it
                    // with the view. The cast needs the adapter's activity to implement
                    // View.OnClickListener, as SuperMarketActivity does.
                    imageView.setTag(data.get(position).getThumbList().get(i));
                    imageView.setOnClickListener((View.OnClickListener) context.get());
                    return v;
                }
            });
            // Tapping anywhere on the row opens MarketDetialActivity with the item's id under the
            // extra "id".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detial = new Intent(context.get(), MarketDetialActivity.class);
                    detial.putExtra("id", data.get(position).getId());
                    context.get().startActivity(detial);
                }
            });
            return view;
        }
    }

    /**
     * Starts MarketReplayActivity from this screen.
     */
    public void submitNewArticle(View view){
        startActivity(new Intent(this, MarketReplayActivity.class));
    }
}
