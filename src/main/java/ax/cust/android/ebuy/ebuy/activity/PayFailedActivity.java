/*
 * Shows an order whose payment failed and offers to pay again or cancel it. onCreate wires both
 * buttons, keeps them disabled and reads the order number into orderNo, closing the page if it is
 * empty; onResume then calls getDatas, which fetches the details from the order detail endpoint
 * and enables the buttons only once every field has been filled. Paying again hands the order
 * number to PayTypeActivity; cancelling asks for confirmation and then requestCancle posts to the
 * cancel endpoint. Back navigation and a successful cancel both lead to MyOrdersActivity.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
 *  支付失败重新付款页面
 *
 */
public class PayFailedActivity extends AppCompatActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_failed);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        init();
        // The number is read after init but before onResume, which needs it for the detail
        // request; an empty or absent extra shows an error toast and finishes here, and finishing
        // inside onCreate skips onResume, so no request is sent.
        orderNo = getIntent().getStringExtra("orderNo");
        if(TextUtils.isEmpty(orderNo)){
            Toast.makeText(this,"系统错误",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Set once in onCreate from the "orderNo" extra and used by both network requests.
     */
    private String orderNo;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The superclass call finishes this page, and the order list is then opened as the
        // destination.
        startActivity(new Intent(this,MyOrdersActivity.class));
    }

    /**
     * 网络请求取消订单
     */
    private void requestCancle() {
        // Shows the loading animation, then posts the order number to the cancel endpoint; the
        // animation is removed in success, error, cancel and in the catch below.
        AnimationUtils.addAnimation(this);
        try {

            JSONObject body = new JSONObject();
            body.put("orderNo",orderNo);
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            BaseRequest.request("/v1/eshop/order/cancel",requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("取消订单:\n" + result);
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Code 0 means the order was cancelled: a toast is shown, this page closes
                        // and the order list opens with "from" set to "1".
                        if (jsonObject.getInt("code") == 0) {
                            Toast.makeText(PayFailedActivity.this, "订单已取消", Toast.LENGTH_SHORT).show();
                            finish();
                            Intent i = new Intent(PayFailedActivity.this, MyOrdersActivity.class);
                            i.putExtra("from", "1");
                            startActivity(i);
                        } else {
                            // Other codes show the server's "msg" field; a missing "msg" throws
                            // and is handled by the catch below.
                            Toast.makeText(PayFailedActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Covers a non-JSON result or a missing "code" or "msg" field.
                        Toast.makeText(PayFailedActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    AnimationUtils.removeAnimation();
                    Toast.makeText(PayFailedActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Only the animation is cleared on cancellation; no message is shown.
                    AnimationUtils.removeAnimation();
                }

                @Override
                public void onFinished() {

                }
            });
        }catch (Exception e){
            // Reached if the body cannot be built or the request fails to start; the page is
            // closed after clearing the animation.
            AnimationUtils.removeAnimation();
            e.printStackTrace();
            finish();
            Toast.makeText(this,"网络错误",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnimationUtils.removeAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Details are fetched on every resume, not only on first creation, so each return to this
        // page reloads them and shows the animation again.
        getDatas();
    }

    private void init(){
        findViewById(R.id.btnRequestCancle).setOnClickListener(this);
        findViewById(R.id.btnConfirmPay).setOnClickListener(this);
        // Both buttons stay disabled until getDatas has filled all the details, so the user cannot
        // pay or cancel an order that has not loaded.
        findViewById(R.id.btnRequestCancle).setEnabled(false);
        findViewById(R.id.btnConfirmPay).setEnabled(false);
    }

    /**
     * Closes this page and opens the order list in its place.
     */
    public  void back(View view){
        finish();
        startActivity(new Intent(this,MyOrdersActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirmPay:    // 确认支付
                Intent intent = new Intent(this, PayTypeActivity.class);
                // This local reads the same intent extra already stored in the orderNo field,
                // hiding that field within this case.
                String orderNo = getIntent().getStringExtra("orderNo");
                intent.putExtra("orderNo", orderNo);
                startActivity(intent);
                finish();
                break;
            case R.id.btnRequestCancle:     // 取消订单
                // A confirmation dialog guards the cancel; only its positive button calls
                // requestCancle, while the negative button has no listener and only closes the
                // dialog.
                new AlertDialog.Builder(this).setTitle("确认取消订单?").setPositiveButton("取消订单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCancle();
                    }
                }).setNegativeButton("点错了", null).create().show();
                break;
        }
    }


    /**
     * 获得订单数据
     */
    private void getDatas() {
        // The animation is added here on each call and removed by the success or error callbacks
        // or by onPause.
        AnimationUtils.addAnimation(this);
        try{
            JSONObject body = new JSONObject();
            body.put("userId", AppUtils.getImei(this));
            body.put("orderNo",orderNo);
            JSONObject requestBody = BaseRequest.getRequestBody().put("body",body);
            App.log("订单查询参数 " + requestBody.toString());
            BaseRequest.request("/v1/eshop/order/detail", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("订单详情:"+result);
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject jsonObject = (new JSONObject(result)).getJSONObject("data");

                        // Only the first item of goodsList is shown; an empty list throws
                        // JSONException and the buttons stay disabled.
                        JSONObject product = jsonObject.getJSONArray("goodsList").getJSONObject(0);
                        // 商品名称
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(product.getString("goodsName"));
                        // 商品种类(产品属性)
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: "+product.getString("propertyName"));
                        // 商品单价
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + product.getString("goodsPrice"));
                        // 商品总价
                        ((TextView) findViewById(R.id.tv_pay_failed_total)).setText("¥ " + jsonObject.getString("totalMoney"));
                        // 商品总计
                        ((TextView) findViewById(R.id.tvPayFaieldTotalMoney)).setText("¥ " + jsonObject.getString("totalMoney"));
                        // 商品数量
                        ((TextView) findViewById(R.id.nums)).setText("x" + product.getString("num"));
                        // 商品图片
                        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image),product.getString("goodsSmallPath"));

                        // 收货人
                        ((TextView) findViewById(R.id.tvUserName)).setText("收货人: "+jsonObject.getString("userName"));
                        // 联系电话
                        ((TextView) findViewById(R.id.tvUserPhone)).setText("联系方式: "+jsonObject.getString("userPhone"));
                        // 收货地址
                        ((TextView) findViewById(R.id.tvUserAddress)).setText("收货地址: "+jsonObject.getString("userAddress"));
                        // 订单号
                        ((TextView) findViewById(R.id.tvOrderNumber)).setText("订单编号: "+jsonObject.getString("orderNo"));
                        // 订单状态
                        ((TextView) findViewById(R.id.tvOrderStatus)).setText("订单状态: "+ BuyUtils.getStatusStr(jsonObject.getString("status")));
                        // 创建时间
                        ((TextView) findViewById(R.id.tvOrderCreateTime)).setText("创建时间: "+jsonObject.getString("crTime"));
                        // Reached only when every field above parsed, so the buttons become usable
                        // only after a complete load.
                        findViewById(R.id.btnRequestCancle).setEnabled(true);
                        findViewById(R.id.btnConfirmPay).setEnabled(true);
                        AnimationUtils.removeAnimation();

                    } catch (JSONException e) {
                        // A missing key leaves the views partly filled and both buttons disabled;
                        // no message is shown, but the next resume tries again.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network failure leaves the buttons disabled, and resuming the page retries
                    // the request.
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
            // Reached if the request cannot be built or started; the dialog's only button closes
            // the page.
            new AlertDialog.Builder(this).setTitle("提示").setMessage("系统错误").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }
}
