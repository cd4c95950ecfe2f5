/*
 * Shows one order, whose number comes in the "orderNo" intent extra, and lets the user ask for a
 * return or confirm receipt with a star rating. onCreate wires the two action buttons, starts the
 * loading animation and calls getDatas, which posts to the order detail endpoint, fills the views,
 * keeps merchantId and picks which buttons and delivery fields to show from the order status.
 * Confirming receipt opens an inline panel whose star buttons write the shared star field, and
 * shouhuo then posts the order number with that rating. Back navigation and a successful
 * confirmation both go to MyOrdersActivity.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.x;

/**
 * One click listener serves the two action buttons and, once the confirm panel has been opened,
 * the panel's cancel, confirm and five star buttons.
 */
public class OrderStatusTransingActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Filled only by the detail response in getDatas, so it stays null until that request
     * succeeds; it is forwarded to RequestReturnActivity.
     */
    private String merchantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status_transing);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        // Listeners are set before the request so the buttons respond as soon as getDatas makes
        // them visible; the animation started next is cleared by the request callbacks or by
        // onPause.
        init();
        AnimationUtils.addAnimation(this);
        getDatas();
    }

    private void init(){
        findViewById(R.id.btnRequestReturn).setOnClickListener(this);
        findViewById(R.id.btnComfirmReceived).setOnClickListener(this);
    }

    /**
     * Closes this page and opens the order list in its place.
     */
    public  void back(View view){
        finish();
        startActivity(new Intent(this,MyOrdersActivity.class));
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity, and the order list is then started so back
        // always leads there, not to whatever screen opened this one.
        super.onBackPressed();
        startActivity(new Intent(this,MyOrdersActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRequestReturn:
                Intent intent = new Intent(this, RequestReturnActivity.class);
                // The order number is re-read from this activity's own intent and passed on with
                // merchantId; this page is finished so returning does not come back here.
                intent.putExtra("orderNo", getIntent().getStringExtra("orderNo"));
                intent.putExtra("merchantId", merchantId);
                startActivity(intent);
                finish();
                break;
            case R.id.btnComfirmReceived:
                // The panel's buttons get their listeners only here, so they do nothing before the
                // first open; setting them again on later opens just replaces the same listener.
                findViewById(R.id.confirmGetGoods).setVisibility(View.VISIBLE);
                findViewById(R.id.btnConfirmCancle).setOnClickListener(this);
                findViewById(R.id.btnConfirmEnter).setOnClickListener(this);
                findViewById(R.id.btnStar01).setOnClickListener(this);
                findViewById(R.id.btnStar02).setOnClickListener(this);
                findViewById(R.id.btnStar03).setOnClickListener(this);
                findViewById(R.id.btnStar04).setOnClickListener(this);
                findViewById(R.id.btnStar05).setOnClickListener(this);
                break;
            case R.id.btnStar01:
                // Each star button stores its 1-based rating and passes the 0-based index to
                // setStarStatus, e.g. the third star gives star 3 and index 2.
                star = 1;
                setStarStatus(0);
                break;
            case R.id.btnStar02:
                star = 2;
                setStarStatus(1);
                break;
            case R.id.btnStar03:
                star = 3;
                setStarStatus(2);
                break;
            case R.id.btnStar04:
                star = 4;
                setStarStatus(3);
                break;
            case R.id.btnStar05:
                star = 5;
                setStarStatus(4);
                break;
            case R.id.btnConfirmCancle:
                findViewById(R.id.confirmGetGoods).setVisibility(View.GONE);
                break;
            case R.id.btnConfirmEnter:
                // The request is asynchronous, so the panel hides at once and the result arrives
                // later in shouhuo's callback.
                shouhuo();
                findViewById(R.id.confirmGetGoods).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Walks the five children of sLayout, each a ViewGroup whose first child shows the star;
     * children 0 through i get the selected image and the rest the unselected one. With i = 2,
     * stars 0, 1 and 2 light up and 3 and 4 go dark.
     */
    private void setStarStatus(int i) {
        ViewGroup group = (ViewGroup) findViewById(R.id.sLayout);
        for (int j = 0; j <= 4; j++) {
            App.log("jjjj " + j);
            if (j <= i) {
                ((ViewGroup) group.getChildAt(j)).getChildAt(0).setBackgroundResource(R.drawable.icon_star_selected);
            } else {
                ((ViewGroup) group.getChildAt(j)).getChildAt(0).setBackgroundResource(R.drawable.icon_star_unselected);
            }
        }
    }

    /**
     * Posts the order number and the current rating to the order confirm endpoint; on success the
     * order list is opened with code "3" and this page closes, otherwise the server's message is
     * shown in a dialog.
     */
    private void shouhuo(){
        try{
            JSONObject body = new JSONObject();
            body.put("orderNo",getIntent().getStringExtra("orderNo"));
            // The rating is sent under the key "start", holding whatever star was last tapped, or
            // 5 if none was.
            body.put("start",star);

            JSONObject requestBody = BaseRequest.getRequestBody().put("body",body);
            App.log("确认收货参数 \n" + requestBody.toString());
            BaseRequest.request("/v1/eshop/order/sure", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jsonObject = null;
                    App.log("确认收货: " + result);
                    try {
                         jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        // A code of 0 counts as success; any other code shows the "message" field
                        // of the response.
                        if (code == 0) {
                            Intent intent = new Intent(OrderStatusTransingActivity.this,MyOrdersActivity.class);
                            intent.putExtra("code","3");
                            startActivity(intent);
                            finish();
                        }else{
                            new AlertDialog.Builder(OrderStatusTransingActivity.this).setTitle("提示").setMessage(jsonObject.getString("message")).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached when the result is not JSON, lacks "code" or lacks "message"; if
                        // parsing got far enough to build the object, the "msg" field is shown
                        // instead, and if that is missing too nothing is shown.
                        if (jsonObject != null) {
                            try {
                                new AlertDialog.Builder(OrderStatusTransingActivity.this).setTitle("提示").setMessage(jsonObject.getString("msg")).show();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Any transport failure shows a fixed network-error dialog; the panel was
                    // already hidden, so the user can open it again.
                    new AlertDialog.Builder(OrderStatusTransingActivity.this).setTitle("提示").setMessage("网络连接错误!").show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获得订单数据
     */
    private void getDatas() {
        try{
            JSONObject body = new JSONObject();
            // The user id sent is the device IMEI from AppUtils, alongside the order number from
            // the intent.
            body.put("userId", AppUtils.getImei(this));
            body.put("orderNo",getIntent().getStringExtra("orderNo"));

            JSONObject requestBody = BaseRequest.getRequestBody().put("body",body);
            App.log("订单查询参数 " + requestBody.toString());
            BaseRequest.request("/v1/eshop/order/detail", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("订单详情:"+result);
                    // The animation is removed before parsing, so it goes away even when the
                    // fields below fail to parse.
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject jsonObject = (new JSONObject(result)).getJSONObject("data");

                        // Only the first entry of goodsList is displayed; an empty list throws
                        // JSONException and no field below gets filled.
                        JSONObject product = jsonObject.getJSONArray("goodsList").getJSONObject(0);
                        // Kept for the return request; if this key is missing the exception skips
                        // every view update below.
                        merchantId = jsonObject.getString("merchantId");
                        // 商品名称
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(product.getString("goodsName"));
                        // 商品种类(产品属性)
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: "+product.getString("propertyName"));
                        // 商品单价
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + product.getString("goodsPrice"));
                        // 商品数量
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Num)).setText("x" + product.getString("num"));
                        // 商品总价
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Total)).setText("¥ " + jsonObject.getString("payMoney"));
                        // 商品图片
                        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image),product.getString("goodsSmallPath"));

                        // 收货人
                        ((TextView) findViewById(R.id.orderDetial_UserName)).setText("收货人: "+jsonObject.getString("userName"));
                        // 联系电话
                        ((TextView) findViewById(R.id.orderDetial_UserPhone)).setText("联系方式: "+jsonObject.getString("userPhone"));
                        // 收货地址
                        ((TextView) findViewById(R.id.orderDetial_UserAddress)).setText("收货地址: "+jsonObject.getString("userAddress"));
                        // 快递单号
                        ((TextView) findViewById(R.id.orderDetial_deliveryNo)).setText("快递单号: " + jsonObject.getString("deliveryNo"));
                        // 快递公司
                        ((TextView) findViewById(R.id.orderDetial_deliveryExpressCompany)).setText("快递公司: " + jsonObject.getString("deliveryExpressCompany"));
                        // 订单号
                        ((TextView) findViewById(R.id.orderDetial_OrderNo)).setText("订单编号: "+jsonObject.getString("orderNo"));
                        // 创建时间
                        ((TextView) findViewById(R.id.orderDetial_timer)).setText("创建时间: "+jsonObject.getString("crTime"));
                        // 订单状态
                        String status = jsonObject.getString("status");
                        ((TextView) findViewById(R.id.orderDetial_orderStatus)).setText("订单状态: "+BuyUtils.getStatusStr(status));

                        // 状态为2时隐藏快递信息, 否则显示退货和确认收货按钮
                        if (!"2".equals(status)) {
                            // The return and confirm buttons are made visible only here, for any
                            // status other than "2", so they cannot be used before the details
                            // arrive.
                            findViewById(R.id.btnRequestReturn).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnComfirmReceived).setVisibility(View.VISIBLE);
                        } else {
                            // For status "2" the courier number and company lines are hidden,
                            // though their text was already set above.
                            findViewById(R.id.orderDetial_deliveryNo).setVisibility(View.GONE);
                            findViewById(R.id.orderDetial_deliveryExpressCompany).setVisibility(View.GONE);
                        }



                    } catch (JSONException e) {
                        // Any missing key stops the updates at that point, leaving earlier views
                        // filled and later ones untouched; no message is shown.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    AnimationUtils.removeAnimation();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Reached if the request body cannot be built or sending fails synchronously; the
            // dialog's only button closes the page.
            new AlertDialog.Builder(this).setTitle("提示").setMessage("系统错误").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the loading animation when the page leaves the foreground, so it does not stay up
        // if the request is still pending.
        AnimationUtils.removeAnimation();
    }

    /**
     * Holds the chosen rating, 1 to 5, and starts at 5, so confirming without tapping a star sends
     * a full rating.
     */
    private int star = 5;


}
