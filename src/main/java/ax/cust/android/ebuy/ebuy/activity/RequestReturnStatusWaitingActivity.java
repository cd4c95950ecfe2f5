/*
 * Shows an after-sale return that is waiting for the merchant to accept it, and lets the buyer
 * withdraw it. onCreate reads the "orderNo" extra and calls getDatas, which fetches the order
 * detail through BaseRequest and fills the product, order and return-reason views. The return
 * button asks for confirmation and then posts a cancel-return request. On success the buyer goes
 * to the orders list; on a server refusal the buyer goes to the order detail screen. Back
 * navigation always opens MyOrdersActivity, and the AnimationUtils loading overlay is removed on
 * every request outcome and in onPause.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.x;

/**
 * 等待商家受理页面
 */
public class RequestReturnStatusWaitingActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Order number taken from the launching intent; it is sent in the cancel request and passed on
     * to OrderDetialActivity when the server refuses.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_return_granted);
        // Replaces the default transition with the platform slide animations as this screen opens.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        init();
        findViewById(R.id.btnRequestReturn).setOnClickListener(this);
        // The launching activity must put the order number under the "orderNo" key; an empty or
        // missing value shows a toast and finishes the screen.
        orderNo = getIntent().getStringExtra("orderNo");
        if (TextUtils.isEmpty(orderNo)) {
            Toast.makeText(this, "系统错误", Toast.LENGTH_SHORT).show();
            finish();
        }
        // getDatas reads the "orderNo" extra again itself instead of using the field.
        getDatas();
    }

    private void init() {

    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs.
     */
    public void back(View view) {
        finish();
        // finish() only schedules the close, so the orders list is still started after it.
        startActivity(new Intent(this, MyOrdersActivity.class));
    }

    @Override
    public void onBackPressed() {
        // super closes this screen as usual, then the orders list is opened in its place.
        super.onBackPressed();
        startActivity(new Intent(this, MyOrdersActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRequestReturn:
                // Only the positive button sends the cancel request; the negative button's
                // listener is empty, so it just dismisses the dialog.
                new AlertDialog.Builder(this).setTitle("提示").setMessage("确认取消售后吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCancleReturn();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
        }
    }

    /**
     * 取消售后的网络请求
     */
    private void requestCancleReturn() {
        try {
            // The overlay shown here is removed on each path: the finally block in onSuccess,
            // onError, and the outer catch if the request never starts.
            AnimationUtils.addAnimation(this);
            JSONObject body = new JSONObject();
            body.put("orderNo", orderNo);
            // Resulting payload has the shape {"header":{token, os, pagesize 0, pagenum
            // 0},"body":{"orderNo":…}}.
            JSONObject reqBody = BaseRequest.getRequestBody()
                    .put("body", body);
            App.log("取消售后参数:\n"+reqBody.toString());
            BaseRequest.request(
                    BaseRequest.URL_REQUEST_cancelreturn, reqBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            App.log("取消售后: \n" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // A code of 0 means success; a missing "code" key throws
                                // JSONException, which is caught below and only logged.
                                if (jsonObject.getInt("code") == 0) {  //成功
                                    Toast.makeText(RequestReturnStatusWaitingActivity.this, "取消售后成功", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(RequestReturnStatusWaitingActivity.this,MyOrdersActivity.class));
                                } else {
                                    // The dialog cannot be cancelled, so the buyer must press OK,
                                    // which opens the order detail for the same order and closes
                                    // this screen.
                                    new AlertDialog.Builder(RequestReturnStatusWaitingActivity.this).setTitle("提示").setMessage(jsonObject.getString("msg")).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(RequestReturnStatusWaitingActivity.this, OrderDetialActivity.class);
                                            intent.putExtra("orderNo", orderNo);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when the response is not valid JSON, so the overlay
                                // never stays up after a reply arrives.
                                AnimationUtils.removeAnimation();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ex.printStackTrace();
                            AnimationUtils.removeAnimation();
                            Toast.makeText(RequestReturnStatusWaitingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });

        } catch (Exception e) {
            // Reached when building the JSON fails or BaseRequest.request throws
            // NullBodyException; no callback will run, so the overlay is removed here.
            e.printStackTrace();
            AnimationUtils.removeAnimation();
        }
    }


    /**
     * 申请售后的网络请求
     */
    private void applyReturn() {
        try {
            AnimationUtils.addAnimation(this);
            JSONObject body = new JSONObject();
            body.put("orderNo", orderNo);
            body.put("returnReason", ((EditText) findViewById(R.id.etReasonOfReturn)).getText().toString().trim());
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            BaseRequest.request(BaseRequest.URL_REQUEST_SHOUHOU, requestBody, HttpMethod.POST,
                    new BaseRequest.RequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            App.log("申请售后:\n" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("code") == 0) {
                                    startActivity(new Intent(RequestReturnStatusWaitingActivity.this, MyOrdersActivity.class));
                                    finish();
                                } else {
                                    new AlertDialog.Builder(RequestReturnStatusWaitingActivity.this).setTitle("提示").setMessage(jsonObject.getString("msg")).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                AnimationUtils.removeAnimation();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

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


    /**
     * load datas
     */
    private void getDatas() {
        // Loads the order detail: the body carries the device IMEI from AppUtils as "userId" plus
        // the order number, sent to the order-detail endpoint.
        try {
            JSONObject body = new JSONObject();
            body.put("userId", AppUtils.getImei(RequestReturnStatusWaitingActivity.this));
            body.put("orderNo", getIntent().getStringExtra("orderNo"));
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            App.log("订单查询参数 " + requestBody.toString());

            // onSuccess fills the screen from the response; onError closes the screen; onCancelled
            // and onFinished do nothing.
            BaseRequest.request(BaseRequest.URL_ORDER_DETIAL, requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("请求退货订单详情:" + result);
                    AnimationUtils.removeAnimation();
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.getJSONObject("data");
                        // Only the first entry of goodsList is shown. An empty list, or any
                        // missing key, throws JSONException, so the fields from that point on keep
                        // their layout defaults. Prices are prefixed with "¥ ", quantity with "x",
                        // and the status code is turned into text by BuyUtils.getStatusStr.
                        JSONObject goods = data.getJSONArray("goodsList").getJSONObject(0);


                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(goods.getString("goodsName"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: " + goods.getString("propertyName"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + goods.getString("goodsPrice"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Num)).setText("x" + goods.getString("num"));
                        ((TextView) findViewById(R.id.tv_BuyerLayer_Product_Total)).setText("¥ " + data.getString("payMoney"));
                        ((TextView) findViewById(R.id.orderDetial_request_no)).setText("订单编号: " + data.getString("orderNo"));
                        ((TextView) findViewById(R.id.orderDetial_request_status)).setText("订单状态: " + BuyUtils.getStatusStr(data.getString("status")));
                        ((TextView) findViewById(R.id.orderDetial_request_time)).setText("创建时间: " + data.getString("crTime"));
                        ((EditText) findViewById(R.id.etReasonOfReturn)).setText(data.getString("returnReason"));
                        // xUtils loads the thumbnail from goodsSmallPath into the image view
                        // without blocking this callback.
                        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image), goods.getString("goodsSmallPath"));

                    } catch (JSONException e) {
                        // A parse failure is only logged; the screen stays open with whatever
                        // fields were already set.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    AnimationUtils.removeAnimation();
                    Toast.makeText(RequestReturnStatusWaitingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    // A network failure closes the screen after the toast, because there is no
                    // order data to show.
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
            // Building the request failed before anything was sent; the dialog's OK button closes
            // the screen.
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
        // Removes the overlay whenever the screen leaves the foreground, so it is not left showing
        // over another screen.
        AnimationUtils.removeAnimation();
    }
}
