/*
 * Builds the app's home screen from one JSON payload: cached copy first, then the network, with
 * each network result written back to the cache and rendered again. procData fills the
 * auto-advancing ad carousel, three fixed ad images, the chat list, four news slots and one
 * activity card. Every ad click turns a backslash-delimited param into a module, a page and an id,
 * and ForAdIntent routes on those. The open-door button binds a Bluetooth service and fetches the
 * user's door list from the server. It then matches those entries against discovered device MACs
 * written as hex and opens the single match or offers a choice.
 */
package ax.cust.android.index.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.JsonUtils.ForAdIntentJson;
import ax.cust.android.JsonUtils.ForSYADJson;
import ax.cust.android.R;
import ax.cust.android.activity.ActDetialActivity;
import ax.cust.android.activity.ActiveActivity;
import ax.cust.android.activity.AdvertActivity;
import ax.cust.android.activity.CommunityLifeActivity;
import ax.cust.android.activity.CommunityNewsActivity;
import ax.cust.android.activity.ConvenientServiceActivity;
import ax.cust.android.activity.GoPayActivity;
import ax.cust.android.activity.NewsDetialActivity;
import ax.cust.android.chat.activity.ArticleDetialActivity;
import ax.cust.android.domain.CommDynamicItem;
import ax.cust.android.domain.IndexActItem;
import ax.cust.android.domain.IndexAdItem;
import ax.cust.android.domain.IndexChatItem;
import ax.cust.android.ebuy.ebuy.activity.ProductDetialActivity;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.me.activity.MyReportActivity;
import ax.cust.android.supermarket.activity.SuperMarketActivity;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.widget.FixedSpeedScroller;

import cn.com.reformer.rfBleService.BleDevContext;
import cn.com.reformer.rfBleService.BleService;
import cn.com.reformer.rfBleService.OnCompletedListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FirstFragment extends Fragment implements View.OnClickListener {
    /**
     * Next carousel page the handler will show. It counts up and wraps to 0 whenever index %
     * indexMax == 0.
     */
    private int index = 0;
    /**
     * Number of carousel ads, set by procData. While it is still 0 the modulo in handleMessage
     * throws ArithmeticException, and the catch swallows it without posting another tick, so the
     * rotation stops until setUserVisibleHint posts a new message.
     */
    private int indexMax;
    /**
     * Screen width in pixels, read once in onCreate. Every ImageOptions size in this class is a
     * fraction of it.
     */
    private int width;
    PagerAdapter adAdapter;
    private ViewPager adsContainer;
    private ProgressDialog ProgressDialog;
    /**
     * Set true in the door-list callback once at least one discovered device has been checked.
     * onFaild reads it to suppress one error dialog and then clears it.
     */
    private boolean devicesScanned = false;
    JSONObject advs;

    private List<byte[]> macs = new ArrayList<>();

    /**
     * Filled only when the Bluetooth service connects.
     */
    private BleService mService;

    /**
     * Raw JSON array behind the carousel (advs key "101"). procData fills it from the same array
     * as adItems, so the same position refers to the same ad in both.
     */
    JSONArray jsonArrayForAdIntent;
    //存放获取得到的门禁号
    private ArrayList<String> lsDoorList = new ArrayList<>();

    private int[] colors = {-11221371, -12409092, -8399616, -349413, -753375, -1149064, -11171869, -11222023, -8227338,
            -8795053, -563848, -282356};

    private static FirstFragment indexFragment;
    /**
     * Carousel timer, bound to the looper of the thread that creates the fragment. Every message
     * uses what = 0, which is also what setUserVisibleHint and onDestroy remove.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Example with indexMax = 3: the ticks show pages 0, 1, 2, and on the fourth tick
                // 3 % 3 == 0 resets index, so page 0 is shown again.
                if (index % indexMax == 0)
                    index = 0;
                adsContainer.setCurrentItem(index++);
                // Each tick posts the next one 4 s later, so the loop continues until
                // removeMessages(0) is called. After onDestroy the handler is null, so this
                // throws, and the catch ends the loop.
                handler.sendEmptyMessageDelayed(0, 4000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Receives the bound Bluetooth service. rfBleKey stays null until onServiceConnected runs, and
     * the door-list callback in openDoor checks for that.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = ((BleService.LocalBinder) service).getService();
            // The key object is initialised and given its completion listener here, once per
            // connection, before any openDoor call on it can be made.
            rfBleKey = mService.getRfBleKey();
            rfBleKey.init("RF_BLE_APP_KEY_PLACEHOLDER", null);
            App.log("开始注册一键开门   ");
            rfBleKey.setOnCompletedListener(new OnCompletedListener() {

                @Override
                public void OnCompleted(byte[] data, int code) {
                    // The reply bytes are turned into text with the platform default charset, for
                    // logging only.
                    App.log("一键开门:OnCompleted  " + new String(data) + "    I= " + code);
                    Log.v("dadawdadawdwaafaf", "开门成功");
                    final int result = code;
                    // UI work is posted with runOnUiThread, because the completion callback is not
                    // assumed to arrive on the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 0 plays the open sound and shows a success toast. Every other
                            // code is ignored without feedback.
                            switch (result) {
                                case 0:
                                    MediaPlayer mediaPlayer01 = MediaPlayer.create(getActivity().getBaseContext(), R.raw.opendoor);
                                    mediaPlayer01.start();
                                    Toast.makeText(getActivity(), "开门成功", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;

                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * 蓝牙开门对象
     */
    private BleService.RfBleKey rfBleKey = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_index, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is already set when onViewCreated runs, so initEvents can look up the grid
        // buttons here.
        initEvents();

        // The open-door button shares the fragment's onClick dispatcher with the eight grid
        // buttons.
        adsContainer = (ViewPager) getView().findViewById(R.id.adsContainer);
        view.findViewById(R.id.btnOpenDoor).setOnClickListener(this);
        ((SwipeRefreshLayout) getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ((SwipeRefreshLayout) getView()).setRefreshing(false);
            }
        });

        // Keeps one page on each side of the current ad attached, so neighbouring images are
        // already bound when the carousel scrolls.
        adsContainer.setOffscreenPageLimit(1);
        // Adapter over adItems. It creates one ImageView per page and drops it on destroyItem, so
        // pages hold no state beyond their position.
        adAdapter = new PagerAdapter() {
            // Example with width 1080: 1080 × 0.6 = 648 by 648 × 0.38 = 246.24, which gives a 648
            // × 246 px request to the xUtils loader, with memory cache and fade-in.
            ImageOptions opts = new ImageOptions.Builder()
                    .setSize((int) (width * 0.6f), (int) (width * 0.6 * 0.38f)).setUseMemCache(true).setFadeIn(true).build();

            private ImageView[] imageViews;

            @Override
            public int getCount() {
                return adItems == null ? 0 : adItems.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (adItems != null) {
                    adItems.size();
                }
                // position is always below getCount(), so get(position) stays within adItems.
                x.image().bind(imageView, adItems.get(position).getPic(), opts);
                container.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The click reads the raw JSON entry at the same position, relying on
                            // procData having filled jsonArrayForAdIntent and adItems from one
                            // array in one order.
                            String param = jsonArrayForAdIntent.getJSONObject(position).toString();
                            Log.v("Param$$$$$$$$$$$$$$$$$", param);
                            Gson gson = new Gson();
                            ForAdIntentJson paramInfo = gson.fromJson(param, ForAdIntentJson.class);

                            String paramStr = paramInfo.getParam();
                            // An empty param shows a toast instead of parsing, because
                            // forAdIntentStr throws on a string without backslashes.
                            if (!TextUtils.isEmpty(paramStr)) {
                                Log.v("Param------------//-------------", paramInfo.getParam().toString());
                                String[] paramStrlist = forAdIntentStr(paramStr);
                                ForAdIntent(paramStrlist[0], paramStrlist[1], paramStrlist[2]);

                            } else {
                                Toast.makeText(getActivity(), "暂无详细信息", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView((View) object);
            }
        };
        adsContainer.setAdapter(adAdapter);
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        adsContainer.addOnPageChangeListener(onPageChangeListener);
        // Reflection swaps ViewPager's private scroller for a FixedSpeedScroller with an
        // accelerating interpolator and passes 500 to setmDuration. Any reflection failure is
        // ignored, and the pager then keeps its own scroller.
        try {
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(adsContainer.getContext(),
                    new AccelerateInterpolator());
            mField.set(adsContainer, mScroller);
            mScroller.setmDuration(500);
        } catch (Exception e) {
        }

        SwipeRefreshLayout root = (SwipeRefreshLayout) getView();
        // SwipeRefreshLayout holds one refresh listener, so this one replaces the one set above. A
        // pull marks the data as not cached and reloads from the network only.
        root.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                isCached = false;
                loadDataFromNet();
            }
        });

        // Starts the first load once the adapter and the listeners exist, because procData updates
        // both.
        getData();
    }

    /**
     * Example param app:\\eshop\good?id=7. The first backslash is at index 4, substring(2) then
     * gives eshop\good?id=7, and the split gives eshop and good?id=7. That yields page good and
     * value 7. The key name before '=' is ignored. A query like id= splits to one element, so
     * keyAndValue[1] throws. With a=b=c the value is b.
     */
    private String[] forAdIntentStr(String paramStr) {

        // The param must contain a backslash and a second backslash after the skipped prefix.
        // Otherwise indexOf returns -1 or an array index is out of range, and the call throws. A
        // param without a '?' query part (e.g. x:\\eshop\list) gives the value "".
        String fromBackslash = paramStr.substring(paramStr.indexOf("\\"), paramStr.length());
        // The substring(2) skips two characters from the first backslash, which assumes a doubled
        // backslash. The Java literal "\\\\" is the regex for one backslash.
        String[] segments = fromBackslash.substring(2).split("\\\\");
        String FparamForAdIntent = segments[0];
        String[] pageAndQuery = segments[1].split("[?]");
        String Sparam = pageAndQuery[0];
        String[] keyAndValue = pageAndQuery.length > 1 ? pageAndQuery[1].split("=") : new String[]{"", ""};
        String Tparam = keyAndValue[1];
        return new String[]{FparamForAdIntent, Sparam, Tparam};
    }

    /**
     * Routes a parsed param. eshop/good opens the product page with the id. eshop/list switches
     * the host activity's pager (R.id.container) to page 1. adviertisement/advert opens
     * AdvertActivity when an id is present. Every other combination does nothing.
     */
    private void ForAdIntent(String Fparam, String Sparam, String Tparam) {
        if (Fparam.equals("eshop")) {
            if (Sparam.equals("good")) {
                Intent intent = new Intent(getActivity(), ProductDetialActivity.class);
                intent.putExtra("id", Tparam);
                getActivity().startActivity(intent);
            } else if (Sparam.equals("list")) {
                ViewPager mv = (ViewPager) getActivity().findViewById(R.id.container);
                mv.setCurrentItem(1);
            }
        } else if (Fparam.equals("adviertisement")) {
            if (Sparam.equals("advert")) {
                // When forAdIntentStr took its no-query branch, Tparam is the interned "" literal,
                // so this reference comparison sends that case to the toast.
                if (Tparam != "") {
                    Intent intent = new Intent(getActivity(), AdvertActivity.class);
                    intent.putExtra("id", Tparam);
                    getActivity().startActivity(intent);

                } else {
                    Toast.makeText(getActivity(), "暂无详情 敬请期待", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void initEvents() {
        View view = getView();

        view.findViewById(R.id.btnRow11).setOnClickListener(this);
        view.findViewById(R.id.btnRow12).setOnClickListener(this);
        view.findViewById(R.id.btnRow13).setOnClickListener(this);
        view.findViewById(R.id.btnRow14).setOnClickListener(this);
        view.findViewById(R.id.btnRow21).setOnClickListener(this);
        view.findViewById(R.id.btnRow22).setOnClickListener(this);
        view.findViewById(R.id.btnRow23).setOnClickListener(this);
        view.findViewById(R.id.btnRow24).setOnClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The carousel starts 2 s after the fragment becomes visible to the user, and every
        // pending tick is removed when it is hidden.
        if (isVisibleToUser) {
            try {
                handler.sendEmptyMessageDelayed(0, 2000);
            } catch (Exception e) {
            }
        } else {
            try {
                // The handler is null after onDestroy. The check and the catch keep a late
                // visibility change from throwing.
                if (handler != null)
                    handler.removeMessages(0);
            } catch (Exception e) {
            }
        }
    }

    public static FirstFragment newInstance() {
        // Returns the stored static instance if one is set, otherwise a new fragment.
        return indexFragment == null ? new FirstFragment() : indexFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pending ticks are removed and the handler dropped, so no carousel message reaches a
            // destroyed fragment.
            handler.removeMessages(0);
            handler = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Grid buttons 11–14 and 22–24 open their activities. Button 21 switches the host
            // activity's pager to page 2. Any exception in a branch, including a missing host
            // pager, ends in a "protocol error" toast.
            switch (v.getId()) {
                case R.id.btnRow11:
                    startActivity(new Intent(getActivity(), MyReportActivity.class));
                    break;
                case R.id.btnRow12:
                    startActivity(new Intent(getActivity(), GoPayActivity.class));
                    break;
                case R.id.btnRow13:
                    startActivity(new Intent(getActivity(), ConvenientServiceActivity.class));
                    break;
                case R.id.btnRow14:
                    startActivity(new Intent(getActivity(), CommunityLifeActivity.class));
                    break;
                case R.id.btnRow21:
                    ((ViewPager) getActivity().findViewById(R.id.container)).setCurrentItem(2);
                    break;
                case R.id.btnRow22:
                    startActivity(new Intent(getActivity(), ActiveActivity.class));
                    break;
                case R.id.btnRow23:
                    startActivity(new Intent(getActivity(), SuperMarketActivity.class));
                    break;
                case R.id.btnRow24:
                    startActivity(new Intent(getActivity(), CommunityNewsActivity.class));
                    break;
                case R.id.btnOpenDoor:
                    openDoor();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "协议错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when getData found cached data and rendered it before the network reply. The
     * pull-to-refresh listener clears it.
     */
    private boolean isCached = false;

    /**
     * The spinner starts here and is stopped in procData's finally block or in the network failure
     * callback. The network load runs in both branches, so a cached screen is always followed by a
     * refresh.
     */
    private void getData() {
        ((SwipeRefreshLayout) getView()).setRefreshing(true);
        final Object localData = loadDataFromLocal();
        if (localData == null) {
            App.log("无缓存,网络加载数据");
            isCached = false;
            loadDataFromNet();
        } else {
            App.log("已缓存,读取本地数据");
            isCached = true;
            procData(localData);
            loadDataFromNet();
        }
    }

    /**
     * Sends the current community id to the home data endpoint. On success the raw reply is
     * written to the cache before it is rendered, so the next launch starts from it. On failure
     * the spinner stops and the error is shown.
     */
    private void loadDataFromNet() {
        JSONObject body = new JSONObject();
        try {
            body.put("comm_id", BaseRequest.getCommId(getContext()));
            BaseRequest.cachedRequset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/idx_data",
                    getContext(), "", 1, 1, body),
                    new BaseRequest.OnNetWorkCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            App.log("首页网络数据读取成功!");
                            writeDataToLocal(result);
                            Log.v("首页数据", result + "");
                            procData(result);
                        }

                        @Override
                        public void onProgress(long total, long progress) {
                        }

                        @Override
                        public void onFaild(Object error) {
                            // After the fragment's view is gone there is nothing to update, so a
                            // late failure is dropped.
                            if (getView() == null) return;
                            ((SwipeRefreshLayout) getView()).setRefreshing(false);
                            AlertUtils.showDialog(error.toString(), getActivity());
                        }
                    }, false);
        } catch (JSONException e1) {
            e1.printStackTrace();
            AlertUtils.showDialog("JSON解析错误", getActivity());
        }
    }

    ;

    private List<IndexAdItem> adItems = new ArrayList<>();
    private List<IndexChatItem> chatItems = new ArrayList<>();
    private List<CommDynamicItem> commInfos = new ArrayList<>();

    ;

    /**
     * Joins the cache file's lines without newlines, which leaves the JSON unchanged, and returns
     * the StringBuffer for procData to toString(). A missing file throws, is caught and returns
     * null, which makes getData load from the network only. An existing empty file returns an
     * empty buffer, which procData then fails to parse and catches.
     */
    private Object loadDataFromLocal() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(getLocalDataFile()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解析并显示首页数据
    private void procData(Object result) {
        // Expects {code, data:{commPhone, data:{advs:{"101","102","103","104"}, blogs, news, tips,
        // acts}}}. A nonzero code renders nothing, and the finally block stops the spinner whether
        // parsing succeeds or throws.
        JSONObject advs = null;
        try {
            JSONObject jsonObject = new JSONObject(result.toString());
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONObject data = jsonObject.getJSONObject("data").getJSONObject("data");
                ((TextView) getView().findViewById(R.id.wuguandianhua)).setText(TextUtils.isEmpty(jsonObject.getJSONObject("data").getString("commPhone")) ? "待添加" : jsonObject.getJSONObject("data").getString("commPhone"));
                advs = data.getJSONObject("advs");
                Gson gson = new Gson();
                JSONArray carouselAds = advs.getJSONArray("101");
                // indexMax and jsonArrayForAdIntent are set before adItems is rebuilt and the
                // adapter notified, so the timer, the clicks and the pages agree on the same
                // array.
                indexMax = carouselAds.length();
                jsonArrayForAdIntent = carouselAds;
                adItems.clear();
                for (int i = 0; i < carouselAds.length(); i++) {
                    adItems.add(gson.fromJson(carouselAds.getJSONObject(i).toString(), new TypeToken<IndexAdItem>() {
                    }.getType()));
                }
                adAdapter.notifyDataSetChanged();
                // The three side ads have their own try, so a missing or empty "102", "103" or
                // "104" array skips the ads from that point on but not the chat, news and activity
                // sections below.
                try {
                    // Example with width 1080: each side-ad request is 540 × 648 px.
                    ImageOptions opts = new ImageOptions.Builder()
                            .setSize((int) (width * 0.5f), (int) (width * 0.6f)).build();

                    //左边大图广告
                    IndexAdItem eLeft = gson.fromJson(advs.getJSONArray("102").getJSONObject(0).toString(), new TypeToken<IndexAdItem>() {
                    }.getType());
                    x.image().bind((ImageView) getView().findViewById(R.id.ebuy_ad_left), eLeft.getPic(), opts);
                    ((TextView) getView().findViewById(R.id.ebuy_ad_left_text)).setText(eLeft.getDesc());

                    //左边图片被点到之后要调用的后台数据
                    final JSONObject advss102 = (JSONObject) data.getJSONObject("advs").getJSONArray("102").get(0);
                    getView().findViewById(R.id.ebuy_ad_left).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Gson gson = new Gson();
                            ForSYADJson adInfo = gson.fromJson("" + String.valueOf(advss102),
                                    ForSYADJson.class);

                            String[] strLeft = forAdIntentStr(adInfo.getParam());
                            ForAdIntent(strLeft[0], strLeft[1], strLeft[2]);
                        }
                    });


                    //右边大图广告
                    IndexAdItem eRight = gson.fromJson(advs.getJSONArray("103").getJSONObject(0).toString(), new TypeToken<IndexAdItem>() {
                    }.getType());
                    x.image().bind((ImageView) getView().findViewById(R.id.ebuy_ad_right), eRight.getPic(), opts);
                    ((TextView) getView().findViewById(R.id.ebuy_ad_right_text)).setText(eRight.getDesc());

                    //右边广告图片被点到的后台数据
                    final JSONObject advss103 = (JSONObject) data.getJSONObject("advs").getJSONArray("103").get(0);
                    getView().findViewById(R.id.ebuy_ad_right).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Gson gson = new Gson();
                            ForSYADJson adInfo = gson.fromJson("" + String.valueOf(advss103),
                                    ForSYADJson.class);
                            String[] strRight = forAdIntentStr(adInfo.getParam());
                            ForAdIntent(strRight[0], strRight[1], strRight[2]);
                        }
                    });


                    //底部广告图
                    IndexAdItem eBottom = gson.fromJson(advs.getJSONArray("104").getJSONObject(0).toString(), new TypeToken<IndexAdItem>() {
                    }.getType());
                    x.image().bind((ImageView) getView().findViewById(R.id.SY_BottomAd), eBottom.getPic(), opts);
                    final JSONObject advss104 = (JSONObject) data.getJSONObject("advs").getJSONArray("104").get(0);//获取底部活动广告的跳转后台数据
                    getView().findViewById(R.id.SY_BottomAd).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.v("104info@@@@@@@@@@@@", String.valueOf(advss102) + "");
                            Gson gson = new Gson();
                            ForSYADJson adInfo = gson.fromJson("" + String.valueOf(advss104),
                                    ForSYADJson.class);
                            String[] strBottom = forAdIntentStr(adInfo.getParam());
                            ForAdIntent(strBottom[0], strBottom[1], strBottom[2]);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // chatItems and commInfos are replaced by new lists, not cleared. The click
                // listeners read these fields when clicked, so they see the latest lists.
                chatItems = gson.fromJson(data.getJSONArray("blogs").toString(), new TypeToken<List<IndexChatItem>>() {
                }.getType());
                App.log("聊吧111" + chatItems.size());
                //发现聊家
                initChatView();
                commInfos = gson.fromJson(data.getJSONArray("news").toString(), new TypeToken<List<CommDynamicItem>>() {
                }.getType());
                //社区动态
                initCommDynamic();
                data.getJSONArray("tips");
                JSONArray actInfo = data.getJSONArray("acts");

                if (actInfo.length() > 1) {
                    Log.v("act1111111111111111", actInfo.get(0).toString());
                    Log.v("act22222222222222222", actInfo.get(1).toString());
                }

                // Only the first entry of "acts" is shown. An empty array hides the whole activity
                // card.
                if (actInfo.length() > 0) {
                    getView().findViewById(R.id.layout_index_item_act).setVisibility(View.VISIBLE);
                    final JSONObject actDetial = actInfo.getJSONObject(0);
                    IndexActItem indexActItem = gson.fromJson(actDetial.toString(), new TypeToken<IndexActItem>() {
                    }.getType());
                    // A second parse of the same JSON, held in a final variable for the click
                    // listener.
                    final IndexActItem indexActItem2 = gson.fromJson(actDetial.toString(), new TypeToken<IndexActItem>() {
                    }.getType());
                    // Example with width 1080: a 129 × 129 px icon request, since 1080 × 0.12 =
                    // 129.6 is truncated.
                    ImageOptions opts = new ImageOptions.Builder()
                            .setSize((int) (width * 0.12f), (int) (width * 0.12f)).build();
                    x.image().bind((ImageView) getView().findViewById(R.id.iv_index_act_icon_01), indexActItem.getIcon(), opts);
                    ((TextView) getView().findViewById(R.id.tv_index_act_title_01)).setText(indexActItem.getTitle());
                    Log.v("title", indexActItem.getTitle());
                    ((TextView) getView().findViewById(R.id.tv_index_act_time_01)).setText(indexActItem.getBegin_time());
                    Log.v("title", indexActItem.getBegin_time());
                    ((TextView) getView().findViewById(R.id.tv_index_act_name_01)).setText(indexActItem.getNick());
                    Log.v("title", indexActItem.getNick());
                    getView().findViewById(R.id.layout_index_item_act).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ActDetialActivity.class);
                            intent.putExtra("id", indexActItem2.getId());
                            getActivity().startActivity(intent);

                        }
                    });
                    //活动配图
                    if (indexActItem.getPics().size() > 0) {
                        ImageOptions ops = new ImageOptions.Builder().setSize((int) (width * 0.4f), (int) (width * 0.22f)).build();
                        if (indexActItem.getPics().size() == 1) {
                            x.image().bind((ImageView) getView().findViewById(R.id.iv_index_act_pic_01_02), indexActItem.getPics().get(0), ops);
                            getView().findViewById(R.id.iv_index_act_pic_01_01).setVisibility(View.INVISIBLE);
                        } else if (indexActItem.getPics().size() == 2) {
                            x.image().bind((ImageView) getView().findViewById(R.id.iv_index_act_pic_01_02), indexActItem.getPics().get(0), ops);
                            getView().findViewById(R.id.iv_index_act_pic_01_01).setVisibility(View.VISIBLE);
                            x.image().bind((ImageView) getView().findViewById(R.id.iv_index_act_pic_01_01), indexActItem.getPics().get(1), ops);
                        }
                    }
                } else {
                    getView().findViewById(R.id.layout_index_item_act).setVisibility(View.GONE);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } finally {
            ((SwipeRefreshLayout) getView()).setRefreshing(false);
        }
    }

    ;

    //社区动态
    private void initCommDynamic() {
        // Example with width 1080: each news image request is 529 × 324 px. Items three and four
        // go to image views liic_p_04 and liic_p_03, while their titles go to liic_tv_03 and
        // liic_tv_04.
        ImageOptions opts = new ImageOptions.Builder()
                .setSize((int) (width * 0.49f), (int) (width * 0.3f)).build();

        // Up to four news items are shown and further items are ignored. A slot with no item is
        // emptied (no picture, no title, no click).
        for (int[] slot : new int[][]{{R.id.liic_p_01, R.id.liic_tv_01}, {R.id.liic_p_02, R.id.liic_tv_02},
                {R.id.liic_p_04, R.id.liic_tv_03}, {R.id.liic_p_03, R.id.liic_tv_04}}) {
            ((ImageView) getView().findViewById(slot[0])).setImageDrawable(null);
            getView().findViewById(slot[0]).setOnClickListener(null);
            ((TextView) getView().findViewById(slot[1])).setText("");
        }
        // Each listener calls commInfos.get(k) at click time, so after a refresh it opens the item
        // now shown in that slot.
        if (commInfos.size() >= 1) {
            x.image().bind((ImageView) getView().findViewById(R.id.liic_p_01),
                    commInfos.get(0).getPic(), opts);
            ((TextView) getView().findViewById(R.id.liic_tv_01)).setText(commInfos.get(0).getTitle());
            getView().findViewById(R.id.liic_p_01).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NewsDetialActivity.class);
                    intent.putExtra("id", commInfos.get(0).getId());
                    getActivity().startActivity(intent);
                }
            });
        }
        if (commInfos.size() >= 2) {
            x.image().bind((ImageView) getView().findViewById(R.id.liic_p_02),
                    commInfos.get(1).getPic(), opts);
            ((TextView) getView().findViewById(R.id.liic_tv_02)).setText(commInfos.get(1).getTitle());
            getView().findViewById(R.id.liic_p_02).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NewsDetialActivity.class);
                    intent.putExtra("id", commInfos.get(1).getId());
                    getActivity().startActivity(intent);
                }
            });
        }
        if (commInfos.size() >= 3) {
            x.image().bind((ImageView) getView().findViewById(R.id.liic_p_04),
                    commInfos.get(2).getPic(), opts);
            ((TextView) getView().findViewById(R.id.liic_tv_03)).setText(commInfos.get(2).getTitle());
            getView().findViewById(R.id.liic_p_04).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NewsDetialActivity.class);
                    intent.putExtra("id", commInfos.get(2).getId());
                    getActivity().startActivity(intent);
                }
            });
        }
        if (commInfos.size() >= 4) {
            x.image().bind((ImageView) getView().findViewById(R.id.liic_p_03),
                    commInfos.get(3).getPic(), opts);
            ((TextView) getView().findViewById(R.id.liic_tv_04)).setText(commInfos.get(3).getTitle());
            getView().findViewById(R.id.liic_p_03).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NewsDetialActivity.class);
                    intent.putExtra("id", commInfos.get(3).getId());
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    ;

    //计算发现圈子板块的显示
    private void initChatView() {
        ((LinearLayout) getView().findViewById(R.id.layout_index_item_c)).removeAllViews();
        for (int i = 0; i < chatItems.size(); i++) {
            View view = View.inflate(getActivity(), R.layout.layout_index_item_chat, null);
            // Only the first row keeps its section title view, so the title appears once above the
            // list.
            if (i != 0) {
                view.findViewById(R.id.chatTitlexxxx).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.tv_index_chat_name_01)).setText(chatItems.get(i).getNick());
            ((TextView) view.findViewById(R.id.tv_index_chat_time_01)).setText(chatItems.get(i).getTime());
            ((TextView) view.findViewById(R.id.tv_index_chat_title_01)).setText(chatItems.get(i).getContent());

            ImageOptions opts = new ImageOptions.Builder()
                    .setSize((int) (width * 0.4f), (int) (width * 0.22f)).setLoadingDrawableId(R.drawable.loading_animation)
                    .setFailureDrawableId(R.drawable.icon_loading_falied).build();
            // The first picture goes into image_01_01 and hides pic_01_01. A second picture fills
            // pic_01_01 and shows it again. With no pictures the freshly inflated row keeps its
            // layout defaults.
            if (chatItems.get(i).getPics().size() >= 1) {
                x.image().bind((ImageView) view.findViewById(R.id.iv_index_chat_image_01_01), chatItems.get(i).getPics().get(0), opts);
                view.findViewById(R.id.iv_index_chat_pic_01_01).setVisibility(View.GONE);
            }
            if (chatItems.get(i).getPics().size() >= 2) {
                x.image().bind((ImageView) view.findViewById(R.id.iv_index_chat_pic_01_01), chatItems.get(i).getPics().get(1), opts);
                view.findViewById(R.id.iv_index_chat_pic_01_01).setVisibility(View.VISIBLE);
            }
            // The avatar is bound without ImageOptions, so the loader's default sizing applies.
            x.image().bind((ImageView) view.findViewById(R.id.iv_index_chat_icon_01), chatItems.get(i).getIcon());
            // A final copy of the loop index for the listener. It reads chatItems at click time,
            // which matches the rows because every list replacement is followed by a rebuild.
            final int j = i;
            view.findViewById(R.id.indexChatItem01).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ArticleDetialActivity.class);
                    intent.putExtra("id", chatItems.get(j).getId() + "");
                    getActivity().startActivity(intent);
                }
            });
            ((LinearLayout) getView().findViewById(R.id.layout_index_item_c)).addView(view);
        }
    }

    ;

    //缓存首页数据到本地
    private void writeDataToLocal(Object result) {
        try {
            // FileOutputStream truncates index.json, so the file holds only the latest reply,
            // written in the platform default charset. Write errors are only printed.
            FileOutputStream fos = new FileOutputStream(getLocalDataFile());
            fos.write(result.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getLocalDataFile() {
        // Cache path is <app files dir>/ax/index.json. If mkdirs fails, opening the file throws,
        // and both callers catch that.
        File dir = new File(getContext().getFilesDir(), "ax");
        if (!dir.exists()) {
            dir.mkdirs();// 创建文件夹
        }
        return new File(dir, "index.json");
    }

    private void openDoor() {
        //获取蓝牙服务
        Intent bindIntent = new Intent(getActivity(), BleService.class);
        // Bluetooth door opening needs API 18 or later, and older systems only get a dialog. Each
        // tap binds the service and then fetches the user's door list from the server.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            App.log("注册开门服务  ");
            new UserServicImpl().getDeviceInfo(getActivity(), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Each server entry looks like name;;rest, and only the part before ";;" is
                    // compared. For example "abc;;x" gives "abc".
                    List<String> keys = (List<String>) result;
                    final String[] names = new String[keys.size()];
                    for (int i = 0; i < keys.size(); i++) {
                        names[i] = keys.get(i).split(";;")[0];
                    }
                    List<String> arrDoorList = new ArrayList<>();
                    lsDoorList.clear();
                    //一键开门
                    if (rfBleKey != null) {
                        String StrTempDoor = "";
                        App.log("查找设备列表中..");
                        //获取设备列表
                        ArrayList<BleDevContext> lst = rfBleKey.getDiscoveredDevices();
                        Log.v("1111111111111", lst.size() + "");
                        for (int i = 0; i < lst.size(); i++) {
                            StrTempDoor = "";
                            // Each of the nine MAC bytes becomes two hex digits. Byte −1 gives
                            // "ffffffff", trimmed to "ff", and byte 10 gives "a", padded to "0a".
                            // The 18 characters are the length stringToBytes accepts.
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[0]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[1]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[2]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[3]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[4]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[5]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[6]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[7]), 2);
                            StrTempDoor += bytePadLeft(Integer.toHexString(lst.get(i).mac[8]), 2);
                            Log.v("OpenDoor", StrTempDoor);
                            for (int j = 0; j < names.length; j++) {

                                String TempDoor = names[j].toLowerCase();
                                // Matching ignores case. A name listed twice on the server adds
                                // two entries, and lsDoorList and arrDoorList grow in step, so
                                // index i refers to the same door in both.
                                if (StrTempDoor.toLowerCase().equals(TempDoor)) {
                                    lsDoorList.add(StrTempDoor);
                                    arrDoorList.add(names[j]);
                                }
                            }
                            devicesScanned = true;
                        }
                        App.log("蓝牙设备列表 " + " size : " + lst.size());
                    } else {
                        AlertUtils.showDialog("开门服务未连接", getActivity());

                    }
                    String[] doorNames = new String[arrDoorList.size()];
                    for (int i = 0; i < arrDoorList.size(); i++) {
                        doorNames[i] = arrDoorList.get(i);
                    }

                    // One match opens that door at once. Several matches show a chooser whose row
                    // "which" indexes lsDoorList, because doorNames was built in the same order.
                    // No match shows a toast.
                    if (lsDoorList.size() > 0) {

                        if (lsDoorList.size() == 1) {
                            if (ProgressDialog != null) {
                                ProgressDialog.dismiss();
                            }
                            rfBleKey.openDoor(stringToBytes(lsDoorList.get(0)), Integer.decode("50"));

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("选择要开启的门禁");
                            builder.setItems(doorNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.v("OpenDoor@@@@@@@@@@@@@@@@@", lsDoorList.get(which));
                                    rfBleKey.openDoor(stringToBytes(lsDoorList.get(which)), Integer.decode("50"));
                                }
                            });
                            builder.show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "未找到门禁设备", Toast.LENGTH_SHORT).show();
                        if (ProgressDialog != null) {
                            ProgressDialog.dismiss();
                        }
                    }

                }

                @Override
                public void onProgress(long total, long progress) {
                }

                @Override
                public void onFaild(Object error) {
                    // devicesScanned is set only in onSuccess, so after a successful scan the next
                    // failure is silent and only clears the flag.
                    if (!devicesScanned) {
                        AlertUtils.showDialog(error.toString(), getActivity());
                    } else {
                        devicesScanned = false;
                    }
                }
            });
        } else {
            AlertUtils.showDialog("Android 4.3 版本以上才支持一键开门", getActivity());

        }
    }

    /*
     *把16进制字符串转为字节数组
     * */
    private static byte[] stringToBytes(String outStr) {

        byte[] mac = null;
        // Accepts only 18 hex characters and returns null otherwise. Pairs above 0x7F are shifted
        // into the signed range, so "ff" becomes 255 − 255 − 1 = −1 and "80" becomes −128. Smaller
        // pairs parse directly, giving 9 bytes in all.
        if (outStr.length() != 18) {
            mac = null;
        } else {
            int outStrLen = outStr.length() / 2;
            mac = new byte[outStrLen];

            for (int i = 0; i < outStrLen; i++) {
                String str = outStr.substring(i * 2, i * 2 + 2);
                if (Integer.valueOf(str, 16) > 0x7F)
                    mac[i] = (byte) (Integer.valueOf(str, 16) - 0xFF - 1);
                else
                    mac[i] = Byte.valueOf(str, 16);
            }
        }
        return mac;
    }

    /**
     * Keeps the last two characters, so sign-extended "ffffff80" becomes "80". Zeros are added on
     * the left only when iLen is larger than the string and at most 16, the length of the pad.
     * Otherwise the string is returned as it is.
     */
    private static String bytePadLeft(String str, int iLen) {
        // 高位是00的，转成java后是1位，因此要处理位完善2位
        if (str.length() > 2) {
            str = str.substring(str.length() - 2);
        }
        final String pad = "0000000000000000";
        String retStr = "";
        if (iLen > str.length() && iLen <= 16 && iLen >= 0) {
            retStr = pad.substring(0, iLen - str.length()) + str;
        } else {
            retStr = str;
        }
        return retStr;
    }
}
