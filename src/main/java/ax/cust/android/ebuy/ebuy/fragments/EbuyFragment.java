/*
 * Shows an ad carousel above a product list that grows one row at a time inside a pull-to-refresh
 * scroll view, with every UI step driven by messages to one Handler. When the view is created,
 * getAdList splits the ad response into carousel ads and fixed ads and records where the help-list
 * row and the double-ad row go. It then sends 202, which requests a product page, and 1010, which
 * builds the carousel adapter. A product page appends to products and sends 200; setContentInfo
 * sets the row target, and each 203 message inserts one row, with the next 203 coming from the
 * layout listener. Pull-down clears everything and reloads from page 1, pull-up fetches the next
 * page and appends after the existing rows, and the carousel advances every three seconds through
 * 20202.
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

/**
 * ebuy fragment界面
 */
public class EbuyFragment extends Fragment {
    /**
     * Screen size in pixels, filled in onCreate; width scales every image request below. Being
     * static, these are shared by all instances.
     */
    private static int width, height ;
    /**
     * Index in fixedAds of the ad whose url contains "helplist", or -1 when the last ad load had
     * none; setCommunity reads its image from this entry.
     */
    private static int HelpImagePosition = -1; //说明: 这里的静态变量可能需要改为非静态
    /**
     * Index in fixedAds of the last fixed ad without "helplist" in its url, or -1. setDoubleAd
     * pairs this entry with the one just before it.
     */
    private static int WebImagePosition = -1;
    /**
     * Row index in productList for the help-list row, parsed from that ad's whole position string;
     * -1 means no such row is inserted.
     */
    private static int HelpButtonPosition = -1;
    /**
     * Row index for the double-ad row, parsed from the first character of the ad's position, so
     * "3_1" gives row 3; -1 means no such row.
     */
    private static int webButtonPosition = -1;

    private ViewPager ebuyAdsPager;
    private PullToRefreshScrollView mScrollView;
    private PercentLinearLayout productList;
    /**
     * Carousel ads (position starting with "1_"), read by the pager adapter built in 1010 and by
     * the 20202 auto-scroll.
     */
    private List<ScrollAd> scrollAds = new ArrayList<>();
    /**
     * Bottom edges of productList recorded by the layout listener on each pass; as a set, a
     * repeated value is stored once.
     */
    private HashSet<Integer> viewNums = new HashSet<>();
    /**
     * 处理广告与商品信息的加载: 轮播广告(scrollAds)
     * 便利汇(HelpButtonPosition)
     * 双列广告(webButtonPosition)
     * 并进行数据的显示
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes come from the refresh listeners, the layout listener, the network callbacks
            // and this handler itself (203 and 20202 resend themselves).
            switch (msg.what) {
                case 1: // 滚动到顶部
                    mScrollView.scrollTo(0, 0);
                    break;
                case 101: // 取消刷新的回调
                    mScrollView.onRefreshComplete();
                    // Removes from the last child to the first, so each index passed to
                    // removeViewAt still refers to an existing child.
                    for (int i = productList.getChildCount() - 1; i >= 0; i--) {
                        productList.removeViewAt(i);
                    }
                    break;
                case 102: // 清除广告信息, 重新加载广告信息,
                    productList.removeAllViews();
                    productList.removeAllViewsInLayout();
                    scrollAds.clear();
                    // Notifies the current adapter after scrollAds is cleared, so the pager sees a
                    // count of 0 before 1010 replaces it. There is none yet while no ad load has
                    // succeeded.
                    if (apagerAdapter != null) apagerAdapter.notifyDataSetChanged();
                    // Emptied before getAdList so the new response and the page-1 products are not
                    // appended to the old lists; pull-down has already reset adOffset, current and
                    // currentPage to match.
                    fixedAds.clear();
                    products.clear();
                    getAdList();
                    break;
                case 103: // 上拉刷新监听
                    getProductList();
                    break;
                case 200: // 商品加载完成
                    setContentInfo();
                    break;
                case 202: // 加载广告列表成功, 开始请求商品列表
                    getProductList();
                    break;
                case 203: // 逐个添加商品列表项
                    try {
                        // On pull-up, current is resynced to the number of rows already shown, so
                        // new rows go after them. For example, 22 rows shown and a second page of
                        // 20 gives total 42, and rows 22 to 41 are added.
                        if (isload) {
                            current = productList.getChildCount();
                        }
                        if (current < total) {
                            setSubItem(current);
                            current++;
                        } else {
                            removeMessages(203);
                            total = 0;
                            current = 0;
                            mScrollView.onRefreshComplete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 1010: // 添加中央广告list成功, 设置viewPagerAdapter
                    try {
                        // A new adapter is built for every successful ad load; its methods read
                        // scrollAds directly, so getCount follows that list's current size.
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
                                ImageView imageView = new ImageView(getActivity());
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The request is 80% of screen width with a 2:1 ratio, e.g. width
                                // 1080 asks for 864 by 432.
                                ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8f), (int) (width * 0.8f * 0.5f)).build();
                                x.image().bind(imageView, scrollAds.get(position).getSmallPath(), opts);
                                container.addView(imageView);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Checks run in order, so a url containing "good" opens
                                        // product detail even if it also starts with "http". A
                                        // non-empty url matching none of the checks does nothing
                                        // on click.
                                        String url = scrollAds.get(position).getUrl();
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
                                        } else if (url.contains("good")) {
                                            try {
                                                App.log("good url " + url);
                                                // The id is the text after the last "=", e.g.
                                                // "...?id=42" gives "42". A url with no "=" splits
                                                // into itself, so the whole url is passed as the id.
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
                                                // The query after the first "?" is passed on as
                                                // "str". With no "?" the index 1 is out of range and
                                                // the catch shows the toast.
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
                                try {
                                    container.removeView((View) object);
                                } catch (Exception e) {

                                }
                            }
                        };
                        ebuyAdsPager.setAdapter(null);
                        ebuyAdsPager.setAdapter(apagerAdapter);
                        // getView() is null once the fragment's view is gone; the resulting
                        // exception lands in the catch below, and the auto-scroll is not started.
                        PageIndicator mIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
                        mIndicator.setViewPager(ebuyAdsPager);
                        apagerAdapter.notifyDataSetChanged();
                        // Starts the auto-scroll chain. 20202 resends itself, so each extra start
                        // adds another chain; pull-down and onPause remove all pending ones.
                        sendEmptyMessageDelayed(20202, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 10101:
                    mScrollView.setRefreshing(true);
                    break;
                case 20202: // 循环滚动中央广告栏
                    try {
                        // The page is index modulo the ad count, e.g. with 3 ads index 0,1,2,3
                        // gives pages 0,1,2,0. With no ads the modulo by zero throws before the
                        // resend, so the chain stops.
                        ebuyAdsPager.setCurrentItem(index++ % (scrollAds != null ? scrollAds.size() : 0));
                        sendEmptyMessageDelayed(20202, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Adapter currently set on ebuyAdsPager, or null until the first ad load succeeds; 102
     * notifies it after clearing scrollAds.
     */
    private PagerAdapter apagerAdapter;
    /**
     * Ever-growing carousel step counter; pull-down does not reset it, so the carousel resumes at
     * the page after the last one shown.
     */
    private int index = 0;
    /**
     * Count of ad rows inserted so far; setSubItem subtracts it from a row index to find the
     * product index.
     */
    private int adOffset = 0;
    /**
     * Row count the 203 loop fills up to; 0 when no fill is in progress.
     */
    private int total = 0;
    /**
     * Next row index for the 203 loop.
     */
    private int current = 0;
    /**
     * Last product page requested; getProductList pre-increments it, so the first request after a
     * reset asks for page 1.
     */
    private int currentPage = 0;
    /**
     * True after a pull-up, which makes 203 start from the current child count; pull-down sets it
     * false.
     */
    private boolean isload;
    /**
     * Ads whose position does not start with "1_": the help-list ad and the double ads, indexed by
     * HelpImagePosition and WebImagePosition.
     */
    private List<ScrollAd> fixedAds = new ArrayList<>();
    /**
     * Every product loaded since the last reset, page after page; row i shows products.get(i -
     * adOffset).
     */
    private List<ProductItem> products = new ArrayList<>();

    /**
     * 创建fragment 获取屏幕的 width, height
     * @param savedInstanceState  运行状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the display size from the hosting activity, so the fragment must already be
        // attached when this runs.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        App.log("EbuyFragment onCreate");
    }

    /**
     * 创建fragment 的 view 对象
     * @param inflater          Layout 装载器
     * @param container         fragment viewGroup
     * @param savedInstanceState    运行状态
     * @return fragment 的 view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.log("EbuyFragment onCreateView");
        return inflater.inflate(R.layout.fragment_ebuy, container, false);
    }

    /**
     * View创建完成后, 添加控件监听, 上下拉刷新界面监听
     * 并开始获取广告列表
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        App.log("EbuyFragment onViewCreated");
        ebuyAdsPager = (ViewPager) view.findViewById(R.id.ebuyAdsPager);
        productList = (PercentLinearLayout) view.findViewById(R.id.productLists);

        /**
         * 为商品列表界面添加监听器
         * 记录布局的bottom值, 并触发添加下一项
         */
        productList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Any layout of the list, including the one caused by a row just added, schedules
                // the next 203. This is what carries the fill loop forward one row at a time.
                viewNums.add(bottom);
                handler.sendEmptyMessageDelayed(203, 50);
            }
        });

        mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.scroller);
        // BOTH enables pull-down (reload everything) and pull-up (next page), handled by the
        // listener below.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        mScrollView.getLoadingLayoutProxy().setPullLabel("加载更多商品");
        mScrollView.getLoadingLayoutProxy().setReleaseLabel("加载更多");

        /**
         * 设置mScrollView 上下拉刷新监听的回调
         */
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Stops the carousel first, so no 20202 runs against scrollAds while 102 clears
                // and refills it.
                handler.removeMessages(20202);
                mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新: " + new Date().toLocaleString());
                adOffset = 0;
                current = 0;
                currentPage = 0;
                isload = false;
                // Counters are reset here; the lists themselves are cleared in 102, one second
                // later, which then reloads the ads.
                handler.sendEmptyMessageDelayed(102, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Only the next page is fetched; no counters are reset, and 203 will start from
                // the rows already shown.
                isload = true;
                handler.sendEmptyMessageDelayed(103, 1000);
            }
        });
        // Brings the scroll view back to the top 300 ms after the view is set up.
        handler.sendEmptyMessageDelayed(1, 300);
        // A kept fragment whose view is made again starts from empty lists, as a pull-down does.
        adOffset = current = currentPage = 0;
        scrollAds.clear();
        fixedAds.clear();
        products.clear();
        getAdList();
    }

    /**
     * fragment的可见性改变时的触发的回调
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Frees the image library's memory cache whenever the fragment is hidden; images are
            // reloaded as they are bound again.
            x.image().clearMemCache();
        }
    }

    /**
     * 获取广告列表
     */
    private void getAdList() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The ad query is sent with page values 0, 0 and an empty "body" object.
            JSONObject requestBody = BaseRequest.getRequestBody(0, 0).put("body", jsonObject);
            BaseRequest.request("/v1/eshop/advert/query", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("获取广告列表成功\n" + ":" + result);
                    //初始化数据
                    HelpImagePosition = -1;
                    WebImagePosition = -1;
                    HelpButtonPosition = -1;
                    webButtonPosition = -1;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Without "data" or "list" the method returns before sending 202 and 1010,
                        // so neither products nor the carousel are loaded.
                        if (!jsonObject.has("data")) {
                            return;
                        }
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (!data.has("list")) {
                            return;
                        }
                        JSONArray list = data.getJSONArray("list");
                        Gson gson = new Gson();
                        int size = list.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject entity = list.getJSONObject(i);
                            ScrollAd scrollAd = gson.fromJson(entity.toString(), ScrollAd.class);
                            // The position prefix "1_" marks a carousel ad; every other ad becomes
                            // a fixed ad, in response order.
                            if (scrollAd.getPosition().startsWith("1_")) {
                                scrollAds.add(scrollAd);
                            } else {
                                fixedAds.add(scrollAd);
                            }
                        }
                        /**
                         * 如果广告的url属性含helplist为便利汇
                         * 否则 为双列的双列广告
                         * HelpButtonPosition 为广告的position属性
                         */
                        for (int i = 0; i < fixedAds.size(); i++) {
                            // Later matches overwrite earlier ones, so the last help-list ad and
                            // the last non-help ad in fixedAds decide the row positions and
                            // indices.
                            if (fixedAds.get(i).getUrl().contains("helplist")) {
                                HelpButtonPosition = Integer.parseInt(fixedAds.get(i).getPosition());
                                App.log(" 便利汇地址  " + HelpButtonPosition);
                                HelpImagePosition = i;
                            } else {
                                webButtonPosition = Integer.parseInt(fixedAds.get(i).getPosition().substring(0, 1));
                                App.log(" 双列广告地址  " + webButtonPosition);
                                WebImagePosition = i;
                            }
                        }

                        App.log("广告列表解析成功! " + scrollAds.size());
                        // 202 is queued before 1010, so the product request goes out before the
                        // carousel adapter is built.
                        handler.sendEmptyMessage(202);
                        handler.sendEmptyMessage(1010);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    App.log("获取广告列表失败\n" + ":");
                    // Ends the refresh indicator so a failed pull-down does not stay spinning; no
                    // lists are refilled.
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
     * 计算列表项总数, 开始逐个添加
     */
    private void setContentInfo() {
        // total is the number of rows: the products, one row for the help-list ad and one for the
        // two double ads that share it, each if the ads have it; the 203 loop adds rows while
        // current < total. For example, 20 products with both give total 22, so rows 0 to 21 are added.
        total = products.size() + (HelpButtonPosition >= 0 ? 1 : 0) + (webButtonPosition >= 0 ? 1 : 0);
        // The first row is added after 300 ms; each later row is scheduled by the layout listener
        // 50 ms after the list is laid out again.
        handler.sendEmptyMessageDelayed(203, 300);
    }

    /**
     * 设置Product的相关信息
     * @param i current
     */
    private void setSubItem(int i) {
        // adOffset counts the ad rows inserted so far, so products.get(i - adOffset) skips them.
        // For example, with one ad at row 2, row 3 shows product 2. The help-list row goes at the
        // help-list ad's position, the double-ad row at the double ads' position.
        if (i == HelpButtonPosition) {
            App.log("EEEEE 添加便利汇" + i + "  " + HelpButtonPosition);
            adOffset++;
            // Rows are added in index order, so i equals the current child count and the row is
            // appended at the end.
            productList.addView(setCommunity(), i);
        } else if (i == webButtonPosition) {
            adOffset++;
            App.log("EEEEE 添加欧尚" + i + "  " + webButtonPosition);
            productList.addView(setDoubleAd(), i);
        } else if (i - adOffset >= 0) {
            final ProductItem pi = products.get(i - adOffset);
            View view = View.inflate(getActivity(), R.layout.layout_product_item, null);
            // Product image size: 80% of width by 37% of that, e.g. width 1080 asks for 864 by
            // 319.
            ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8), (int) (width * 0.8f * 0.37f)).build();
            x.image().bind((ImageView) view.findViewById(R.id.productImage), pi.getSmallPath(), opts);
            ((TextView) view.findViewById(R.id.tvProductName)).setText(pi.getName());
            // ifGroup "0" hides the group badge and any other value shows it; "2" also shows the
            // countdown below.
            if ("0".equals(pi.getIfGroup())) {
                view.findViewById(R.id.ivTuan).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.ivTuan).setVisibility(View.VISIBLE);
            }
            if ("2".equals(pi.getIfGroup())) {
                view.findViewById(R.id.timerContainer).setVisibility(View.VISIBLE);
                try {
                    long endTime = DateUtils.stringToLong(pi.getGroupEndTime(), "yyyy-MM-dd HH:mm:ss");
                    // Remaining seconds are split into whole days, hours and minutes. For example,
                    // 90061 s gives 1 day, then 3661 s gives 1 hour, then 61 s gives 1 minute. An
                    // end time already passed gives negative parts.
                    long ms = endTime - System.currentTimeMillis();
                    long chazhi = ms / 1000;

                    long day = chazhi / 3600 / 24;
                    long hours = (chazhi - 3600 * day * 24) / 3600;
                    long minute = (chazhi - 3600 * hours - 3600 * 24 * day) / 60;
                    String pendding = "剩余时间:" + day + "天" + hours + "时" + minute + "分";
                    App.log("endTime:" + " " + " day: " + day + "  hours: " + hours + " ms; " + minute);
                    ((TextView) view.findViewById(R.id.tvxianshiqianggou)).setText(pendding);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                view.findViewById(R.id.timerContainer).setVisibility(View.GONE);
            }
            try {
                // If the current price is not lower than the old one, only the current price is
                // shown, in the old-price view. Otherwise the old price is struck through, e.g. 12
                // and 9.9 show "12元" struck and "9.9元". A price that does not parse hides the
                // old-price view.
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
            // Set in every case, including when the view was hidden above.
            tvNewPrice.setText(pi.getCurrentPrice() + "元");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProductDetialActivity.class);
                    intent.putExtra("id", pi.getId());
                    startActivity(intent);
                }
            });
            // Adding the row and requesting layout triggers the layout listener, which schedules
            // the next 203.
            productList.addView(view, i);
            productList.requestLayout();
        } else {
            // Reached only when adOffset exceeds i. current is set to 0 and a new 203 is queued;
            // the caller then increments current, so the next row tried is 1 unless isload resyncs
            // it.
            current = 0;
            handler.sendEmptyMessage(203);
        }
    }

    /**
     * 获取商品列表
     */
    public void getProductList() {
        try {
            JSONObject filter = new JSONObject();
            filter.put("shelves", 1);
            filter.put("status", 2);
            // Requests page currentPage of 20 products matching shelves 1 and status 2. The
            // counter moves on even if the request fails, so the next pull-up asks for the page
            // after it.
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
                                int size = list.length();
                                for (int i = 0; i < size; i++) {
                                    ProductItem productItem = gson.fromJson(list.getString(i), ProductItem.class);
                                    ps.add(productItem);
                                }
                                // An empty page ends the load: no 200 is sent, so no rows are
                                // added, and the pull label changes to show there are no more
                                // products.
                                if (ps.size() == 0) {
                                    mScrollView.onRefreshComplete();
                                    Toast.makeText(getActivity(), "无更多商品", Toast.LENGTH_SHORT).show();
                                    mScrollView.getLoadingLayoutProxy().setPullLabel("无更多商品");
                                } else {
                                    App.log("上拉加载: " + ps.toString());
                                    // The page is appended to the products already held, and 200
                                    // recomputes total over all of them.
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
                    App.log("获取商品列表失败\nonError HTTP错误");
                    if (ex instanceof HttpException) {
                        HttpException httpEx = (HttpException) ex;
                        App.log("code : " + httpEx.getCode());
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // Called after success or error, so the refresh indicator closes when the
                    // request ends, even while 203 is still adding rows.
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
     * 设置便利汇
     * @return 便利汇 view
     */
    @NonNull
    private View setCommunity() {
        View helpList = View.inflate(getActivity(), R.layout.layout_comminuty_conv1, null);
        // Help-list image size: 80% of width by 28% of that, e.g. width 1080 asks for 864 by 241.
        ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.8f), (int) (width * 0.8f * 0.28f)).build();
        // Called only at the help-list ad's row, so HelpImagePosition points at that ad.
        String smallPath = fixedAds.get(HelpImagePosition).getSmallPath();
        x.image().bind((ImageView) helpList.findViewById(R.id.ivHelplistImg), smallPath, opts);
        App.log("设置社区便利汇  " + fixedAds.get(HelpImagePosition).getSmallPath());
        return helpList;
    }

    /**
     * 设置双列广告
     * @return 双列广告 view
     */
    @NonNull
    private View setDoubleAd() {
        View view = View.inflate(getActivity(), R.layout.layout_community_conv, null);
        try {
            ImageView ivAdPosition1 = (ImageView) view.findViewById(R.id.ivAdPosition1);
            ImageView ivAdPosition2 = (ImageView) view.findViewById(R.id.ivAdPosition2);
            // Each of the two images is half the width with a 2:1 ratio, e.g. width 1080 asks for
            // 540 by 270.
            ImageOptions opts = new ImageOptions.Builder().setSize((int) (width * 0.5f), (int) (width * 0.5f * 0.5f)).build();
            // Shows fixedAds entries WebImagePosition - 1 and WebImagePosition side by side. When
            // WebImagePosition is 0, index -1 throws before either image is bound or any click
            // handler is set, and the view is returned blank.
            x.image().bind(ivAdPosition1, fixedAds.get(WebImagePosition - 1).getSmallPath(), opts);
            x.image().bind(ivAdPosition2, fixedAds.get(WebImagePosition).getSmallPath(), opts);
            // The handlers read the static WebImagePosition at click time, so after an ad reload
            // they open the entries of the new list.
            ivAdPosition1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFixedAd( WebImagePosition - 1);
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
     * 对广告列表的回应
     * @param position  int
     */
    private void openFixedAd( int position) {
        // Routes a fixed ad's url in the same order as the carousel click: "good" first, then
        // "http", then "list"; any other non-empty url does nothing.
        String url = fixedAds.get(position).getUrl();
        App.log("fragment \n" + url);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
        } else if (url.contains("good")) {
            try {
                Intent good = new Intent(getActivity(), ProductDetialActivity.class);
                // The id is taken after "id=". A URL without it throws and shows the toast.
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

    @Override
    public void onPause() {
        super.onPause();
        AnimationUtils.removeAnimation();
        App.log("EbuyFragment onPause");
        // Frees cached images and stops the carousel while paused; onResume restarts the timer.
        x.image().clearMemCache();
        handler.removeMessages(20202);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.log("EbuyFragment onResume");
        // Restarts the carousel timer 3 s after resume if the last ad load produced any fixed ads.
        if (fixedAds != null && fixedAds.size() != 0) {
            handler.sendEmptyMessageDelayed(20202, 3000);
        }
    }

    /**
     * Caches the three views of a product item layout; it is stored as the row view's tag, so
     * findViewById runs once per view.
     */
    static class ViewHolder {
        ImageView productImage;
        TextView tvProductName;
        TextView tvxianshiqianggou;
    }

    /**
     * List adapter over fixed ads and products. Its image size reads the outer class's static
     * width.
     */
    static class EbuyAdapter extends BaseAdapter {
        private Activity context;
        private List<ScrollAd> fixedAds = new ArrayList<>();
        private List<ProductItem> products = new ArrayList<>();

        public EbuyAdapter(Activity context, List<ScrollAd> fixedAds, List<ProductItem> products) {
            this.context = context;
            this.fixedAds = fixedAds;
            this.products = products;
        }

        @Override
        public int getCount() {
            // One row per product plus one per fixed ad.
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
            if (position == HelpButtonPosition - 1) {

            } else if (position == webButtonPosition - 1) {

            }

            // A convertView is reused only if it is a PercentRelativeLayout; anything else is
            // replaced by a freshly inflated product item.
            if (convertView instanceof PercentRelativeLayout) {
                setContent(position, convertView);
            } else {
                convertView = View.inflate(context, R.layout.layout_product_item, null);
                setContent(position, convertView);
            }
            return convertView;
        }

        private void setContent(int position, View convertView) {
            ViewHolder holder = null;
            // A view without a tag gets a new holder; a reused view takes the holder set on it
            // earlier.
            if (convertView.getTag() == null) {
                holder = new ViewHolder();
                holder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
                holder.tvxianshiqianggou = (TextView) convertView.findViewById(R.id.tvxianshiqianggou);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Row position p shows product p - 2, e.g. position 2 shows product 0. Positions 0
                // and 1 give index -1, which throws into the catch, so the view keeps whatever it
                // showed before.
                String smallPath = products.get(position - 2).getSmallPath();
                App.log("商品地址: " + smallPath + "  position: " + (position - 2));
                ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY).setSize((int) (width * 0.8f), (int) (width * 0.8 * 0.37f)).build();
                holder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.productImage.setAdjustViewBounds(true);
                x.image().bind(holder.productImage, smallPath, options);
                holder.tvProductName.setText(products.get(position - 2).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
