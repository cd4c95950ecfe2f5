/*
 * Shows one order's product and merchant details and lets the user submit an after-sales (return)
 * request with a typed reason. onCreate reads the "orderNo" extra and closes the screen if it is
 * empty. Otherwise getDatas fetches the order detail, fills the product views, then posts message
 * 1 to the handler, which fetches the merchant named by the "merchantId" extra and fills the
 * contact views. The confirm button opens a dialog whose positive choice calls applyReturn, which
 * posts the order number and reason and, on code 0, returns to MyOrdersActivity.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.HttpMethod;
import org.xutils.x;

/**
 * 填写申请售后理由
 */
public class RequestReturnActivity extends AppCompatActivity implements View.OnClickListener {

    private String orderNo;
    /**
     * Only message 1 is handled, and getDatas sends it only after the product views are filled, so
     * the merchant lookup always follows a successfully parsed order detail.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                  /*queryDetialFromMerchant*/
                    try {
                        JSONObject body = new JSONObject();
                        // The merchant id comes from the launch intent, not from the order detail
                        // response.
                        body.put("id", getIntent().getStringExtra("merchantId"));
                        JSONObject reqBody = BaseRequest.getRequestBody(1, 1).put("body", body);
                        App.log("获取商家信息请求参数: \n" + reqBody.toString());
                        BaseRequest.request("/v1/eshop/merchant/pageQuery", reqBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                App.log("获取商家信息: \n" + result);
                                try {
                                    // Only the first entry of data.list is used; an empty or
                                    // missing list throws, the exception is printed below, and the
                                    // contact views keep their layout text.
                                    JSONObject data = new JSONObject(result).getJSONObject("data").getJSONArray("list").getJSONObject(0);
                                    ((TextView) findViewById(R.id.orderDetial_UserName)).setText(data.getString("linkName"));
                                    ((TextView) findViewById(R.id.orderDetial_UserPhone)).setText("联系方式: " + data.getString("linkPhone"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {

                            }

                            @Override
                            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    } catch (Exception e) {
                        // A failure while building the merchant request is only printed, so the
                        // contact views stay unfilled.
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_return);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        init();
        // The order number is read after init, so the confirm button is already wired even if the
        // screen then finishes.
        orderNo = getIntent().getStringExtra("orderNo");
        if (TextUtils.isEmpty(orderNo)) {
            Toast.makeText(this, "系统错误", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps getDatas from sending a detail request with no order number.
            return;
        }
        getDatas();
    }

    private void init() {
        findViewById(R.id.btnConfirmReturn).setOnClickListener(this);
    }


    /**
     * Finishes this screen and then opens the order list, so leaving by this handler lands on
     * MyOrdersActivity rather than the previous screen.
     */
    public void back(View view) {
        finish();
        startActivity(new Intent(this, MyOrdersActivity.class));
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the order list is started right after it, the same
        // result as back(View).
        super.onBackPressed();
        startActivity(new Intent(this, MyOrdersActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirmReturn:
                // Nothing is sent until the user picks the positive button; the negative button
                // only dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("您确认申请售后吗?")
                        .setPositiveButton("申请售后", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyReturn();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();
                break;
        }
    }

    private void applyReturn() {
        try {
            // The loading animation is removed in the finally block of onSuccess and again in
            // onFinished.
            AnimationUtils.addAnimation(this);
            JSONObject body = new JSONObject();
            body.put("orderNo", orderNo);
            // The reason is trimmed but not checked here, so an empty reason is sent as an empty
            // string.
            body.put("returnReason", ((EditText) findViewById(R.id.etReasonOfReturn)).getText().toString().trim());
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            BaseRequest.request("/v1/eshop/order/applyreturn", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("申请售后:\n" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Code 0 means the request succeeded: the user goes to the order list and
                        // this screen closes. Any other code shows the server's "msg" in a dialog
                        // and keeps the screen open so the reason can be changed and sent again.
                        if (jsonObject.getInt("code") == 0) {
                            startActivity(new Intent(RequestReturnActivity.this, MyOrdersActivity.class));
                            finish();
                        } else {
                            new AlertDialog.Builder(RequestReturnActivity.this)
                                    .setTitle("提示")
                                    .setMessage(jsonObject.getString("msg"))
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AnimationUtils.removeAnimation();
                    }

                }

                // A network error shows no message; onFinished still clears the animation.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    AnimationUtils.removeAnimation();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDatas() {
        try {
            JSONObject body = new JSONObject();
            // The user id sent is the value returned by AppUtils.getImei.
            body.put("userId", AppUtils.getImei(this));
            // Reads the extra again rather than the orderNo field; onCreate has already checked
            // that it is not empty.
            body.put("orderNo", getIntent().getStringExtra("orderNo"));
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            App.log("订单查询参数 " + requestBody.toString());
            BaseRequest.request("/v1/eshop/order/detail", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("请求退货订单详情:" + result);
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        // Only the first goods item is shown, while the total comes from the
                        // order-level payMoney.
                        JSONObject goods = data.getJSONArray("goodsList").getJSONObject(0);
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(goods.getString("goodsName"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: " + goods.getString("propertyName"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + goods.getString("goodsPrice"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Num)).setText("x" + goods.getString("num"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Total)).setText("¥ " + data.getString("payMoney"));
                        // The xUtils image loader binds the goodsSmallPath image to the view
                        // asynchronously.
                        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image), goods.getString("goodsSmallPath"));
                        // Reached only if every field above parsed; a JSONException skips the
                        // merchant lookup entirely.
                        handler.sendEmptyMessageDelayed(1, 100);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    AnimationUtils.removeAnimation();
                    Toast.makeText(RequestReturnActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    // A failed detail request shows a toast and closes the screen, so the user
                    // never sees empty product views.
                    finish();
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If building the request throws, a dialog is shown whose OK button closes the screen.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("系统错误")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }


}
