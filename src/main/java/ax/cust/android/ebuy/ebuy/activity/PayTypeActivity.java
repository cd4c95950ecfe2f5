/*
 * Lets the user pay for the order named by the "orderNo" intent extra with Alipay or WeChat: asks
 * the server to prepare the payment, then passes the reply to the chosen payment SDK. onClick
 * stores the choice in channel and payType, and the confirm button calls preparePay, which posts
 * orderNo and channel to the server. On code "0", preparePay either hands payMsg to
 * PayUtils.aliPay together with mHandler, or builds a WeChat PayReq from it. mHandler parses a raw
 * result string in message 1 and on success sends itself message 0. For Alipay, message 0 runs
 * checkPayStatus; for other channels it opens MyOrdersActivity and calls BuyUtils.close before
 * finishing. Two overlay layouts with frame animations cover the screen while each request runs.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.domain.PayResult;
import ax.cust.android.ebuy.ebuy.exceptions.NullBodyException;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;
import ax.cust.android.ebuy.ebuy.utils.BuyUtils;
import ax.cust.android.ebuy.ebuy.utils.PayUtils;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

public class PayTypeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The Alipay and WeChat buttons set this to 2 or 3, and it is -1 until one of them is chosen.
     * Only the confirm check reads it; it is not sent to the server.
     */
    private int payType = -1;
    /**
     * The channel value sent to the server. It also picks the payment path in preparePay and the
     * step after payment in mHandler. It stays -1 until Alipay or WeChat is chosen.
     */
    private int channel = -1;

    /**
     * Holds the CheckedTextView checked by the previous choice, so that picking another method
     * unchecks it and only one shows as checked.
     */
    private CheckedTextView last;

    private static final int CHANNEL_ALIPAY = 1;
    private static final int CHANNEL_WXPAY = 2;
    /**
     * Overlay shown with the loadingview animation while preparePay waits for the server.
     */
    private View layoutPayResult;

    /**
     * Created on the first WeChat payment and reused for later ones.
     */
    IWXAPI msgApi = null;
    /**
     * Runs on the main thread, so its cases may touch views and start activities. Message 0 means
     * paid, message 1 carries a raw result string in obj, and message 2 carries a check result to
     * show as a toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // An Alipay success still goes through the server check before leaving; other
                    // channels go straight to the order list.
                    if (channel == CHANNEL_ALIPAY) {
                        checkPayStatus();
                    } else {
                        startActivity(new Intent(PayTypeActivity.this, MyOrdersActivity.class));
                        BuyUtils.close();
                        finish();
                    }
                    break;
                case 1:
                    // msg.obj must be the raw result String; the cast throws if it holds anything
                    // else.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    App.log("支付结果  " + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        try {
                            Toast.makeText(PayTypeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            // Sends message 0 to the same handler, which runs after this case
                            // returns, so for Alipay the server check follows.
                            mHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(PayTypeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("支付失败").show();

                            // Re-enables confirm so the user can retry with the same or another
                            // method.
                            findViewById(R.id.btnComfirmPay).setClickable(true);

                        }
                    }
                    break;
                case 2:
                    Toast.makeText(PayTypeActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_type);
        // Slides the new screen in from the left.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // All four buttons share onClick, which dispatches on the view id.
        findViewById(R.id.btnAliPay).setOnClickListener(this);
        findViewById(R.id.btnBankUnion).setOnClickListener(this);
        findViewById(R.id.btnWeixinPay).setOnClickListener(this);
        findViewById(R.id.btnComfirmPay).setOnClickListener(this);
        layoutPayResult = findViewById(R.id.layoutPayResult);
    }


    /**
     * Has the public single-View signature Android needs for a layout onClick handler.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAliPay:
                // Enabling confirm and making it clickable here means that choosing a method
                // always reopens confirm, even after an earlier disable.
                findViewById(R.id.btnComfirmPay).setEnabled(true);
                findViewById(R.id.btnComfirmPay).setClickable(true);
                channel = CHANNEL_ALIPAY;
                if (last != null) {
                    last.setChecked(false);
                }

                CheckedTextView alipay = (CheckedTextView) findViewById(R.id.tvAliPay);
                alipay.setChecked(true);

                last = alipay;
                payType = 2;
                break;
            case R.id.btnBankUnion:
                // Union pay leaves channel and payType unchanged, so confirm still uses the last
                // Alipay or WeChat choice, or refuses if there is none.
                new android.support.v7.app.AlertDialog.Builder(this).setTitle("提示").setMessage("即将开通银联支付").show();
                findViewById(R.id.btnComfirmPay).setClickable(true);
                break;
            case R.id.btnWeixinPay:
                findViewById(R.id.btnComfirmPay).setEnabled(true);
                findViewById(R.id.btnComfirmPay).setClickable(true);
                channel = CHANNEL_WXPAY;
                if (last != null) {
                    last.setChecked(false);
                }
                CheckedTextView weixinPay = (CheckedTextView) findViewById(R.id.tvWeixinPay);
                weixinPay.setChecked(true);
                last = weixinPay;
                payType = 3;
                break;
            case R.id.btnComfirmPay:
                // The Alipay and WeChat branches set both fields together, so they are -1 only
                // while neither method has been chosen.
                if (payType == -1 && -1 == channel) {
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle("提示").setMessage("请选择一种支付方式").show();
                    return;
                }
                // Blocks double submits while the server prepares the payment. preparePay's
                // finally block, or its onError, makes the button clickable again.
                findViewById(R.id.btnComfirmPay).setClickable(false);

                // Shown before the request so the overlay covers the screen until onSuccess or
                // onError hides it.
                layoutPayResult.setVisibility(View.VISIBLE);
                // The view's background must be an AnimationDrawable, otherwise the cast below
                // throws before the try block.
                ImageView iv = (ImageView) findViewById(R.id.loadingview);
                //请求初始化支付时开启动画
                ((AnimationDrawable) iv.getBackground()).start();

                try {
                    // A null orderNo is still passed on; org.json's put with a null value removes
                    // the key, so the body then holds only channel.
                    String orderNo = getIntent().getStringExtra("orderNo");
                    preparePay(orderNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;

        }

    }

    /**
     * Posts a body such as {"orderNo":"A1","channel":2}, placed under the "body" key of
     * BaseRequest's common request object, to the pay endpoint. A reply with code "0" carries
     * data.payMsg. For channel 1 it is passed unchanged to PayUtils.aliPay; for channel 2 it is a
     * JSON string of WeChat request fields.
     */
    private void preparePay(final String orderNo) throws JSONException, NullBodyException {
        String url = "/v1/eshop/order/pay";
        JSONObject body = new JSONObject();
        body.put("orderNo", orderNo);
        body.put("channel", channel);
        JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
        BaseRequest.request(url, requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
            @Override
            public void onSuccess(String result) {
                App.log("请求支付: \n" + result);
                //请求初始化支付完成，则关闭动画
                ImageView iv = (ImageView) findViewById(R.id.loadingview);
                ((AnimationDrawable) iv.getBackground()).stop();
                layoutPayResult.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString coerces a numeric code to text, so both 0 and "0" match.
                    if ("0".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        switch (channel) {
                            case CHANNEL_ALIPAY:
                                String payMessage = data.getString("payMsg");
                                App.log(payMessage);
                                PayUtils.aliPay(payMessage, mHandler, PayTypeActivity.this);
                                break;
                            case CHANNEL_WXPAY:
                                try {
                                    if (msgApi == null) {
                                        msgApi = WXAPIFactory.createWXAPI(PayTypeActivity.this, null);
                                    }

                                    // Without the WeChat app installed, no request is sent and a
                                    // dialog explains why; the finally below still re-enables
                                    // confirm.
                                    if (msgApi.isWXAppInstalled()) {
                                        // payMsg is itself a JSON string, so it is parsed a second
                                        // time to read the PayReq fields. Any missing key throws,
                                        // and the catch below shows the failure dialog.
                                        JSONObject wx = new JSONObject(data.getString("payMsg"));

                                        // The app is registered with the appid from the server's
                                        // reply before sendReq is called.
                                        msgApi.registerApp(wx.getString("appid"));
                                        PayReq  request =  new PayReq();
                                        request .appId  = wx.getString("appid");
                                        request .partnerId = wx.getString("partnerid");
                                        request .prepayId = wx.getString("prepayid");
                                        request .packageValue  = wx.getString("package");
                                        request .nonceStr = wx.getString("noncestr");
                                        request .timeStamp = wx.getString("timestamp");
                                        request .sign = wx.getString("sign");
                                        // sendReq hands the request to the WeChat app; this method
                                        // does not wait for the payment result.
                                        msgApi.sendReq(request);
                                        // Registers this activity with BuyUtils and keeps the
                                        // order number under WxNo in the private pay preferences;
                                        // commit writes it synchronously.
                                        BuyUtils.add(PayTypeActivity.this);
                                        SharedPreferences pay = getSharedPreferences("pay", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = pay.edit();
                                        edit.putString("WxNo", orderNo);
                                        edit.commit();

                                    } else {
                                        new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("未安装微信客户端，请下载最新版微信再来选择微信支付").show();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("支付失败").show();
                                }
                                break;
                            // Reached only when channel holds a value other than 1 or 2.
                            default:
                                new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("暂不支持").show();
                        }
                    } else {
                        // A nonzero code shows the server's msg text.
                        new android.support.v7.app.AlertDialog.Builder(PayTypeActivity.this).setTitle("信息").setMessage(jsonObject.getString("msg")).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks code, data or the Alipay payMsg,
                    // ends here with only a stack trace.
                    e.printStackTrace();
                } finally {
                    findViewById(R.id.btnComfirmPay).setClickable(true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure undoes what onClick set up: it hides the overlay, stops the
                // animation and makes confirm clickable again.
                new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("网络错误").show();
                ImageView iv = (ImageView) findViewById(R.id.loadingview);
                ((AnimationDrawable) iv.getBackground()).stop();
                layoutPayResult.setVisibility(View.GONE);
                findViewById(R.id.btnComfirmPay).setClickable(true);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Asks the server to confirm the order after an Alipay success, posting the order number and
     * the device IMEI from AppUtils as userId to the modify endpoint. It uses its own overlay,
     * layoutGetPayResult with loadingview01, which onSuccess, onError and onPause hide.
     */
    private void checkPayStatus() {
        try {
            findViewById(R.id.layoutGetPayResult).setVisibility(View.VISIBLE);
            ImageView iv = (ImageView) findViewById(R.id.loadingview01);
            //查询支付结果时开启动画
            ((AnimationDrawable) iv.getBackground()).start();

            JSONObject body = new JSONObject();
            body.put("orderNo", getIntent().getStringExtra("orderNo"));
            body.put("userId", AppUtils.getImei(this));
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            BaseRequest.request("/v1/eshop/order/modify", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    findViewById(R.id.layoutGetPayResult).setVisibility(View.GONE);
                    ImageView iv = (ImageView) findViewById(R.id.loadingview01);
                    //查询支付结果完成，关闭动画
                    ((AnimationDrawable) iv.getBackground()).stop();

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        App.log("支付结果查询: " + jsonObject.toString());
                        int code = jsonObject.getInt("code");
                        // Only code 0 leaves the screen. Any other code shows the server's msg and
                        // keeps the user here.
                        if (code == 0) {
                            startActivity(new Intent(PayTypeActivity.this, MyOrdersActivity.class));
                            BuyUtils.close();
                            finish();
                        } else {
                            new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage(jsonObject.getString("msg")).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    new AlertDialog.Builder(PayTypeActivity.this).setTitle("提示!").setMessage("网络错误").show();
                    findViewById(R.id.layoutGetPayResult).setVisibility(View.GONE);
                    ImageView iv = (ImageView) findViewById(R.id.loadingview01);
                    //查询支付结果失败，关闭动画
                    ((AnimationDrawable) iv.getBackground()).stop();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception e) {
            // Exceptions from building or sending the check are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Hides the status overlay and stops its animation whenever another activity covers this one.
     * A check reply that is still pending runs its callback later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            findViewById(R.id.layoutGetPayResult).setVisibility(View.GONE);
            ImageView iv = (ImageView) findViewById(R.id.loadingview01);
            ((AnimationDrawable) iv.getBackground()).stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
