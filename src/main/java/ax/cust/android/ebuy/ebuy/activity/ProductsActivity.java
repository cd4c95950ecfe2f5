/*
 * Shows a pull-to-refresh list of products, filtered by the "str" intent extra into sale or
 * group-buy items, and opens ProductDetialActivity with the tapped item's id. onResume posts a
 * delayed message to MyHandler, which calls getData. getData posts the query and, when the reply
 * holds a non-empty list, replaces products and notifies EbuyAdapter0, which reads the same list
 * to build each row. onDestroy and onBackPressed set products to null, and both the adapter and
 * onResume check for that.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.domain.ProductItem;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ProductsActivity extends AppCompatActivity {
    /**
     * Shared by the request callback, the item click handler and the adapter. It is null after
     * onDestroy or onBackPressed.
     */
    private List<ProductItem> products = new ArrayList<>();
    private PullToRefreshListView productsList;
    private EbuyAdapter0 mAdapter;

    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        // Empties the image loader's memory cache before this list binds its images.
        x.image().clearMemCache();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        productsList = (PullToRefreshListView) findViewById(R.id.products);
        mAdapter = new EbuyAdapter0(this);
        productsList.setAdapter(mAdapter);
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductsActivity.this, ProductDetialActivity.class);
                // Subtracts one because the pull-to-refresh list counts its header row in
                // position, so the first product is at position 1.
                intent.putExtra("id", products.get(position - 1).getId());
                startActivity(intent);
            }
        });

        // Created in onCreate, before onResume can post to it.
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading only when the list is empty stops a return from the detail screen from loading
        // the same products again. products is null after onDestroy or onBackPressed.
        if (products != null && products.size() == 0) {
            // Posts message 0 after 200 ms; MyHandler then calls getData if the activity is still
            // reachable.
            mHandler.sendEmptyMessageDelayed(0, 200);
        }
    }


    public void back(View view) {

        finish();
    }

    /**
     * Builds the filter from the "str" extra. For example, "ifSale=1" gives params
     * {"ifSale":"1","shelves":1} and sets the sale title. A str that contains neither key sends
     * only shelves and leaves the title unchanged. A null str throws in contains, and the outer
     * catch ends the load with no request sent.
     */
    private void getData() {
        String url = "/v1/eshop/goods/pageQuery";
        try {
            JSONObject params = new JSONObject();
            String strValue = getIntent().getStringExtra("str");
            App.log("STR: \n" + strValue);
            if (strValue.contains("ifSale")) {
                // split keeps the text after the first "ifSale=", so "ifSale=1&x=2" yields
                // "1&x=2". If "ifSale" is not followed by "=", index 1 is missing and the throw is
                // caught below. ifSale is tested first, so it wins when both keys appear.
                params.put("ifSale", strValue.split("ifSale=")[1]);
                ((TextView) findViewById(R.id.titleText)).setText("促销");
            } else if (strValue.contains("ifGroup")) {
                params.put("ifGroup", strValue.split("ifGroup=")[1]);
                ((TextView) findViewById(R.id.titleText)).setText("团购");

            }
            params.put("shelves", 1);
            JSONObject body = BaseRequest.getRequestBody(1, 20).put("body", params);
            App.log("查询商品列表参数: \n" + body.toString());
            // The loading animation starts only after the body has been built; every callback path
            // and onPause remove it.
            AnimationUtils.addAnimation(this);
            BaseRequest.request(url, body, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    AnimationUtils.removeAnimation();
                    App.log("获取商品列表成功\n" + result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without data or data.list changes nothing and shows no
                        // empty-state view.
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("list")) {
                                Gson gson = new Gson();
                                JSONArray list = data.getJSONArray("list");
                                // An empty list shows viewNoData and keeps any products already in
                                // the list.
                                if (list.length() != 0) {
                                    // The reply replaces the list, so a second request sent by
                                    // an onResume before the first reply shows each item once.
                                    products.clear();
                                    for (int i = 0; i < list.length(); i++) {
                                        // getString turns each element back into JSON text, which
                                        // Gson parses into a ProductItem.
                                        ProductItem productItem = gson.fromJson(list.getString(i), ProductItem.class);
                                        products.add(productItem);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    findViewById(R.id.viewNoData).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        AnimationUtils.removeAnimation();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    AnimationUtils.removeAnimation();
                    App.log("获取商品列表失败\n" + "onError HTTP错误");
                    // Only the HTTP status code is logged; the user sees no message.
                    if (ex instanceof HttpException) { // 网络错误
                        HttpException httpEx = (HttpException) ex;
                        App.log("code : " + httpEx.getCode());
                    }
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loading animation if the screen leaves before a reply arrives.
        AnimationUtils.removeAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // clear throws if products is already null, as it is after onBackPressed; the empty
            // catch absorbs that.
            products.clear();
            products = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            products.clear();
            products = null;
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Reads the enclosing activity's products list directly. getCount returns 0 once the list is
     * null, so no rows are shown.
     */
    class EbuyAdapter0 extends BaseAdapter {

        /**
         * Weak, so the adapter does not keep the activity alive.
         */
        private WeakReference<Activity> context;

        public EbuyAdapter0(Activity ctx) {
            context = new WeakReference<Activity>(ctx);

        }

        @Override
        public int getCount() {
            return products == null ? 0 : products.size();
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

            // If the activity has been collected, the recycled view is returned unchanged, and it
            // may be null.
            if (context.get() == null) {
                return convertView;
            }
            // The holder caches the image and name views; the price and timer views are looked up
            // on every call.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(context.get(), R.layout.layout_product_item, null);
                viewHolder = new ViewHolder();
                viewHolder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
                viewHolder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                String productUrl = products.get(position).getSmallPath();
                App.log("商品地址: " + productUrl + "  position: " + position);
                // Images load with CENTER_CROP from the options, while the view itself uses
                // CENTER.
                ImageOptions imageOptions = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.CENTER_CROP).build();
                viewHolder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.productImage.setAdjustViewBounds(true);
                x.image().bind(viewHolder.productImage, productUrl, imageOptions);
                viewHolder.tvProductName.setText(products.get(position).getName());

                try {
                    TextView oldPrice = (TextView) convertView.findViewById(R.id.tvOldPrice);
                    oldPrice.setText(products.get(position).getOldPrice() + "元");
                    // setFlags replaces all of the old price's paint flags with strike-through
                    // alone.
                    oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If filling in the old price throws, that view is hidden.
                    convertView.findViewById(R.id.tvOldPrice).setVisibility(View.GONE);
                }


                TextView tvNewPrice = (TextView) convertView.findViewById(R.id.tvNewPrice);
                tvNewPrice.setText(products.get(position).getCurrentPrice() + "元");
                // Items whose ifGroup is "2" show the timer container. Any other value hides it,
                // which resets recycled rows.
                if ("2".equals(products.get(position).getIfGroup())) {
                    convertView.findViewById(R.id.timerContainer).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.timerContainer).setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // Any other failure is printed, and the partly bound row is still returned.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView productImage;
        TextView tvProductName;
    }

    /**
     * Static with a weak reference, so a delayed message waiting in the queue does not hold the
     * activity. Once the activity is collected, message 0 is ignored.
     */
    static class MyHandler extends Handler {

        WeakReference<ProductsActivity> context;

        public MyHandler(ProductsActivity activity) {
            context = new WeakReference<ProductsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0 && context.get() != null) {
                context.get().getData();
            }
        }
    }

}
