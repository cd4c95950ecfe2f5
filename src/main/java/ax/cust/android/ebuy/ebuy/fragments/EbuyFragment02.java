/*
 * Shows a shop home screen: an auto-rotating ad carousel above a product list that is filled one
 * row at a time inside a pull-to-refresh scroll view. Loading starts with the ad query. It splits
 * ads into carousel ads and fixed ads, records which list rows the help-list and double-ad rows
 * take, then triggers the first product page and the carousel. Each product page is appended to
 * products, and rows are added through handler message 203, which the list's layout listener
 * re-posts, until the product count plus any ad rows is reached. Pulling down clears everything
 * and restarts from the ad query. Pulling up fetches the next page and continues the build from
 * the current child count, using the shared counters insertedAds, current, total and currentPage.
 */
package ax.cust.android.ebuy.ebuy.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.activity.NativeWebViewActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductDetialActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductsActivity;
import ax.cust.android.ebuy.ebuy.domain.ProductItem;
import ax.cust.android.ebuy.ebuy.domain.ScrollAd;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.DateUtils;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class EbuyFragment02 extends Fragment {

    private PullToRefreshScrollView mScrollView;
    /**
     * Screen size in pixels, set in onCreate; static, so every instance of this fragment and the
     * nested EbuyAdapter read the same values. Image sizes below are fractions of width.
     */
    private static int height;
    private static int width;
    private List<ScrollAd> scrollAds = new ArrayList<>();
    private ViewPager ebuyAdsPager;

    /**
     * Collects each bottom coordinate reported by productList's layout listener; being a set, a
     * repeated bottom is kept once.
     */
    private HashSet<Integer> viewNums = new HashSet<>();
    /**
     * Replaced by a new instance on each message 1010, over the same scrollAds list.
     */
    private PagerAdapter apagerAdapter;

    /**
     * List-row indices for the help-list row and the double-ad row. getAdList resets them on each
     * successful response before parsing. Static, so EbuyAdapter can read them and every fragment
     * instance shares them.
     */
    private static int HelpButtonPosition;
    private static int webButtonPosition;

    /**
     * Holds the built rows in order: products interleaved with at most one help-list row and one
     * double-ad row, each added by setSubItem.
     */
    private PercentLinearLayout productList;

    /**
     * Drives the screen through message codes: 102 full refresh, 103 next page, 200 start a row
     * build, 202 first page, 203 add one row, 1010 rebuild the carousel, 20202 advance the
     * carousel, 1 scroll to top, 10101 show the refresh spinner. Created without a looper
     * argument, it is tied to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    //下拉刷新
                    productList.removeAllViews();
                    // Rows, carousel ads, fixed ads and products are all cleared so the new ad
                    // response and page 1 are not appended to stale data; the pull-down listener
                    // has already zeroed the counters.
                    productList.removeAllViewsInLayout();
                    scrollAds.clear();
                    // The carousel adapter is notified right after clearing so its page count
                    // drops to 0 before message 1010 replaces it. There is none yet while no ad
                    // load has succeeded.
                    if (apagerAdapter != null) apagerAdapter.notifyDataSetChanged();
                    fixedAds.clear();
                    products.clear();
                    getAdList();
                    break;
                // Pull-up: fetches the page after currentPage. The listener set isload, so the
                // following build starts at the current row count.
                case 103:
                    //上拉加载产品列表
                    getProductList();

                    break;
                case 101:
                    mScrollView.onRefreshComplete();
                    for (int i = 0; i < productList.getChildCount(); i++) {
                        productList.removeViewAt(i);
                    }
                    break;
                // A page has arrived in products: recomputes total and starts the row build.
                case 200:
                    setContentInfo();

                    break;
                case 202:
                    getProductList();
                    break;
                // Adds one row per message. Apart from the restart branch in setSubItem, the next
                // 203 is posted by the layout listener on productList after each layout pass, so
                // adding a row causes the following one. Posts are not deduplicated, so every
                // layout pass, not only each added row, advances the build by one row.
                case 203:
                    try {
                        // After a pull-up the build resumes at the existing row count, so new rows
                        // go after those already shown. Example: 22 rows shown and products grown
                        // from 20 to 40 with both ad rows gives total 42, and rows 22 to 41 are
                        // added.
                        if (isload) {
                            current = productList.getChildCount();
                        }
                        if (current < total) {
                            setSubItem(current);
                            current++;
                        } else {
                            // Build finished. Zeroing total makes any 203 posted by later layout
                            // passes land here again and do nothing but end the refresh.
                            removeMessages(203);
                            total = 0;
                            current = 0;
                            mScrollView.onRefreshComplete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Posted 300 ms after view creation to show the top of the page.
                case 1:
                    mScrollView.scrollTo(0, 0);
                    break;
                // Builds a new carousel adapter over scrollAds, attaches it and the circle
                // indicator, and starts the 3-second auto-advance.
                case 1010:
                    try {
                        apagerAdapter = null;
                        apagerAdapter = new PagerAdapter() {
                            @Override
                            public int getCount() {
                                return scrollAds.size();
                            }

                            @Override
                            public boolean isViewFromObject(View view, Object object) {
                                return view == object;
                            }

                            @Override
                            public Object instantiateItem(ViewGroup container, final int position) {
                                //设置大轮播页面
                                final ImageView imageView = new ImageView(getActivity());
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // Page image requested at 80% of screen width with a 2:1 ratio; on
                                // a 1080-pixel-wide screen that is 864 by 432.
                                ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8f), (int) (width * 0.8f * 0.5f)).build();
                                x.image().bind(imageView, scrollAds.get(position).getSmallPath(), opts);

                                container.addView(imageView);

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Links are matched in this order: an empty link shows the
                                        // toast, any link containing "good" opens product detail,
                                        // a link starting with "http" opens the in-app web view,
                                        // and a link containing "list" opens the product list. A
                                        // link matching none does nothing, and an http link
                                        // containing "good" goes to product detail.
                                        String url = scrollAds.get(position).getUrl();
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
                                        } else if (url.contains("good")) {
                                            try {
                                                App.log("good url " + url);
                                                // The id is whatever follows the last "=", e.g. a
                                                // link ending in "=42" gives "42"; a link with no
                                                // "=" passes the whole link as the id.
                                                String[] split = url.split("=");
                                                App.log(Arrays.toString(split));
                                                String id = split[split.length - 1];
                                                Intent good = new Intent(getActivity(), ProductDetialActivity.class);
                                                good.putExtra("id", id);
                                                startActivity(good);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (url.startsWith("http")) {
                                            Intent intent = new Intent(getActivity(), NativeWebViewActivity.class);
                                            intent.putExtra("url", url);
                                            getActivity().startActivity(intent);
                                        } else if (url.contains("list")) {
                                            try {
                                                // Passes the query string after the first "?" to the
                                                // product list; a link without "?" throws and the
                                                // catch shows the toast.
                                                String str = url.split("\\?")[1];
                                                Intent intent = new Intent(getActivity(), ProductsActivity.class);
                                                intent.putExtra("str", str);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity().getApplicationContext(), "协议错误", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                return imageView;
                            }

                            @Override
                            public void destroyItem(ViewGroup container, int position, Object object) {
                                //删除指定页面
                                try {
                                    // Removes the page view the pager no longer needs; any
                                    // exception is swallowed.
                                    container.removeView((View) object);
                                } catch (Exception e) {
                                }
                            }
                        };
                        // Setting null first detaches the old adapter so the pager drops its old
                        // pages before the new adapter is attached.
                        ebuyAdsPager.setAdapter(null);
                        ebuyAdsPager.setAdapter(apagerAdapter);
                        PageIndicator mIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
                        mIndicator.setViewPager(ebuyAdsPager);
                        apagerAdapter.notifyDataSetChanged();
                        // Starts auto-advance; each 20202 reposts itself, so rotation runs until
                        // onPause or a pull-down removes the pending post or an exception skips
                        // the repost.
                        handler.sendEmptyMessageDelayed(20202, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20202:
                    try {
                        // The modulo wraps the page: with 3 ads, index 0, 1, 2, 3 gives pages 0,
                        // 1, 2, 0. With no ads it divides by zero, the catch swallows the
                        // exception and skips the repost, so rotation stops.
                        ebuyAdsPager.setCurrentItem(index++ % (scrollAds != null ? scrollAds.size() : 0));
                        handler.sendEmptyMessageDelayed(20202, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Shows the refresh spinner from code rather than from a pull gesture.
                case 10101:
                    mScrollView.setRefreshing(true);
                    break;

            }

        }
    };

    /**
     * Running counter for carousel auto-advance; it is not reset on refresh, so rotation continues
     * from the counter's value modulo the new ad count.
     */
    private int index = 0;
    /**
     * Fixed ads are those whose position does not start with "1_"; products accumulates every page
     * fetched since the last reset.
     */
    private List<ScrollAd> fixedAds = new ArrayList<>();
    private List<ProductItem> products = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the display metrics once; getActivity must be non-null here, so the fragment must
        // already be attached.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        App.log("EbuyFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        App.log("EbuyFragment onCreateView");

        return inflater.inflate(R.layout.fragment_ebuy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        App.log("EbuyFragment onViewCreated");
        ebuyAdsPager = (ViewPager) view.findViewById(R.id.ebuyAdsPager);

        productList = (PercentLinearLayout) view.findViewById(R.id.productLists);
        // This listener keeps the row build going: every layout change of productList queues
        // message 203 after 50 ms.
        productList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                viewNums.add(bottom);
                handler.sendEmptyMessageDelayed(203, 50);
            }
        });
        mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.scroller);
        // BOTH enables pull-down refresh and pull-up paging.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        mScrollView.getLoadingLayoutProxy().setPullLabel("加载更多商品");
        mScrollView.getLoadingLayoutProxy().setReleaseLabel("加载更多");
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                //下拉刷新,重新加载广告
                handler.removeMessages(20202);
                mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新: " + new Date().toLocaleString());
                // Resets paging and row counters before message 102 clears the views, and clears
                // isload so the rebuild counts rows from zero instead of the child count.
                insertedAds = 0;
                current = 0;
                currentPage = 0;
                isload = false;
                handler.sendEmptyMessageDelayed(102, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                //上拉加载新的数据

                isload = true;
                // currentPage is not reset here, so each pull-up asks for the page after the last
                // one fetched.
                handler.sendEmptyMessageDelayed(103, 1000);
            }
        });
        handler.sendEmptyMessageDelayed(1, 300);
        // A kept fragment whose view is made again starts from empty lists, as a pull-down does.
        insertedAds = current = currentPage = 0;
        scrollAds.clear();
        fixedAds.clear();
        products.clear();

        // Starts the load chain: ads first, then, on their success, the first product page and the
        // carousel.
        getAdList();


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Drops the image memory cache whenever the fragment becomes hidden.
        if (!isVisibleToUser) {
            x.image().clearMemCache();
        }
    }

    private void getAdList() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The ad query sends paging values 0 and 0 with an empty filter body.
            JSONObject requestBody = BaseRequest.getRequestBody(0, 0);
            requestBody.put("body", jsonObject);
            BaseRequest.request("/v1/eshop/advert/query", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("获取广告列表成功\n:" + result);
                    // Positions are reset before parsing so an ad missing from this response no
                    // longer claims a row.
                    HelpImagePosition = -1;
                    WebImagePosition = -1;
                    HelpButtonPosition = -1;
                    webButtonPosition = -1;
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data.has("list")) {
                                JSONArray list = data.getJSONArray("list");
                                Gson gson = new Gson();
                                int size = list.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject entity = list.getJSONObject(i);
                                    ScrollAd scrollAd = gson.fromJson(entity.toString(), ScrollAd.class);
                                    // Ads whose position starts with "1_" feed the carousel; the
                                    // rest are fixed ads placed in the list.
                                    if (scrollAd.getPosition().startsWith("1_")) {
                                        scrollAds.add(scrollAd);
                                    } else {
                                        fixedAds.add(scrollAd);
                                    }
                                }
//                                找出应该插入广告的位置  webButtonPosition   helpButtonPosition
                                for (int i = 0; i < fixedAds.size(); i++) {
                                    // A fixed ad whose link contains "helplist" sets the help row;
                                    // each other fixed ad sets the double-ad row. When several
                                    // match, the last one in fixedAds wins for both the row index
                                    // and the image index.
                                    if (fixedAds.get(i).getUrl().contains("helplist")) {
                                        // The whole position string is parsed as the row index,
                                        // e.g. "3" puts the help row at row 3.
                                        HelpButtonPosition = Integer.parseInt(fixedAds.get(i).getPosition());
                                        App.log(" 便利汇地址  " + HelpButtonPosition);
                                        HelpImagePosition = i;
                                    } else {
                                        // Only the first character of the position is the row
                                        // index, e.g. "4_1" gives row 4, so this row index is a
                                        // single digit.
                                        webButtonPosition = Integer.parseInt(fixedAds.get(i).getPosition().substring(0, 1));
                                        App.log(" 双列广告地址  " + webButtonPosition);
                                        WebImagePosition = i;
                                    }
                                }
                                App.log("广告列表解析成功! " + scrollAds.size());
                                // Both are posted at once: 202 fetches page 1 while 1010 builds
                                // the carousel.
                                handler.sendEmptyMessage(202);
                                handler.sendEmptyMessage(1010);
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    App.log("获取广告列表失败\n:");
                    // On failure the spinner is stopped and no product page is requested.
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_LONG).show();
                    mScrollView.onRefreshComplete();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Number of ad rows already placed in productList; subtracted from the row index to find the
     * product index. Reset on pull-down and on view creation.
     */
    private int insertedAds;
    /**
     * total is the row count the current build must reach; current is the next row index to fill.
     */
    private int total = 0;
    private int current = 0;

    /**
     * Example: 20 products with both ad rows found gives total 22; with only the help row, 21. The
     * first row is added 300 ms later and the layout listener carries the rest.
     */
    private void setContentInfo() {

//      view条目  =   商品 + 便利汇广告一行 + 双列广告一行(有则计)
        total = products.size() + (HelpButtonPosition >= 0 ? 1 : 0) + (webButtonPosition >= 0 ? 1 : 0);
        //从上到下把商品逐个加入列表
        handler.sendEmptyMessageDelayed(203, 300);

    }

    /**
     * Set on pull-up and cleared on pull-down; while set, message 203 takes the child count as the
     * next row index.
     */
    private boolean isload;


    /**
     * Adds row i to productList. Example with help row 2, double-ad row 5 and 20 products: rows
     * 0-1 are products 0-1, row 2 the help row, rows 3-4 products 2-3, row 5 the double ad, rows
     * 6-21 products 4-19. The row index is also the insertion index for addView.
     */
    private void setSubItem(int i) {
        // The row index is compared with HelpButtonPosition and webButtonPosition, the numbers
        // parsed from the help-list and double ads' position fields. They are -1 when no such ad
        // was found.
        if (i == HelpButtonPosition) {
            insertedAds++;
            productList.addView(setCommunity(), i);
        } else if (i == webButtonPosition) {
            insertedAds++;
            productList.addView(setDoubleAd(), i);
        } else if (i - insertedAds >= 0) {
            final ProductItem pi = products.get(i - insertedAds);
            View view = View.inflate(getActivity(), R.layout.layout_product_item, null);


            // Product image requested at 80% of width by 29.6% of width, e.g. 864 by 319 on a
            // 1080-pixel screen.
            ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8), (int) (width * 0.8f * 0.37f)).build();
            x.image().bind((ImageView) view.findViewById(R.id.productImage), pi.getSmallPath(), opts);
            ((TextView) view.findViewById(R.id.tvProductName)).setText(pi.getName());//产品名
            // ifGroup "0" is a plain product; any other value shows the group-buy badge, and "2"
            // also shows the countdown below.
            if ("0".equals(pi.getIfGroup())) {
                //普通商品不显示团购标识
                view.findViewById(R.id.ivTuan).setVisibility(View.GONE);
            } else {
                //团购商品
                view.findViewById(R.id.ivTuan).setVisibility(View.VISIBLE);
            }
            if ("2".equals(pi.getIfGroup())) {
//                2 - 抢购商品   显示限时抢购
                view.findViewById(R.id.timerContainer).setVisibility(View.VISIBLE);

                try {

                    long endTime = DateUtils.stringToLong(pi.getGroupEndTime(), "yyyy-MM-dd HH:mm:ss");
                    // Remaining time in whole seconds; an end time already past gives negative
                    // parts.
                    long remaining = endTime - System.currentTimeMillis();
                    remaining = remaining / 1000;

//            剩余多长时间
//            计算出相差天数
                    long days = remaining / 3600 / 24;
//            计算出小时数
                    long hours = (remaining - days * 3600 * 24) / 3600;

//            计算出分钟数
                    long minutes = (remaining - days * 3600 * 24 - hours * 3600) / 60;
                    // Example: 90061 seconds left gives 1 day, 1 hour, 1 minute; leftover seconds
                    // are dropped.
                    String info = "剩余时间:" + days + "天" + hours + "时" + minutes + "分";
                    App.log("endTime:  day: " + days + "  hours: " + hours + " ms; " + minutes);
                    ((TextView) view.findViewById(R.id.tvxianshiqianggou)).setText(info);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                //普通商品则不显示促销
                view.findViewById(R.id.timerContainer).setVisibility(View.GONE);
            }
            //       if 现价大于等于原价，显示  ‘现价’
//                                      else 显示原价(带删除线)，隐藏现价;
            try {
                // When the current price is at least the old price, the current price goes in the
                // old-price view without strike-through and the new-price view is hidden.
                // Otherwise the old price is struck through beside the new price. A price that
                // fails to parse hides the old-price view.
                if (Float.parseFloat(pi.getCurrentPrice()) >= Float.parseFloat(pi.getOldPrice())) {
                    TextView oldPrice = (TextView) view.findViewById(R.id.tvOldPrice);
                    oldPrice.setText(pi.getCurrentPrice() + "元");
                    view.findViewById(R.id.tvNewPrice).setVisibility(View.GONE);
                } else {
                    TextView oldPrice = (TextView) view.findViewById(R.id.tvOldPrice);
                    oldPrice.setText(pi.getOldPrice() + "元");
                    oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                view.findViewById(R.id.tvOldPrice).setVisibility(View.GONE);
            }
            TextView tvNewPrice = (TextView) view.findViewById(R.id.tvNewPrice);

            // Set in every case, even when this view was hidden above.
            tvNewPrice.setText(pi.getCurrentPrice() + "元");

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProductDetialActivity.class);
                    intent.putExtra("id", pi.getId());
                    startActivity(intent);
                }
            });
            productList.addView(view, i);
            productList.requestLayout();
        } else {
            // Reached only when more ad rows were counted than the row index; restarts the build
            // from row 0 and posts 203 directly.
            current = 0;
            handler.sendEmptyMessage(203);
        }
    }

    /**
     * Last page requested; getProductList pre-increments it, so the first request asks for page 1.
     * Reset to 0 on pull-down and view creation.
     */
    private int currentPage = 0;

    public void getProductList() {
        try {
            JSONObject filter = new JSONObject();
            //上架的商品
            filter.put("shelves", 1);
//            商品状态 2 - 正常的商品
            filter.put("status", 2);
            // Page size is 20; the filter goes under "body" alongside the paging values.
            JSONObject body = BaseRequest.getRequestBody(++currentPage, 20).put("body", filter);
            App.log("获取商品列表: " + body);
            BaseRequest.request("/v1/eshop/goods/pageQuery", body, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {

                    App.log("获取商品列表成功\n" + result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("list")) {
                                Gson gson = new Gson();
                                JSONArray list = data.getJSONArray("list");
                                List<ProductItem> ps = new ArrayList<>();
                                int length = list.length();
                                for (int i = 0; i < length; i++) {
                                    ProductItem productItem = gson.fromJson(list.getString(i), ProductItem.class);
                                    ps.add(productItem);
                                }
                                // An empty page means no more products: stops the spinner, shows a
                                // toast and changes the pull label, leaving products and rows
                                // untouched.
                                if (ps.size() == 0) {
                                    mScrollView.onRefreshComplete();
                                    Toast.makeText(getActivity(), "无更多商品", Toast.LENGTH_SHORT).show();
                                    mScrollView.getLoadingLayoutProxy().setPullLabel("无更多商品");
                                } else {
                                    App.log("上拉加载: " + ps.toString());
                                    // New items are appended, and 200 recomputes total over all
                                    // products so far.
                                    products.addAll(ps);
                                    handler.sendEmptyMessage(200);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    mScrollView.onRefreshComplete();
                    App.log("获取商品列表失败\n" + "onError HTTP错误");
                    if (ex instanceof HttpException) {
                        HttpException exception = (HttpException) ex;
                        App.log("code : " + exception.getCode());
                    }

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Stops the spinner once the request ends, whatever the outcome; the row
                    // build's end branch also stops it.
                    mScrollView.onRefreshComplete();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes a debug log line under the tag "ebuy".
     */
    private static void printf(String msg) {
        Log.d("ebuy", msg);
    }

    /**
     * Builds the help-list row from the image of fixedAds[HelpImagePosition], sized 80% of width
     * by 22.4% of width (864 by 241 on a 1080-pixel screen); no click handler is set on it.
     */
    @NonNull
    private View setCommunity() {
        View helpList = View.inflate(getActivity(), R.layout.layout_comminuty_conv1, null);
        ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8f), (int) (width * 0.8f * 0.28f)).build();

        x.image().bind((ImageView) helpList.findViewById(R.id.ivHelplistImg), fixedAds.get(HelpImagePosition).getSmallPath(), opts);

        App.log("设置社区便利汇  " + fixedAds.get(HelpImagePosition).getSmallPath());
        return helpList;
    }

    /**
     * Indices into fixedAds of the help-list ad and the double-ad image; -1 until an ad load finds
     * them. Static, so every fragment instance shares them.
     */
    private static int HelpImagePosition = -1;
    private static int WebImagePosition = -1;

    /**
     * Builds the double-ad row from two consecutive fixed ads, WebImagePosition - 1 on the left
     * and WebImagePosition on the right, each image half the width by a quarter of it. If
     * WebImagePosition is 0, the left index is -1, which throws, and the catch returns the row
     * without images or click handlers.
     */
    @NonNull
    private View setDoubleAd() {
        View view = View.inflate(getActivity(), R.layout.layout_community_conv, null);
        try {
            ImageView ivAdPosition1 = (ImageView) view.findViewById(R.id.ivAdPosition1);
            ImageView ivAdPosition2 = (ImageView) view.findViewById(R.id.ivAdPosition2);

            ImageOptions options = new ImageOptions.Builder().setSize((int) (width * 0.5f), (int) (width * 0.25f)).build();
            x.image().bind(ivAdPosition1, fixedAds.get(WebImagePosition - 1).getSmallPath(), options);
            x.image().bind(ivAdPosition2, fixedAds.get(WebImagePosition).getSmallPath(), options);
            ivAdPosition1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFixedAd(WebImagePosition - 1);
                }
            });
            ivAdPosition2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFixedAd(WebImagePosition);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Opens a fixed ad's link with the same order of checks as the carousel pages, except that the
     * product id is what follows the first "id=", e.g. "?id=42" gives "42".
     */
    private void openFixedAd(int position) {
        String url = fixedAds.get(position).getUrl();
        App.log("fragment " + "\n" + url);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
        } else if (url.contains("good")) {
            try {
                Intent good = new Intent(getActivity(), ProductDetialActivity.class);
                // Splits on "id=". A URL lacking it throws, and the catch shows the
                // protocol-error toast.
                good.putExtra("id", url.split("id=")[1]);
                startActivity(good);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
            }

        } else if (url.startsWith("http")) {
            Intent intent = new Intent(getActivity(), NativeWebViewActivity.class);
            intent.putExtra("url", url);
            getActivity().startActivity(intent);
        } else if (url.contains("list")) {
            try {
                String str = url.split("\\?")[1];
                Intent intent = new Intent(getActivity(), ProductsActivity.class);
                intent.putExtra("str", str);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "协议错误", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Caches the three child views of a product row in the row's tag, so setContent looks them up
     * once per view.
     */
    static class ViewHolder {
        ImageView productImage;
        TextView tvProductName;
        TextView tvxianshiqianggou;
    }

    /**
     * List adapter over products plus fixed ads; it keeps the lists it is given, reads the outer
     * static width, and each row binds products[position - 2].
     */
    static class EbuyAdapter extends BaseAdapter {

        private List<ScrollAd> fixedAds = new ArrayList<>();
        private List<ProductItem> products = new ArrayList<>();
        private Activity context;

        public EbuyAdapter(Activity context, List<ScrollAd> fixedAds, List<ProductItem> products) {
            this.context = context;
            this.fixedAds = fixedAds;
            this.products = products;
        }

        @Override
        public int getCount() {
            // One entry per product and per fixed ad.
            return products.size() + fixedAds.size();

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
            int indexOfAdlist = position;
            if (indexOfAdlist == HelpButtonPosition - 1) {
            } else if (indexOfAdlist == webButtonPosition - 1) {

            }
            // Reuses the recycled view only when it is a PercentRelativeLayout; any other view is
            // replaced by a newly inflated product row.
            if (convertView instanceof PercentRelativeLayout) {
                setContent(position, convertView);
            } else {
                convertView = View.inflate(context, R.layout.layout_product_item, null);
                setContent(position, convertView);
            }
            return convertView;
        }

        private void setContent(int position, View convertView) {
            ViewHolder holder;
            if (convertView.getTag() == null) {
                holder = new ViewHolder();
                holder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
                holder.tvxianshiqianggou = (TextView) convertView.findViewById(R.id.tvxianshiqianggou);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions 0 and 1 have no product: the index -2 or -1 throws and the catch leaves
            // the row unbound. Position 2 shows product 0.
            try {
//                要减去  广告位置
                String url = products.get(position - 2).getSmallPath();
                App.log("商品地址: " + url + "  position: " + (position - 2));
                ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY).setSize(((int) (width * 0.8f)), ((int) (width * 0.8 * 0.37f))).build();
                holder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.productImage.setAdjustViewBounds(true);
                x.image().bind(holder.productImage, url, options);
                holder.tvProductName.setText(products.get(position - 2).getName());//产品名
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }

    /**
     * Stops carousel advance and frees image memory while the fragment is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        AnimationUtils.removeAnimation();
        App.log("EbuyFragment onPause");
        x.image().clearMemCache();
        handler.removeMessages(20202);

    }

    @Override
    public void onResume() {
        super.onResume();
        App.log("EbuyFragment onResume");
//        判断平台收否有广告
        if (fixedAds != null && fixedAds.size() != 0) {
            handler.sendEmptyMessageDelayed(20202, 3000);
        }
    }
}
