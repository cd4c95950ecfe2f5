/*
 * Loads an order whose return has been granted, shows its product, number, status, creation time
 * and earlier return reason, and collects the courier company and tracking number. onCreate reads
 * the "orderNo" extra and calls getDatas. When the detail parses successfully, getDatas fills the
 * views, puts the stored return reason into the editable field and only then attaches the confirm
 * button's listener. onClick checks that both courier fields are non-empty before applyReturn
 * posts the reason, tracking number and company to the same applyreturn endpoint used for the
 * first request, returning to MyOrdersActivity on code 0.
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
import org.xutils.http.HttpMethod;
import org.xutils.x;

/**
 * 提交物流单号及物流公司
 */
public class RequestReturnStatusGrantedActivity extends AppCompatActivity implements View.OnClickListener {


    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_return_waiting);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        init();
        orderNo = getIntent().getStringExtra("orderNo");
        if (TextUtils.isEmpty(orderNo)) {
            Toast.makeText(this, "系统错误", Toast.LENGTH_SHORT).show();
            finish();
        }
        getDatas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears any loading animation whenever the screen pauses, including when it finishes or
        // another activity covers it.
        AnimationUtils.removeAnimation();
    }

    /**
     * Left empty because the confirm button's listener is attached in getDatas after the data
     * loads.
     */
    private void init() {

    }


    /**
     * Finishes this screen and then opens the order list instead of returning to the previous
     * screen.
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
            case R.id.btnComfirmReturn:
                //检查文本框是否都填写完成
                String etNameOfExpress = ((EditText) findViewById(R.id.etNameOfExpress)).getText().toString().trim();
                // Both values are trimmed, so fields holding only spaces count as empty. The
                // company is checked first, so when both are empty only the company toast appears.
                String etNumberOfExpress = ((EditText) findViewById(R.id.etNumberOfExpress)).getText().toString().trim();
                if (TextUtils.isEmpty(etNameOfExpress)) {
                    Toast.makeText(this, "快递公司不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNumberOfExpress)) {
                    Toast.makeText(this, "快递单号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    applyReturn();
                }
                break;
        }
    }

    private void applyReturn() {
        try {
            // The animation is removed in the finally block of onSuccess and again in onFinished.
            AnimationUtils.addAnimation(this);
            JSONObject body = new JSONObject();
            body.put("orderNo", orderNo);
            // The reason field was prefilled from the order detail and may have been edited; its
            // current text is sent with the courier fields.
            body.put("returnReason", ((EditText) findViewById(R.id.etReasonOfReturn)).getText().toString().trim());
            // returnNo is the tracking number field and returnCompany is the company field, the
            // same two values onClick checked.
            body.put("returnNo", ((EditText) findViewById(R.id.etNumberOfExpress)).getText().toString().trim());
            body.put("returnCompany", ((EditText) findViewById(R.id.etNameOfExpress)).getText().toString().trim());
            JSONObject requestBody = BaseRequest.getRequestBody().put("body", body);
            BaseRequest.request("/v1/eshop/order/applyreturn", requestBody, HttpMethod.POST, new BaseRequest.RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    App.log("申请售后:\n" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Code 0 sends the user to the order list and closes this screen; any
                        // other code shows the server's "msg" and keeps the form so it can be
                        // corrected.
                        if (jsonObject.getInt("code") == 0) {
                            startActivity(new Intent(RequestReturnStatusGrantedActivity.this, MyOrdersActivity.class));
                            finish();
                        } else {
                            new AlertDialog.Builder(RequestReturnStatusGrantedActivity.this)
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
            // The user id sent is the value returned by AppUtils.getImei, with the order number
            // read again from the intent.
            body.put("userId", AppUtils.getImei(this));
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
                        // Only the first goods item is shown; an empty or missing list throws and
                        // the views and button stay as in the layout.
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
                        x.image().bind((ImageView) findViewById(R.id.iv_ComfirmOrder_Product_Image), goods.getString("goodsSmallPath"));
                        // The listener is attached only after every field above parsed, so the
                        // confirm button does nothing until the detail has loaded.
                        findViewById(R.id.btnComfirmReturn).setOnClickListener(RequestReturnStatusGrantedActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed detail request prints the error, shows a toast and closes the
                    // screen.
                    ex.printStackTrace();
                    AnimationUtils.removeAnimation();
                    Toast.makeText(RequestReturnStatusGrantedActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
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
