/*
 * Builds a shop home page with a ViewPager carousel of ads above a pull-to-refresh column of
 * product rows, with fixed ad rows mixed in. onViewCreated wires the views and calls getAdList.
 * Its response splits the ads into carousel and fixed lists, records which row slots the fixed ads
 * take, then posts messages that fetch the first product page and start the carousel timer. Each
 * page from getProductList is appended to products, and setContentInfo starts message 203, which
 * adds one row per message through setSubItem. The layout listener posts the next 203 after each
 * row is added. Pull-down resets the counters and reloads everything; pull-up fetches the next
 * page and appends its rows.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import ax.cust.android.ebuy.ebuy.network.BaseRequest.RequestCallBack;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.DateUtils;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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
import org.xutils.common.Callback.CancelledException;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class EbuyFragment01 extends Fragment {


    /**
     * Caches the three views of a product row so setContent looks them up once per inflated view;
     * the holder is kept in the view's tag.
     */
    static class ViewHolder{
        ImageView productImage;
        TextView tvProductName, tvxianshiqianggou;
    }

    /**
     * List adapter over the fixed ads and products it is given. It keeps the caller's list
     * references, so later changes to those lists show up in getCount.
     */
    static class EbuyAdapter extends BaseAdapter {

        private Activity context;
        private List<ScrollAd> fixedAds = new ArrayList<ScrollAd>();

        private List<ProductItem> products = new ArrayList<ProductItem>();

        public EbuyAdapter(Activity context, List<ScrollAd> fixedAds, List<ProductItem> products) {
            this.context = context;
            this.fixedAds = fixedAds;
            this.products = products;
        }

        @Override
        public int getCount() {
            // One row per product plus one per fixed ad; for example, 20 products and 3 fixed ads
            // give 23 rows.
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
            if(position == HelpButtonPosition - 1)
            {
            }else if(position == webButtonPosition - 1 )
            {
            }
            // A convertView that is a PercentRelativeLayout is reused. A null view or any other
            // kind is replaced by a fresh inflation of layout_product_item.
            if(convertView instanceof PercentRelativeLayout)
            {
                setContent(position, convertView);
            }else {
                convertView = View.inflate(context, R.layout.layout_product_item, null);
                setContent(position, convertView);

            }
            return convertView;
        }

        private void setContent(int position, View convertView) {
            ViewHolder holder;
            // A view without a tag is new, so its child views are looked up once and stored; a
            // reused view brings its holder along.
            if(convertView.getTag() == null)
            {
                holder = new ViewHolder();
                holder.productImage = (ImageView)convertView.findViewById(R.id.productImage);
                holder.tvProductName = (TextView)convertView.findViewById(R.id.tvProductName);
                holder.tvxianshiqianggou = (TextView)convertView.findViewById(R.id.tvxianshiqianggou);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            try{
                // Row position maps to product index position - 2, so positions 0 and 1 have no
                // product. The resulting exception, like any other here, is caught and only
                // printed, and the row keeps whatever it showed before.
                String smallPath = products.get(position - 2).getSmallPath();
                App.log("商品地址: " + smallPath + "  position: " + (position - 2)) ;
                ImageOptions options = new ImageOptions.Builder()
                        .setImageScaleType(ImageView.ScaleType.FIT_XY)
                        .setSize((int) (width *0.8f), (int)(width * 0.8 * 0.37f))
                        .build();
                holder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.productImage.setAdjustViewBounds(true);
                x.image().bind(holder.productImage, smallPath,options);
                holder.tvProductName.setText(products.get(position - 2).getName());

            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    private PullToRefreshScrollView mScrollView;

    private ViewPager ebuyAdsPager;
    private PagerAdapter apagerAdapter;
    private PercentLinearLayout productList;


    /**
     * Carousel ads, whose position starts with "1_". getAdList only appends to this list, so
     * callers clear it first.
     */
    private List<ScrollAd> scrollAds = new ArrayList<ScrollAd>();
	/**
	 * Collects the distinct bottom edges reported by the layout listener; only its size is logged.
	 */
	private HashSet<Integer> viewNums = new HashSet<Integer>();
    /**
     * Created without a Looper, so it runs on the thread that created the fragment. All row
     * building, paging, refresh and carousel steps are sequenced through its message codes.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            switch(msg.what)
            {
                case 1:{
                    // Returns the scroll view to the top.
                    mScrollView.scrollTo(0, 0);
                    break;
                }
                case 102:{
                    // Pull-down reload: empties the rows and all three lists before getAdList
                    // refills them. The pager is notified after scrollAds is cleared so its page
                    // count drops to zero.
                    productList.removeAllViews();
                    productList.removeAllViewsInLayout();
					scrollAds.clear();
					apagerAdapter.notifyDataSetChanged();
					fixedAds.clear();
					products.clear();
					getAdList();

                    break;
                }
                case 101:{
					mScrollView.onRefreshComplete();
					for (int i = 0 ; i<productList.getChildCount(); i++) {
						productList.removeViewAt(i);
					}
                    break;

                }
                case 10101:{
                    // Shows the refreshing indicator.
                    mScrollView.setRefreshing(true);
                    break;
                }
                case 103:{
                    // Pull-up: fetches the next page, because currentPage was not reset.
                    getProductList();
                    break;
                }
                case 20202: {
                    try {
                        // index grows on each tick and wraps by the ad count, so 3 ads show pages
                        // 0, 1, 2, 0 and so on. With no ads, the modulo by zero throws. The catch
                        // swallows it and the message is not posted again, so rotation stops.
                        ebuyAdsPager.setCurrentItem(index++ % (scrollAds != null ? scrollAds.size() : 0));
                        sendEmptyMessageDelayed(20202, 3000);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1010:{
                    try {
                        // Sent once the ads are parsed: the pager picks up the new count, and
                        // rotation starts 3 seconds later.
                        apagerAdapter.notifyDataSetChanged();
                        sendEmptyMessageDelayed(20202, 3000);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
                case 200:{
                    // A product page has been appended, so the row count is worked out and row
                    // building begins.
                    setContentInfo();
                    break;
                }
                case 202:{
                    getProductList();
                    break;
                }
                case 203:
                    // 推荐商品列表
                    try{
						// On pull-up, building restarts at the current child count, so new rows go
						// after the existing ones. After a pull-down isload is false and current
						// counts from 0.
						if(isload)
						{
							current = productList.getChildCount();
						}
						// When all rows are added, queued 203 messages from the layout listener
						// are dropped and the counters are zeroed for the next page.
						if(current < total)
						{
							setSubItem(current);
							current++;
						}else {
							removeMessages(203);
							total = current = 0;
							mScrollView.onRefreshComplete();
						}
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    /**
     * Carousel tick counter. Nothing resets it, so rotation continues from its last value after a
     * reload.
     */
    private int index = 0; // 广告位
    /**
     * Ad rows inserted so far. setSubItem subtracts it from a row index to get the product index,
     * and only a pull-down or a new view resets it.
     */
    private int adCount = 0 ; //广告偏移量
	/**
	 * Row count set by setContentInfo; 0 when no building is in progress.
	 */
	private int total = 0 ;
	/**
	 * Next row index for message 203.
	 */
	private int current = 0;
	/**
	 * Pre-incremented before each request, so the first request asks for page 1.
	 */
	private int currentPage = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size goes into static fields that the adapter reads for image decode size.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        height = outMetrics.heightPixels;
        width = outMetrics.widthPixels;
        App.log("EbuyFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        App.log("EbuyFragment onCreateView");
        // The layout is not attached here; the fragment system adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_ebuy, container, false);
    }
	/**
	 * True after a pull-up, making message 203 take its start row from the child count.
	 */
	private boolean isload;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        App.log("EbuyFragment onViewCreated");
        ebuyAdsPager = (ViewPager)view.findViewById(R.id.ebuyAdsPager);
        productList = (PercentLinearLayout)view.findViewById(R.id.productLists);

        // Every row added calls requestLayout, and the resulting layout change posts 203 after 50
        // ms, which adds the next row. Layouts from other causes post 203 too. With nothing left
        // to add, that only stops building and completes the refresh.
        productList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                viewNums.add(bottom);
                App.log("onLayoutChange  viewNums.size : " + viewNums.size());
				handler.sendEmptyMessageDelayed(203,50);
            }
        });

        mScrollView = (PullToRefreshScrollView)view.findViewById(R.id.scroller);
        // Both pull directions are enabled: pull-down reloads and pull-up loads more.
        mScrollView.setMode(Mode.BOTH);
        mScrollView.getLoadingLayoutProxy().setPullLabel("加载更多商品");
        mScrollView.getLoadingLayoutProxy().setReleaseLabel("加载更多");
        mScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Stops rotation and zeroes the paging counters before the delayed 102 clears the
                // lists and reloads the ads.
                handler.removeMessages(20202);
                mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新: " + new Date().toLocaleString());
                adCount = 0;
				current = 0;
                currentPage = 0;
				isload = false;
                handler.sendEmptyMessageDelayed(102,1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Marks an append so that row building starts after the existing rows.
				isload = true;
                handler.sendEmptyMessageDelayed(103,1000);
            }
        });

        // A kept fragment whose view is made again starts from empty lists, as a pull-down does.
        adCount = current = currentPage = 0;
        scrollAds.clear();
        fixedAds.clear();
        products.clear();

        // Reads scrollAds directly, so any change to that list must be followed by
        // notifyDataSetChanged, as in messages 102 and 1010.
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
                // A new ImageView is made for each page, and destroyItem removes it.
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ScaleType.FIT_XY);
                x.image().bind(imageView, scrollAds.get(position).getSmallPath());
                container.addView(imageView);
                //添加点击事件
                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 跳转到商品详情，跳转到商城列表，跳转至web页
                        String url = scrollAds.get(position).getUrl();

                        // The URL picks the target, and "good" is checked first. A URL starting
                        // with http that contains "good" therefore opens product detail, not the
                        // web view.
                        if(TextUtils.isEmpty(url))
                        {
                            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        if(url.contains("good"))
                        {
                            try {
                                App.log("good url " + url);
                                String[] split = url.split("=");
                                App.log(Arrays.toString(split));

                                String id = split[split.length - 1];
                                Intent good = new Intent(getActivity(), ProductDetialActivity.class);
                                good.putExtra("id", id);
                                startActivity(good);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
                            }
                        }else if(url.startsWith("http"))
                        {
                            Intent intent = new Intent(getActivity(), NativeWebViewActivity.class);
                            intent.putExtra("url", url);
                            getActivity().startActivity(intent);
                        }else if (url.contains("list"))
                        {
                            try {
                                // Passes the query after the first "?". With no "?", index 1 is
                                // out of range, and the catch shows the protocol-error toast.
                                String str = url.split("\\?")[1];
                                Intent intent = new Intent(getActivity(), ProductsActivity.class);
                                intent.putExtra("str", str);
                                startActivity(intent);
                            }catch (Exception e)
                            {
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
                try{
                    // Removal errors are ignored so a failed page teardown does not crash the
                    // pager.
                    container.removeView((View) object);
                }catch (Exception e)
                {
                }
            }

        };
        ebuyAdsPager.setAdapter(apagerAdapter);
        // The circle indicator follows the pager's page changes.
        PageIndicator mIndicator = (CirclePageIndicator)getView().findViewById(R.id.indicator);
        mIndicator.setViewPager(ebuyAdsPager);
        // Scrolls to the top once the first layout has had 300 ms to run.
        handler.sendEmptyMessageDelayed(1, 300);
        getAdList();
    }



    /**
     * Requests the ad list, appends the parsed ads to scrollAds and fixedAds, and sets the
     * fixed-ad slots. If the response has no data or list, no product request or carousel start
     * follows.
     */
    private void getAdList() {
        try{
            JSONObject body = new JSONObject();
            JSONObject requestBody = BaseRequest.getRequestBody(0, 0).put("body", body);
            BaseRequest.request("/v1/eshop/advert/query", requestBody, HttpMethod.POST, new RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("获取广告列表成功\n:" + result);
                    // Cleared to -1 first, so if no fixed ad matches, setContentInfo adds no ad
                    // rows and no row index equals these slots.
                    HelpImagePosition = -1;
					WebImagePosition = -1;
					HelpButtonPosition = -1;
                    webButtonPosition = -1;
                    try {
                        JSONObject json = new JSONObject(result);
                        if(json.has("data"))
                        {
                            JSONObject data = json.getJSONObject("data");
                            if(data.has("list"))
                            {
                                JSONArray jsonArray = data.getJSONArray("list");
                                Gson gson = new Gson();
                                int count = jsonArray.length();
                                for(int i = 0; i < count; i++)
                                {
                                    JSONObject entity = jsonArray.getJSONObject(i);
                                    ScrollAd sc = gson.fromJson(entity.toString(), ScrollAd.class);
                                    // Any other position prefix counts as a fixed ad.
                                    if(sc.getPosition().startsWith("1_"))
                                        scrollAds.add(sc);
                                    else fixedAds.add(sc);
                                }
                                //判断固定广告位是否点击社区订单和双列广告
								for(int i = 0 ; i < fixedAds.size(); i++) {
									if(fixedAds.get(i).getUrl().contains("helplist")) {
										// The whole position string is the help-list row index, so
										// "3" puts that row at slot 3.
										HelpButtonPosition = Integer.parseInt((fixedAds.get(i).getPosition()));
										App.log(" 便利汇地址  " + HelpButtonPosition);
										HelpImagePosition = i;
									}else {
										// Only the first character is parsed, so "5_2" gives slot
										// 5. Each later non-help ad overwrites both values, so
										// WebImagePosition ends as the index of the last one, and
										// setDoubleAd pairs it with the entry before it.
										webButtonPosition = Integer.parseInt((fixedAds.get(i).getPosition().substring(0,1)));
										App.log(" 双列广告地址  " + webButtonPosition);
										WebImagePosition = i;
									}
								}
                                App.log("广告列表解析成功! " + scrollAds.size());
                                // The product fetch is posted before the pager refresh; both run
                                // later on the handler.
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
                    // Completes the refresh so the pull indicator does not stay shown after a
                    // failed ad request.
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_LONG).show();
                    mScrollView.onRefreshComplete();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private void setContentInfo() {
		// The row count: the products, one row for the help-list ad and one for the two double ads
		// that share it, each if the ads have it; so 20 products with both give total = 22, and rows
		// 0 through 21 are added before 203 stops.
		total = products.size() + (HelpButtonPosition >= 0 ? 1 : 0) + (webButtonPosition >= 0 ? 1 : 0);
		// The first row is added after 300 ms. Each later row follows the layout change caused by
		// the previous add.
		handler.sendEmptyMessageDelayed(203,300);
    }
    
    private void setSubItem(int i) {
		App.log("add View :"+i);
		// The HelpButtonPosition slot gets the view built by setCommunity, and the
		// webButtonPosition slot gets the view built by setDoubleAd. Both increment adCount so
		// later product indexes stay aligned.
		if(i == HelpButtonPosition )
		{
			adCount++;
			View communtity = setCommunity();

			productList.addView(communtity, i);
		}else if(i == webButtonPosition)
		{
			adCount++;
			View doubleAd = setDoubleAd();

			productList.addView(doubleAd, i);
		}
		else
		{
			// A negative product index resets current to 0 and posts 203 at once, so building
			// starts again from row 0.
			if((i - adCount) < 0){
				current = 0;
				handler.sendEmptyMessage(203);
				return;
			}
			App.log("商品列表: "+products.size() +" i "+i+" f "+adCount);
			// With HelpButtonPosition 3 and webButtonPosition 5, rows 0 to 2 hold products 0 to 2
			// and row 3 is the help-list ad. Row 4 holds product 3, row 5 the double ad, and row 6
			// product 4.
			final ProductItem pi = products.get(i-adCount);
			View item = View.inflate(getActivity(), R.layout.layout_product_item, null);
			ImageView productImage = (ImageView)item.findViewById(R.id.productImage);

			x.image().bind(productImage, pi.getSmallPath());
			((TextView)item.findViewById(R.id.tvProductName)).setText(pi.getName());
			//团购标签
			if("0".equals(pi.getIfGroup()))
			{
				// ifGroup "0" hides the group-buy tag; any other value, null included, shows it.
				item.findViewById(R.id.ivTuan).setVisibility(View.GONE);
			}else
			{
				item.findViewById(R.id.ivTuan).setVisibility(View.VISIBLE);
			}
			if("2".equals(pi.getIfGroup()))
			{
				// Only ifGroup "2" shows the countdown, computed from groupEndTime against the
				// device clock.
				item.findViewById(R.id.timerContainer).setVisibility(View.VISIBLE);
				try {
					// If the end time fails to parse, the error is printed and the timer text
					// stays as in the layout.
					long endTime = DateUtils.stringToLong(pi.getGroupEndTime(), "yyyy-MM-dd HH:mm:ss");
					long currentTime = System.currentTimeMillis();
					// diff is in seconds. For example, diff = 90061 gives 1
					// day, (90061 - 86400) / 3600 = 1 hour and (90061 - 3600 - 86400) / 60 = 1
					// minute. A past end time gives negative parts.
					long diff = (endTime - currentTime) / 1000;

					long day = diff / 3600 / 24;
					long hours = (diff - day * 3600 * 24) / 3600;
					long minutes = (diff - hours * 3600 - day * 3600 * 24) / 60;
					StringBuilder time = new StringBuilder("剩余时间:");
					time.append(day).append("天").append(hours).append("时").append(minutes).append("分");
					App.log("endTime:  day: " + day + "  hours: " + hours +" ms; " + minutes);
					((TextView)item.findViewById(R.id.tvxianshiqianggou)).setText(time.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}else {
				item.findViewById(R.id.timerContainer).setVisibility(View.GONE);
			}
			try{
				//判断是否打折 Ture 显示 当前价格
				TextView oldPrice;
				// With current 8 and old 10, the old-price label shows a struck-through "10元" and
				// the new price shows "8元". With current 10 and old 10, the old-price label shows
				// "10元" and the new price is hidden.
				if(Float.parseFloat(pi.getCurrentPrice()) >= Float.parseFloat(pi.getOldPrice()))
				{
					oldPrice = (TextView)item.findViewById(R.id.tvOldPrice);
					oldPrice.setText(pi.getCurrentPrice() + "元");
					item.findViewById(R.id.tvNewPrice).setVisibility(View.GONE);
				}else {
					oldPrice = (TextView)item.findViewById(R.id.tvOldPrice);
					oldPrice.setText(pi.getOldPrice() + "元");
					oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}catch (Exception e)
			{
				e.printStackTrace();
				// A missing or non-numeric price hides the old-price label.
				item.findViewById(R.id.tvOldPrice).setVisibility(View.GONE);
			}
			TextView tvNewPrice = (TextView) item.findViewById(R.id.tvNewPrice);
			// Set in every case, even when the price branch hid this view.
			tvNewPrice.setText(pi.getCurrentPrice() + "元");
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProductDetialActivity.class);
					intent.putExtra("id", pi.getId());
					startActivity(intent);
				}
			});
			// Inserting at index i keeps rows in slot order. The layout pass that follows triggers
			// the next 203 through the listener.
			productList.addView(item,i);
			productList.requestLayout();
		}
	}

    /**
     * 做商品的列表
     */
    private List<ProductItem> products = new ArrayList<ProductItem>();
    /**
     * Fixed ads, filled by getAdList and cleared by callers before reloads.
     */
    private List<ScrollAd> fixedAds = new ArrayList<ScrollAd>();
	/**
	 * Static, so every instance shares it. getAdList sets -1 before parsing, meaning no double-ad
	 * row.
	 */
	private static int webButtonPosition = 0;
	/**
	 * Row slot of the help-list ad; -1 means none.
	 */
	private static int HelpButtonPosition = 0;
    /**
     * Screen size from onCreate, static so the static adapter can read it.
     */
    private static int width;
    private static int height;
    /**
     * Index in fixedAds of the second double ad; setDoubleAd also uses the entry before it.
     */
    static private int WebImagePosition = -1;
    /**
     * Index in fixedAds of the help-list ad that setCommunity binds.
     */
    static private int HelpImagePosition = -1;

    /**
     * Requests the next page of 20 products, appends any results to products and posts 200 to
     * build their rows. An empty page ends paging, with a toast and a changed pull label.
     */
    public void getProductList() {
        try{
            JSONObject body = new JSONObject();

            // Filters sent to the server with each page request.
            body.put("shelves", 1); //是否上架
            body.put("status", 2);

            JSONObject requestBody = BaseRequest.getRequestBody(++currentPage, 20).put("body", body);
            App.log("获取商品列表: " +requestBody);
            BaseRequest.request("/v1/eshop/goods/pageQuery", requestBody, HttpMethod.POST, new RequestCallBack() {

                @Override
                public void onSuccess(String result) {
                    App.log("获取商品列表成功\n" + result.toString());
                    try{

                        JSONObject json = new JSONObject(result);
                        if(json.has("data"))
                        {
                            JSONObject data = json.getJSONObject("data");
                            if(data.has("list"))
                            {
                                Gson gson = new Gson();
                                JSONArray jsonArray = data.getJSONArray("list");
								List<ProductItem> ps = new ArrayList<>();

                                int count = jsonArray.length();
                                for(int i = 0 ; i < count; i++)
                                {
                                    String str = jsonArray.getString(i);
                                    ProductItem product = gson.fromJson(str, ProductItem.class);
                                    ps.add(product);
                                }

								// An empty page leaves currentPage advanced, so the next pull-up
								// asks for the page after it.
								if(ps.size() == 0)
								{
									mScrollView.onRefreshComplete();
									Toast.makeText(getActivity(), "无更多商品", Toast.LENGTH_SHORT).show();
									mScrollView.getLoadingLayoutProxy().setPullLabel("无更多商品");

								}
								else
								{
									App.log("上拉加载: " +ps.toString());
									// Appended, not replaced, so setContentInfo's total counts all
									// pages loaded since the last reset.
									products.addAll(ps);
									handler.sendEmptyMessage(200);
								}
                            }
                        }
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    // Also completed in onFinished; calling it here as well keeps the error path
                    // explicit.
                    mScrollView.onRefreshComplete();
                    App.log("获取商品列表失败\nonError HTTP错误");
                    if(ex instanceof HttpException)
                    {
                        HttpException he = (HttpException)ex;
                        App.log("code : " + he.getCode());
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Runs after success or error, so the pull indicator is hidden even while rows
                    // are still being added.
                    mScrollView.onRefreshComplete();
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Writes the string to the debug log under the tag "ebuy".
     */
    private static void printf(String str)
    {
        Log.d("ebuy", str);
    }


    /**
     * Builds the help-list row from the fixed ad at HelpImagePosition. Only the image is bound; no
     * click handler is set.
     */
    @NonNull
    private View setCommunity() {
        View   helpList = View.inflate(getActivity(), R.layout.layout_comminuty_conv1, null);
        x.image().bind((ImageView)helpList.findViewById(R.id.ivHelplistImg), fixedAds.get(HelpImagePosition).getSmallPath());
        App.log("设置社区便利汇  " + fixedAds.get(HelpImagePosition).getSmallPath());
        return helpList;
    }


    /**
     * Builds the two-ad row from the fixed ads at WebImagePosition - 1 and WebImagePosition, each
     * opening its own URL on click.
     */
    @NonNull
    private View setDoubleAd() {
        View view = View.inflate(getActivity(), R.layout.layout_community_conv, null);
        try {
            ImageView ivAdPosition1 = (ImageView) view.findViewById(R.id.ivAdPosition1);
            ImageView ivAdPosition2 = (ImageView) view.findViewById(R.id.ivAdPosition2);
            // When WebImagePosition is 0, index -1 throws. The catch prints it and returns the row
            // with neither image nor click handler set.
            x.image().bind(ivAdPosition1, fixedAds.get(WebImagePosition - 1).getSmallPath());
            x.image().bind(ivAdPosition2, fixedAds.get(WebImagePosition).getSmallPath());
            ivAdPosition1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFixedAd(WebImagePosition - 1);
                }
            });
            ivAdPosition2.setOnClickListener(new OnClickListener() {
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
     * Opens a fixed ad's URL with the same order of checks as the carousel, but takes the product
     * id differently.
     */
    private void openFixedAd(int index) {
        String url = fixedAds.get(index).getUrl();
        App.log("fragment \n" + url);
        // 跳转到商品详情，跳转到商城列表，跳转至web页

        if(TextUtils.isEmpty(url))
        {
            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();

            return ;
        }
        if(url.contains("good"))
        {
            try {
                Intent good = new Intent(getActivity(), ProductDetialActivity.class);
                // The id is whatever follows the first "id=", so "good?id=42" gives "42". Without
                // "id=", index 1 is out of range and the catch shows the toast.
                good.putExtra("id", url.split("id=")[1]);
                startActivity(good);
            }catch (Exception e)
            {
                Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
            }
        }else if(url.startsWith("http"))
        {

            Intent intent = new Intent(getActivity(), NativeWebViewActivity.class);
            intent.putExtra("url", url);
            getActivity().startActivity(intent);
        }else if (url.contains("list"))
        {
            try {
                String str = url.split("\\?")[1];
                Intent intent = new Intent(getActivity(), ProductsActivity.class);
                intent.putExtra("str", str);
                startActivity(intent);
            }catch (Exception e)
            {
                Toast.makeText(getActivity().getApplicationContext(), "协议错误", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Stops running animations, frees the image memory cache and halts carousel rotation while
     * hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        AnimationUtils.removeAnimation();
        App.log("EbuyFragment onPause");
        x.image().clearMemCache();
        handler.removeMessages(20202);
    }

    /**
     * Restarts rotation after 3 seconds, but only when fixed ads were loaded; the rotation itself
     * reads scrollAds.
     */
    @Override
    public void onResume() {
        super.onResume();
        App.log("EbuyFragment onResume");
        //开启定时播放
        if(fixedAds != null && fixedAds.size() != 0)
            handler.sendEmptyMessageDelayed(20202, 3000);

    }
}
