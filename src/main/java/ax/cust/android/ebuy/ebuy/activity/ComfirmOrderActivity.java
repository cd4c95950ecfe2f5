/*
 * Confirms an order for one product: onCreate shows the product, count, postage and total passed
 * in as Intent extras, and the pay button runs check and then getData. check copies the four text
 * fields into the user fields and rejects an empty name, phone or address. getData sends those
 * fields with the goods id, label and count to /v1/eshop/order/add and, on code "0", opens
 * PayTypeActivity with the returned orderNo. One AlertDialog is shared by every message, and the
 * pay button is disabled while a request is in flight.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;
import ax.cust.android.ebuy.ebuy.utils.AppUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.x;

public class ComfirmOrderActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Filled by check and read by getData, so check must run first.
     */
    String userName;
    String userPhone;
    String userAddress;
    String userMsg;
    /**
     * Shared by all prompts; each show is skipped while the dialog is already showing, so the
     * first message stays up.
     */
    private AlertDialog alertDialog;

    private String id;

    private Button btnConfirmPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comfirm_order);
        findViewById(R.id.btnConfirmPay).setOnClickListener(this);
        // Both extras must be numeric strings; a missing or malformed one makes the BigDecimal
        // constructor throw and onCreate fail.
        BigDecimal postMoney = new BigDecimal(getIntent().getStringExtra("postMoney"));
        BigDecimal price = new BigDecimal(getIntent().getStringExtra("price"));
        // BigDecimal adds exactly and keeps scale, e.g. "8.00" + "99.5" gives "107.50".
        String totalPrice = postMoney.add(price).toString();
        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Price)).setText("¥ " + getIntent().getStringExtra("singlePrice"));
        ((TextView)findViewById(R.id.tvTotalPrice)).setText("¥ " + totalPrice);
        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_x)).setText("x " + getIntent().getStringExtra("counts"));
        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Name)).setText(getIntent().getStringExtra("name"));
        ((TextView)findViewById(R.id.tv_BuyerLayer_Product_Type)).setText("种类: " + getIntent().getStringExtra("label"));
        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image), getIntent().getStringExtra("pic"));
        ((TextView)findViewById(R.id.tvShouldPay)).setText("¥ " + totalPrice);
        ((TextView)findViewById(R.id.tvPostMoney)).setText("¥ " + getIntent().getStringExtra("postMoney"));
        // Without an id the screen closes; finish() does not stop onCreate, so the dialog below is
        // still created.
        if (getIntent().hasExtra("id")){
            id = getIntent().getStringExtra("id");
        } else {
            // 如果没有商品id,就终止
            finish();
        }
        alertDialog = new AlertDialog.Builder(ComfirmOrderActivity.this).create();
    }

    public void back(View view){
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnConfirmPay:
                if (check()) {
                    // Disabled before sending so repeated taps cannot submit twice; the request
                    // callbacks enable it again.
                    findViewById(R.id.btnConfirmPay).setEnabled(false);
                    AnimationUtils.addAnimation(this);
                    getData();
                }
        }
    }

    /**
     * Values are trimmed first, so a field of only spaces counts as empty; checks name, then
     * phone, then address and reports only the first empty one, while the message may be empty.
     */
    private boolean check() {
        userName = ((EditText)findViewById(R.id.etUserName)).getText().toString().trim();
        userPhone = ((EditText)findViewById(R.id.etUserPhone)).getText().toString().trim();
        userAddress = ((EditText)findViewById(R.id.etUserAddress)).getText().toString().trim();
        userMsg = ((EditText)findViewById(R.id.etUserMsg)).getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            if (!alertDialog.isShowing()){
                alertDialog.setTitle("提示");
                alertDialog.setMessage("客户姓名不能为空");
                alertDialog.show();
            }
            return false;
        }

        if (TextUtils.isEmpty(userPhone)) {
            if (!alertDialog.isShowing()){
                alertDialog.setTitle("提示");
                alertDialog.setMessage("手机号码不能为空");
                alertDialog.show();
            }
            return false;
        }

        if (TextUtils.isEmpty(userAddress)) {
            if (!alertDialog.isShowing()){
                alertDialog.setTitle("提示");
                alertDialog.setMessage("收货地址不能为空");
                alertDialog.show();
            }
            return false;
        }
        return true;
    }

    public void getData(){
        try {
            JSONObject data = new JSONObject();
            data.put("userId", AppUtils.getImei(this));
            data.put("userPhone",userPhone);
            data.put("userAddress", userAddress);
            data.put("userMsg", userMsg);
            data.put("goodsId", id);
            data.put("propertyName", getIntent().getStringExtra("label"));
            data.put("userName", userName);
            data.put("num", getIntent().getStringExtra("counts"));
            // The order fields go under "body" in the object from BaseRequest.getRequestBody().
            JSONObject param = BaseRequest.getRequestBody().put("body", data);
            App.log("确认下单参数:\n" + param.toString());
            BaseRequest.request("/v1/eshop/order/add", param, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    AnimationUtils.removeAnimation();
                    App.log("确认下单成功:\n" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        // code is read through getString, so a numeric 0 in the reply still
                        // matches "0".
                        if ("0".equals(object.getString("code"))){
                            Intent intent = new Intent(ComfirmOrderActivity.this, PayTypeActivity.class);
                            // finish() removes this screen, so going back from payment skips the
                            // filled form.
                            intent.putExtra("orderNo",object.getJSONObject("data").getString("orderNo"));
                            startActivity(intent);
                            finish();
                        } else {
                            if (!alertDialog.isShowing()){
                                alertDialog.setTitle("提示");
                                alertDialog.setMessage(object.getString("msg"));
                                alertDialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!alertDialog.isShowing()){
                            alertDialog.setTitle("提示");
                            alertDialog.setMessage("下单失败");
                            alertDialog.show();
                        }
                    } finally {
                        findViewById(R.id.btnConfirmPay).setEnabled(true);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    findViewById(R.id.btnConfirmPay).setEnabled(true);
                    AnimationUtils.removeAnimation();
                    App.log("确认下单失败:");
                    // Only HTTP failures carry a status code to log.
                    if (ex instanceof HttpException) {
                        App.log("code " + ((HttpException) ex).getCode() + "\n");
                    }
                    if (!alertDialog.isShowing()){
                        alertDialog.setTitle("提示");
                        alertDialog.setMessage("下单失败");
                        alertDialog.show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    AnimationUtils.removeAnimation();
                    findViewById(R.id.btnConfirmPay).setEnabled(true);
                }

                @Override
                public void onFinished() {
                    AnimationUtils.removeAnimation();
                    findViewById(R.id.btnConfirmPay).setEnabled(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AnimationUtils.removeAnimation();
        }
    }

    @Override
    protected void onPause() {
        // Removes the loading animation whenever the screen leaves the foreground, including when
        // PayTypeActivity starts.
        super.onPause();
        AnimationUtils.removeAnimation();
    }
}
