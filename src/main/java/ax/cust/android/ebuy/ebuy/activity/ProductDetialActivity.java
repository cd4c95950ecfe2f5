/*
 * Shows one product fetched by id, lets the user pick a quantity and a property in a slide-up buy
 * layer, and passes the choice on to order confirmation. onCreate wires the views in init and then
 * calls getProductInfo, which posts the id from the launching intent. Its success callback fills
 * in the texts, stars, prices, stock and property chips, keeps the detail image URLs in imgs and
 * shows only the first one. The other detail images are added on a pull-up or on a large upward
 * scroll. The plus and minus buttons recompute totalPrice from currentPrice with BigDecimal, and
 * the confirm button hands these fields to the next screen as intent extras.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;
import ax.cust.android.ebuy.ebuy.utils.DateUtils;
import ax.cust.android.ebuy.ebuy.widgets.WordWrapView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zhy.android.percent.support.PercentLinearLayout;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ProductDetialActivity extends Activity implements View.OnClickListener {


    /**
     * URLs taken from detailPicList in the response. Index 0 is shown by setFirstImg, and indexes
     * 1 and up are added later by the pull-up or scroll paths. Stays null when the response
     * carries no detail list.
     */
    private String[] imgs;
    /**
     * Stock parsed from the response. A value of 0 disables the buy button, and it also stops the
     * plus button, because an increment needs stock != 0.
     */
    private int stock = 0;
    private int index;
    private int xx, yy;
    private LinearLayout productImages;
    private GestureDetector gestureDetector;
    /**
     * Set once the scroll gesture has added images 1..n-1, so that gesture adds them only once.
     */
    private boolean isLoaded = false;
    private PullToRefreshScrollView scrollView;
    /**
     * Handles message code 101, which onPullDownToRefresh posts 300 ms after a pull-down. It only
     * refreshes the "last updated" label and ends the spinner, so a pull-down reloads no product
     * data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                scrollView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel("上次更新 " + new Date().toLocaleString());
                scrollView.onRefreshComplete();
            }
        }
    };

    /**
     * Product id from the intent extra "id". It is sent in the detail request and passed on to the
     * order screen.
     */
    String id = null;
    private String name;
    /**
     * Unit price string from the response. It is null until the response has been handled, and the
     * plus and minus buttons ignore taps while it is null. It must be a decimal string that
     * BigDecimal can parse.
     */
    private String currentPrice;
    /**
     * currentPrice times the shown quantity, kept as a BigDecimal string and passed on as "price".
     */
    private String totalPrice;
    private String pic;
    private ImageView ivAdd;
    private ImageView ivSub;
    private TextView tvNumbers;
    private TextView more;
    /**
     * Name of the property chip that is checked now. It is "" when the product has no properties.
     */
    private String label;
    /**
     * The chip that is checked now. A chip's click handler unchecks this one before it checks
     * itself.
     */
    private CheckedTextView lastProperty;
    private String postMoney;
    private String singlePrice;
    /**
     * Read only for ifGroup "3". Both branches of the plus button do the same thing whatever its
     * value.
     */
    private int saleNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detial);
        // Plays the slide-in/slide-out pair as this screen opens.
        overridePendingTransition(R.anim.ax_slide_in_left, R.anim.ax_slide_out_right);
        // init must run first: setFirstImg, called from the request callback, adds views to
        // productImages, which init looks up.
        init();//初始化控件
        getProductInfo();//获取商品详情
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            // distanceY is the previous y minus the current y, so it is positive when the finger
            // moves up. One scroll step of 80 px or more loads the remaining detail images.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.d("test", "distanceY  " + distanceY);
                if (distanceY >= 80) {//向上滑动
                    if (!isLoaded) {
                        // Moves the scroll view's top edge to y = 0 within its parent before the
                        // images are added.
                        scrollView.setTop(0);
                        // Starts at 1 because imgs[0] has already been added by setFirstImg. For
                        // three URLs it adds imgs[1] and imgs[2].
                        for (int i = 1; i < imgs.length; i++) {
                            ImageView imageView = new ImageView(ProductDetialActivity.this);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            // Each new view runs its own loading animation as a placeholder, and
                            // x.image().bind replaces it once the picture has loaded.
                            AnimationDrawable animationDrawable = (AnimationDrawable) getResources()
                                    .getDrawable(R.drawable.loading_animation);
                            imageView.setImageDrawable(animationDrawable);
                            animationDrawable.start();

                            ImageOptions options = new ImageOptions.Builder()
                                    .setLoadingDrawableId(R.drawable.loading_animation)
                                    .build();
                            x.image().bind(imageView, imgs[i], options);
                            productImages.addView(imageView);
                        }
                        isLoaded = true;
                    }
                }
                // Returns false so the scroll event is not consumed.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    private void init() {
        findViewById(R.id.btnBuy).setOnClickListener(this);
        findViewById(R.id.ivClose).setOnClickListener(this);
        findViewById(R.id.btnComfirm).setOnClickListener(this);
        findViewById(R.id.ivAdd).setOnClickListener(this);
        findViewById(R.id.ivSub).setOnClickListener(this);
        tvNumbers = (TextView) findViewById(R.id.tvNumbers);
        productImages = (LinearLayout) findViewById(R.id.productImages);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.productDetialScroller);
        // BOTH enables pull-down (label refresh only) and pull-up (load the remaining detail
        // images).
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
        scrollView.getLoadingLayoutProxy().setRefreshingLabel("商品数据已是最新");
        scrollView.getLoadingLayoutProxy()
                .setLastUpdatedLabel("上次更新 "
                        + new Date().toLocaleString());
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Delays completion so the refresh header is visible for 300 ms before the handler
                // closes it.
                handler.sendEmptyMessageDelayed(101, 300);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Skips the loop when the response had no detail images.
                if (imgs != null && imgs.length > 0) {
                    for (int i = 1; i < imgs.length; i++) {
                        ImageView imageView = new ImageView(ProductDetialActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setAdjustViewBounds(true);
                        // With adjustViewBounds on, these caps keep each image within the display
                        // size while it keeps its aspect ratio.
                        imageView.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth());
                        imageView.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight());
                        AnimationDrawable animationDrawable = (AnimationDrawable) getResources()
                                .getDrawable(R.drawable.loading_animation);
                        imageView.setImageDrawable(animationDrawable);
                        animationDrawable.start();

                        ImageOptions options = new ImageOptions.Builder()
                                .setLoadingDrawableId(R.drawable.loading_animation)
                                .build();
                        x.image().bind(imageView, imgs[i], options);
                        productImages.addView(imageView);
                    }
                }
                // Ends the pull-up spinner right away, because the binds load on their own.
                scrollView.onRefreshComplete();
                // Drops pull-up mode so a second pull-up can't add the same images again.
                // Pull-down still works.
                scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        });
    }

    /**
     * Casts the view's current drawable to AnimationDrawable, so the view must still hold the
     * loading animation set by setImageDrawable. It stops that animation and then binds the local
     * file's path.
     */
    private void setImage(File result, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth());
        imageView.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight());
        AnimationDrawable animationDrawable=(AnimationDrawable)imageView.getDrawable();
        animationDrawable.stop();
        x.image().bind(imageView, result.getAbsolutePath());
    }

    /**
     * Finishes only when the buy layer is hidden. While the buy layer is showing, the call does
     * nothing.
     */
    public void back(View view) {
        if (findViewById(R.id.buyerLayer).getVisibility() != View.VISIBLE) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuy:
                // Shows the buy layer sliding up from the bottom. The shadow layer fades in when
                // that slide starts.
                findViewById(R.id.buyerLayer).setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                findViewById(R.id.buyerLayer).startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        findViewById(R.id.shadowLayer).startAnimation(AnimationUtils.loadAnimation(ProductDetialActivity.this, android.R.anim.fade_in));
                        findViewById(R.id.shadowLayer).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.ivClose:
                hideBuyLayer();
                break;
            case R.id.btnComfirm:
                BuyUtils.add(this);
                // Opens the order screen only when the price text in the buy layer is non-empty.
                // The extras carry the displayed quantity, the unit and total prices, the name,
                // the checked label, the id, the thumbnail URL and postMoney.
                String priceText = ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).getText().toString();
                if (!TextUtils.isEmpty(priceText)) {
                    Intent intent = new Intent(this, ComfirmOrderActivity.class);
                    intent.putExtra("counts", tvNumbers.getText().toString());
                    intent.putExtra("singlePrice", singlePrice);
                    intent.putExtra("price", totalPrice);
                    intent.putExtra("name", name);
                    intent.putExtra("label", label);
                    intent.putExtra("id", id);
                    intent.putExtra("pic", pic);
                    intent.putExtra("postMoney", postMoney);
                    startActivity(intent);
                }
                break;
            case R.id.ivSub:
                // Nothing to count until the product's price has come.
                if (currentPrice == null) break;
                // Quantity never drops below 1. For example, 3 becomes 2. At 1 the text stays "1"
                // and c stays 1, so the total is the unit price times 1.
                int c = Integer.parseInt(tvNumbers.getText().toString());
                if (c - 1 <= 0) {//至少要买一件
                    tvNumbers.setText("1");
                } else {
                    c--;
                    tvNumbers.setText("" + c);
                }
                //更新总价
                BigDecimal bigDecimal1 = new BigDecimal(currentPrice);
                // Total is recomputed from the unit price. For example, "12.50" × 2 gives 25.00,
                // keeping the price's two decimal places.
                BigDecimal c2 = new BigDecimal(c);
                totalPrice = "" + bigDecimal1.multiply(c2);
                ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + bigDecimal1.multiply(c2));
                break;
            case R.id.ivAdd:
                if (currentPrice == null) break;
                int count = Integer.parseInt(tvNumbers.getText().toString());
                // Increments only while the count is below the stock. With stock 5 and a count of
                // 5, the count stays 5 and the total is recomputed unchanged. For example, "12.50"
                // with a count going from 2 to 3 gives 37.50.
                if (stock != 0 && count < stock) {
                    if (saleNum != 0) {
                        count++;
                        tvNumbers.setText("" + count);
                    } else {
                        count++;
                        tvNumbers.setText("" + count);
                    }
                }
                //更新总价
                BigDecimal bigDecimal = new BigDecimal(currentPrice);
                BigDecimal c1 = new BigDecimal(count);
                totalPrice = "" + bigDecimal.multiply(c1);
                ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + bigDecimal.multiply(c1));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Hides both layers each time the screen comes back to the front, for example after
            // returning from the order screen. Any exception is only printed.
            findViewById(R.id.shadowLayer).setVisibility(View.GONE);
            findViewById(R.id.buyerLayer).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open buy layer. Only when the layer is already hidden does it leave
        // the screen.
        View buyerLayer = findViewById(R.id.buyerLayer);
        if (buyerLayer.getVisibility() == View.VISIBLE) {
            hideBuyLayer();
        } else {
            super.onBackPressed();
            finish();

        }
    }

    /**
     * 隐藏弹出窗
     */
    private void hideBuyLayer() {
        // Starts each fade-out and then sets the view to GONE right away.
        findViewById(R.id.buyerLayer).startAnimation(AnimationUtils.loadAnimation(ProductDetialActivity.this, R.anim.fade_out));
        findViewById(R.id.buyerLayer).setVisibility(View.GONE);

        findViewById(R.id.shadowLayer).startAnimation(AnimationUtils.loadAnimation(ProductDetialActivity.this, android.R.anim.fade_out));
        findViewById(R.id.shadowLayer).setVisibility(View.GONE);
    }

    public void getProductInfo() {
        // The request below is built from id whatever the outcome of this check.
        if (getIntent().hasExtra("id")) {
            id = getIntent().getStringExtra("id");
            App.log("商品ID:" + id);
        } else {
            Toast.makeText(this, "系统错误", Toast.LENGTH_SHORT).show();
            finish();
        }

        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            // The product id goes under "body" in the object that BaseRequest.getRequestBody
            // returns.
            JSONObject requestBody = BaseRequest.getRequestBody(0, 0).put("body", body);
            BaseRequest.request("/v1/eshop/goods/detail", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("获取商品详情成功:\n"+result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // The views are filled only when the reply has "data". Otherwise the code
                        // skips to enabling the confirm button.
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            name = data.getString("name");
                            ((TextView) findViewById(R.id.tvProductDesc)).setText(name);

                            ((TextView) findViewById(R.id.sallerInfo)).setText("商家 : \t" + data.getString("merchantName"));

                            ViewGroup starLayout = (ViewGroup) findViewById(R.id.starLayout);
                            int childCount = starLayout.getChildCount();
                            try {
                                // Rating comes from the "start" field and is truncated to an int.
                                // Children 0..star-1 get the selected icon, so 3.7 lights children
                                // 0, 1 and 2. A missing or non-numeric field is caught and only
                                // logged.
                                int star = (int) data.getDouble("start");
                                for (int i = 0; i < childCount; i++) {
                                    ImageView starImg = (ImageView) starLayout.getChildAt(i);
                                    if (i <= star - 1) {
                                        starImg.setImageResource(R.drawable.icon_star_selected);
                                    }
                                }
                            } catch (Exception e) {
                                App.log("无星级评价");
                            }
                            // Only the first picList entry is used, as the header image, and it is
                            // stretched to fit.
                            if (data.has("picList")) {//获取商品的大纲缩略图
                                JSONArray ps = data.getJSONArray("picList");
                                if (ps.length() > 0) {
                                    String path = ps.getJSONObject(0).getString("picPath");
                                    ImageView imageView = (ImageView) findViewById(R.id.productImage);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ImageOptions options = new ImageOptions.Builder()
                                            .setLoadingDrawableId(R.drawable.loading_animation)
                                            .build();
                                    x.image().bind(imageView, path, options);
                                }
                            }

                            try {
                                // Fills imgs from detailPicList. An empty list shows the
                                // detailWord text instead. If the key is missing or setFirstImg
                                // fails, the catch also falls back to detailWord.
                                JSONArray picList = data.getJSONArray("detailPicList");
                                if (picList.length() > 0) {
                                    imgs = new String[picList.length()];
                                    for (int i = 0; i < picList.length(); i++) {
                                        imgs[i] = picList.getJSONObject(i).getString("detailPicPath");
                                    }
                                } else {//没有详情图,使用文字
                                    if (data.has("detailWord")) {
                                        String detailWord = data.getString("detailWord");
                                        ((TextView) findViewById(R.id.productTexts)).setText(detailWord);
                                    }
                                }
                                setFirstImg();

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (data.has("detailWord")) {
                                    String detailWord = data.getString("detailWord");
                                    ((TextView) findViewById(R.id.productTexts)).setText(detailWord);
                                }
                            }


                            try {//展示小图
                                // Order thumbnail limited to 23% of the display width on both
                                // sides, so 1080 px gives 248 px. Its URL is kept in pic for the
                                // order screen.
                                ImageView imageView = (ImageView) findViewById(R.id.iv_BuyerLayer_Product_Image);
                                imageView.setAdjustViewBounds(false);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.23f));
                                imageView.setMaxHeight((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.23f));
                                pic = data.getString("orderPicPath");
                                x.image().bind(imageView, pic);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // The unit price is also kept as singlePrice, and totalPrice starts at
                            // quantity 1.
                            currentPrice = data.getString("currentPrice");//订单结算为活动价钱
                            singlePrice = "" + currentPrice;

                            BigDecimal bigDecimal = new BigDecimal(currentPrice).multiply(new BigDecimal(1));
                            totalPrice = bigDecimal.toString();

                            ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + currentPrice);
                            ((TextView) findViewById(R.id.tvStock)).setText("库存: " + data.getString("stock"));
                            // A stock of 0 disables the buy button and relabels it.
                            stock = Integer.parseInt(data.getString("stock"));
                            if (stock == 0) {//断货
                                findViewById(R.id.btnBuy).setEnabled(false);
                                ((Button) findViewById(R.id.btnBuy)).setText("商品已售罄");
                            }

                            try {
                                // postMoney is optional. When it is missing, the field keeps its
                                // previous value, null at first.
                                postMoney = data.getString("postMoney");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(data.getString("name"));
                            ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + data.getString("currentPrice"));

                            // Each property becomes a checkable chip. The first chip starts
                            // checked with white text and becomes lastProperty and label. Tapping
                            // another chip turns the previous one black and unchecked, and the
                            // tapped one becomes the checked chip and the label.
                            WordWrapView propertyListV = (WordWrapView) findViewById(R.id.propertyList);
                            JSONArray propertyList = data.getJSONArray("propertyList");
                            label = propertyList.length() == 0 ? "" : propertyList.getJSONObject(0).getString("propertyName");
                            for (int i = 0; i < propertyList.length(); i++) {
                                CheckedTextView tv = (CheckedTextView) View.inflate(ProductDetialActivity.this, R.layout.checked_lable_text, null);
                                tv.setText(propertyList.getJSONObject(i).getString("propertyName"));
                                propertyListV.addView(tv);
                                if (i == 0) {
                                    tv.setChecked(true);
                                    lastProperty = tv;
                                    label = tv.getText().toString();
                                    lastProperty.setTextColor(Color.WHITE);
                                }
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v != lastProperty) {
                                            lastProperty.setChecked(false);
                                            lastProperty.setTextColor(Color.BLACK);
                                            ((CheckedTextView) v).setChecked(true);
                                            ((CheckedTextView) v).setTextColor(Color.WHITE);
                                            lastProperty = (CheckedTextView) v;
                                            label = ((CheckedTextView) v).getText().toString();
                                        }
                                    }
                                });
                            }
                            // ifGroup selects which price block is shown: "0" plain price; "1"
                            // group price with struck-through old price, labels and end date; "3"
                            // the same block tagged as limited sale, which also reads saleNum; "2"
                            // a countdown block. Any other value shows none of them.
                            switch (data.getString("ifGroup")) {
                                case "0":
                                    View normalContainer = findViewById(R.id.normalContainer);
                                    normalContainer.setVisibility(View.VISIBLE);
                                    ((TextView) normalContainer.findViewById(R.id.tvCurrentPrice)).setText("¥ " + data.getString("currentPrice"));
                                    break;
                                case "1":
                                    final View tuanContainer = findViewById(R.id.tuanContainer);
                                    tuanContainer.setVisibility(View.VISIBLE);
                                    ((TextView) tuanContainer.findViewById(R.id.tuanTag)).setText("团购价");
                                    ((TextView) tuanContainer.findViewById(R.id.tuanTvNewPrice)).setText("¥ " + data.getString("currentPrice"));
                                    TextView tuanTvOldPrice = (TextView) tuanContainer.findViewById(R.id.tuanTvOldPrice);
                                    tuanTvOldPrice.setText("¥ " + data.getString("oldPrice"));
                                    tuanTvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                                    PercentLinearLayout lableList = (PercentLinearLayout) tuanContainer.findViewById(R.id.labelList);
                                    JSONArray labelList = data.getJSONArray("labelList");
                                    int m=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.01f);
                                    for (int i = 0; i < labelList.length(); i++) {
                                        TextView tv = (TextView) View.inflate(ProductDetialActivity.this, R.layout.lable_tex, null);
                                        tv.setText(labelList.getJSONObject(i).getString("labelName"));
                                        lableList.addView(tv);
                                        // Labels after the first get a 10 px left margin. The cast
                                        // needs the layout params that addView gave the label to
                                        // be MarginLayoutParams.
                                        if (i != 0) {//设置间距
                                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                                            lp.leftMargin = 10;
                                            tv.setLayoutParams(lp);
                                        }
                                    }
                                    String groupEndTime = data.getString("groupEndTime");
                                    Log.v("aaaaaaaaaaaaaaaaaaaaaaaaaaaaa", groupEndTime);
                                    // A JSON null in groupEndTime comes back from getString as the
                                    // text "null". In that case the end-time view shows a status
                                    // text and the buy button is disabled.
                                    if ("null".equals(groupEndTime)) {//已下架
                                        ((TextView) tuanContainer.findViewById(R.id.tvGroupEndTime)).setText("已下架");
                                        findViewById(R.id.btnBuy).setEnabled(false);
                                    } else {
                                        ((TextView) tuanContainer.findViewById(R.id.tvGroupEndTime)).setText("团购截止日期: " + data.getString("groupEndTime"));
                                    }

                                    break;
                                case "3":
                                    View tuanContainer3 = findViewById(R.id.tuanContainer);
                                    tuanContainer3.setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.tuanTvNewPrice)).setText("¥ " + data.getString("currentPrice"));
                                    ((TextView) findViewById(R.id.tuanTvOldPrice)).setText("¥ " + data.getString("oldPrice"));
                                    ((TextView) findViewById(R.id.tuanTvOldPrice)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                    ((TextView) findViewById(R.id.tvGroupEndTime)).setText("团购截止日期: " + data.getString("groupEndTime"));
                                    ((TextView) findViewById(R.id.tuanTag)).setText("限量抢购");
                                    // Missing or non-integer saleNum throws JSONException and ends
                                    // in the error toast.
                                    saleNum = data.getInt("saleNum");
                                    break;
                                case "2":
                                    final View qiangContainer = findViewById(R.id.qiangContainer);
                                    qiangContainer.setVisibility(View.VISIBLE);

                                    try {
                                        // Parses the end time with the pattern shown. On a
                                        // ParseException the end-time text is left untouched and
                                        // the prices below are still set.
                                        long endMillis = DateUtils.stringToLong(data.getString("groupEndTime"), "yyyy-MM-dd HH:mm:ss");
                                        // Seconds left until groupEndTime, split into whole days,
                                        // hours and minutes. For 90061 s: 1 day, (90061 − 86400) /
                                        // 3600 = 1 hour, (90061 − 3600 − 86400) / 60 = 1 minute.
                                        // Once the end time has passed, secondsLeft is negative
                                        // and all three parts are zero or below.
                                        long secondsLeft = (endMillis - System.currentTimeMillis()) / 1000;
                                        long days = (secondsLeft / 3600 / 24);
                                        long hours = (secondsLeft - days * 3600 * 24) / 3600;
                                        long minutes = (secondsLeft - hours * 3600 - days * 3600 * 24) / 60;
                                        String endTime = "剩余时间:" + days + "天" + hours + "时" + minutes+"分";
                                        App.log("endTime:  day: "+days+"  hours: "+hours+" ms; "+minutes);
                                        ((TextView) qiangContainer.findViewById(R.id.tvEndTime)).setText("限时购买: " + data.getString("groupEndTime"));
                                        // Counts as ended only when days, hours and minutes are
                                        // all ≤ 0. For example, 30 s left gives 0/0/0 and shows
                                        // the ended text.
                                        if (minutes <= 0 && hours <= 0 && days <= 0) {
                                            ((TextView) qiangContainer.findViewById(R.id.tvEndTime)).setText("团购已结束");
                                        } else {
                                            ((TextView) qiangContainer.findViewById(R.id.tvEndTime)).setText(endTime);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    ((TextView) qiangContainer.findViewById(R.id.qiangTvNewPrice)).setText("¥ " + data.getString("currentPrice"));
                                    ((TextView) qiangContainer.findViewById(R.id.qiangTvOldPrice)).setText("¥ " + data.getString("oldPrice"));
                                    ((TextView) qiangContainer.findViewById(R.id.qiangTvOldPrice)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                    break;

                            }
                        }

                        // Reached after any reply that parsed as JSON, with or without "data".
                        findViewById(R.id.btnComfirm).setEnabled(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ProductDetialActivity.this, "商品信息错误", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    App.log("获取商品详情失败: ");
                    if (ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        App.log("  Code  " + httpException.getCode() + "\n");
                    }
                    ex.printStackTrace();
                    Toast.makeText(ProductDetialActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    finish();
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
     * Adds imgs[0] as the first detail image, limited to the display size, so imgs must hold at
     * least one URL. The pull-up and scroll paths start from index 1 because of this.
     */
    private void setFirstImg() {
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth());
        imageView.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight());
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.loading_animation)
                .build();
        x.image().bind(imageView, imgs[0], options);
        productImages.addView(imageView);
    }

}
